/*
 * Assembles a record datum: a MavroRecord is created from the builder's schema, and addField fills
 * it one field at a time after converting each MQL value with adaptFromMql and unescaping its DSQL
 * name. build then wraps that record in a SingleMqlDatum.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.SingleMqlDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.transform.mavro.MavroRecord;

public class MavroRecordBuilder extends MavroBuilderBase implements MqlDatumBuilder.RecordDatumBuilder {

    private final MavroRecord mavroRecord;

    public MavroRecordBuilder(MqlSchema mqlSchema, DatumContext context) {
        super(mqlSchema, context);
        mavroRecord = new MavroRecord(getSchema());
    }

    @Override
    public MqlDatumBuilder.RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField mqlSchemaField) {

        // Missing values are skipped, so the field keeps whatever the new record already holds for
        // it.
        if(MissingDatum.isMissingDatum(value)) {
            // do nothing
        } else {
            Object adaptedValue = adaptFromMql(mqlSchemaField.getSchema(), value);

            String fieldName = dsqlUnescape(name);
            Schema.Field field = mavroRecord.getField(fieldName);
            mavroRecord.put(field.name(), adaptedValue);
        }
        return this;
    }

    @Override
    public MqlDatum build() {
        // Builds a root datum by passing a null parent.
        return build(null);
    }

    @Override
    public MqlDatum build(MqlDatum parent) {
        // Each call passes the same record instance that this builder holds and fills.
        return new SingleMqlDatum(getContext(), parent, mavroRecord, null, null, getMqlSchema());
    }

}
