/*
 * Turns an Avro schema into a tree of JSON models by recursion. The public entry names the root
 * after its effective schema, and the private build switches on the effective type. Records hand
 * each field to addMember, which flattens invisible record fields and works out whether the member
 * is mandatory. Properties are looked up through getProp, which falls back from the schema to its
 * mandatory and effective forms. Expressions are attached to every model after the switch,
 * whatever its kind.
 */
package org.talend.transform.io.json.input;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonMapModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty;

/**
 * Builds the JSON model of an Avro schema: records become objects (the fields of invisible record
 * fields are members of the enclosing object), arrays become arrays, maps become objects with any
 * member names, choices become choices and the other types primitives. SAX names are the original
 * names, JSON names the external names when set (else the original names), avro locations the
 * paths of Avro names from the root ("/Order/items/price"). The IS_PRESENT and UTIL expressions
 * and the operand flag ("talend.expr.operand") are read from the schemas.
 */
public class JsonModelBuilder {

    /**
     * The root is always visible, and its location is a slash followed by its Avro name, for
     * example "/Order" for a record named Order.
     */
    public JsonModel<?> build(Schema schema) {
        Schema effective = AvroSchemaUtils.getEffectiveSchema(schema);
        return build(schema, getName(effective), getJsonName(effective), "/" + effective.getName(), true);
    }

    /**
     * The raw schema is passed on, not its effective form, so getProp can still find properties
     * set on a wrapping or optional schema; visible is used only for choices.
     */
    private JsonModel<?> build(Schema schema, String saxName, String jsonName, String avroloc, boolean visible) {
        Schema effective = AvroSchemaUtils.getEffectiveSchema(schema);
        JsonModel<?> model;
        switch (effective.getType()) {
        case RECORD:
            JsonObjectModel objectModel = new JsonObjectModel(saxName, jsonName, avroloc);
            for (Schema.Field field : effective.getFields()) {
                addMember(objectModel, field, avroloc);
            }
            model = objectModel;
            break;
        case ARRAY:
            JsonArrayModel arrayModel = new JsonArrayModel(saxName, jsonName, avroloc);
            // Items reuse the array's SAX name, JSON name and location, so each item of
            // "/Order/items" produces an element named like the array.
            arrayModel.setItemModel(build(effective.getElementType(), saxName, jsonName, avroloc, true));
            model = arrayModel;
            break;
        case MAP:
            JsonMapModel mapModel = new JsonMapModel(saxName, jsonName, avroloc);
            mapModel.setValueModel(build(effective.getValueType(), JsonMapModel.VALUE, JsonMapModel.VALUE,
                    avroloc + "/" + JsonMapModel.VALUE, true));
            model = mapModel;
            break;
        case UNION:
            JsonChoiceModel choiceModel = new JsonChoiceModel(saxName, jsonName, avroloc, visible);
            for (Schema alternative : effective.getTypes()) {
                // Null branches produce no alternative; the others are located under the choice by
                // their unwrapped name, so a Card branch of "/Order/payment" becomes
                // "/Order/payment/Card".
                if (alternative.getType() != Schema.Type.NULL) {
                    Schema unwrapped = AvroSchemaUtils.unwrapSchemaIfWrapped(alternative);
                    JsonModel<?> alternativeModel = build(alternative, getName(unwrapped), getJsonName(unwrapped),
                            avroloc + "/" + unwrapped.getName(), true);
                    choiceModel.addAlternative(alternativeModel);
                }
            }
            model = choiceModel;
            break;
        default:
            JsonPrimitiveModel<?> primitiveModel = new JsonPrimitiveModel<>(saxName, jsonName, avroloc,
                    getJsonClass(effective));
            // A missing property, or any text other than true in any case, leaves the flag false.
            primitiveModel.setOperand(Boolean.parseBoolean(getProp(schema, SchemaExpressionConstants.EXPRESSION_OPERAND)));
            model = primitiveModel;
            break;
        }
        model.setIsPresentExprAsText(getProp(schema, ExpressionProperty.IS_PRESENT.getExprPropKey()));
        model.setUtilExprAsText(getProp(schema, ExpressionProperty.UTIL.getExprPropKey()));
        return model;
    }

    private void addMember(JsonObjectModel objectModel, Schema.Field field, String parentLoc) {
        // The location grows before the invisible check, so the fields of an invisible record keep
        // its name in their location (for example "/Order/extra/price") while becoming members of
        // the enclosing object.
        String avroloc = parentLoc + "/" + field.name();
        Schema effective = AvroSchemaUtils.getEffectiveSchema(field);
        boolean invisible = AvroSchemaUtils.isInvisible(field);
        if (invisible && AvroSchemaUtils.isRecord(effective)) {
            for (Schema.Field subField : effective.getFields()) {
                addMember(objectModel, subField, avroloc);
            }
            return;
        }
        String originalName = AvroSchemaUtils.getOriginalName(field);
        String externalName = AvroSchemaUtils.getExternalName(field);
        JsonModel<?> member = build(field.schema(), originalName, externalName != null ? externalName : originalName,
                avroloc, !invisible);
        // A member is mandatory only when the field is not optional, has no default, is not an
        // array and has a minimum occurrence above zero, so a missing array member is never
        // reported.
        member.setMandatory(!AvroSchemaUtils.isOptional(field) && !field.hasDefaultValue()
                && !AvroSchemaUtils.isArray(effective) && AvroSchemaUtils.getMinOccurs(effective) > 0);
        // Members are keyed by JSON name, so a later field with the same JSON name replaces the
        // earlier model.
        objectModel.addMember(member);
    }

    /**
     * The property of the schema, of its non-null type when optional, or of the schema it wraps.
     */
    private static String getProp(Schema schema, String key) {
        // The first non-null value wins, in the order schema, mandatory schema, effective schema.
        String value = schema.getProp(key);
        if (value == null) {
            value = AvroSchemaUtils.getMandatorySchema(schema).getProp(key);
        }
        if (value == null) {
            value = AvroSchemaUtils.getEffectiveSchema(schema).getProp(key);
        }
        return value;
    }

    /**
     * Decimals map to Number whether stored as bytes or in another type; any other type that is
     * not numeric or boolean maps to String.
     */
    private static Class<?> getJsonClass(Schema schema) {
        switch (schema.getType()) {
        case INT:
        case LONG:
            // dates and times are written as strings
            return AvroSchemaUtils.isDate(schema) || AvroSchemaUtils.isTimeMillis(schema)
                    || AvroSchemaUtils.isTimestampMillis(schema) ? String.class : Number.class;
        case FLOAT:
        case DOUBLE:
            return Number.class;
        case BYTES:
            return AvroSchemaUtils.isDecimal(schema) ? Number.class : String.class;
        case BOOLEAN:
            return Boolean.class;
        default:
            return AvroSchemaUtils.isDecimal(schema) ? Number.class : String.class;
        }
    }

    private static String getName(Schema schema) {
        return AvroSchemaUtils.getOriginalName(schema);
    }

    private static String getJsonName(Schema schema) {
        String externalName = AvroSchemaUtils.getExternalName(schema);
        return externalName != null ? externalName : AvroSchemaUtils.getOriginalName(schema);
    }
}
