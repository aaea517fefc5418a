/*
 * Drives InternalMqlSchemaBuilder with the enter and exit calls a value reader makes, then checks
 * the inferred schema. Calls nest: array, then record, then field, then primitive, each with its
 * matching exit. Values seen at the same place, such as items of one array or repeated visits to
 * the same field name in a record, merge into one schema. LIMITED mode widens numbers and throws
 * on other mixes, while FULL mode keeps each type as an alternative of a choice.
 */
package org.talend.maplang.mql.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchemaField;

/**
 * Schema inference from values as the JSON reader drives it: LIMITED mode widens numbers and
 * rejects other mixes, FULL mode merges them into choices.
 */
class InternalMqlSchemaBuilderTest {

    private static InternalMqlSchemaBuilder builder(MqlSchemaBuilderMode mode) {
        InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(null);
        // The mode is set before any value is visited.
        builder.setMode(mode);
        return builder;
    }

    /** Records {f: value} visited one after the other in the same array. */
    private static RecordMqlSchema fieldOfRecords(InternalMqlSchemaBuilder builder, Object... values) {
        // All values go into one array, each wrapped in a record with field f, so the returned
        // item schema's field f is the merge of every value's schema.
        builder.enterArray();
        for (Object value : values) {
            builder.enterRecord();
            builder.enterField("f", null, false);
            builder.enterPrimitive(value);
            builder.exitPrimitive(value);
            builder.exitField();
            builder.exitRecord();
        }
        return (RecordMqlSchema) builder.exitArray().getItemSchema();
    }

    @Test
    void limitedModeWidensNumbersKeepsScaleAndMarksNullFieldsOptional() {
        // An int then a long widen to LONG.
        MqlSchemaField field = fieldOfRecords(builder(MqlSchemaBuilderMode.LIMITED), 1, 2L).getField("f");
        assertEquals(SchemaType.LONG, field.getSchema().getSchemaType());

        InternalMqlSchemaBuilder builder = builder(MqlSchemaBuilderMode.LIMITED);
        builder.enterRecord();
        builder.enterField("d", null, false);
        // visitPrimitive returns the field's schema instance, so setting scale 2 on it changes the
        // inferred schema.
        PrimitiveMqlSchema decimal = (PrimitiveMqlSchema) builder.visitPrimitive(SchemaType.DECIMAL);
        decimal.setScale(2);
        builder.exitField();
        builder.enterField("d", null, false);
        // A second visit to field d in the same record returns the same instance rather than a new
        // one, and the scale of 2 survives the merge.
        assertSame(decimal, builder.visitPrimitive(SchemaType.DECIMAL));
        builder.exitField();
        builder.exitRecord();
        assertEquals(2, decimal.getScale());

        // The cast passes null as one vararg element, giving the array {null, "x"} instead of a
        // null array. A null then a string infer STRING, with the field marked optional.
        field = fieldOfRecords(builder(MqlSchemaBuilderMode.LIMITED), (Object) null, "x").getField("f");
        assertEquals(SchemaType.STRING, field.getSchema().getSchemaType());
        assertTrue(field.isOptional());
    }

    @Test
    void limitedModeRejectsMixedTypes() {
        // An int and a string for the same field throw in LIMITED mode.
        assertThrows(MqlSchemaException.class, () -> fieldOfRecords(builder(MqlSchemaBuilderMode.LIMITED), 1, "x"));
        InternalMqlSchemaBuilder builder = builder(MqlSchemaBuilderMode.LIMITED);
        builder.enterArray();
        builder.visitPrimitive(SchemaType.INTEGER);
        // After an integer item, a record item is rejected at enterRecord itself, before any field
        // is entered.
        assertThrows(MqlSchemaException.class, builder::enterRecord);
    }

    @Test
    void fullModeMergesMixedTypesIntoChoices() {
        ChoiceMqlSchema field = (ChoiceMqlSchema) fieldOfRecords(builder(MqlSchemaBuilderMode.FULL), 1, "x", 2).getField("f")
                .getSchema();
        // Values 1, "x" and 2 give two alternatives, because the second integer merges into the
        // existing INTEGER one.
        assertEquals(2, field.getNbrOfAlternatives());
        assertTrue(field.hasType(SchemaType.INTEGER) && field.hasType(SchemaType.STRING));

        InternalMqlSchemaBuilder builder = builder(MqlSchemaBuilderMode.FULL);
        builder.enterArray();
        // Three array items of different kinds: a BigDecimal, a string and a record.
        builder.enterPrimitive(new BigDecimal("1.5"));
        builder.exitPrimitive(new BigDecimal("1.5"));
        builder.enterPrimitive("x");
        // the schema of the value is the alternative of its type in the merged item schema
        MqlSchema stringSchema = builder.exitPrimitive("x");
        builder.enterRecord();
        builder.enterField("a", null, true);
        builder.visitPrimitive(SchemaType.BOOLEAN);
        builder.exitField();
        builder.exitRecord();
        MqlSchema items = builder.exitArray().getItemSchema();
        assertEquals(SchemaType.CHOICE, items.getSchemaType());
        // The choice keeps the schema instance returned for "x" as its STRING alternative.
        assertSame(stringSchema, ((ChoiceMqlSchema) items).getAlternativeSchemaWithType(SchemaType.STRING));
        RecordMqlSchema record = (RecordMqlSchema) ((ChoiceMqlSchema) items).getAlternativeSchemaWithType(SchemaType.RECORD);
        assertEquals(SchemaType.BOOLEAN, record.getField("a").getSchema().getSchemaType());
        // One alternative per item kind gives 3 choice types.
        assertEquals(3, items.getChoiceTypes().size());
    }
}
