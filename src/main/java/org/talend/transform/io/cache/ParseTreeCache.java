package org.talend.transform.io.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parse trees of schema expressions, by expression text, shared by the readers of one
 * configuration.
 */
public class ParseTreeCache {

    private final Map<String, Object> _trees = new ConcurrentHashMap<>();

    public Object get(String expression) {
        return _trees.get(expression);
    }

    public void put(String expression, Object tree) {
        _trees.put(expression, tree);
    }
}
