/*
 * Supplies the Avro-specific pieces of a datum configuration: a context stored by setup, and an
 * adapter and an MQL datum builder that are each created on first request and then reused. The
 * adapter is built with whatever context is stored at that moment, so setup should be called
 * before the first getDatumAdapter call.
 */
package org.talend.maplang.mql.datum.avro;

import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatumBuilder;

/**
 * Default {@link DatumConfig} implementation for business data represented with <a href=
 * "https://avro.apache.org/docs/current/api/java/org/apache/avro/package-summary.html#package.description" >Avro
 * types</a> which uses and builds Avro values.
 * 
 */
public class AvroDatumConfig implements DatumConfig {

    private DatumContext context;

    private AvroDatumAdapter datumAdapter;

    private AvroMqlDatumBuilder mqlDatumBuilder;

    public AvroDatumConfig() {
    }

    @Override
    public void setup(DatumContext context) {
        this.context = context;
    }

    @Override
    public DatumAdapter getDatumAdapter() {
        if (datumAdapter == null) {
            // The context is captured here once, so a later setup call does not reach an adapter
            // that already exists.
            datumAdapter = new AvroDatumAdapter(context);
        }
        return datumAdapter;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        if (mqlDatumBuilder == null) {
            mqlDatumBuilder = new AvroMqlDatumBuilder();
        }
        return mqlDatumBuilder;
    }

}
