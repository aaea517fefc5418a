/*
 * Maps each FastPathKey to its FastPath. registerFastPath fills the map and clear empties it, and
 * keys compare by path and stream id.
 */
package org.talend.maplang.mql.datum;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.datum.FastPath.FastPathKey;

public class FastPathCache {

    private Map<FastPath.FastPathKey, FastPath> cache = new HashMap<>();

    public boolean hasFastPath(FastPathKey key) {
        return cache.get(key) != null;
    }

    public FastPath getFastPath(FastPathKey key) {
        return cache.get(key);
    }

    public void registerFastPath(FastPath fastPath) {
        // A FastPath whose key equals one already stored replaces the earlier entry.
        cache.put(fastPath.getKey(), fastPath);
    }

    public void clear() {
        cache.clear();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        boolean newLine = false;
        // Writes one line per entry, the key followed by the FastPath without its key, in HashMap
        // iteration order.
        for (Map.Entry<FastPathKey, FastPath> entry : cache.entrySet()) {
            if (newLine) {
                buf.append("\n");
            }
            buf.append(entry.getKey());
            buf.append(" -> ");
            buf.append(entry.getValue().toString(false));
            newLine = true;
        }
        return buf.toString();
    }
}
