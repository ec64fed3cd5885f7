/*
 * Builds a dynamic proxy that implements both the given listener interface and IListenerSupport,
 * backed by one ListenersHandler and its list. Calls to IListenerSupport methods change that list;
 * every other call is forwarded to each listener in turn.
 */
package com.calnelio.framework.events;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes an object of the listener interface that also implements IListenerSupport: a call on it is
 * passed to every added listener in the order they were added. A listener that throws is logged
 * and does not stop the rest.
 */
public class ListenerSupportFactory {

    @SuppressWarnings("unchecked")
    public static <T> T createListenerSupport(Class<T> listenerInterface) {
        // Uses the interface's class loader so the proxy type can see it; each call creates a new
        // handler with its own empty list.
        return (T) Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[]{listenerInterface, IListenerSupport.class},
                new ListenersHandler());
    }

    private static class ListenersHandler implements InvocationHandler {
        private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<Object>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Any IListenerSupport method other than addListener is treated as a removal.
            if (method.getDeclaringClass() == IListenerSupport.class) {
                if (method.getName().equals("addListener"))
                    listeners.add(args[0]);
                else
                    listeners.remove(args[0]);
                return null;
            }
            // The copy-on-write list iterates a snapshot, so a listener may add or remove
            // listeners during dispatch without disturbing this loop.
            for (Object listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Listener return values are discarded; callers of the proxy always get null.
            return null;
        }
    }
}
