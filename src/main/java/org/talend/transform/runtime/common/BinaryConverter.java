package org.talend.transform.runtime.common;

/**
 * Interface for performing a binary conversion between a byte[] or char[] and a String.
 */
public interface BinaryConverter {

    /**
     * Convenience constant for improved readability, to indicate that input is already in encoded form. Helps distinguish it
     * from, for example, alreadyBinary.
     */
    public static final boolean ALREADY_ENCODED = true;

    /**
     * Convert entire buffer; long form.
     * 
     * @param alreadyEncoded true if input is already encoded (e.g. decoded from byte[] to char[])
     * @param in buffer to convert
     * @param inputStartPosition position at which to start reading the input buffer
     * @param outputStartPosition position at which to start output buffer
     * @param conversionLength only convert length of input
     * @param outputLength maximum length of output
     * @param inputFormat currently ignored
     * @param outputFormat currently ignored
     * @param outputSigned for conversion to packed decimal, indicates packed decimal output will be signed or unsigned
     * @param outputSpacePadded currently ignored
     * @param outputLeftJustify currently ignored
     * @param padCharacter if output if fixed length, must be valid; valid only for input decimal of output type X.
     * @return number of characters written to output buffer
     * @throws ConversionException
     */
    public int convert(boolean alreadyEncoded, byte[] in, int inputStartPosition, int outputStartPosition, int conversionLength,
                       int outputLength, int padCharacter,
                       String inputFormat, String outputFormat, boolean outputSigned, boolean outputSpacePadded,
                       boolean outputLeftJustify, int dateScale) throws ConversionException;

    /**
     * Convert entire buffer; long form.
     * 
     * @param alreadyEncoded true if input is already encoded (e.g. decoded from byte[] to char[])
     * @param in buffer to convert
     * @param inputStartPosition position at which to start reading the input buffer
     * @param outputStartPosition position at which to start output buffer
     * @param conversionLength only convert length of input
     * @param outputLength maximum length of output
     * @param inputFormat currently ignored
     * @param outputFormat currently ignored
     * @param outputSigned for conversion to packed decimal, indicates packed decimal output will be signed or unsigned
     * @param outputSpacePadded currently ignored
     * @param outputLeftJustify currently ignored
     * @param padChar if output if fixed length, must be valid; valid only for input decimal of output type X.
     * @return number of characters written to output buffer
     * @throws ConversionException
     */
    public int convert(boolean alreadyEncoded, char[] in, int inputStartPosition, int outputStartPosition, int conversionLength,
                       int outputLength, int padChar,
                       String inputFormat, String outputFormat, boolean outputSigned, boolean outputSpacePadded,
                       boolean outputLeftJustify, int numImpliedDigits) throws ConversionException;

    /**
     * Gets implementation dependent buffer that contains result of the last invocation of one of the convert methods.
     * 
     * @return buffer containing result of last conversion
     */
    public char[] getOutputBuffer();
}
