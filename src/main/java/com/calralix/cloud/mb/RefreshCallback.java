/*
 * Drops the fetched object and passes only the error to done.
 */
package com.calralix.cloud.mb;

public abstract class RefreshCallback extends NCMBCallback<NCMBObject> {
    public abstract void done(NCMBException e);

    @Override
    void internalDone(NCMBObject object, NCMBException e) {
        done(e);
    }
}
