package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;

/**
 * Converts the encoded (binary, packed, zoned, base64, hex, null-terminated) value of a field into
 * its text, by the CommonDataFormats data format of the field.
 * <p>
 * The arguments of the convert methods are taken as the flat reader passes them: (doText, in,
 * start, length, minSize, dataType, dataFormat, elemName, encoding, bigEndian, doByte, keepAscii,
 * decimalPositions). doText true converts to text (the only direction in use; the other direction
 * throws a ConversionException). With doByte true the characters are text and are encoded with
 * the encoding to get the field's bytes, otherwise each character is one byte. keepAscii tells
 * that zoned decimals use ASCII digits and sign characters instead of EBCDIC bytes.
 * decimalPositions is the number of implied decimal digits of integers and decimals. Formats not
 * listed here are copied as they are.
 */
public class DataFormatConverterBinary implements BinaryConverter {

    /** Error code of a value that does not fit its format. */
    private static final int INVALID_VALUE = 504;

    private char[] _outputBuffer = new char[0];

    @Override
    public int convert(boolean doText, byte[] in, int start, int len, int minSize, int dataType, int dataFormat,
            String elemName, String encoding, boolean bigEndian, boolean doByte, boolean keepAscii,
            int decimalPositions) throws ConversionException {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (in[start + i] & 0xFF);
        }
        return convert(doText, chars, 0, len, minSize, dataType, dataFormat, elemName, encoding, bigEndian, false,
                keepAscii, decimalPositions);
    }

    @Override
    public int convert(boolean doText, char[] in, int start, int len, int minSize, int dataType, int dataFormat,
            String elemName, String encoding, boolean bigEndian, boolean doByte, boolean keepAscii,
            int decimalPositions) throws ConversionException {
        String value = new String(in, start, len);
        if (!doText) {
            throw new ConversionException(elemName, dataType, dataFormat, value, INVALID_VALUE);
        }
        String text;
        try {
            byte[] bytes = doByte ? value.getBytes(encoding) : toBytes(in, start, len);
            text = toText(value, bytes, dataFormat, bigEndian, keepAscii, decimalPositions);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            throw new ConversionException(elemName, dataType, dataFormat, value, INVALID_VALUE, null, e);
        }
        if (text == null) {
            throw new ConversionException(elemName, dataType, dataFormat, value, INVALID_VALUE);
        }
        _outputBuffer = text.toCharArray();
        return _outputBuffer.length;
    }

    @Override
    public char[] getOutputBuffer() {
        return _outputBuffer;
    }

    private static byte[] toBytes(char[] in, int start, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) in[start + i];
        }
        return bytes;
    }

    /**
     * The text of the value, or null when the value does not fit the format.
     */
    private static String toText(String value, byte[] bytes, int dataFormat, boolean bigEndian, boolean keepAscii,
            int decimalPositions) {
        switch (dataFormat) {
            case CommonDataFormats.DF_INT_BINARY:
                return scale(binaryInteger(bytes, bigEndian), decimalPositions);
            case CommonDataFormats.DF_DEC_AVRO_BYTES:
            case CommonDataFormats.DF_DEC_AVRO_FIXED:
                // text data keeps the decimal as written, without its padding; binary data holds the unscaled integer
                return keepAscii ? value.trim() : scale(binaryInteger(bytes, true), decimalPositions);
            case CommonDataFormats.DF_INT_BINARY_BIG:
                return scale(binaryInteger(bytes, true), decimalPositions);
            case CommonDataFormats.DF_INT_BINARY_LITTLE:
                return scale(binaryInteger(bytes, false), decimalPositions);
            case CommonDataFormats.DF_DEC_PACKED:
            case CommonDataFormats.DF_DEC_PACKED_SIGNED:
                return packed(bytes, decimalPositions);
            case CommonDataFormats.DF_DEC_ZONED:
            case CommonDataFormats.DF_DEC_ZONED_BWZ:
                return zoned(value, bytes, false, keepAscii, decimalPositions);
            case CommonDataFormats.DF_DEC_ZONED_LEADING:
            case CommonDataFormats.DF_DEC_ZONED_LEADING_BWZ:
                return zoned(value, bytes, true, keepAscii, decimalPositions);
            case CommonDataFormats.DF_DEC_ZONED_LEADING_SEP:
            case CommonDataFormats.DF_DEC_ZONED_LEADING_SEP_BWZ:
            case CommonDataFormats.DF_DEC_ZONED_TRAILING_SEP:
            case CommonDataFormats.DF_DEC_ZONED_TRAILING_SEP_BWZ:
            case CommonDataFormats.DF_DEC_BWZ:
            case CommonDataFormats.DF_DEC_SAP_IDOC:
            case CommonDataFormats.DF_INT_SAP_IDOC:
                return signedText(value, decimalPositions);
            case CommonDataFormats.DF_STRING_BASE64:
                return Base64.getEncoder().encodeToString(bytes);
            case CommonDataFormats.DF_STRING_HEX:
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                }
                return hex.toString().toUpperCase();
            case CommonDataFormats.DF_STRING_NULL_TERM:
                int end = value.indexOf('\0');
                return end < 0 ? value : value.substring(0, end);
            default:
                return value;
        }
    }

    /**
     * Two's complement integer of the bytes.
     */
    private static BigInteger binaryInteger(byte[] bytes, boolean bigEndian) {
        byte[] ordered = bytes.clone();
        if (!bigEndian) {
            for (int i = 0; i < ordered.length; i++) {
                ordered[i] = bytes[bytes.length - 1 - i];
            }
        }
        return ordered.length == 0 ? BigInteger.ZERO : new BigInteger(ordered);
    }

    /**
     * Packed decimal: two digits per byte, the last half-byte is the sign (0xD or 0xB negative).
     */
    private static String packed(byte[] bytes, int decimalPositions) {
        StringBuilder digits = new StringBuilder();
        boolean negative = false;
        for (int i = 0; i < bytes.length; i++) {
            int high = (bytes[i] >> 4) & 0xF;
            int low = bytes[i] & 0xF;
            if (high > 9) {
                return null;
            }
            digits.append((char) ('0' + high));
            if (i == bytes.length - 1) {
                negative = low == 0xD || low == 0xB;
            } else if (low > 9) {
                return null;
            } else {
                digits.append((char) ('0' + low));
            }
        }
        return digits.length() == 0 ? null : scale(new BigInteger((negative ? "-" : "") + digits), decimalPositions);
    }

    /**
     * Zoned decimal with the sign over the last (or first) digit: ASCII digits where '{' and 'A'
     * to 'I' are positive 0 to 9 and '}' and 'J' to 'R' are negative 0 to 9, or EBCDIC bytes whose
     * zone half-byte 0xD (or 0xB) is negative. A blank value is zero.
     */
    private static String zoned(String value, byte[] bytes, boolean leading, boolean keepAscii, int decimalPositions) {
        if (value.trim().isEmpty()) {
            return scale(BigInteger.ZERO, decimalPositions);
        }
        int signIndex = leading ? 0 : (keepAscii ? value.length() : bytes.length) - 1;
        StringBuilder digits = new StringBuilder();
        boolean negative = false;
        int count = keepAscii ? value.length() : bytes.length;
        for (int i = 0; i < count; i++) {
            int digit;
            boolean minus = false;
            if (keepAscii) {
                char c = value.charAt(i);
                if (c >= '0' && c <= '9') {
                    digit = c - '0';
                } else if (i == signIndex && c == '{') {
                    digit = 0;
                } else if (i == signIndex && c >= 'A' && c <= 'I') {
                    digit = c - 'A' + 1;
                } else if (i == signIndex && c == '}') {
                    digit = 0;
                    minus = true;
                } else if (i == signIndex && c >= 'J' && c <= 'R') {
                    digit = c - 'J' + 1;
                    minus = true;
                } else {
                    return null;
                }
            } else {
                digit = bytes[i] & 0xF;
                int zone = (bytes[i] >> 4) & 0xF;
                minus = i == signIndex && (zone == 0xD || zone == 0xB);
                if (digit > 9) {
                    return null;
                }
            }
            negative |= minus;
            digits.append((char) ('0' + digit));
        }
        return scale(new BigInteger((negative ? "-" : "") + digits), decimalPositions);
    }

    /**
     * Text number with an optional leading or trailing sign character ("+12", "12-"); blank is
     * zero.
     */
    private static String signedText(String value, int decimalPositions) {
        String text = value.trim();
        if (text.isEmpty()) {
            return scale(BigInteger.ZERO, decimalPositions);
        }
        boolean negative = false;
        char first = text.charAt(0);
        char last = text.charAt(text.length() - 1);
        if (first == '+' || first == '-') {
            negative = first == '-';
            text = text.substring(1).trim();
        } else if (last == '+' || last == '-') {
            negative = last == '-';
            text = text.substring(0, text.length() - 1).trim();
        }
        BigDecimal number = new BigDecimal(text);
        if (text.indexOf('.') < 0 && decimalPositions > 0) {
            number = number.movePointLeft(decimalPositions);
        }
        return (negative ? number.negate() : number).toPlainString();
    }

    /**
     * The integer with decimalPositions implied decimal digits, as plain text.
     */
    private static String scale(BigInteger unscaled, int decimalPositions) {
        return new BigDecimal(unscaled, Math.max(decimalPositions, 0)).toPlainString();
    }
}
