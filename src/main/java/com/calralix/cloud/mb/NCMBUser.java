package com.calralix.cloud.mb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A user of the backend, logged in or signed up with a sign-in service's auth data. The logged-in
 * user's session token goes with every request.
 */
@NCMBClassName("user")
public class NCMBUser extends NCMBObject {

    private static volatile NCMBUser currentUser;
    private static final Map<String, NCMBAuthenticationProvider> providers =
            new HashMap<String, NCMBAuthenticationProvider>();

    NCMBUser() {
        super();
    }

    @Override
    String getBaseUrl() {
        return NCMB.getApiUrl() + "users";
    }

    public static String getCurrentSessionToken() {
        NCMBUser user = currentUser;
        return user != null ? user.getString("sessionToken") : null;
    }

    public static synchronized void registerAuthenticationProvider(NCMBAuthenticationProvider provider) {
        providers.put(provider.getAuthType(), provider);
    }

    /** Asks the registered provider of that type to sign in; it reports to the callback. */
    static void logInAuthenticate(String authType,
                                  NCMBAuthenticationProvider.NCMBAuthenticationCallback callback) {
        NCMBAuthenticationProvider provider;
        synchronized (NCMBUser.class) {
            provider = providers.get(authType);
        }
        if (provider == null) {
            throw new IllegalStateException("No authentication provider for " + authType);
        }
        provider.authenticate(callback);
    }

    /**
     * Logs in the user who has this auth data, or signs one up, and makes it the current user.
     * Blocks the calling thread.
     */
    static void logInAuthenticateEnd(String authType, JSONObject authData, LogInCallback callback) {
        NCMBUser user = new NCMBUser();
        user.put("authData", json(authType, authData));
        NCMBException error = null;
        try {
            user.save();
            currentUser = user;
        } catch (NCMBException e) {
            error = e;
        }
        if (callback != null) {
            callback.internalDone(error == null ? user : null, error);
        }
    }

    /** Adds a service's auth data to the user. Blocks the calling thread. */
    static void linkUser(NCMBUser user, String authType, JSONObject authData, SaveCallback callback) {
        Object before = user.fields.opt("authData");
        user.put("authData", json(authType, authData));
        NCMBException error = null;
        try {
            user.save();
        } catch (NCMBException e) {
            error = e;
            user.restore("authData", before);
        }
        if (callback != null) {
            callback.internalDone(null, error);
        }
    }

    /** Removes a service's auth data; a refused unlink leaves the user's auth data as it was. */
    static void unlinkUserInBackground(final NCMBUser user, String authType, final SaveCallback callback) {
        final Object before = user.fields.opt("authData");
        user.put("authData", json(authType, JSONObject.NULL));
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(NCMBException e) {
                if (e != null) {
                    user.restore("authData", before);
                }
                if (callback != null) {
                    callback.internalDone(null, e);
                }
            }
        });
    }

    /** The services whose auth data the user holds, e.g. "google". */
    public Set<String> getLinkedServiceNames() {
        Set<String> names = new HashSet<String>();
        JSONObject authData = fields.optJSONObject("authData");
        if (authData != null) {
            for (Iterator<String> keys = authData.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!authData.isNull(key)) {
                    names.add(key);
                }
            }
        }
        return names;
    }
}
