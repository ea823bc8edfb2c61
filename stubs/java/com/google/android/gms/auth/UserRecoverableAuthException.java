// Stand-in for Google Play services' UserRecoverableAuthException: the user must consent first.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
