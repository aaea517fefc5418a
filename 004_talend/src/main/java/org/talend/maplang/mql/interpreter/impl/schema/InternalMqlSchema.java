/*
 * Wraps one of three things met while walking a schema: a schema node, a record field with an
 * optional schema, or a choice alternative. The is* methods test which one is held and, for a
 * schema, its type. The matching get* methods cast without checking, so a wrong call fails with
 * ClassCastException, and callers test with is* first.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class InternalMqlSchema {

    private MqlSchema schema;

    private MqlSchemaField field;

    private MqlSchemaAlternative alternative;

    public InternalMqlSchema(MqlSchema schema) {
        this(schema, null);
    }

    /**
     * The schema stays null here, so type checks such as isRecord return false even though a field
     * is held.
     */
    public InternalMqlSchema(MqlSchemaField field) {
        this(null, field);
    }

    public InternalMqlSchema(MqlSchema schema, MqlSchemaField field) {
        this.schema = schema;
        this.field = field;
    }

    /**
     * Leaves schema and field null, so only isAlternative returns true for this wrapper.
     */
    public InternalMqlSchema(MqlSchemaAlternative alternative) {
        this.alternative = alternative;
    }

    public boolean isField() {
        return field != null;
    }

    public boolean isRecord() {
        return schema != null && schema.getSchemaType() == MqlSchema.SchemaType.RECORD;
    }

    public boolean isAlternative() {
        return alternative != null;
    }

    public RecordMqlSchema getRecord() {
        return (RecordMqlSchema) schema;
    }

    public boolean isArray() {
        return schema != null && schema.getSchemaType() == MqlSchema.SchemaType.ARRAY;
    }

    public ArrayMqlSchema getArray() {
        return (ArrayMqlSchema) schema;
    }

    public boolean isEnum() {
        return schema != null && schema.getSchemaType() == MqlSchema.SchemaType.ENUM;
    }

    public EnumMqlSchema getEnum() {
        return (EnumMqlSchema) schema;
    }

    public boolean isPrimitive() {
        // Relies on the schema type's own isPrimitive rather than listing types here.
        return schema != null && schema.getSchemaType().isPrimitive();
    }

    public PrimitiveMqlSchema getPrimitive() {
        return (PrimitiveMqlSchema) schema;
    }

    public MqlSchema getSchema() {
        return schema;
    }

    public MqlSchemaField getField() {
        return field;
    }

    public MqlSchemaAlternative getAlternative() {
        return alternative;
    }

    public boolean isChoice() {
        return schema != null && schema.getSchemaType() == MqlSchema.SchemaType.CHOICE;
    }

    public ChoiceMqlSchema getChoice() {
        return (ChoiceMqlSchema) schema;
    }

}
