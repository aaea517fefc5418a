/*
 * Converts date, time and date-time values between user-defined layouts and normalized text,
 * writing each result into one reusable char buffer. convert first asks checkAndGetDateFormat for
 * a pattern; with none it copies the input unchanged, otherwise it parses (input direction) or
 * formats (output direction) through DateTimeFormats and stores the text with
 * setResultToOutputBuffer. When that step throws, composeDataToOutputBuffer falls back to
 * hand-written writers chosen by dataFormat, which copy characters by position, add or drop
 * separators and fill in default century, month, day or seconds. Every writer starts at index 0 of
 * _outputBuffer and returns the count of chars written or a negative code, so callers read
 * getOutputBuffer after each convert.
 */
package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.temporal.Temporal;

import org.talend.transform.common.datetime.DateTimeFormats;

/**
 * Each call overwrites the shared _outputBuffer, so a result must be read before the next convert
 * on the same instance.
 */
public class DataFormatConverterDate implements DateConverter {

    /**
     * Every writer starts at index 0 and assumes the result fits. The unencoded path of
     * setResultToOutputBuffer replaces this array with a larger one when its result does not fit,
     * so callers must read getOutputBuffer after each convert.
     */
    protected char[] _outputBuffer = new char[4096];

    /**
     * Named booleans passed to the writers for readability; the callers negate them with ! to pass
     * false.
     */
    private static final boolean HYPHEN = true;

    private static final boolean HAS_CC = true;

    /**
     * Direction value for convert: true means user-layout text is read and normalized text is
     * produced, false the reverse.
     */
    public static final boolean INPUT = true;

    /**
     * Returned as a length of -1 from convert, the same value the writers give for short or
     * non-numeric input.
     */
    private static final int LENIENT_FORMAT_INPUT_ERROR = -1;

    /**
     * Turned by convert into a ConversionException carrying the original characters.
     */
    private static final int LENIENT_FORMAT_PERIOD_VALUE_ERROR = -2;

    /**
     * Makes convert rethrow the exception that DateTimeFormats raised, since no hand-written
     * layout handled the format.
     */
    private static final int STRICT_FORMAT_ERROR = -3;

    @Override
    public char[] getOutputBuffer() {
        return _outputBuffer;
    }

    /**
     * Returns the number of chars placed in _outputBuffer, or -1 when neither the pattern path nor
     * the fallback could produce a value.
     */
    @Override
    public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
            int dataType, int dataFormat, String elemName, String encoding) throws ConversionException {
        // In the input direction each char holds one byte in the named encoding and is decoded
        // first; the output direction uses the chars directly.
        String inputString = input ? encode(ch, start, len, encoding) : new String(ch, start, len);
        String formatStr = checkAndGetDateFormat(inputString, dataType, dataFormat, elemName);
        // A null pattern means a default format of a date, time or date-time type, which is
        // already normalized.
        if (formatStr == null) {
            // default formats are copied as they are
            return copyInDefaultFormat(ch, start, len);
        }
        try {
            String outputString = input ? parse(inputString, dataType, formatStr)
                                        : format(inputString, dataType, formatStr);
            // isOutput is !input, so only results headed out are re-encoded into byte-valued
            // chars.
            return setResultToOutputBuffer(outputString, !input, encoding, minSize, maxSize, dataType, dataFormat);
        } catch (Exception e) {
            // The fallback writes into the same buffer; its return value decides whether the
            // caught exception is rethrown, replaced or swallowed.
            int composed = composeDataToOutputBuffer(input, inputString, minSize, maxSize, dataType, dataFormat, elemName, encoding);
            switch (composed) {
                case STRICT_FORMAT_ERROR:
                    throw e;
                case LENIENT_FORMAT_PERIOD_VALUE_ERROR:
                    throw new ConversionException(
                            elemName, dataType, dataFormat, new String(ch, start, len),
                            504, Messages.getMessage("DataFormatConverterDate_DateTimeValueIncorrect"));
                default:
                    break;
            }
            // Reaches the caller either as a length or as -1 from LENIENT_FORMAT_INPUT_ERROR or an
            // index/number failure.
            return composed;
        }
    }

    /**
     * Takes the low eight bits of each char as a byte and decodes the bytes with the named
     * charset; an unknown charset name surfaces as IllegalArgumentException.
     */
    private static String encode(char[] ch, int start, int len, String encoding) {
        if (encoding != null) {
            // user encoding
            int localStart = start;
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; ++i) {
                bytes[i] = (byte) ch[localStart++];
            }
            try {
                return new String(bytes, 0, len, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // default encoding; only ASCII-subset
        return new String(ch, start, len);
    }

    /**
     * Returns null for the three calendar types with data format 0, 308 or 309, throws for type
     * 23, and otherwise looks the pattern up by data format, throwing error 339 when the map has
     * none.
     */
    private static String checkAndGetDateFormat(String input, int dataType,
            int dataFormat, String elemName) throws ConversionException {
        // is calendar-based data format ?
        switch (dataType) {
        // Type 23 is rejected before any lookup, whatever its data format.
        case 23:
            throw new ConversionException(
                    elemName, dataType, dataFormat, input,
                    19, Messages.getMessage("DataFormatConverterDate_Duration"));
        case 30:
        case 31:
        case 32:
            switch (dataFormat) {
            case 0:
            case 308:
            case 309:
                // default formats need no conversion
                return null;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Data types other than 30 to 32 also reach this lookup, even with formats 0, 308 or 309.
        String formatStr = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(dataFormat);
        if (formatStr == null) {
            throw new ConversionException(elemName, dataType, dataFormat, input,
                    339);
        }
        return formatStr;
    }

    /**
     * Reads user text with the pattern and renders the normalized form; other data types return
     * null, which setResultToOutputBuffer reports as -1. Parse failures from DateTimeFormats
     * propagate to convert's catch block.
     */
    private static String parse(String inputString, int dataType, String formatStr) {
        switch (dataType) {
        case 30:
            Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(formatStr, inputString);
            return DateTimeFormats.formatDateTime(dateTimeTemporal);
        case 31:
            LocalDate localDate = DateTimeFormats.parseDate(formatStr, inputString);
            return localDate.toString();
        case 32:
            Temporal timeTemporal = DateTimeFormats.parseTime(formatStr, inputString);
            return DateTimeFormats.formatTime(timeTemporal);
        default:
        }
        return null;
    }

    /**
     * Mirror of parse: reads normalized text without a pattern, then renders it with the user
     * pattern.
     */
    private static String format(String inputString, int dataType, String formatStr) {
        switch (dataType) {
        case 30:
            // input is normalized format
            Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(inputString);
            return DateTimeFormats.formatDateTime(formatStr, dateTimeTemporal);
        case 31:
            // input is normalized format
            LocalDate localDate = DateTimeFormats.parseDate(inputString);
            return DateTimeFormats.formatDate(formatStr, localDate);
        case 32:
            // input is normalized format
            Temporal timeTemporal = DateTimeFormats.parseTime(inputString);
            return DateTimeFormats.formatTime(formatStr, timeTemporal);
        default:
        }
        return null;
    }

    /**
     * Copies the result to the buffer start; null yields -1. Truncation to maxSize applies only to
     * data type 32 with format 402 and only when maxSize is positive and smaller, e.g. a 12-char
     * "12:30:45.123" with maxSize 8 becomes "12:30:45".
     */
    private int setResultToOutputBuffer(String outputString, boolean isOutput, String encoding, int minSize, int maxSize,
            int dataType, int dataFormat) {
        if (outputString == null) {
            return -1;
        }
        boolean truncate = (32 == dataType) && (402 == dataFormat);
        int outputLength = outputString.length();
        // An empty result skips encoding and reaches the plain copy below with length 0.
        if ((outputLength > 0) && isOutput && (encoding != null)) {
            // user encoding
            byte[] bytes = null;
            try {
                // Each encoded byte is stored as one char so the caller receives byte values in
                // the char buffer.
                bytes = outputString.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            outputLength = truncate ? ((maxSize > 0) && (maxSize < bytes.length)) ? maxSize : bytes.length
                                    : bytes.length;
            for (int i = 0; i < outputLength; ++i) {
                _outputBuffer[i] = (char) bytes[i];
            }
            return outputLength;
        }
        outputLength = truncate ? ((maxSize > 0) && (maxSize < outputLength)) ? maxSize : outputLength
                                : outputLength;
        // Only this path grows the buffer, and then to exactly the needed length.
        if (outputLength > _outputBuffer.length) {
            _outputBuffer = new char[outputLength];
        }
        outputString.getChars(0, outputLength, _outputBuffer, 0);
        return outputLength;
    }

    /**
     * Only dates (31) and times (32) have positional fallbacks; date-times (30) return
     * LENIENT_FORMAT_INPUT_ERROR, so convert returns -1.
     */
    private int composeDataToOutputBuffer(boolean input, String inputStr, int minSize, int maxSize,
            int dataType, int dataFormat, String elemName, String encoding) {
        // calendar-based conversions.
            switch (dataType) {
            case 31:
                return composeDateToOutputBuffer(input, inputStr, minSize, maxSize, dataType,
                            dataFormat, elemName, encoding);
            case 32:
                return composeTimeToOutputBuffer(input, inputStr, minSize, maxSize, dataType,
                            dataFormat, elemName, encoding);
            default:
                    return LENIENT_FORMAT_INPUT_ERROR;
            }
    }

    /**
     * dataFormat selects a fixed layout; the numeric arguments are char offsets of the year, month
     * and day fields. Index and number failures from short or malformed text are caught below and
     * reported as -1.
     */
    private int composeDateToOutputBuffer(boolean input, String inputStr, int minSize, int maxSize,
            int dataType, int dataFormat, String elemName, String encoding) {
        char[] ch = inputStr.toCharArray();
        int start = 0;
        int len = inputStr.length();
        // work with default data format.
        try {
            switch (dataFormat) {
            case 0:
            case 308:
            case 309:
                return copyInDefaultFormat(ch, start, len);
            case 301:
                // Input "YYYYMMDD" with offsets 0, 4, 6 becomes "YYYY-MM-DD"; output reads the
                // normalized text at offsets 0, 5, 8 and drops the hyphens.
                return (input) ? setDateXXXXYYZZ(input, ch, start, len, 0, 4, 6)
                               : setDateXXXXYYZZ(input, ch, start, len, 0, 5, 8);
            case 302:
                // Two-digit year first; input prepends a century from setDefaultCC, and output
                // starts at offset 2 to skip the century of "CCYY-MM-DD".
                return (input) ? setDateXXYYZZ(input, ch, start, len, 0, 2, 4)
                               : setDateXXYYZZ(input, ch, start, len, 2, 5, 8);
            case 303:
                // Day first: input "DDMMYY" reads year at 4, month at 2, day at 0; output writes
                // day, month and two-digit year from offsets 8, 5, 2.
                return (input) ? setDateXXYYZZ(input, ch, start, len, 4, 2, 0)
                               : setDateXXYYZZ(input, ch, start, len, 8, 5, 2);
            case 304:
                // Month first: input "MMDDYY" reads year at 4, month at 0, day at 2.
                return (input) ? setDateXXYYZZ(input, ch, start, len, 4, 0, 2)
                               : setDateXXYYZZ(input, ch, start, len, 5, 8, 2);
            case 305:
                // Input "DDMMCCYY" has the four-digit year at offset 4; output uses the 2-2-4
                // writer to emit day, month, then year.
                return (input) ? setDateXXXXYYZZ(input, ch, start, len, 4, 2, 0)
                                : setDateXXYYZZZZ(input, ch, start, len, 8, 5, 0);
            case 306:
                // Hyphenated year and month; the day is always "-01" on input and dropped on
                // output.
                return setDateCCYYMM(input, ch, start, HYPHEN, 0, HAS_CC);
            case 307:
                return setDateCCYY(input, ch, start, HAS_CC);
            case 320:
                // With false, input takes only two chars and appends "00" for the remaining year
                // digits.
                return setDateCCYY(input, ch, start, !HAS_CC);
            case 321:
                // One period digit after the year, each step worth six months, converted to a
                // starting month.
                return setDateCCYYSQ(input, ch, start, HAS_CC, 6);
            case 322:
                return setDateCCYYSQ(input, ch, start, HAS_CC, 4);
            case 323:
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 0, HAS_CC);
            case 324:
                return setDateCCYYMMMDD(input, ch, start, HAS_CC, !HAS_CC);
            case 325:
                // Period digit after CCYYMM; with 15, digit 2 becomes day 16, and on output day 16
                // maps back to 2.
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 15, HAS_CC);
            case 326:
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 10, HAS_CC);
            case 327:
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 7, HAS_CC);
            case 331:
                // Like 321 but without a century in the user text; input takes the century from
                // the current year.
                return setDateCCYYSQ(input, ch, start, !HAS_CC, 6);
            case 332:
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 0, !HAS_CC);
            case 333:
                return setDateCCYYMM(input, ch, start, !(HYPHEN), 10, !HAS_CC);
            case 334:
                // Two-digit year, three-letter month name and day, e.g. "YYjanDD" becomes
                // "CCYY-01-DD".
                return setDateYYMMMDD(input, ch, start);
            case 337:
                if (input) {
                    String dayName = new String(ch, start, 5);
                }
                // Always STRICT_FORMAT_ERROR, so convert rethrows the original parse or format
                // exception for this format.
                return STRICT_FORMAT_ERROR;
            case 345:
                return input ? setDateXXXXYYZZ(input, ch, start, len, 4, 0, 2)
                                : setDateXXYYZZZZ(input, ch, start, len, 5, 8, 0);
            default:
            }
            return STRICT_FORMAT_ERROR;
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        } catch (StringIndexOutOfBoundsException e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Time layouts: 401 is HHMM, 402 HHMMSS with any fraction, 403 HHMMSS, 404 a four-digit minute
     * count with seconds. Malformed text is caught and reported as -1.
     */
    private int composeTimeToOutputBuffer(boolean input, String inputStr, int minSize, int maxSize,
            int dataType, int dataFormat, String elemName, String encoding) {
        char[] ch = inputStr.toCharArray();
        int start = 0;
        int len = inputStr.length();
        // work with default data format.
        try {
        switch (dataFormat) {
        case 0:
            return copyInDefaultFormat(ch, start, len);
        case 401:
            // No seconds in the user text: input "1230" gains ":00"; output stops after four
            // chars.
            return setTime(input, ch, start, !(HYPHEN), !(HYPHEN), 4);
        case 402:
            return setTime(input, ch, start, HYPHEN, HYPHEN, -1); // no length limit for nano-seconds
        case 403:
            return setTime(input, ch, start, HYPHEN, !(HYPHEN), 6);
        case 404:
            return setTimeMMMMSS(input, ch, start);
        default:
        }
        return STRICT_FORMAT_ERROR;
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        } catch (StringIndexOutOfBoundsException e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }

    }

    /**
     * Copies the chars unchanged to the buffer start; the buffer is not grown here.
     */
    private int copyInDefaultFormat(char[] ch, int start, int len) {
        System.arraycopy(ch, start, _outputBuffer, 0, len);
        return len;
    }

    /**
     * Input prefixes '-' and pads to two digits, so month 3 writes "-03"; output writes just "03".
     */
    private int writeMonth(boolean input, int month, int outIndex) {
        int outputIndex = outIndex;
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        return writeToOutputBuffer(String.format("%02d", month), outputIndex, 2);
    }

    /**
     * Requires at least 8 chars. Copies a four-char field at x, then two-char fields at y and z;
     * input inserts a hyphen after the first and second fields.
     */
    private int setDateXXXXYYZZ(boolean input, char[] ch, int start, int len,
            int x, int y, int z) {
        int outputIndex = 0;
        if (len < ("XXXXYYZZ".length())) {
            return -1;
        }
        _outputBuffer[outputIndex++] = ch[x + start];
        _outputBuffer[outputIndex++] = ch[x + start + 1];
        _outputBuffer[outputIndex++] = ch[x + start + 2];
        _outputBuffer[outputIndex++] = ch[x + start + 3];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[y + start];
        _outputBuffer[outputIndex++] = ch[y + start + 1];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[z + start];
        _outputBuffer[outputIndex++] = ch[z + start + 1];
        return outputIndex;
    }

    /**
     * Requires at least 6 chars. Input adds the current century before the two-char field at x,
     * giving "CCYY-MM-DD" from two-digit years.
     */
    private int setDateXXYYZZ(boolean input, char[] ch, int start, int len,
            int x, int y, int z) {
        int outputIndex = 0;
        if (len < ("XXYYZZ".length())) {
            return -1;
        }
        if (input) {
            outputIndex = setDefaultCC(input, outputIndex);
        }
        _outputBuffer[outputIndex++] = ch[x + start];
        _outputBuffer[outputIndex++] = ch[x + start + 1];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[y + start];
        _outputBuffer[outputIndex++] = ch[y + start + 1];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[z + start];
        _outputBuffer[outputIndex++] = ch[z + start + 1];
        return outputIndex;
    }

    /**
     * Requires at least 8 chars. Output for 305 reads day at 8, month at 5 and year at 0 of
     * "CCYY-MM-DD", giving "DDMMCCYY".
     */
    protected int setDateXXYYZZZZ(boolean input, char[] ch, int start, int len,
            int x, int y, int z) {
        int outputIndex = 0;
        if (len < ("XXYYZZZZ".length())) {
            return -1;
        }
        _outputBuffer[outputIndex++] = ch[x + start];
        _outputBuffer[outputIndex++] = ch[x + start + 1];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[y + start];
        _outputBuffer[outputIndex++] = ch[y + start + 1];
        if (input) {
            _outputBuffer[outputIndex++] = '-';
        }
        _outputBuffer[outputIndex++] = ch[z + start];
        _outputBuffer[outputIndex++] = ch[z + start + 1];
        _outputBuffer[outputIndex++] = ch[z + start + 2];
        _outputBuffer[outputIndex++] = ch[z + start + 3];
        return outputIndex;
    }

    /**
     * Year and month, optionally followed by a period digit. Input with period p and digit f
     * writes day (f-1)*p+1; output reads the day back and writes the digit. Without a period,
     * input adds day "01" and output drops the day.
     */
    private int setDateCCYYMM(boolean input, char[] ch, int start, boolean hyphenated, int period,
            boolean hasCC) {
        int outputIndex = 0;
        int chIndex = start;
        // On output the normalized text always has a century, so a layout without one skips it.
        if (!input && !hasCC) {
            chIndex += 2;
        }
        if (hasCC) {
            _outputBuffer[outputIndex++] = ch[chIndex++]; // CC
            _outputBuffer[outputIndex++] = ch[chIndex++];
        }
        else { // !hasCC
            // Input derives the century from the two-digit year; output writes nothing here.
            outputIndex = input ? convertDefaultCentury(ch, start, outputIndex)
                                : outputIndex;
        }
        _outputBuffer[outputIndex++] = ch[chIndex++]; // YY
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (input || hyphenated) {
            _outputBuffer[outputIndex++] = '-';
        }
        // Input skips a separator only when the user layout is hyphenated; normalized text in the
        // output direction always has '-' here.
        chIndex = (input && (!hyphenated)) ? chIndex : ++chIndex; // skip the separator
        _outputBuffer[outputIndex++] = ch[chIndex++]; // MM
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (input) {
            if (period > 0) {
                // period dates/4 equal 1-4 for quarters
                // period dates/3 equal 1-3 for thirds
                // period dates/2 equal 1-2 for halves
                int factor = Character.getNumericValue(ch[chIndex++]);
                // With period 7, digit 4 gives day 22; digit 0 gives a value at or below zero,
                // which becomes "01" below.
                int day = (factor - 1) * period + 1;
                String dayStr = (day > 0) ? String.format("%02d", day) : "01";
                _outputBuffer[outputIndex++] = '-';
                _outputBuffer[outputIndex++] = dayStr.charAt(0);
                _outputBuffer[outputIndex++] = dayStr.charAt(1);
            } else {
                outputIndex = setDefaultDay(input, outputIndex); // day is always "01"
            }
        }
        else { // !input
            if (period > 0) {
                // Skips the '-' between month and day of the normalized text.
                chIndex++;
                int day = (Character.getNumericValue(ch[chIndex++]) * 10 +
                            Character.getNumericValue(ch[chIndex++]));
                // Reverses line 406 for the days it produces: with period 10, digit 3 gives day
                // 21, and (21-1)/10+1 = 3. Other days map by range, so day 10 gives 1.
                int factor = ((day - 1) / period) + 1;
                _outputBuffer[outputIndex++] = Character.forDigit(factor, 10);
            }
            // else day is ignored
        }
        return outputIndex;
    }

    /**
     * Input copies the century, then two year chars or "00", then "-01-01"; for input "CC" with
     * false that gives "CC00-01-01". Output keeps only the leading chars, since the defaults write
     * nothing.
     */
    private int setDateCCYY(boolean input, char[] ch, int start, boolean hasYY) {
        int chIndex = start;
        int outputIndex = 0;
        _outputBuffer[outputIndex++] = ch[chIndex++];
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (hasYY) {
            _outputBuffer[outputIndex++] = ch[chIndex++];
            _outputBuffer[outputIndex++] = ch[chIndex++];
        } else {
            outputIndex = setDefaultYY(input, outputIndex);
        }
        // month and day default to "01"
        outputIndex = setDefaultMonth(input, outputIndex);
        outputIndex = setDefaultMonth(input, outputIndex);
        return outputIndex;
    }

    /**
     * Year followed by one period digit. Input digit f gives month (f-1)*periodInMonths+1, e.g. 2
     * with 6 gives 7; output reads the month and writes the digit back.
     */
    private int setDateCCYYSQ(boolean input, char[] ch, int start, boolean hasCC, int periodInMonths) {
        int chIndex = start;
        int outputIndex = 0;
        if (hasCC) {
            _outputBuffer[outputIndex++] = ch[chIndex++]; // CC
            _outputBuffer[outputIndex++] = ch[chIndex++];
        }
        else if (input) { // !hasCC
            // The first two digits of the current year serve as the century.
            String yearStr = String.valueOf(DateTimeFormats.CURRENT_YEAR);
            outputIndex = writeToOutputBuffer(yearStr, outputIndex, 2);
        } else { // !hasCC
            chIndex += 2;
        }
        _outputBuffer[outputIndex++] = ch[chIndex++]; // YY
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (input) {
            int factor = Character.getNumericValue(ch[chIndex++]);
            int month = (factor - 1) * periodInMonths + 1;
            // With 6, digit 3 gives month 13 and digit 0 gives -5, both rejected; convert turns
            // this code into a ConversionException.
            if ((month < 0) || (month > 12)) {
                return LENIENT_FORMAT_PERIOD_VALUE_ERROR;
            }
            outputIndex = writeMonth(input, month, outputIndex);
            outputIndex = setDefaultDay(input, outputIndex); // day is "01"
        }
        else { // !input
            // Skips the '-' after the year in "CCYY-MM-DD".
            chIndex++;
            int month = (Character.getNumericValue(ch[chIndex++]) * 10 +
                        Character.getNumericValue(ch[chIndex++]));
            // Months produced on input map back: (7-1)/6+1 = 2.
            int factor = ((month - 1) / periodInMonths) + 1;
            _outputBuffer[outputIndex++] = Character.forDigit(factor, 10);
            // day is ignored
        }
        return outputIndex;
    }

    /**
     * Year followed by a three-letter month name and, when hasDay is set, a day. Input maps the
     * name to "-MM"; output maps the month digits back to an upper-case name.
     */
    protected int setDateCCYYMMMDD(boolean input, char[] ch, int start, boolean hasCC,
            boolean hasDay) {
        int chIndex = start;
        int outputIndex = 0;
        if (hasCC) {
            _outputBuffer[outputIndex++] = ch[chIndex++]; // CC
            _outputBuffer[outputIndex++] = ch[chIndex++];
        }
        // Without a century, input takes it from the current year and output skips it in the
        // normalized text.
        if (!hasCC) {
            if (input) {
                outputIndex = setDefaultCC(input, outputIndex);
            } else {
                chIndex += 2;
            }
        }
        _outputBuffer[outputIndex++] = ch[chIndex++]; // YY
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (input) {
            int month = readMMM(ch, chIndex);
            if (month < 0) {
                // An unrecognized month name makes convert return -1.
                return LENIENT_FORMAT_INPUT_ERROR;
            }
            chIndex += 3; // advance past month name characters
            outputIndex = writeMonth(input, month, outputIndex); //MM
        } else {
            // Skips the '-' before the month digits; the += 3 below then passes the two digits and
            // the next '-'.
            chIndex++;
            outputIndex = composeMMM(ch, chIndex, outputIndex); //MM
            chIndex += 3;
        }
        if (hasDay) {
            if (input) {
                _outputBuffer[outputIndex++] = '-';
            } else {
                chIndex++;
            }
            _outputBuffer[outputIndex++] = ch[chIndex++]; // DD
            _outputBuffer[outputIndex++] = ch[chIndex++];
        } else {
            outputIndex = setDefaultDay(input, outputIndex);
        }
        return outputIndex;
    }


    /**
     * Input "YYmmmDD" gets a century from convertDefaultCentury, the month number and a hyphenated
     * day. Output reads "CCYY-MM-DD", skipping the century, and writes "YYmmmDD" with an
     * upper-case month name.
     */
    protected int setDateYYMMMDD(boolean input, char[] ch, int start) {
        int outputIndex = 0;
        int chIndex = start;
        if (input) {
            outputIndex = convertDefaultCentury(ch, chIndex, outputIndex);
        } else {
            chIndex += 2;
        }
        _outputBuffer[outputIndex++] = ch[chIndex++]; // YY
        _outputBuffer[outputIndex++] = ch[chIndex++];
        if (input) {
            int month = readMMM(ch, chIndex);
            if (month < 0) {
                return LENIENT_FORMAT_INPUT_ERROR;
            }
            outputIndex = writeMonth(input, month, outputIndex);
            // Moves past the month name so the day digits follow.
            chIndex += 3; // advance past month name characters
            _outputBuffer[outputIndex++] = '-';
        } else {
            chIndex++;
            outputIndex = composeMMM(ch, chIndex, outputIndex);
            // Passes the two month digits and the following '-' to reach the day.
            chIndex += 3;
        }
        _outputBuffer[outputIndex++] = ch[chIndex++];
        _outputBuffer[outputIndex++] = ch[chIndex++];
        return outputIndex;
    }

    /**
     * Writes the first two chars of the current year's decimal text on input; output writes
     * nothing.
     */
    private int setDefaultCC(boolean input, int outIndex) {
        return (input) ? writeToOutputBuffer(String.valueOf(DateTimeFormats.CURRENT_YEAR),
                outIndex, 2) : outIndex;
    }

    /**
     * Fills the missing year digits with "00" on input only.
     */
    private int setDefaultYY(boolean input, int outIndex) {
        return (input) ? writeToOutputBuffer("00", outIndex, 2) : outIndex;
    }

    /**
     * Also used for the day, since both defaults are "-01".
     */
    private int setDefaultMonth(boolean input, int outIndex) {
        return (input) ? writeToOutputBuffer("-01", outIndex, 3) : outIndex;
    }

    private int setDefaultDay(boolean input, int outIndex) {
        return (input) ? writeToOutputBuffer("-01", outIndex, 3) : outIndex;
    }

    /**
     * Parses two year digits and uses the current century, or the one before when the year is at
     * or above the century's maximum; the century is padded to two digits. Non-digit input throws
     * NumberFormatException, which the composers report as -1.
     */
    private int convertDefaultCentury(char[] ch, int start, int outIndex) {
        int inputYear = Integer.parseInt(new String(ch, start, 2));
        long century = DateTimeFormats.CURRENT_CENTURY;
        if (inputYear >= DateTimeFormats.getMaximumYearForCurrentCentury()) {
            century = century - 1;
        }
        String centuryStr = String.format("%02d", century);
        return writeToOutputBuffer(centuryStr, outIndex, 2);
    }

    /**
     * Matches three letters without regard to case and returns 1 to 12, or -1 for anything else.
     */
    private int readMMM(char[] ch, int start) {
        String mmm = new String(ch, start, 3);
        if (mmm.equalsIgnoreCase("jan")) {
            return 1;
        } else if (mmm.equalsIgnoreCase("feb")) {
            return 2;
        } else if (mmm.equalsIgnoreCase("mar")) {
            return 3;
        } else if (mmm.equalsIgnoreCase("apr")) {
            return 4;
        } else if (mmm.equalsIgnoreCase("may")) {
            return 5;
        } else if (mmm.equalsIgnoreCase("jun")) {
            return 6;
        } else if (mmm.equalsIgnoreCase("jul")) {
            return 7;
        } else if (mmm.equalsIgnoreCase("aug")) {
            return 8;
        } else if (mmm.equalsIgnoreCase("sep")) {
            return 9;
        } else if (mmm.equalsIgnoreCase("oct")) {
            return 10;
        } else if (mmm.equalsIgnoreCase("nov")) {
            return 11;
        } else if (mmm.equalsIgnoreCase("dec")) {
            return 12;
        } else {
            return -1;
        }
    }

    /**
     * Reads two digits as a month number and writes its upper-case three-letter name; values
     * outside 1 to 12 write "XXX".
     */
    private int composeMMM(char[] ch, int start, int outIndex) {
        int i = Character.getNumericValue(ch[start]) * 10;
        start++;
        int month = i + Character.getNumericValue(ch[start]);
        String monthStr = null;
        switch (month) {
            case 1: monthStr = "JAN";
                    break;
            case 2: monthStr = "FEB";
                    break;
            case 3: monthStr = "MAR";
                    break;
            case 4: monthStr = "APR";
                    break;
            case 5: monthStr = "MAY";
                    break;
            case 6: monthStr = "JUN";
                    break;
            case 7: monthStr = "JUL";
                    break;
            case 8: monthStr = "AUG";
                    break;
            case 9: monthStr = "SEP";
                    break;
            case 10: monthStr = "OCT";
                    break;
            case 11: monthStr = "NOV";
                    break;
            case 12: monthStr = "DEC";
                    break;
            default: monthStr = "XXX";
        }
        return writeToOutputBuffer(monthStr, outIndex, monthStr.length());
    }

    /**
     * Both directions end by copying the two seconds chars unchanged. toNumericValue rejects
     * non-digits, which the caller reports as -1.
     */
    protected int setTimeMMMMSS(boolean input, char[] ch, int start) {
        int outputIndex = 0;
        int chIndex = start;
        if (input) {
            // A four-digit minute count: "013545" is 135 minutes and becomes "02:15:45". Output
            // turns "02:15:45" back into "013545".
            int inputMinutes = (toNumericValue(ch[chIndex++]) * 1000 +
                                   toNumericValue(ch[chIndex++]) * 100 +
                                   toNumericValue(ch[chIndex++]) * 10 +
                                   toNumericValue(ch[chIndex++]));
            int hours = inputMinutes / 60;
            int minutes = inputMinutes % 60;
            outputIndex = writeToOutputBuffer(String.format("%02d", hours), outputIndex, 2);
            _outputBuffer[outputIndex++] = ':';
            outputIndex = writeToOutputBuffer(String.format("%02d", minutes), outputIndex, 2);
            _outputBuffer[outputIndex++] = ':';
        } else {
            int hours = (toNumericValue(ch[chIndex++]) * 10 +
                             toNumericValue(ch[chIndex++]));
            //skip colon
            chIndex++;
            int minutes = (toNumericValue(ch[chIndex++]) * 10 +
                              toNumericValue(ch[chIndex++]));
            //skip colon
            chIndex++;
            outputIndex = writeToOutputBuffer(String.format("%04d", hours * 60 + minutes),
                                            outputIndex, 4);
        }
        // Seconds are copied without a digit check.
        _outputBuffer[outputIndex++] = ch[chIndex++]; // SS
        _outputBuffer[outputIndex++] = ch[chIndex++];
        return outputIndex;
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, whose numeric values are then used.
     */
    private static int toNumericValue(char c) throws NumberFormatException {
        if (Character.isDigit(c)) {
            return Character.getNumericValue(c);
        }
        throw new NumberFormatException("Numeric value expected but got: " + c);
    }


    /**
     * Copies only the first outLen chars of outputStr, so callers can take a prefix such as two
     * digits of a year; returns the index after the copy.
     */
    private int writeToOutputBuffer(String outputStr, int outIndex, int outLen) {
        int outputIndex = outIndex;
        System.arraycopy(outputStr.toCharArray(), 0, _outputBuffer, outputIndex, outLen);
        outputIndex += outLen;
        return outputIndex;
    }

    /**
     * Walks ch in two-char steps. Input adds ':' after the first two pairs, "00" when seconds are
     * absent, and '.' plus the rest when fractions are parsed. Output drops the separator after
     * each of the first three pairs and stops at formatLength unless it is -1.
     */
    private int setTime(boolean input, char[] ch, int start, boolean parseSeconds,
            boolean parseNanoSeconds, int formatLength) {
        int outputIndex = 0;
        int chIndex = start;
        int copyLength = 2;
        boolean parsedToEnd = false;
        while (chIndex < ch.length) {
            System.arraycopy(ch, chIndex, _outputBuffer, outputIndex, copyLength);
            chIndex += copyLength;
            outputIndex += copyLength;
            // output a separator when there are more HHMM components and continue
            if (input) {
                // True after the first and second pairs only, so "123045" gets exactly two colons:
                // "12:30:45".
                if (chIndex < 6) {
                    _outputBuffer[outputIndex++] = ':';
                    if ((chIndex == 4) && (!parseSeconds)) {
                        outputIndex = setDefaultTimeComponent(input, outputIndex);
                    }
                } else if (parseNanoSeconds && (!parsedToEnd) && (chIndex < ch.length)) {
                    _outputBuffer[outputIndex++] = '.';
                    copyLength = ch.length - chIndex;
                    parsedToEnd = true;
                }
            }
            else { // !input
                // Normalized positions 2, 5 and 8 hold ':', ':' and '.', so the index steps past
                // them.
                if (chIndex <= 8) {
                    chIndex++;
                }
                // Past the fraction separator the rest is copied at once; at the end the length
                // becomes 0 and the loop stops.
                copyLength = (chIndex <= 8) ? 2 : ch.length - chIndex;
                // Zero seconds with nothing after them are dropped: "12:30:00" becomes "1230".
                if ((chIndex == 6) && (ch[(chIndex)] == '0') && (ch[(chIndex + 1)] == '0') && (ch.length <= 8)) {
                    return outputIndex;
                }
                // For 403, "12:30:45" stops at "123045" and any fraction is ignored.
                if (formatLength != -1 && outputIndex >= formatLength) {
                    return outputIndex;
                }
            }
        }
        return outputIndex;
    }

    /**
     * Writes "00" for missing seconds on input; output writes nothing.
     */
    private int setDefaultTimeComponent(boolean input, int outIndex) {
        int outputIndex = outIndex;
        if (input) {
            _outputBuffer[outputIndex++] = '0';
            _outputBuffer[outputIndex++] = '0';
        }
        return outputIndex;
    }

}
