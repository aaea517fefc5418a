/*
 * Converts MQL data into values for a Mavro (Avro-backed) target and exposes the Avro schema of
 * the target. It holds a target MqlSchema and an interpreter context, and does all conversion
 * through the context's DatumAdapter. adaptFromMql first resolves a choice-typed datum to the
 * schema of its chosen alternative, then adapts the raw value, and finally wraps it as a
 * MavroChoice when the target is a choice. wrapAsChoice and getSchema cast the context to
 * MavroMqlInterpreterContext, so they need a context of that type.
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
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public abstract class MavroBuilderBase {

    private final MqlInterpreterContext context;

    private final MqlSchema mqlSchema;

    public MavroBuilderBase(MqlSchema mqlSchema, MqlInterpreterContext context) {
        this.context = context;
        this.mqlSchema = mqlSchema;
    }

    /**
     * The parameter here is the target schema and shadows the field. Missing values and values
     * that are already a MavroChoice are returned as adapted. When wrapAsChoice returns null, the
     * unwrapped adapted value is kept.
     */
    public Object adaptFromMql(MqlSchema mqlSchema, MqlDatum value) {
        MqlSchema valueMqlSchema = getValueMqlSchema(value);
        Object adaptedValue = adaptFromMql(value.getValue(), valueMqlSchema);
        if (!MissingDatum.isMissingValue(adaptedValue) //
                && mqlSchema instanceof ChoiceMqlSchema //
                && !(adaptedValue instanceof MavroChoice)) {
            Object choiceAdaptedValue = wrapAsChoice((ChoiceMqlSchema) mqlSchema, valueMqlSchema, adaptedValue);

            adaptedValue = choiceAdaptedValue == null ? adaptedValue : choiceAdaptedValue;
        }
        return adaptedValue;
    }

    /**
     * For a choice schema, the adapter picks the alternative index that matches the raw value, and
     * that alternative's schema is used. If no alternative exists at that index, the choice schema
     * itself is returned.
     */
    private MqlSchema getValueMqlSchema(MqlDatum value) {
        MqlSchema valueMqlSchema = value.getMqlSchema();
        if (valueMqlSchema instanceof ChoiceMqlSchema) {
            ChoiceMqlSchema valChoiceMqlSchema = (ChoiceMqlSchema) valueMqlSchema;
            int altIndex = getDatumAdapter().resolveChoice(valChoiceMqlSchema, value.getValue());
            if (valChoiceMqlSchema.getAlternative(altIndex) != null) { // TODO fail instead?
                valueMqlSchema = valChoiceMqlSchema.getAlternative(altIndex).getSchema();
            }
        }
        return valueMqlSchema;
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return getDatumAdapter().adaptFromMql(value, mqlSchema);
    }

    public Object wrapAsChoice(ChoiceMqlSchema mqlSchema, MqlSchema valueSchema, Object value) {
        return MavroChoiceUtils.wrapAsChoice(mqlSchema, valueSchema, value, (MavroMqlInterpreterContext) context);
    }

    public DatumAdapter getDatumAdapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    public MqlInterpreterContext getContext() {
        return context;
    }

    /**
     * Uses the field schema given at construction, not any per-call schema, and returns Avro's
     * effective form of it.
     */
    public Schema getSchema() {
        Schema schema = MavroSchemaUtils.getSchema(mqlSchema, (MavroMqlInterpreterContext) context);
        return AvroSchemaUtils.getEffectiveSchema(schema);
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    /**
     * Names that DslEscapeUtils does not report as escaped are returned unchanged.
     */
    public static String dsqlUnescape(String fieldName) {
        return DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : fieldName;
    }
}
