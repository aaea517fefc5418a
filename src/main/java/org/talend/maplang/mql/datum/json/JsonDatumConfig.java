/*
 * Stores the datum context given to setup and lazily creates one JSON datum adapter and one datum
 * builder, returning the same instance on each later call.
 */
package org.talend.maplang.mql.datum.json;

import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatumBuilder;

public class JsonDatumConfig implements DatumConfig {

    private DatumContext context;

    private JsonDatumAdapter datumAdapter;

    private JsonMqlDatumBuilder mqlDatumBuilder;

    @Override
    public void setup(DatumContext context) {
        this.context = context;
    }

    @Override
    public DatumAdapter getDatumAdapter() {
        // Call setup before the first call here: the adapter is built with the context held at
        // that moment, and a later setup does not replace an adapter already created.
        if (datumAdapter == null) {
            datumAdapter = new JsonDatumAdapter(context);
        }
        return datumAdapter;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        if (mqlDatumBuilder == null) {
            mqlDatumBuilder = new JsonMqlDatumBuilder();
        }
        return mqlDatumBuilder;
    }

}
