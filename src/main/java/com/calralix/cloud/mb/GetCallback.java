/*
 * Hands the object and the error from internalDone unchanged to the public done.
 */
package com.calralix.cloud.mb;

public abstract class GetCallback<T extends NCMBObject> extends NCMBCallback<T> {
    public abstract void done(T object, NCMBException e);

    @Override
    void internalDone(T object, NCMBException e) {
        done(object, e);
    }
}
