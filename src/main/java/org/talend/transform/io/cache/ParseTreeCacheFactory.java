package org.talend.transform.io.cache;

import org.apache.avro.Schema;

/**
 * Creates the parse tree cache of a schema.
 */
public class ParseTreeCacheFactory {

    public ParseTreeCache createCache(Schema schema) {
        return new ParseTreeCache();
    }
}
