package com.calralix.cloud.mb;

import org.json.JSONObject;

/**
 * A sign-in service (Google, Facebook) that NCMBUser logs in or links with. It hands its result,
 * the service's auth data, to the callback given to authenticate.
 */
public interface NCMBAuthenticationProvider {

    void authenticate(NCMBAuthenticationCallback callback);

    void deauthenticate();

    boolean restoreAuthentication(JSONObject authData);

    void cancel();

    /** The key the auth data goes under, e.g. "google". */
    String getAuthType();

    interface NCMBAuthenticationCallback {
        void onSuccess(JSONObject authData);

        void onCancel();

        void onError(Throwable e);
    }
}
