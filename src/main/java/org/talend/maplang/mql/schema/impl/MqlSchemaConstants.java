/*
 * Shared constant schema nodes for each primitive type, arrays grouping them, and choice schemas
 * built from those arrays. Factory methods give fresh nodes for callers that modify them. The
 * arrays are declared after the singletons because Java runs static initializers in text order,
 * and moving them earlier would fill them with nulls.
 */
package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.MqlSchema;

public class MqlSchemaConstants {

    /**
     * The cast picks the SchemaType constructor for a null type.
     */
    public static final MqlSchema NONE_SCHEMA = new PrimitiveMqlSchema((MqlSchema.SchemaType) null);
    public static final MqlSchema BOOLEAN_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.BOOLEAN);
    public static final MqlSchema DOUBLE_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.DOUBLE);
    public static final MqlSchema FLOAT_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.FLOAT);
    public static final MqlSchema LONG_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.LONG);
    public static final MqlSchema INTEGER_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.INTEGER);
    public static final MqlSchema STRING_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.STRING);
    public static final MqlSchema DECIMAL_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
    public static final MqlSchema BYTES_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.BYTES);
    public static final MqlSchema DATE_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.DATE);
    public static final MqlSchema TIME_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.TIME);
    public static final MqlSchema DATETIME_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.DATETIME);
    public static final MqlSchema NULL_SCHEMA = new PrimitiveMqlSchema(MqlSchema.SchemaType.NULL);

    public static final MqlSchema UNKNOWN_SCHEMA = new UnknownMqlSchema();
    
    /**
     * Fresh instances, for callers that attach state (a built schema, a full path) to the node.
     */
    public static PrimitiveMqlSchema getNullSchema() {
        return new PrimitiveMqlSchema(MqlSchema.SchemaType.NULL);
    }

    /**
     * Returns a new node on each call, unlike the shared UNKNOWN_SCHEMA.
     */
    public static MqlSchema getUnknownSchema() {
        return new UnknownMqlSchema();
    }

    public static MqlSchema createDecimalSchema() {
        return new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
    }

    /**
     * Returns the value of setScale, which is used here as a chained setter on the fresh decimal
     * node.
     */
    public static MqlSchema createDecimalSchema(int scale) {
        PrimitiveMqlSchema mqlSchema = (PrimitiveMqlSchema) createDecimalSchema();
        return mqlSchema.setScale(scale);
    }

    /**
     * Integer, long, float, double and decimal, in that order; it is the source of
     * CHOICE_OF_NUMERICS.
     */
    public static final MqlSchema[] NUMERICS_SCHEMA = new MqlSchema[] {
        INTEGER_SCHEMA, LONG_SCHEMA, FLOAT_SCHEMA, DOUBLE_SCHEMA, DECIMAL_SCHEMA
    };
    public static final MqlSchema CHOICE_OF_NUMERICS = new ChoiceMqlSchema(NUMERICS_SCHEMA);

    /**
     * Leaves out decimal, date, time and datetime.
     */
    public static final MqlSchema[] BASE_PRIMITIVE_SCHEMA = new MqlSchema[] {
        BOOLEAN_SCHEMA, DOUBLE_SCHEMA, FLOAT_SCHEMA, LONG_SCHEMA, INTEGER_SCHEMA,
        STRING_SCHEMA, BYTES_SCHEMA, NULL_SCHEMA
    };
    public static final MqlSchema CHOICE_OF_BASE_PRIMITIVES = new ChoiceMqlSchema(BASE_PRIMITIVE_SCHEMA);

    /**
     * Holds its own fresh decimal node rather than the shared DECIMAL_SCHEMA, and adds the date
     * and time types.
     */
    public static final MqlSchema[] ALL_PRIMITIVE_SCHEMA = new MqlSchema[] {
        BOOLEAN_SCHEMA, DOUBLE_SCHEMA, FLOAT_SCHEMA, LONG_SCHEMA, INTEGER_SCHEMA,
        STRING_SCHEMA, createDecimalSchema(), BYTES_SCHEMA,
        DATE_SCHEMA, TIME_SCHEMA, DATETIME_SCHEMA, NULL_SCHEMA,
    };
    public static final MqlSchema CHOICE_OF_ALL_PRIMITIVES = new ChoiceMqlSchema(ALL_PRIMITIVE_SCHEMA);

    public static final MqlSchema[] STRING_BYTES_SCHEMA = new MqlSchema[] {
        STRING_SCHEMA, BYTES_SCHEMA            
    };
    public static final MqlSchema CHOICE_OF_STRING_BYTES = new ChoiceMqlSchema(STRING_BYTES_SCHEMA);

}
