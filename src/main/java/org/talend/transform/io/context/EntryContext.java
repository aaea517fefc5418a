package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * Context of a map entry; its schema is the map's value schema. The key is known once the key
 * element's text has arrived.
 */
public class EntryContext extends StateContext {

    private String _key;

    public EntryContext(Schema valueSchema, SaxWriterState returnState) {
        super(valueSchema, returnState, true);
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }
}
