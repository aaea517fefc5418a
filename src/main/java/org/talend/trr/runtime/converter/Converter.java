package org.talend.trr.runtime.converter;

/**
 * Converts values from one type to another.
 */
public interface Converter<S, T> {

    /**
     * Convert a "source value" to a "target value".
     *
     * @param value the "source value"
     * @return the "target value"
     * @throws UnableToConvertException when something prevents conversion to occure
     */
    T convert(S value) throws UnableToConvertException;
}
