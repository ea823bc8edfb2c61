/*
 * Forwards only the error to done, since a save reports no result value.
 */
package com.calralix.cloud.mb;

public abstract class SaveCallback extends NCMBCallback<Void> {
    public abstract void done(NCMBException e);

    @Override
    void internalDone(Void result, NCMBException e) {
        done(e);
    }
}
