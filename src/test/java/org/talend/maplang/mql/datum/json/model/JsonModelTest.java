package org.talend.maplang.mql.datum.json.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.datum.json.JsonDatumAdapter;
import org.talend.maplang.mql.datum.json.impl.parser.JSONParser;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

/**
 * JSON text of the model, and the record fields addressed by the position of their schema field.
 */
class JsonModelTest {

    @Test
    void json2stringWritesCompactJsonThatParsesBack() throws Exception {
        String json = "{\"s\":\"q\\\"\\\\\\n\\t\\u0001é\",\"i\":1,\"l\":3000000000,\"d\":1.50,\"b\":true,\"n\":null,"
                + "\"a\":[{},[],\"x\"]}";
        Object parsed = new JSONParser(json).parse();
        assertEquals(json, JsonValueUtil.json2string(parsed));
        assertEquals(json, JsonValueUtil.json2string(new JSONParser(JsonValueUtil.json2string(parsed)).parse()));
    }

    @Test
    void json2stringWritesDecimalsPlainAndOtherValuesAsStrings() {
        JsonArray array = new JsonArray();
        array.add(new BigDecimal("1E+3"));
        array.add(LocalDate.of(2024, 2, 29));
        array.add(2.5d);
        assertEquals("[1000,\"2024-02-29\",2.5]", JsonValueUtil.json2string(array));
        assertEquals("null", JsonValueUtil.json2string(null));
    }

    @Test
    void fieldsAreAddressedByTheirSchemaPosition() {
        RecordMqlSchema schema = new RecordMqlSchema();
        schema.addField("a", MqlSchemaConstants.INTEGER_SCHEMA);
        schema.addField(new MqlSchemaField("Account\\u0020Number", null, MqlSchemaConstants.STRING_SCHEMA));
        schema.addField(new MqlSchemaField("code", "the code", MqlSchemaConstants.STRING_SCHEMA));
        schema.addField("missing", MqlSchemaConstants.STRING_SCHEMA);
        JsonRecord record = new JsonRecord();
        record.put("the code", "c1");
        record.put("Account Number", "n1");
        record.put("a", null);
        assertEquals(3, record.getNbrOfFields());

        record.setMqlSchema(schema);
        assertEquals(4, record.getNbrOfFields());
        assertTrue(record.hasField(0));
        assertNull(record.get(0));
        assertFalse(record.hasValue("a"));
        assertEquals("n1", record.get(1));
        assertEquals("c1", record.get(2));
        assertFalse(record.hasField(3));
        // a record without a schema is read by its keys
        JsonRecord plain = new JsonRecord();
        plain.put("a", 1);
        assertEquals(1, new JsonDatumAdapter(null).getRecordFieldValue(plain, "a", null));
    }
}
