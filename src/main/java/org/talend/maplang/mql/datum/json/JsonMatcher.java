/*
 * Adapts the generic value-to-schema matching of ValueSchemaMatcher to the JSON model. Records are
 * JsonRecord instances, arrays are JsonArray instances, and any value that is not an
 * AbstractJsonObject is treated as a primitive. A JsonRecord counts as a map only when it carries
 * an MQL schema that MqlSchemaUtils classifies as a map. Each scalar matcher grades a Java value
 * as an exact, weak or no match for one MQL type, based on its class and, for float, integer and
 * long, on whether the value fits the target range. Date, datetime and time never match, and bytes
 * raise an error.
 */
package org.talend.maplang.mql.datum.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.impl.MatchingResult;
import org.talend.maplang.mql.datum.impl.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.datum.impl.ValueSchemaMatcher;
import org.talend.maplang.mql.datum.json.model.AbstractJsonObject;
import org.talend.maplang.mql.datum.json.model.JsonArray;
import org.talend.maplang.mql.datum.json.model.JsonRecord;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public class JsonMatcher extends ValueSchemaMatcher {

  @Override
  protected boolean isRecord(Object value) {
    return value instanceof JsonRecord;
  }

  @Override
  protected Set<String> getRecordFields(Object record) {
    return ((JsonRecord) record).keySet();
  }

  @Override
  protected boolean hasField(Object record, String fieldName) {
    return ((JsonRecord) record).hasField(fieldName);
  }

  @Override
  protected Object getRecordFieldValue(Object record, String fieldName) {
    return ((JsonRecord) record).get(fieldName);
  }

  @Override
  protected boolean isArray(Object value) {
    return value instanceof JsonArray;
  }

  @Override
  protected int getArraySize(Object array) {
    return ((JsonArray) array).size();
  }

  @Override
  protected Object getArrayItem(Object array, int index) {
    return ((JsonArray) array).getItem(index);
  }

  @Override
  protected boolean isMap(Object value) {
    // A record without an attached schema is never seen as a map, so schema-less objects are
    // always matched as plain records.
    if (value instanceof JsonRecord jsonRecord && jsonRecord.hasMqlSchema()) {
      return MqlSchemaUtils.isMap(jsonRecord.getMqlSchema(), true);
    }
    return false;
  }

  @Override
  protected List<String> getMapKeys(Object value, int limit) {
    JsonRecord jsonRecord = (JsonRecord) value;
    // Keys come in the key set's iteration order and are cut to at most limit entries, so a limit
    // of 0 gives an empty list.
    return jsonRecord.keySet().stream().limit(limit).collect(Collectors.toList());
  }

  @Override
  protected Object getMapValue(Object value, String key) {
    JsonRecord jsonRecord = (JsonRecord) value;
    return jsonRecord.get(key);
  }

  @Override
  protected ValueSchemaChoiceResolver createChoiceResolver() {
    // The resolver is given a new JsonMatcher rather than this instance.
    return new ValueSchemaChoiceResolver(new JsonMatcher());
  }

  @Override
  protected boolean isPrimitive(Object value) {
    // Null also counts as primitive here, because instanceof is false for null.
    return !(value instanceof AbstractJsonObject);
  }

  @Override
  protected MatchingResult matchesBoolean(Object value) {
    return Boolean.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
  }

  @Override
  protected MatchingResult matchesDate(Object value) {
    return MatchingResult.NO_MATCH;
  }

  @Override
  protected MatchingResult matchesDateTime(Object value) {
    return MatchingResult.NO_MATCH;
  }

  @Override
  protected MatchingResult matchesTime(Object value) {
    return MatchingResult.NO_MATCH;
  }

  @Override
  protected MatchingResult matchesDecimal(Object value) {
    // Only BigDecimal is exact, while the other Java numeric types are weak because they still
    // convert to a decimal. Byte and Short are not listed and give no match.
    return BigDecimal.class.isInstance(value) ? MatchingResult.EXACT_MATCH
        : (Float.class.isInstance(value) || Double.class.isInstance(value)
        || Long.class.isInstance(value)
        || Integer.class.isInstance(value) || BigInteger.class.isInstance(value)
        ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH);
  }

  @Override
  protected MatchingResult matchesDouble(Object value) {
    // Only Double is exact, and every other listed number type is weak, so an Integer 5 is a weak
    // double match.
    return Double.class.isInstance(value) ? MatchingResult.EXACT_MATCH
        : (BigDecimal.class.isInstance(value) || Float.class.isInstance(value)
        || Long.class.isInstance(value)
        || Integer.class.isInstance(value) || BigInteger.class.isInstance(value)
        ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH);
  }

  @Override
  protected MatchingResult matchesFloat(Object value) {
    if (Float.class.isInstance(value)) {
      return MatchingResult.EXACT_MATCH;
    } else if (Double.class.isInstance(value)) {
      // Unboxing assumes the value is non-null, which the isInstance check above guarantees.
      double d = (Double) value;
      // A double within the float range (negative values included) fits a float.
      if (d <= Float.MAX_VALUE && d >= -Float.MAX_VALUE) {
        // Example: 1.5e10 lies inside the float range and is exact, while 1e39 exceeds
        // Float.MAX_VALUE (about 3.4e38) and is weak. NaN fails both comparisons and is therefore
        // weak, as are the infinities.
        return MatchingResult.EXACT_MATCH;
      } else {
        return MatchingResult.WEAK_MATCH;
      }
    } else if (Long.class.isInstance(value)
        || Integer.class.isInstance(value) || BigInteger.class.isInstance(value)) {
      return MatchingResult.WEAK_MATCH;
    } else if (BigDecimal.class.isInstance(value)) {
      BigDecimal bd = (BigDecimal) value;
      // Seven significant digits is about what a float holds. For example, 12345.67 has precision
      // 7 and is exact, while 1.2345678 has precision 8 and is weak.
      if (bd.precision() <= 7) {
        return MatchingResult.EXACT_MATCH;
      } else {
        return MatchingResult.WEAK_MATCH;
      }
    } else {
      return MatchingResult.NO_MATCH;
    }
  }

  @Override
  protected MatchingResult matchesInteger(Object value) {
    // Long gives no match for integer, although matchesLong accepts Integer.
    if (Integer.class.isInstance(value)) {
      return MatchingResult.EXACT_MATCH;
    } else if (BigInteger.class.isInstance(value)) {
      BigInteger bigInt = (BigInteger) value;
      try {
        // intValueExact throws ArithmeticException when the value is outside the int range. For
        // example, 2147483648 (2^31) is weak, while 2147483647 is exact.
        bigInt.intValueExact();
        return MatchingResult.EXACT_MATCH;
      } catch (ArithmeticException e) {
        return MatchingResult.WEAK_MATCH;
      }
    } else {
      return MatchingResult.NO_MATCH;
    }
  }

  @Override
  protected MatchingResult matchesLong(Object value) {
    // Example: 2^63 has a bitLength of 64 and is weak, while -2^63 has a bitLength of 63 and is
    // still exact, which matches the asymmetric long range.
    if (BigInteger.class.isInstance(value)) {
      // Only a value within the long range is exact; anything larger is weak.
      return ((BigInteger) value).bitLength() < Long.SIZE ? MatchingResult.EXACT_MATCH : MatchingResult.WEAK_MATCH;
    }
    return Long.class.isInstance(value) || Integer.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
  }

  @Override
  protected MatchingResult matchesString(Object value) {
    // Any other primitive, including numbers, booleans and null, can be rendered as text and so is
    // a weak string match.
    if (String.class.isInstance(value)) {
      return MatchingResult.EXACT_MATCH;
    } else if (isPrimitive(value)) {
      return MatchingResult.WEAK_MATCH;
    } else {
      return MatchingResult.NO_MATCH;
    }
  }

  @Override
  protected MatchingResult matchesBytes(Object value) {
    // Bytes have no JSON representation here, so any attempt to match them fails with an error.
    throw new MqlDatumException(Messages.getMessage("JsonMqlDatum.unsupportedDataType", MqlSchema.SchemaType.BYTES));
  }

}
