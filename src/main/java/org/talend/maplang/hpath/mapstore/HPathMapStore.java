/*
 * Keeps values in a sorted map keyed by codec-encoded paths and ordered by the codec's compare.
 * Every access parses the path string and encodes it, which also adds unseen step names to the
 * codec dictionary. mark and reset give one undo point: the first put or remove after mark
 * snapshots the map, and reset restores that snapshot. Range iteration turns two parsed bounds
 * into an inclusive slice of the map.
 */
package org.talend.maplang.hpath.mapstore;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.talend.maplang.hpath.HPathConfig;
import org.talend.maplang.hpath.HPathContent;
import org.talend.maplang.hpath.HPathParser;
import org.talend.maplang.hpath.HPathStore;

public class HPathMapStore implements HPathStore {
    private final HPathConfig _config;
    private final HPathCodec _codec;
    private final HPathParser _parser;
    /**
     * Arrays have no value equality, so this comparator also decides key equality. That is what
     * lets get, contains and remove find a key that was encoded separately.
     */
    private final TreeMap<byte[], Object> _store = new TreeMap<>(new Comparator<byte[]>() {
        @Override
        public int compare(byte[] o1, byte[] o2) {
            return _codec.compare(o1, o2);
        }
    });
    /**
     * Set by mark. The next put or remove copies the store into _backupStore and clears this flag.
     */
    private boolean _markPending;
    private TreeMap<byte[], Object> _backupStore;

    public HPathMapStore() {
        this(null);
    }

    public HPathMapStore(HPathConfig cfg) {
        _config = cfg == null ? new HPathConfig() : cfg;
        _parser = new HPathParser(cfg);
        _codec = new HPathCodec();
    }

    @Override
    public Object put(String path, Object value) {
        checkMark();
        return _store.put(encode(path), value);
    }

    @Override
    public Object get(String path) {
        return _store.get(encode(path));
    }

    @Override
    public boolean contains(String path) {
        return _store.containsKey(encode(path));
    }

    @Override
    public Object remove(String path) {
        checkMark();
        return _store.remove(encode(path));
    }

    @Override
    public void clear() {
        // Also drops any pending mark and snapshot, so a later reset does nothing.
        _store.clear();
        _markPending = false;
        _backupStore = null;
    }

    /**
     * Each entry's indices have the step index in slot 0, and its step names are looked up from
     * those indices.
     */
    public Stream<HPathMapEntry> stream(HPathContent fromPathContent, HPathContent toPathContent) {
        return streamInternal(fromPathContent, toPathContent).map(en -> {
            int[][] indices = _codec.toIndices(en.getKey());
            String[] stepNames = _codec.toStepNames(indices);
            return new HPathMapEntry(stepNames, indices, en.getValue());
        });
    }

    public int[] toStepIndices(HPathContent pathContent) {
        int[] stepIndices = new int[pathContent.stepNames.length];
        for (int i = 0; i < pathContent.stepNames.length; i++) {
            stepIndices[i] = _codec.toStepIndex(pathContent.stepNames[i]);
        }
        return stepIndices;
    }

/////////////////////////////////// package-private API ////////////////////////////////////////////

    Stream<Map.Entry<byte[], Object>> streamInternal(HPathContent fromPathContent, HPathContent toPathContent) {
        Iterable<Map.Entry<byte[], Object>> iterable = () -> iterator(fromPathContent, toPathContent);
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * Bounds are inclusive. lowerKey and higherKey find the nearest stored keys just outside the
     * range, and getSubMap excludes them. Example: with a[1], a[2] and a[3] stored and both bounds
     * a[2], the outer keys are a[1] and a[3], which leaves a[2]. A null outer key leaves that side
     * open.
     */
    Iterator<Map.Entry<byte[], Object>> iterator(HPathContent fromPathContent, HPathContent toPathContent) {
        byte[] fromKey = _store.lowerKey(asKey(fromPathContent));
        byte[] toKey = _store.higherKey(asKey(toPathContent));
        return getSubMap(fromKey, toKey).entrySet().iterator();
    }

    Iterator<Map.Entry<byte[], Object>> iterator(String fromPath, String toPath) {
        return iterator(_parser.parse(fromPath), _parser.parse(toPath));
    }

    /**
     * Returns a view backed by _store, so later changes to the store show through it.
     */
    NavigableMap<byte[], Object> getSubMap(byte[] fromKey, byte[] toKey) {
        if (fromKey == null) {
            if (toKey == null) {
                return _store;
            }
            return _store.headMap(toKey, false);
        }
        else if (toKey == null) {
            return _store.tailMap(fromKey, false);
        }
        return _store.subMap(fromKey, false, toKey, false);
    }

    byte[] asKey(HPathContent pathContent) {
        return _codec.encode(pathContent);
    }

    byte[] encode(String path) {
        return _codec.encode(_parser.parse(path));
    }

    String decode(byte[] index) {
        return _codec.decode(index).toString();
    }

    public HPathConfig getConfig() {
        return _config;
    }

    public HPathParser getParser() {
        return _parser;
    }

    @Override
    public void mark() {
        _markPending = true;
    }

    @Override
    public void reset() {
        // Restores the map only if a mutation followed mark. The snapshot holds the same value
        // objects, so changes made inside those objects are not undone.
        if (_backupStore != null) {
            _store.clear();
            _store.putAll(_backupStore);
            _backupStore = null;
        }
        _markPending = false;
    }

    private void checkMark() {
        if (_markPending) {
            // The copy constructor from a sorted map keeps the same ordering, so the backup uses
            // the codec's compare as well.
            _backupStore = new TreeMap<>(_store);
            _markPending = false;
        }
    }

    @Override
    public String toString() {
        return toString(",");
    }

    public String toString(String separator) {
        return toString(separator, null);
    }

    public String toString(String separator, StringConverter converter) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        _store.forEach((k, v) -> {
            // A length above 1 means something already follows "[", so the separator goes before
            // every entry but the first.
            if (sb.length() > 1) {
                sb.append(separator);
            }
            sb.append(decode(k));
            sb.append("=");
            sb.append(converter != null ? converter.toString(v) : v == null ? "null" : v.toString());
        });
        sb.append("]");
        return sb.toString();
    }

    public interface StringConverter {
        String toString(Object value);
    }
}
