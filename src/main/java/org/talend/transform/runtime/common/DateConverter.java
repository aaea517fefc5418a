package org.talend.transform.runtime.common;

/**
 * Interface for converting a date, time or date time value between its data format and its
 * canonical text form (ISO 8601, as in XML Schema).
 */
public interface DateConverter {

    /**
     * Gets the buffer that holds the result of the last invocation of one of the convert methods.
     *
     * @return buffer containing the result of the last conversion
     */
    public char[] getOutputBuffer();

    /**
     * Converts a value. With input true, text in the data format is parsed into the canonical form;
     * otherwise canonical text is formatted into the data format.
     *
     * @param input direction of the conversion
     * @param ch buffer holding the value
     * @param start position of the value in the buffer
     * @param len length of the value
     * @param minSize minimum size of the result
     * @param maxSize maximum size of the result
     * @param dataType data type (CommonTypes)
     * @param dataFormat data format (CommonDataFormats)
     * @param elemName name of the element, for error reporting
     * @param encoding encoding of the value, or null
     * @return number of characters written to the output buffer, -1 for no result
     * @throws ConversionException
     */
    public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize, int dataType,
            int dataFormat, String elemName, String encoding) throws ConversionException;

    /**
     * Same as {@link #convert}, but values that do not strictly fit the data format (for example an
     * impossible day of month) are rearranged rather than rejected.
     */
    public int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
            int dataType, int dataFormat, String elemName, String encoding) throws ConversionException;
}
