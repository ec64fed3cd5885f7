/*
 * Tracks the receivers registered under each string id, holding each one only through a weak
 * reference, so this table never keeps a receiver alive. Every method locks the map. addReference
 * moves a receiver to a new id, removeReference drops it, and getReferenceCount reports how many
 * receivers under an id have not been collected.
 */
package com.calnelio.framework.images.cache;

import com.calnelio.framework.images.ImageReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ReferenceCounter {
    private HashMap<String, ArrayList<WeakReference<ImageReceiver>>> counters = new HashMap<>();

    public void addReference(String id, ImageReceiver receiver) {
        synchronized (this.counters) {
            boolean finish = false;
            Iterator<String> it = this.counters.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String key = it.next();
                ArrayList<WeakReference<ImageReceiver>> list = this.counters.get(key);
                Iterator<WeakReference<ImageReceiver>> iter = list.iterator();
                while (true) {
                    if (!iter.hasNext()) {
                        break;
                    }
                    WeakReference<ImageReceiver> ref = iter.next();
                    // The reference is removed through the list, and the loop breaks at once, so
                    // the now-invalid iterator is never advanced. Each add first removes the
                    // receiver's earlier entry, so a receiver sits under at most one id: adding R
                    // under "a" and then under "b" leaves count("a") at 0 and count("b") at 1. A
                    // null receiver instead matches the first cleared reference found.
                    if (ref.get() == receiver) {
                        list.remove(ref);
                        finish = true;
                        break;
                    }
                }
                if (finish) {
                    break;
                }
            }
            // Lists are created on first use and never removed from the map, even once empty.
            if (!this.counters.containsKey(id)) {
                this.counters.put(id, new ArrayList<>());
            }
            this.counters.get(id).add(new WeakReference<>(receiver));
        }
    }

    public void removeReference(ImageReceiver receiver) {
        synchronized (this.counters) {
            boolean finish = false;
            Iterator<String> it = this.counters.keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String key = it.next();
                ArrayList<WeakReference<ImageReceiver>> list = this.counters.get(key);
                Iterator<WeakReference<ImageReceiver>> iter = list.iterator();
                while (true) {
                    if (!iter.hasNext()) {
                        break;
                    }
                    WeakReference<ImageReceiver> ref = iter.next();
                    if (ref.get() == receiver) {
                        list.remove(ref);
                        finish = true;
                        break;
                    }
                }
                if (finish) {
                    break;
                }
            }
        }
    }

    /**
     * Cleared references stay in the lists and are only skipped here, so the count covers just the
     * receivers that have not been collected.
     */
    public int getReferenceCount(String id) {
        int count;
        synchronized (this.counters) {
            count = 0;
            if (this.counters.containsKey(id)) {
                for (WeakReference<ImageReceiver> ref : this.counters.get(id)) {
                    if (ref.get() != null) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
