/*
 * Shared base for Mavro datum builders that holds the MQL schema and interpreter context and turns
 * MQL datums into Mavro values. A value is adapted with the context's datum adapter using the
 * datum's own schema. When the target schema is a choice, the result is then wrapped in a
 * MavroChoice selected by that value schema. getSchema resolves the Avro schema and requires the
 * context to be a MavroMqlInterpreterContext.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public abstract class MavroBuilderBase {
    private final MqlInterpreterContext context;
    private final MqlSchema mqlSchema;

    public MavroBuilderBase(MqlSchema mqlSchema, MqlInterpreterContext context) {
        this.context = context;
        this.mqlSchema = mqlSchema;
    }

    public Object adaptFromMql(MqlSchema mqlSchema, MqlDatum value) {
        // Adaptation uses the datum's own schema; the target schema only decides whether the
        // result must be wrapped as a choice afterwards.
        Object adaptedValue = adaptFromMql(value.getValue(), value.getMqlSchema());

        // Wrapping is skipped for missing values and for values that are already MavroChoice, so a
        // choice is never wrapped twice.
        if (   !MissingDatum.isMissingValue(adaptedValue)
            &&  (mqlSchema instanceof ChoiceMqlSchema)
            && !(adaptedValue instanceof MavroChoice)) {
            adaptedValue = wrapAsChoice((ChoiceMqlSchema) mqlSchema, value.getMqlSchema(), adaptedValue);
        }

        return adaptedValue;
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return getDatumAdapter().adaptFromMql(value, mqlSchema);
    }

    public Object wrapAsChoice(ChoiceMqlSchema mqlSchema, MqlSchema valueSchema, Object value) {
        return MavroChoiceUtils.wrapAsChoice(mqlSchema, valueSchema, value);
    }

    public DatumAdapter getDatumAdapter() {
        return this.context.getDatumConfig().getDatumAdapter();
    }

    public MqlInterpreterContext getContext() {
        return this.context;
    }

    public Schema getSchema() {
        // Casts the context, so a context of any other type raises ClassCastException.
        return MavroSchemaUtils.getSchema(this.mqlSchema, (MavroMqlInterpreterContext)this.context);
    }

    public MqlSchema getMqlSchema() {
        return this.mqlSchema;
    }

    public static String dsqlUnescape(String fieldName) {
        // Names that are not escaped are returned unchanged.
        return DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : fieldName;
    }
}
