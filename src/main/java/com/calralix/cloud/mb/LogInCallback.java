/*
 * Hands the logged-in user and the error from internalDone unchanged to the public done.
 */
package com.calralix.cloud.mb;

public abstract class LogInCallback extends NCMBCallback<NCMBUser> {
    public abstract void done(NCMBUser user, NCMBException e);

    @Override
    void internalDone(NCMBUser user, NCMBException e) {
        done(user, e);
    }
}
