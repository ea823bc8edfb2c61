/*
 * Signs in through Google Play services using a static GoogleApiClient for the Plus API. It
 * produces auth data holding the person id and an OAuth2 token for the "oauth2:profile" scope.
 * authenticate stores the callback and connects or reconnects the client. onConnected reads the
 * current person and account name, then an AsyncTask finds the device account with that name,
 * fetches a token and calls the stored callback. A connection failure that has a resolution starts
 * it with request code 0, and onActivityResult reconnects after it succeeds. The activity, client
 * and logout flag are static, so each new provider replaces them for all instances.
 */
package com.calralix.cloud.mb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthenticationProvider implements NCMBAuthenticationProvider {

    private static final String AUTH_TYPE_NAME = "google";
    private static final String TAG = GoogleAuthenticationProvider.class.getName();

    private static Activity mActivity;

    private static GoogleApiClient mGoogleApiClient;
    private static final String scope = "oauth2:profile";

    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 0;

    private NCMBAuthenticationCallback currentOperationCallback;
    /**
     * Set just before the default account is cleared. The next connection failure is then
     * swallowed once and the flag is reset.
     */
    private static boolean logOutStatus;

    /**
     * Googleの認証を扱うクラスです。
     * @param activity
     */
    public GoogleAuthenticationProvider(Activity activity) {
        // The client being replaced is disconnected, so it does not stay connected.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mActivity = activity;
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(new NCMBConnectionCallbacks())
                .addOnConnectionFailedListener(new NCMBOnConnectionFailedListener())
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.PROFILE))
                .build();
    }

    /**
     * The earlier callback is replaced without being cancelled, so it gets no further result from
     * this provider.
     */
    public synchronized void authenticate(NCMBAuthenticationCallback callback) {
        currentOperationCallback = callback;
        // Google PlayServiceへの接続が行われていなかったら接続する
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            // 接続済みなら再接続し、onConnectedで新しいコールバックに結果を返す
            mGoogleApiClient.reconnect();
        }
    }

    public void disconnectGooglePlayServices() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Returns {"id": personId, "access_token": token}, the same shape the token task builds.
     */
    public JSONObject getAuthData (String personId, String token) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", personId);
        obj.put("access_token", token);
        return obj;
    }

    public void deauthenticate() {
        restoreAuthentication(null);
    }

    public synchronized void cancel() {
        handleCancel();
    }

    private void handleCancel() {
        if (currentOperationCallback == null) {
            return;
        }
        try {
            currentOperationCallback.onCancel();
        } finally {
            currentOperationCallback = null;
        }
    }

    @Override
    public boolean restoreAuthentication(JSONObject arg0) {
        // Only a null argument on a connected client logs out. Non-null data is not applied, and
        // the method returns true in every case.
        if (arg0 == null && mGoogleApiClient.isConnected()) {
            // ログアウトの処理
            logOutStatus = true;
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }
        return true;
    }

    public void onActivityResult(final int requestCode, final int responseCode, Intent intent) {
        // A cancelled result cancels the pending callback whatever the request code was. The
        // sign-in check below then still runs.
        if (responseCode == Activity.RESULT_CANCELED) {
            cancel();
        }

        // RC_SIGN_IN is the code that onConnectionFailed passes to startResolutionForResult, so
        // this branch handles the result of that resolution.
        if (requestCode == RC_SIGN_IN) {
            if (responseCode == Activity.RESULT_OK) {
                // If the error resolution was successful we should continue
                // processing errors.
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.reconnect();
                }
            }
        }
    }

    private class NCMBOnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (logOutStatus) {
                logOutStatus = false;
                return;
            }

            // A failure with no resolution is reported to the pending callback.
            if (result.hasResolution()) {
                try {
                    // The user's answer to the resolution comes back through onActivityResult with
                    // RC_SIGN_IN.
                    result.startResolutionForResult(mActivity, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    mGoogleApiClient.connect();
                }
            } else if (currentOperationCallback != null) {
                currentOperationCallback.onError(new GoogleAuthException(result.toString()));
            }
        }
    }

    private class NCMBConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks{

        /**
         * One instance of these fields serves every connection. onConnected overwrites them, and
         * the token task reads them on a background thread.
         */
        String email = "";
        String personId = "";
        String personName = "";
        String authToken = "";

        @Override
        public void onConnected(Bundle connectionHint) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            // With no current person, no token is fetched and the pending callback gets an error.
            if (currentPerson != null) {
                email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                personId = currentPerson.getId();
                personName = currentPerson.getDisplayName();
                getAuthToken();
            } else if (currentOperationCallback != null) {
                currentOperationCallback.onError(new GoogleAuthException("No signed-in Google account."));
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            NCMB.logW(TAG, "onConnectionSuspended() is called. cause is " + cause);
            // Connects again only if the client is not already connected.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        private void getAuthToken(){
            AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... arg0) {
                    // cancel() may clear the callback meanwhile, so it is read once here; a
                    // cancelled sign-in gets no further call.
                    NCMBAuthenticationCallback callback = currentOperationCallback;
                    if (callback == null) {
                        return null;
                    }
                    // Get Google OAuth2 token (null until one is fetched for the matching account)
                    authToken = null;
                    Account[] accounts = AccountManager.get(mActivity).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                    for (Account account : accounts) {
                        // Takes the token from the first device account whose name equals the
                        // signed-in account name, then stops searching.
                        if (email == null || account == null) {
                            continue;
                        }
                        //get oauth access token
                        if(email.equals(account.name)){
                            try {
                                authToken = GoogleAuthUtil.getToken(mActivity, account, scope);
                            } catch (UserRecoverableAuthException e) {
                                // Each token failure goes to the callback that was read at the
                                // start of the task, and the task ends without a success call.
                                callback.onError(e);
                                return null;
                            } catch (IOException e) {
                                callback.onError(e);
                                return null;
                            } catch (GoogleAuthException e) {
                                callback.onError(e);
                                return null;
                            }
                            break;
                        }
                    }
                    if (authToken == null) {
                        callback.onError(new GoogleAuthException("No device account for " + email));
                        return null;
                    }
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", personId);
                        obj.put("access_token", authToken);
                    } catch (JSONException e) {
                        callback.onError(e);
                        return null;
                    }

                    // The callback runs on the AsyncTask background thread, not the UI thread.
                    callback.onSuccess(obj);
                    return null;
                }
            };

            // doInBackground does not read these arguments; the task works from the fields above.
            task.execute(email, null, null);
        }
    }

    @Override
    public String getAuthType() {
        return AUTH_TYPE_NAME;
    }
}
