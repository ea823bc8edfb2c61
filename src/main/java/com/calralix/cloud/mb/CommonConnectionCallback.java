package com.calralix.cloud.mb;

abstract class CommonConnectionCallback {
    /** Called on the main thread when the request is finished; not called if it was cancelled. */
    abstract void done(int statusCode, String result, byte[] resultData, NCMBException error,
                       CommonConnectionTask task);
}
