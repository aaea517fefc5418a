/*
 * A JSONArray parsed from a JSONTokenerLoc. Its location is null until setLoc is called, and a
 * null location makes error reports use line and column -1.
 */
package org.talend.transform.io.json.input.loc;

import org.talend.transform.org.json.JSONArray;
import org.talend.transform.org.json.JSONException;

public class JSONArrayLoc extends JSONArray implements JSONLoc {

    private long[][] _loc;

    public JSONArrayLoc(JSONTokenerLoc x) throws JSONException {
        super(x);
    }

    @Override
    public long[][] getLoc() {
        return _loc;
    }

    @Override
    public void setLoc(long[][] loc) {
        this._loc = loc;
    }
}
