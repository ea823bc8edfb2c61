/*
 * Runs Facebook login through the SDK's LoginManager and turns the resulting access token into
 * auth data: id, access_token and an expiration_date object of type Date. Callers set an activity
 * or fragment, permissions and an authorization type, then call authenticate, which registers a
 * fresh CallbackManager, starts the login and resets those settings to their defaults. The host
 * must forward its activity result to onActivityResult, which hands it to that CallbackManager
 * once and then drops it. restoreAuthentication installs a token rebuilt from saved auth data, and
 * null logs out.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookAuthenticationProvider implements NCMBAuthenticationProvider {

    private static final String AUTH_TYPE_NAME = "facebook";

    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

    /**
     * Uses UTC with millisecond precision. getAuthData writes with this format and
     * restoreAuthentication parses with it, so saved expiration times round-trip.
     */
    private static final DateFormat preciseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
    static {
        preciseDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    private CallbackManager callbackManager;
    private int activityCode;
    /**
     * Held weakly. If the activity or fragment has been collected, authenticate receives null in
     * its place.
     */
    private WeakReference<Activity> baseActivity;
    private WeakReference<Fragment> baseFragment;
    private LoginAuthorizationType authorizationType = LoginAuthorizationType.READ;
    private Collection<String> permissions;
    private NCMBAuthenticationCallback currentOperationCallback;
    private String userId;

    /**
     * Facebookの認証を扱うクラスです。
     */
    public FacebookAuthenticationProvider(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * A login still waiting for its result, shown by a non-null callbackManager, is cancelled
     * first. The earlier callback thus gets onCancel before the new callback replaces it.
     */
    public synchronized void authenticate(NCMBAuthenticationCallback callback) {
        if (callbackManager != null) {
            cancel();
        }
        currentOperationCallback = callback;

        // activity/fragment の何れかを利用して認証作業を行う
        Activity activity = baseActivity != null ? baseActivity.get() : null;
        Fragment fragment = baseFragment != null ? baseFragment.get() : null;

        LoginManager manager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
        // The SDK callbacks report to whatever currentOperationCallback holds when they fire, not
        // to the callback captured here.
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                try {
                    JSONObject auth = getAuthData(token);
                    currentOperationCallback.onSuccess(auth);
                } catch (JSONException e) {
                    currentOperationCallback.onError(e);
                }
            }

            @Override
            public void onCancel() {
                currentOperationCallback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                currentOperationCallback.onError(error);
            }

        });

        // PUBLISH asks for publish permissions and any other type asks for read permissions. In
        // both cases a fragment, when set, takes precedence over the activity.
        if (LoginAuthorizationType.PUBLISH.equals(authorizationType)) {
            // 書き込みパーミッション
            if (fragment != null) {
                manager.logInWithPublishPermissions(fragment, permissions);
            } else {
                manager.logInWithPublishPermissions(activity, permissions);
            }
        } else {
            if (fragment != null) {
                manager.logInWithReadPermissions(fragment, permissions);
            } else {
                manager.logInWithReadPermissions(activity, permissions);
            }
        }

        // 一度利用すればもう要らない
        baseActivity = null;
        baseFragment = null;
        authorizationType = LoginAuthorizationType.READ;
        permissions = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // The manager is used for one result only. After that, calls return false until
            // authenticate creates a new one.
            boolean result = callbackManager.onActivityResult(requestCode, resultCode, data);
            callbackManager = null;
            return result;
        } else {
            return false;
        }
    }

    public synchronized void cancel() {
        handleCancel();
    }

    public int getActivityCode() {
        return activityCode;
    }

    /**
     * Builds the auth data object. The expiration becomes {"iso": UTC text, "__type": "Date"}, the
     * shape that restoreAuthentication reads back.
     */
    public JSONObject getAuthData(AccessToken token) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", token.getUserId());
        obj.put("access_token", token.getToken());

        JSONObject expirationDate = new JSONObject();
        expirationDate.put("iso", preciseDateFormat.format(token.getExpires()));
        expirationDate.put("__type", "Date");
        obj.put("expiration_date", expirationDate);
        return obj;
    }

    /**
     * The finally block clears the callback even if onCancel throws, so a second cancel does
     * nothing.
     */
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

    public synchronized void setActivity(Activity activity) {
        baseActivity = new WeakReference<Activity>(activity);
    }

    public synchronized void setFragment(Fragment fragment) {
        baseFragment = new WeakReference<Fragment>(fragment);
    }

    public synchronized void setPermissions(Collection<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean restoreAuthentication(JSONObject data) {
        if (data == null) {
            LoginManager.getInstance().logOut();
            return true;
        }
        try {
            AccessToken.setCurrentAccessToken(new AccessToken(
                    data.getString("access_token"),
                    FacebookSdk.getApplicationId(),
                    data.getString("id"),
                    null,
                    null,
                    null,
                    preciseDateFormat.parse(data.getJSONObject("expiration_date").getString("iso")),
                    null));
        } catch (ParseException | JSONException e) {
            return false;
        }
        return true;
    }

    enum LoginAuthorizationType {
        READ, PUBLISH
    }

    public void setAuthorizationType(LoginAuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
    }

    @Override
    public void deauthenticate() {
        // Same as restoring null: logs out of Facebook.
        restoreAuthentication(null);
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getAuthType() {
        return AUTH_TYPE_NAME;
    }
}
