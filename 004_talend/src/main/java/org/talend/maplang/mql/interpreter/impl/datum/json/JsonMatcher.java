/*
 * Adapts the generic value-against-schema checks of ValueSchemaMatcher to JSON values: records and
 * maps are JsonRecord instances, arrays are JsonArray instances, and scalars are tested against
 * boxed Java types. A JsonRecord is treated as a map only when it carries an MQL schema that
 * MqlSchemaUtils reports as a map. Numeric checks are layered, with decimal and double accepting
 * every numeric type while float, long and integer narrow that set. Date, time and datetime
 * schemas never match, and a bytes check fails with an exception instead of answering.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class JsonMatcher extends ValueSchemaMatcher {

    @Override
    protected boolean isRecord(Object value) {
        return value instanceof JsonRecord;
    }

    @Override
    protected Set<String> getRecordFields(Object record) {
        return ((JsonRecord)record).keySet();
    }

    @Override
    protected boolean hasField(Object record, String fieldName) {
        return ((JsonRecord)record).hasField(fieldName);
    }

    @Override
    protected Object getRecordFieldValue(Object record, String fieldName) {
        return ((JsonRecord)record).get(fieldName);
    }

    @Override
    protected boolean isArray(Object value) {
        return value instanceof JsonArray;
    }

    @Override
    protected int getArraySize(Object array) {
        return ((JsonArray)array).size();
    }

    @Override
    protected Object getArrayItem(Object array, int index) {
        return ((JsonArray)array).getItem(index);
    }

    @Override
    protected boolean isMap(Object value) {
        // A record with no attached schema is never a map, so plain JSON objects are matched as
        // records.
        if (value instanceof JsonRecord) {
            JsonRecord jsonRecord = (JsonRecord)value;
            if (jsonRecord.hasMqlSchema()) {
                return MqlSchemaUtils.isMap(jsonRecord.getMqlSchema(), true);
            }
        }
        return false;
    }
    
    @Override
    protected List<String> getMapKeys(Object value, int limit) {
        JsonRecord jsonRecord = (JsonRecord)value;
        // The limit caps how many keys are returned, in the order the record's key set iterates.
        return jsonRecord.keySet().stream().limit(limit).collect(Collectors.toList());
    }

    @Override
    protected Object getMapValue(Object value, String key) {
        JsonRecord jsonRecord = (JsonRecord)value;
        return jsonRecord.get(key);
    }

    @Override
    protected ValueSchemaChoiceResolver createChoiceResolver() {
        // A fresh JsonMatcher is given to the resolver so that choice branches are tested with
        // these same JSON type rules.
        return new ValueSchemaChoiceResolver(new JsonMatcher());
    }

    @Override
    protected boolean matchesBoolean(Object value) {
        return Boolean.class.isInstance(value);
    }

    @Override
    protected boolean matchesDate(Object value) {
        // Temporal schemas never match a JSON value here; the datetime and time checks below
        // answer the same way.
        return false;
    }

    @Override
    protected boolean matchesDateTime(Object value) {
        return false;
    }

    @Override
    protected boolean matchesTime(Object value) {
        return false;
    }

    @Override
    protected boolean matchesDecimal(Object value) {
        // Any boxed numeric type matches, so an Integer 3 is accepted for a decimal schema.
        return BigDecimal.class.isInstance(value) || 
                Float.class.isInstance(value) ||
                Double.class.isInstance(value) ||
                Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value);
    }

    @Override
    protected boolean matchesDouble(Object value) {
        // Same set as decimal, with no range check, so a BigDecimal far beyond double range still
        // matches.
        return BigDecimal.class.isInstance(value) || 
                Float.class.isInstance(value) ||
                Double.class.isInstance(value) ||
                Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value);
    }

    @Override
    protected boolean matchesFloat(Object value) {
        if (Float.class.isInstance(value)) {
            return true;
        } else if (Double.class.isInstance(value)) {
            double d = (Double)value;
            // A Double matches only when it lies within plus or minus Float.MAX_VALUE: 3.0e38
            // passes, 1.0e39 fails. NaN and infinities fail both comparisons and are rejected.
            if (d <= Float.MAX_VALUE && d >= -Float.MAX_VALUE) {
                return true;
            } else {
                return false;
            }
        } else if (Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value)) {
            // Whole-number types match float whatever their magnitude.
            return true;
        } else if (BigDecimal.class.isInstance(value)) {
            BigDecimal bd = (BigDecimal)value;
            // Only up to seven significant digits are accepted: 1234.567 has precision 7 and
            // matches, 1234.5678 has precision 8 and does not.
            if (bd.precision() <= 7) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean matchesInteger(Object value) {
        // Long is not accepted for integer, though a BigInteger of any size is.
        return Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value);
    }

    @Override
    protected boolean matchesLong(Object value) {
        return Long.class.isInstance(value) ||
                Integer.class.isInstance(value) ||
                BigInteger.class.isInstance(value);
    }

    @Override
    protected boolean matchesString(Object value) {
        return String.class.isInstance(value);
    }

    @Override
    protected boolean matchesBytes(Object value) {
        // Rather than returning false, the bytes check throws MqlDatumException naming the BYTES
        // type.
        throw new MqlDatumException(
                Messages.getMessage("JsonMqlDatum.unsupportedDataType", MqlSchema.SchemaType.BYTES));
    }
}
