/*
 * Tokenizer that attaches a source span to every value it returns. nextValue notes line and column
 * at the first non-blank character, parses through the superclass, then stores {{startLine,
 * startColumn}, {endLine, endColumn + 1}} on the result. Objects and arrays come from the
 * overridden factories as location-aware types, and any other non-null value is wrapped in
 * JSONPrimitiveLoc.
 */
package org.talend.transform.io.json.input.loc;

import java.io.Reader;

import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONObject;
import org.talend.transform.org.json.JSONTokener;
import org.talend.transform.org.json.JSONTokenerException;

public class JSONTokenerLoc extends JSONTokener {

    public JSONTokenerLoc(Reader reader) {
        super(reader);
    }
    
    @Override
    public JSONObject newJSONObject() {
        return new JSONObjectLoc(this);
    }
    
    @Override
    public JSONArray newJSONArray() {
        return new JSONArrayLoc(this);
    }
    
    @Override
    public Object nextValue() throws JSONTokenerException {
        super.nextClean();
        final long startLine = getLine();
        final long startColumn = getColumn();
        // Puts the peeked character back so the superclass parse sees the whole value.
        super.back();
        final Object o = super.nextValue();
        if (o == null) {
            return null;
        }
        JSONLoc jloc = null;
        if (o instanceof JSONLoc) {
            jloc = (JSONLoc)o;
        } else {
            jloc = new JSONPrimitiveLoc(o);
        }
        jloc.setLoc(new long[][] {
            { startLine, startColumn },
            { getLine(), getColumn() + 1 }
        });
        return jloc;
    }
    
}
