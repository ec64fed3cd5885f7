/*
 * Lets callers register and unregister listeners of type T.
 */
package com.calnelio.framework.events;

public interface IListenerSupport<T> {
    void addListener(T t);

    void removeListener(T t);
}
