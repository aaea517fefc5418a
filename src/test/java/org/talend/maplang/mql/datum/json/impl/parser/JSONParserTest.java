package org.talend.maplang.mql.datum.json.impl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;

/**
 * The JSON text parser: model built, number types, lenient forms, unicode escapes and the
 * positions of syntax errors.
 */
class JSONParserTest {

    private static Object parse(String json) throws ParseException {
        return new JSONParser(json).parse();
    }

    @Test
    void buildsRecordsAndArraysWithTypedValues() throws ParseException {
        JsonRecord record = (JsonRecord) parse(
                "{\"name\": \"a\\\"b\\\\c\\/d\\n\", \"n\": 12, \"big\": 3000000000, \"huge\": 99999999999999999999,"
                        + " \"d\": -2.50, \"e\": 1.5e3, \"ok\": true, \"no\": false, \"nil\": null, \"list\": [1, [], {}]}");
        assertEquals(List.of("name", "n", "big", "huge", "d", "e", "ok", "no", "nil", "list"), List.copyOf(record.keySet()));
        assertEquals("a\"b\\c/d\n", record.get("name"));
        assertEquals(12, record.get("n"));
        assertEquals(3000000000L, record.get("big"));
        assertEquals(new BigInteger("99999999999999999999"), record.get("huge"));
        assertEquals(new BigDecimal("-2.50"), record.get("d"));
        assertEquals(new BigDecimal("1.5e3"), record.get("e"));
        assertEquals(Boolean.TRUE, record.get("ok"));
        assertEquals(Boolean.FALSE, record.get("no"));
        assertTrue(record.hasField("nil"));
        assertNull(record.get("nil"));
        JsonArray list = (JsonArray) record.get("list");
        assertEquals(3, list.size());
        assertTrue(((JsonArray) list.get(1)).isEmpty());
        assertEquals(0, ((JsonRecord) list.get(2)).size());
    }

    @Test
    void dslCompatibleIntegersAreIntegerOrBigInteger() throws ParseException {
        JSONParser parser = new JSONParser("[7, 3000000000]");
        parser.setCompatibleDslIntegers(true);
        JsonArray array = (JsonArray) parser.parse();
        assertEquals(7, array.get(0));
        assertEquals(BigInteger.valueOf(3000000000L), array.get(1));
    }

    @Test
    void acceptsLenientForms() throws ParseException {
        JsonRecord record = (JsonRecord) parse(
                "/* comment */ {name: 'single \\'quoted\\'', 'k': '', 1: TRUE, flag: Null, word: hello, exp: 1e5}");
        assertEquals("single 'quoted'", record.get("name"));
        assertEquals("", record.get("k"));
        assertEquals(Boolean.TRUE, record.get("1"));
        assertTrue(record.hasField("flag") && record.get("flag") == null);
        assertEquals("hello", record.get("word"));
        assertEquals(new BigDecimal("1e5"), record.get("exp"));
    }

    @Test
    void blockCommentEndsAtItsFirstClosingMark() throws ParseException {
        JsonArray array = (JsonArray) parse("[1, /* a */ 2, /* b **/ 3]");
        assertEquals(3, array.size());
        assertEquals(2, array.get(1));
    }

    @Test
    void translatesUnicodeEscapesButNotEscapedBackslashes() throws ParseException {
        JsonArray array = (JsonArray) parse("[\"caf\\u00e9\", \"\\u0022q\\u0022\", \"\\\\u0041\", \"\\ud83d\\ude00\"]");
        assertEquals("café", array.get(0));
        assertEquals("\"q\"", array.get(1));
        assertEquals("\\u0041", array.get(2));
        assertEquals("\uD83D\uDE00", array.get(3));
    }

    @Test
    void readsReadersAndStreamsInTheirEncoding() throws Exception {
        assertEquals("é", ((JsonArray) new JSONParser(new StringReader("[\"é\"]")).parse()).get(0));
        byte[] latin1 = "[\"é\"]".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("é", ((JsonArray) new JSONParser(new ByteArrayInputStream(latin1), "ISO-8859-1").parse()).get(0));
        assertThrows(UnsupportedEncodingException.class, () -> new JSONParser(new ByteArrayInputStream(latin1), "NO-SUCH"));
    }

    /**
     * Each error names the token and its line and column in the source text.
     */
    @Test
    void reportsSyntaxErrorsAtTheirPosition() {
        String[][] cases = {
            { "{\n  \"a\" 1\n}", "Unexpected \"1\" at line 2, column 7: ':' expected." },
            { "{\"a\": @}", "Invalid JSON text \"@\" at line 1, column 7." },
            { "[1, 2", "Unexpected end of the JSON text at line 1, column 6: ',' or ']' expected." },
            { "{\"a\": 1 \"b\": 2}", "Unexpected \"\\\"b\\\"\" at line 1, column 9: ',' or '}' expected." },
            { "[1,]", "Unexpected \"]\" at line 1, column 4: a value expected." },
            { "{,}", "Unexpected \",\" at line 1, column 2: a field name expected." },
            { "1 2", "Unexpected \"2\" at line 1, column 3: the end of the text expected." },
            { "", "Unexpected end of the JSON text at line 1, column 1: a value expected." },
            { "[\"x\",\n \"abc", "Invalid JSON text \"\\\"\" at line 2, column 2." },
            // columns count the source text, unicode escapes included
            { "[\"\\u00e9\" x]", "Unexpected \"x\" at line 1, column 11: ',' or ']' expected." },
        };
        for (String[] c : cases) {
            ParseException e = assertThrows(ParseException.class, () -> parse(c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
    }
}
