package com.calralix.cloud.mb;

/** Told the percentage of a file's bytes sent or received so far, on the main thread. */
public abstract class ProgressCallback extends NCMBCallback<Integer> {
    public abstract void done(Integer percentDone);

    @Override
    void internalDone(Integer percentDone, NCMBException e) {
        done(percentDone);
    }
}
