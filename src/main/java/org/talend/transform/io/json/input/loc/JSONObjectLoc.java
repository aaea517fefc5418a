/*
 * Holds a parsed JSON object with its own source span and the span of each key. nextKey casts the
 * key token to JSONPrimitiveLoc, so it needs a tokenizer such as JSONTokenerLoc that wraps plain
 * values; getKeyLoc returns that token, or null.
 */
package org.talend.transform.io.json.input.loc;

import java.util.HashMap;
import java.util.Map;

import org.talend.transform.org.json.JSONException;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;

public class JSONObjectLoc extends JSONObject implements JSONLoc {

    private long[][] _loc;

    private Map<String, JSONPrimitiveLoc> _keyLocs;
    
    public JSONObjectLoc(JSONTokenerLoc x) throws JSONException {
        super(x);
    }

    @Override
    public String nextKey(JSONTokener x) {
        final JSONPrimitiveLoc kl = ((JSONPrimitiveLoc)x.nextValue());
        final String key = kl.toString();
        
        // Keys read inside super(x) survive because this field has no initializer, which would run
        // after super(x) and reset it; a repeated key keeps its last token.
        if (_keyLocs == null) {
            _keyLocs = new HashMap<>();
        }
        _keyLocs.put(key, kl);
        
        return key;
    }

    @Override
    public long[][] getLoc() {
        return _loc;
    }

    @Override
    public void setLoc(long[][] loc) {
        this._loc = loc;
    }
    
    public JSONPrimitiveLoc getKeyLoc(String key) {
        if (_keyLocs == null) {
            return null;
        }
        return _keyLocs.get(key);
    }
}
