/*
 * Shared base for Avro datum builders, holding the target MQL schema and the datum context. It
 * adapts MQL datums into Avro-side values through the context's datum adapter. When a value's
 * schema is a choice, it resolves the value's actual alternative first. When the target schema is
 * a choice, it wraps the result as a choice. The context must be the Avro interpreter context,
 * because schema lookup and choice wrapping cast it to that type.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public abstract class MavroBuilderBase {

    private final DatumContext context;
    private final MqlSchema mqlSchema;

    public MavroBuilderBase(MqlSchema mqlSchema, DatumContext context) {
        this.context = context;
        this.mqlSchema = mqlSchema;
    }

    /**
     * Adapts the value of a datum using the schema of its resolved choice alternative (if its schema is a choice),
     * then wraps the adapted value as a choice when the target schema is a choice.
     *
     * @param mqlSchema target base schema for adaptation
     * @param value the value to adapt
     * @return adapted value
     */
    public Object adaptFromMql(MqlSchema mqlSchema, MqlDatum value) {
        MqlSchema valueMqlSchema = getValueMqlSchema(value);
        Object adaptedValue = adaptFromMql(value.getValue(), valueMqlSchema);
        // Wrapping is skipped for missing values, for non-choice targets and for values that are
        // already choices. A null from wrapAsChoice leaves the plain adapted value in place.
        if (! MissingDatum.isMissingValue(adaptedValue) && mqlSchema instanceof ChoiceMqlSchema && !(adaptedValue instanceof MavroChoice)) {
            Object choiceAdaptedValue = wrapAsChoice((ChoiceMqlSchema) mqlSchema, valueMqlSchema, adaptedValue);
            adaptedValue = choiceAdaptedValue==null?adaptedValue:choiceAdaptedValue;
        }
        return adaptedValue;
    }

    private MqlSchema getValueMqlSchema(MqlDatum value) {
        MqlSchema valueMqlSchema = value.getMqlSchema();
        if (valueMqlSchema instanceof ChoiceMqlSchema) {
            ChoiceMqlSchema valChoiceMqlSchema = (ChoiceMqlSchema) valueMqlSchema;
            // The adapter picks which alternative the runtime value belongs to. If no alternative
            // exists at that index, the choice schema itself is used for adaptation.
            int altIndex = getDatumAdapter().resolveChoice(valChoiceMqlSchema, value.getValue());
            if ( valChoiceMqlSchema.getAlternative(altIndex) != null) {
                valueMqlSchema = valChoiceMqlSchema.getAlternative(altIndex).getSchema();
            }
        }
        return valueMqlSchema;
    }

    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        return getDatumAdapter().adaptFromMql(value, mqlSchema);
    }

    public Object wrapAsChoice(ChoiceMqlSchema mqlSchema, MqlSchema valueSchema, Object value) {
        return MavroChoiceUtils.wrapAsChoice(mqlSchema, valueSchema, value, (MavroMqlInterpreterContext)context);
    }

    public DatumAdapter getDatumAdapter() {
        return context.getDatumConfig().getDatumAdapter();
    }

    public DatumContext getContext() {
        return context;
    }

    public Schema getSchema() {
        // Maps the MQL schema to its Avro schema, then reduces it to its effective schema, which
        // the array and map builders use to create their containers.
        Schema schema = MavroSchemaUtils.getSchema(mqlSchema, (MavroMqlInterpreterContext)context);
        return AvroSchemaUtils.getEffectiveSchema(schema);
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    public static String dsqlUnescape(String fieldName) {
        // Names that are not escaped are returned unchanged.
        return DslEscapeUtils.isEscaped(fieldName) ? DslEscapeUtils.unescape(fieldName) : fieldName;
    }
}
