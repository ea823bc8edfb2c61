// Stand-in for Google Play services' Plus API (not served; the service is shut down): the signed-in person is the device's first Google account.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Plus {

    private static final Api.ClientKey<PlusClient> KEY = new Api.ClientKey<PlusClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new PlusClient(context, looper, callbacks);
                }
            }, KEY);

    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class People {
        /** The signed-in person, or null when the device has no Google account. */
        public Person getCurrentPerson(GoogleApiClient client) {
            final String name = client.getClient(KEY).accountName;
            return name == null ? null : new Person() {
                public String getId() { return name; }
                public String getDisplayName() { return name; }
            };
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getClient(KEY).accountName;
        }
    }

    /** Connects at once, on the client's looper, to the device's first Google account. */
    static final class PlusClient implements Api.Client {
        private final Context context;
        private final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        volatile String accountName;
        private volatile boolean connected;

        PlusClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.looper = looper;
            this.callbacks = callbacks;
        }

        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks report) {
            new Handler(looper).post(() -> {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                accountName = accounts.length > 0 ? accounts[0].name : null;
                connected = true;
                report.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                callbacks.onConnected(null);
            });
        }

        public void disconnect() { connected = false; }
        public void disconnect(String reason) { connected = false; }
        public boolean isConnected() { return connected; }
        public boolean isConnecting() { return false; }
        public int getMinApkVersion() { return 0; }
        public Intent getSignInIntent() { return null; }
        public IBinder getServiceBrokerBinder() { return null; }
        public String getEndpointPackageName() { return context.getPackageName(); }
        public String getLastDisconnectMessage() { return null; }
        public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        public boolean providesSignIn() { return false; }
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean requiresSignIn() { return false; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
