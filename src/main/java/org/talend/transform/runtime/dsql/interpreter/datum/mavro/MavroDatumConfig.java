package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatumBuilder;

/**
 * Holds the Avro datum adapter and datum builder for one datum context; setup must run before
 * either getter, or both return null.
 */
public class MavroDatumConfig implements DatumConfig {

    private MavroDatumAdapter _adapter;
    private MavroMqlDatumBuilder _builder;

    @Override
    public void setup(DatumContext context) {
        // The adapter is bound to the context passed here, so each setup replaces both objects.
        _adapter = new MavroDatumAdapter(context);
        _builder = new MavroMqlDatumBuilder();
    }

    @Override
    public DatumAdapter getDatumAdapter() {
        return _adapter;
    }

    @Override
    public MqlDatumBuilder getMqlDatumBuilder() {
        return _builder;
    }
}
