/*
 * Converts an Avro record schema to an MqlSchema with AvroSchemaUtils.toMqlSchema and back with
 * toAvroSchema, checking what each direction keeps. The record uses a null union, an enum, a bytes
 * decimal, a union without null, and a map, so each mapping rule is covered once.
 */
package org.talend.maplang.mql.schema.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;

/**
 * Avro schema to MqlSchema and back, without schema registry.
 */
class AvroSchemaRoundTripTest {

    @Test
    void keepsNamesOptionalFieldsEnumsDecimalsUnionsAndMaps() {
        Schema avro = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Person\",\"fields\":["
                + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":[\"null\",\"int\"]},"
                + "{\"name\":\"color\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[\"RED\",\"GREEN\"]}},"
                + "{\"name\":\"amount\",\"type\":{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":18,\"scale\":2}},"
                + "{\"name\":\"id\",\"type\":[\"string\",\"long\"]},{\"name\":\"props\",\"type\":{\"type\":\"map\",\"values\":\"int\"}}]}");
        MqlSchema mql = AvroSchemaUtils.toMqlSchema(null, avro);
        assertEquals("Person", mql.getName());
        // A union of null and int becomes an optional field, not a choice.
        assertTrue(mql.getField("age").isOptional());
        assertEquals(SchemaType.ENUM, mql.getField("color").getSchema().getSchemaType());
        // The scale is read from the decimal's primitive MqlSchema.
        assertEquals(2, ((PrimitiveMqlSchema) mql.getField("amount").getSchema()).getScale());
        // A union without null, string or long, becomes a CHOICE schema.
        assertEquals(SchemaType.CHOICE, mql.getField("id").getSchema().getSchemaType());

        Schema back = AvroSchemaUtils.toAvroSchema(mql);
        assertEquals("Person", back.getName());
        // On the way back the optional field becomes a null-first union again, compared as JSON
        // text.
        assertEquals("[\"null\",\"int\"]", back.getField("age").schema().toString());
        assertEquals("Color", back.getField("color").schema().getName());
        assertEquals(avro.getField("color").schema().getEnumSymbols(), back.getField("color").schema().getEnumSymbols());
        // The decimal scale comes back as an object property of the bytes schema, equal to the
        // boxed 2.
        assertEquals(2, back.getField("amount").schema().getObjectProp("scale"));
        // Union and map are compared as whole Avro schemas, so member order and value type must
        // match the input.
        assertEquals(avro.getField("id").schema(), back.getField("id").schema());
        assertEquals(avro.getField("props").schema(), back.getField("props").schema());
    }
}
