/*
 * Picks the converters for a DataType, then the converter for a given value's class. The static
 * get resolves the type name to a ValueType. DATE, TIME and DATETIME get a new provider on every
 * call, filled with converters that carry that DataType's patterns and formats, while the other
 * types return a shared provider built once in the static block. contains and get walk from the
 * value's class up through its superclasses to the first registered key, and get returns null when
 * nothing matches, so contains is the check to make first.
 */
package org.talend.trr.runtime.converter;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.dataquality.statistics.type.TypeInferenceUtils;
import org.talend.trr.runtime.converter.date.DateToLocalDateConverter;
import org.talend.trr.runtime.converter.date.NumberToDateTimeConverter;
import org.talend.trr.runtime.converter.date.StringToDateTimeConverter;
import org.talend.trr.runtime.model.DataType;

/**
 * Handy class to easily retrieve a converter by value type and super class.
 */
public final class ConverterProvider {

    /**
     * Shared across calls: the default branch of get(DataType) returns these same instances, so a
     * put on one of them changes it for every later caller.
     */
    private static final Map<ValueType, ConverterProvider> converterProviders = new EnumMap<>(ValueType.class);

    /**
     * Keys are source value classes; a value is matched through its class or a superclass, never
     * through its interfaces.
     */
    private final Map<Class<?>, Converter> converters = new HashMap<>();

    static {
        converterProviders.put(ValueType.STRING, new ConverterProvider().put(Object.class, Object::toString));
        converterProviders.put(ValueType.DOUBLE,
                new ConverterProvider().put(String.class, (Converter<String, Double>) ConverterProvider::doubleValue));
        converterProviders.put(ValueType.INTEGER,
                new ConverterProvider().put(String.class, (Converter<String, Integer>) ConverterProvider::intValue));
        converterProviders.put(ValueType.LONG,
                new ConverterProvider().put(String.class, (Converter<String, Long>) ConverterProvider::longValue));
        converterProviders.put(ValueType.FLOAT,
                new ConverterProvider().put(String.class, (Converter<String, Float>) ConverterProvider::floatValue));
        converterProviders.put(ValueType.BOOLEAN,
                new ConverterProvider().put(String.class, (Converter<String, Boolean>) ConverterProvider::booleanValue));
        // Only Long values reach this converter, since Integer's chain (Integer, Number, Object)
        // never meets Long; the default MILLIS_SINCE_EPOCH format applies, so 0L gives
        // 1970-01-01T00:00Z.
        converterProviders.put(ValueType.TIMESTAMP,
                new ConverterProvider().put(Long.class, new NumberToDateTimeConverter.NumberToDateTime()));
    }

    private ConverterProvider() {
    }

    public ConverterProvider put(Class<?> valueClass, Converter converter) {
        this.converters.put(valueClass, converter);
        return this;
    }

    public boolean contains(Class<?> valueClass) {
        return this.findKey(valueClass) != null;
    }

    /**
     * When no class in the chain is registered, findKey gives null and the map is queried with a
     * null key.
     */
    public Converter get(Class<?> valueClass) {
        return this.converters.get(this.findKey(valueClass));
    }

    /**
     * Example: for an Integer value the loop checks Integer, then Number, then Object, and returns
     * null after Object if none of them is a key.
     */
    private Class<?> findKey(Class<?> valueClass) {
        Class<?> keyClass = valueClass;
        while (keyClass != null && !this.converters.containsKey(keyClass)) {
            keyClass = keyClass.getSuperclass();
        }
        return keyClass;
    }

    /**
     * The type name is matched ignoring case, so "date" and "DATE" both select DATE; a name
     * matching no ValueType gives null.
     */
    public static ConverterProvider get(DataType dataType) {
        if (EnumUtils.isValidEnumIgnoreCase(ValueType.class, dataType.getType())) {
            final ValueType valueType = EnumUtils.getEnumIgnoreCase(ValueType.class, dataType.getType());
            switch (valueType) {
            // Built fresh because the converters hold this DataType's patterns and formats; a
            // java.util.Date goes through the Date key, text through String, and any Number
            // subclass through Number.
            case DATE:
                return new ConverterProvider()
                        .put(Date.class, new DateToLocalDateConverter())
                        .put(String.class,
                                new StringToDateTimeConverter.StringToDate()
                                        .withFormats(dataType.getPatterns()))
                        .put(Number.class,
                                new NumberToDateTimeConverter.NumberToDate()
                                        .withFormats(dataType.getFormats()));
            case TIME:
                return new ConverterProvider()
                        .put(String.class,
                                new StringToDateTimeConverter.StringToTime()
                                        .withFormats(dataType.getPatterns()))
                        .put(Number.class,
                                new NumberToDateTimeConverter.NumberToTime()
                                        .withFormats(dataType.getFormats()));
            case DATETIME:
                return new ConverterProvider()
                        .put(String.class,
                                new StringToDateTimeConverter.StringToDateTime()
                                        .withFormats(dataType.getPatterns()));
            default:
                return converterProviders.get(valueType);
            }
        }

        return null;
    }

    /**
     * The value is parsed as a double and narrowed by the caller (longValue tries an exact long
     * parse first), e.g. "42" gives 42.0, then intValue gives 42. A null or empty string fails with
     * "empty value".
     */
    private static Number createNumber(String value) throws UnableToConvertException {
        if (StringUtils.isNotEmpty(value)) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new UnableToConvertException(e);
            }
        } else {
            throw new UnableToConvertException("empty value");
        }
    }

    /**
     * Text is checked by isDouble before parsing, so a rejected value fails with a message naming
     * it; the result is boxed to Double when used as the registered converter.
     */
    private static double doubleValue(String value) throws UnableToConvertException {
        if (TypeInferenceUtils.isDouble(value)) {
            return createNumber(value).doubleValue();
        } else {
            throw new UnableToConvertException(String.format("%s is not a double value", value));
        }
    }

    private static float floatValue(String value) throws UnableToConvertException {
        if (TypeInferenceUtils.isDouble(value)) { // float and double follow the same
            // format
            return createNumber(value).floatValue();
        } else {
            throw new UnableToConvertException(String.format("%s is not a float value", value));
        }
    }

    private static long longValue(String value) throws UnableToConvertException {
        if (TypeInferenceUtils.isInteger(value)) { // long and integer follow the same
            // format
            try {
                // An exact long parse comes first so large integers keep every digit, e.g.
                // "9007199254740993" stays exact where a double would round it to
                // 9007199254740992.
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Text that passed isInteger but that parseLong rejects takes the double route; a
                // double beyond long range narrows to Long.MAX_VALUE or Long.MIN_VALUE.
                return createNumber(value).longValue();
            }
        } else {
            throw new UnableToConvertException(String.format("%s is not a long value", value));
        }
    }

    private static int intValue(String value) throws UnableToConvertException {
        if (TypeInferenceUtils.isInteger(value)) {
            // There is no exact parse here: the double is narrowed, so an accepted value above int
            // range, e.g. 3000000000, becomes 2147483647 instead of failing.
            return createNumber(value).intValue();
        } else {
            throw new UnableToConvertException(String.format("%s is not an int value", value));
        }
    }

    private static boolean booleanValue(String value) throws UnableToConvertException {
        if (TypeInferenceUtils.isBoolean(value)) {
            return Boolean.parseBoolean(value);
        } else {
            throw new UnableToConvertException(String.format("%s is not a boolean value", value));
        }
    }
}
