/*
 * Hands the downloaded bytes and the error from internalDone unchanged to the public done.
 */
package com.calralix.cloud.mb;

public abstract class GetDataCallback extends NCMBCallback<byte[]> {
    public abstract void done(byte[] data, NCMBException e);

    @Override
    void internalDone(byte[] data, NCMBException e) {
        done(data, e);
    }
}
