/*
 * HashMap with string keys in which a repeated put of an existing key is stored under a second key
 * suffixed with the current thread id, and reads prefer that per-thread entry.
 */
package org.talend.transform.runtime.common;

import java.util.HashMap;

public class ThreadIdMap<T> extends HashMap<String, T> {
    private static final long serialVersionUID = 1L;

    public synchronized T get(Object key) {
        // Tries the per-thread key first, e.g. "a_17" on thread 17, then falls back to the plain
        // key "a".
        T res = super.get(getUniqueKey(key));
        if (res == null) {
            res = super.get(key);
        }
        return res;
    }

    public synchronized T put(String key, T value) {
        T res = super.get(key) ;
        // The first put of "a" stores it plain; a later put of "a" from thread 17 goes to "a_17",
        // and the plain entry stays as it was.
        String uniqueKey = (res == null) ? key:getUniqueKey(key) ;
        return super.put(uniqueKey, value) ;
    }

    private String getUniqueKey(Object id) {
        return id + "_" + Long.toString(Thread.currentThread().getId());
    }
}
