package com.calralix.cloud.mb;

/**
 * Base of the library's callbacks. The library reports through internalDone, which each callback
 * type hands on to its public done method.
 */
public abstract class NCMBCallback<T> {
    abstract void internalDone(T result, NCMBException e);
}
