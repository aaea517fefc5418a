package org.talend.maplang.mql.datum.json.model;

import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A JSON object or array of the model, with the MQL schema it has been read or checked with (none
 * until then).
 */
public abstract class AbstractJsonObject {

    private MqlSchema mqlSchema;

    public boolean hasMqlSchema() {
        return mqlSchema != null;
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }

    /**
     * The JSON text of the value.
     */
    @Override
    public String toString() {
        return JsonValueUtil.json2string(this);
    }
}
