/*
 * Factory that the Avro datum config hands out for creating datums. It creates single datums from
 * adapted values, and hands out record, array and map builders that write into Avro-backed
 * containers.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public class MavroMqlDatumBuilder implements MqlDatumBuilder {

    @Override
    public MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema, DatumContext context) {
        Object adaptedValue = context.getDatumConfig().getDatumAdapter().adaptFromMql(value, mqlSchema);
        // A value that adapts to missing becomes a MissingDatum rather than a datum holding a
        // missing marker.
        return MissingDatum.isMissingValue(adaptedValue)
                ? new MissingDatum()
                : new SingleMqlDatum(context, adaptedValue, mqlSchema);
    }

    @Override
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema mqlSchema, DatumContext context) {
        return new MavroRecordBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        // A null schema, or a schema that is not a map, gets the array builder.
        if (mqlSchema != null && MqlSchemaUtils.isMap(mqlSchema, true)) {
            return new MavroMapBuilder(mqlSchema, context);
        } else {
            return new MavroArrayBuilder(mqlSchema, context);
        }
    }

    @Override
    public ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        return new MavroArrayBuilder(mqlSchema, context);
    }

    @Override
    public ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema mqlSchema, DatumContext context) {
        return new MavroMapBuilder(mqlSchema, context);
    }
}
