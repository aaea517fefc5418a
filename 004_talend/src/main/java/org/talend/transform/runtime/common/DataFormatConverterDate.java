/*
 * Converts date and time text between fixed-width layouts, chosen by a numeric format code, and
 * ISO-like text such as yyyy-MM-dd, HH:mm:ss or yyyy-MM-ddTHH:mm:ss. When input is true, a fixed
 * layout is read and ISO-like text is written; when it is false, ISO-like text is read and the
 * fixed layout is written. convert copies its arguments into instance fields, resets the output
 * position and dispatches to one set method, which reads _inputBuffer from _inputIndex, advances
 * it and appends to _outputBuffer at _outputIndex. The buffer and positions live in the instance
 * and are reused, so each convert call overwrites the previous result, and getOutputBuffer must be
 * read before the next call.
 */
package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DataFormatConverterDate implements DateConverter {

    /**
     * First and second characters of the current four-digit year, taken from a calendar in the
     * default zone; convertDefaultCentury writes them in front of a two-digit year below
     * _defaultCenturyStart.
     */
    protected char _currentCentury0;
    protected char _currentCentury1;
    /**
     * First two characters of the year one hundred years before the current one; used for
     * two-digit years at or above _defaultCenturyStart.
     */
    protected char _previousCentury0;
    protected char _previousCentury1;
    // two-digit year of the interval starting 80 years before this year;
    // two-digit years at or above it belong to the previous century
    protected int _defaultCenturyStart;
    /**
     * Every formatter is fixed to UTC, so parsing and printing give the same fields whatever the
     * JVM default zone is; Joda formatters are immutable, so these statics are shared by all
     * instances.
     */
    protected static DateTimeFormatter _yyyy_MM_dd_HHmmssDateFormat = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();
    /**
     * Lenient ISO parser used by readDateTime in the output direction; it accepts a date alone or
     * a date with a time and offset, and returns the result in UTC.
     */
    protected static DateTimeFormatter _isoDateFormat = ISODateTimeFormat.dateTimeParser().withZoneUTC();
    protected static DateTimeFormatter _yyyy_MM_ddDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    /**
     * Week-based layouts: ww is week of weekyear and e is the day-of-week number, as read and
     * written by setDateCCYYWW.
     */
    protected static DateTimeFormatter _ccyywwDateFormat = DateTimeFormat.forPattern("yyyyww").withZoneUTC();
    protected static DateTimeFormatter _yywwDateFormat = DateTimeFormat.forPattern("yyww").withZoneUTC();
    protected static DateTimeFormatter _ccyywweDateFormat = DateTimeFormat.forPattern("yyyywwe").withZoneUTC();
    protected static DateTimeFormatter _yywweDateFormat = DateTimeFormat.forPattern("yywwe").withZoneUTC();
    protected static DateTimeFormatter _yydddDateFormat = DateTimeFormat.forPattern("yyDDD").withZoneUTC();
    protected static DateTimeFormatter _ccyyDateFormat = DateTimeFormat.forPattern("yyyy").withZoneUTC();
    protected static DateTimeFormatter _yyDateFormat = DateTimeFormat.forPattern("yy").withZoneUTC();
    protected static DateTimeFormatter _MMDateFormat = DateTimeFormat.forPattern("MM").withZoneUTC();
    protected static DateTimeFormatter _MMMDateFormat = DateTimeFormat.forPattern("MMM").withZoneUTC();
    protected static DateTimeFormatter _MMYYDateFormat = DateTimeFormat.forPattern("MMyy").withZoneUTC();
    protected static DateTimeFormatter _MMMCCYYDateFormat = DateTimeFormat.forPattern("MMMyyyy").withZoneUTC();
    protected static DateTimeFormatter _MMddCCYYDateFormat = DateTimeFormat.forPattern("MMddyyyy").withZoneUTC();
    protected static DateTimeFormatter _MMddDateFormat = DateTimeFormat.forPattern("MMdd").withZoneUTC();
    protected static DateTimeFormatter _ddDateFormat = DateTimeFormat.forPattern("dd").withZoneUTC();
    protected static DateTimeFormatter _DDDDateFormat = DateTimeFormat.forPattern("DDD").withZoneUTC();
    protected static DateTimeFormatter _MMddHHmmDateFormat = DateTimeFormat.forPattern("MMddHHmm").withZoneUTC();
    protected static DateTimeFormatter _ddHHmmDateFormat = DateTimeFormat.forPattern("ddHHmm").withZoneUTC();
    /**
     * Direction of the current conversion, set by convert and read by every set method to choose
     * between parsing a fixed layout and producing one.
     */
    boolean _input;

    /**
     * Result characters, 4096 long from the constructor; a longer result runs past the end and
     * convert turns the ArrayIndexOutOfBoundsException into -1. Only the encoding step in convert
     * replaces it with a larger array.
     */
    protected char[] _outputBuffer;
    protected int _outputIndex;
    /**
     * _inputOffset stays at the caller's start for error messages, while _inputIndex is advanced
     * by the set methods as they consume characters.
     */
    protected char[] _inputBuffer;
    protected int _inputLength;
    protected int _inputOffset;
    protected int _inputIndex;
    /**
     * Copies of the convert arguments; the time setters receive maxSize as a parameter rather than
     * reading _maxSize.
     */
    protected String _elemName;
    protected int _dataType;
    protected int _dataFormat;
    protected String _encoding;
    protected int _minSize;
    protected int _maxSize;

    /**
     * Value of the input argument that selects the fixed-layout-to-ISO direction.
     */
    public static final boolean INPUT = true;

    /**
     * Bit options for setDateTimeWithFormat, combined with |: fill the current year, fill the
     * current month, or upper-case the formatted text.
     */
    protected static final int USE_CURRENT_YEAR = 0x01;
    protected static final int USE_CURRENT_MONTH = 0x02;
    protected static final int FORMAT_UPPERCASE = 0x04;

    /**
     * Named true values that make set method calls readable; callers pass the negation, such as
     * !HYPHEN, for false.
     */
    static final boolean HYPHEN = true;
    static final boolean HAS_CC = true;
    protected static final boolean HAS_DAY = true;
    protected static final boolean ONE_Y = true;

    /**
     * Bit flags for the date-time setters: the fixed layout has a T separator, has seconds, has a
     * four-digit year, or ends with a zone handled by handleTimezone.
     */
    protected static final int DT_HAS_T = 1;
    protected static final int DT_HAS_SS = 2;
    protected static final int DT_HAS_CC = 4;
    protected static final int DT_HAS_ZONE = 8;

    /**
     * Works out the century pivot and the two century prefixes once per instance, so the sliding
     * window moves only when a new converter is created.
     */
    public DataFormatConverterDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date());
        // A UTC calendar moved back 80 years gives the two-digit pivot; for example, if that year
        // ends in 45, an input of 50 takes the previous century and 44 the current one.
        calendar.add(Calendar.YEAR, -80);

        _defaultCenturyStart = calendar.get(Calendar.YEAR);
        _defaultCenturyStart %= 100;

        // "local" century
        calendar = Calendar.getInstance();
        String defCen = Integer.toString(calendar.get(Calendar.YEAR));
        _currentCentury0 = defCen.charAt(0);
        _currentCentury1 = defCen.charAt(1);

        // -100 years, previous century
        calendar.add(Calendar.YEAR, -100);
        defCen = Integer.toString(calendar.get(Calendar.YEAR));
        _previousCentury0 = defCen.charAt(0);
        _previousCentury1 = defCen.charAt(1);

        // Allocated once and reused by every call on this instance.
        _outputBuffer = new char[4 * 1024];
    }

    @Override
    public char[] getOutputBuffer() {
        return _outputBuffer;
    }

    /**
     * Returns the number of characters written to the output buffer, or -1 when nothing was
     * written: raw, xml or format 0, data types other than 23, 30, 31 and 32, or input too short
     * or non-numeric where digits are read. An unknown date/time format and duration data raise
     * ConversionException instead.
     */
    @Override
    public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize, int dataType,
            int dataFormat, String elemName, String encoding) throws ConversionException {

        // A minimum size of -1 is treated as zero; minSize is then only stored.
        if (minSize == (-1)) {
            minSize = 0;
        }

        // Input characters are treated as raw bytes, using the low 8 bits of each char, and
        // decoded with the named charset; for example, the two chars 0xC3 and 0xA9 decode in UTF-8
        // to one character. The decoded array replaces ch, so start becomes 0.
        if (input && encoding != null) {
            int localStart = start;
            byte[] bytes = new byte[len];
            for (int i = 0; i < len; i++) {
                bytes[i] = (byte) ch[localStart++];
            }
            try {
                String encoded = new String(bytes, 0, len, encoding);
                ch = encoded.toCharArray();
                start = 0;
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name becomes an unchecked IllegalArgumentException, which the
                // catch blocks below do not handle.
                throw new IllegalArgumentException(e);
            }
        }

        _input = input;
        _inputBuffer = ch;
        _inputIndex = start;
        _inputOffset = start;
        _inputLength = len;
        _elemName = elemName;
        _minSize = minSize;
        _maxSize = maxSize;
        _encoding = encoding;
        _dataType = dataType;
        _dataFormat = dataFormat;

        // Output-direction text has separators that fixed layouts lack: HH:mm is 5 characters
        // against 4, and HH:mm:ss is 8 against 6. Case 402 uses these offsets to tell the variants
        // apart by length.
        int offset1;
        int offset2;
        if (input) {
            offset1 = 0;
            offset2 = 0;
        } else {
            offset1 = 1;
            offset2 = 2;
        }
        // Set methods append from position 0, and the final value is the returned length.
        _outputIndex = 0;

        try {
            switch (_dataType) {
            case 30: // date
            case 31: // time
            case 32: // dateInTime
                switch (_dataFormat) {
                case 0:
                case 308: // raw - datetime is yyyy-MM-ddTHH:mm:ss, time is HH-mm-ss, date is yyyy-MM-dd
                case 309: // xml
                    // -1 signals that these formats need no conversion.
                    _outputIndex = -1;
                    break;
                // Offsets are positions of year, month and day: input YYYYMMDD has them at 0, 4
                // and 6, while output reads yyyy-MM-dd at 0, 5 and 8. Digits are copied without
                // validation, so input 12345678 becomes 1234-56-78.
                case 301: // date0: YYYYMMDD
                    if (input) {
                        setDateXXXXYYZZ(0, 4, 6);
                    } else {
                        setDateXXXXYYZZ(0, 5, 8);
                    }
                    break;
                // On output, the year offset 2 skips the century digits of yyyy-MM-dd, so only the
                // last two year digits are written.
                case 302: // date3: YYMMDD
                    if (input) {
                        setDateXXYYZZ(0, 2, 4);
                    } else {
                        setDateXXYYZZ(2, 5, 8);
                    }
                    break;
                // Input DDMMYY has its year at 4, month at 2 and day at 0; on output, the day (8),
                // month (5) and two-digit year (2) of yyyy-MM-dd are written in that order.
                case 303: // date1: DDMMYY
                    if (input) {
                        setDateXXYYZZ(4, 2, 0);
                    } else {
                        setDateXXYYZZ(8, 5, 2);
                    }
                    break;
                // Input MMDDYY has its year at 4, month at 0 and day at 2; on output, the month,
                // day and two-digit year are taken from 5, 8 and 2.
                case 304: // date2: MMDDYY
                    if (input) {
                        setDateXXYYZZ(4, 0, 2);
                    } else {
                        setDateXXYYZZ(5, 8, 2);
                    }
                    break;
                // Output uses setDateXXYYZZZZ so that the four-digit year is written last, after
                // the day and month.
                case 305: // date4: DDMMYYYY
                    if (input) {
                        setDateXXXXYYZZ(4, 2, 0);
                    } else {
                        setDateXXYYZZZZ(8, 5, 0);
                    }
                    break;
                // Only this CCYY-MM variant has a hyphen between year and month in the fixed
                // layout.
                case 306: // cc_yy_mm: CCYY-MM
                    setDateCCYYMM(HYPHEN, 0, HAS_CC);
                    break;
                case 307: // ccyy
                    setDateCCYY();
                    break;
                case 320: // cc
                    setDateCC();
                    break;
                case 321: // cc_yy_sq
                    setDateCCYYSQ(6, HAS_CC);
                    break;
                // The period digit counts half-years (6 months) for 321 and quarters (3 months)
                // for 322; convertPeriod maps it to the first month of the period.
                case 322: // cc_yy_hy: CCYY-{01-4}
                    setDateCCYYSQ(3, HAS_CC);
                    break;
                case 323: // ccyymm_dd: CCYYMM-DD
                    setDateCCYYMM(!HYPHEN, 0, HAS_CC);
                    break;
                case 324: // ccyymmm
                    setDateCCYYMMM();
                    break;
                // The period argument is in days here: the digit picks the start day of a 15-day,
                // 10-day or 7-day slice of the month, capped at 31.
                case 325: // cc_yy_mmmm : CCYY-{01-3}
                    setDateCCYYMM(!HYPHEN, 15, HAS_CC);
                    break;
                case 326: // cc_yy_tt
                    setDateCCYYMM(!HYPHEN, 10, HAS_CC);
                    break;
                case 327: // cc_yy_w
                    setDateCCYYMM(!HYPHEN, 7, HAS_CC);
                    break;
                case 328: // ccyyww
                    setDateCCYYWW(HAS_CC, !HAS_DAY);
                    break;
                // A formatter-based layout of the given width; the input side fills missing fields
                // from Joda's parse defaults, and the options replace the year or month with the
                // current ones.
                case 330: // yy
                    setDateTimeWithFormat(_yyDateFormat, 2, 0);
                    break;
                case 331: // yy_sq
                    setDateCCYYSQ(6, !HAS_CC);
                    break;
                case 332: // yy_mm: YY-MM
                    setDateCCYYMM(!HYPHEN, 0, !HAS_CC);
                    break;
                case 333: // yy_tt
                    setDateCCYYMM(!HYPHEN, 10, !HAS_CC);
                    break;
                case 334: // yymmmdd
                    setDateYYMMMDD();
                    break;
                case 335: // yyww
                    setDateCCYYWW(!HAS_CC, !HAS_DAY);
                    break;
                case 336: // yywwe
                    setDateCCYYWW(!HAS_CC, HAS_DAY);
                    break;
                case 337: // yyddd
                    setDateYYDDD(!ONE_Y);
                    break;
                case 338: // yddd
                    setDateYYDDD(ONE_Y);
                    break;
                case 340: // mm
                    setDateTimeWithFormat(_MMDateFormat, 2, USE_CURRENT_YEAR);
                    break;
                case 341: // mmm
                    setDateTimeWithFormat(_MMMDateFormat, 3, USE_CURRENT_YEAR | FORMAT_UPPERCASE);
                    break;
                case 342: // mmyy
                    setDateTimeWithFormat(_MMYYDateFormat, 4, 0);
                    break;
                case 343: // mmmccyy
                    setDateTimeWithFormat(_MMMCCYYDateFormat, 7, FORMAT_UPPERCASE);
                    break;
                case 345: // ddmmccyy
                    if (input) {
                        setDateXXXXYYZZ(4, 0, 2);
                    } else {
                        setDateXXYYZZZZ(5, 8, 0);
                    }
                    break;
                case 346: // mmdd
                    setDateTimeWithFormat(_MMddDateFormat, 4, USE_CURRENT_YEAR);
                    break;
                case 350: // ww
                    setDateWW();
                    break;
                case 360: // dd
                    setDateTimeWithFormat(_ddDateFormat, 2, USE_CURRENT_YEAR | USE_CURRENT_MONTH);
                    break;
                case 361: // ddd
                    setDateTimeWithFormat(_DDDDateFormat, 3, USE_CURRENT_YEAR);
                    break;
                case 401: // hhmm_m
                    setTimeHHMM(maxSize);
                    break;
                case 402: // hhmmss_mmm
                    // The length picks the variant: 4 (or 5 with a colon) is hours and minutes, 6
                    // (or 8) adds seconds, and anything else is treated as having hundredths.
                    if (len == 4 + offset1) { // hhmm
                        setTimeHHMM(maxSize);
                    } else if (len == 6 + offset2) { // hhmmss
                        setTimeHHMMSS(maxSize);
                    } else { // hhmmsdd
                        setTimeHHMMSSDD(maxSize);
                    }
                    break;
                case 403: // hhmmssdd
                    setTimeHHMMSS(maxSize);
                    break;
                // Total minutes and seconds, converted to and from hours:minutes by setTimeMMMMSS.
                case 404: // mmss
                    setTimeMMMMSS();
                    break;
                // Date-time layouts: the flag bits choose a four-digit year, a T separator,
                // seconds and a trailing zone.
                case 602: // ccyy-mm-dd thh:mm
                    setDateTimeCCYYMMDDHHMMSS(0 | DT_HAS_CC);
                    break;
                case 603: // ccyy-mm-dd thh:mm:ss
                    setDateTimeCCYYMMDDHHMMSS(0 | DT_HAS_T | DT_HAS_CC);
                    break;
                case 604: // ccyyddd thhmm
                    setDateTimeCCYYMMDDHHMMSS(0 | DT_HAS_SS | DT_HAS_CC);
                    break;
                case 605: // ccyymmddthhmmssddd
                    setDateTimeCCYYMMDDHHMMSS(0 | DT_HAS_CC | DT_HAS_ZONE);
                    break;
                case 606: // ccyy-mm-dd
                    setDateTimeCCYYMMDDHHMMSS(0);
                    break;
                case 607: // ccyy-mm-dd
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_SS);
                    break;
                case 608: // dd-mm-ccyy tthh:mm:ss
                    // Format 608 is read with a two-digit year and 609 with a four-digit year.
                    setDateTimeDDMMCCYYHHMM(0);
                    break;
                case 609: // dd-mm-yyyy tthh:mm
                    setDateTimeDDMMCCYYHHMM(DT_HAS_CC);
                    break;
                case 610: // mmddhh:mm
                    setDateTimeWithFormat(_MMddHHmmDateFormat, 8, USE_CURRENT_YEAR);
                    break;
                case 611: // ddhh:mm
                    setDateTimeWithFormat(_ddHHmmDateFormat, 6, USE_CURRENT_YEAR | USE_CURRENT_MONTH);
                    break;
                default:
                    _outputIndex = -1;
                    // An unknown format for a date/time type is an error, reported with the
                    // original input text starting at _inputOffset.
                    throw new ConversionException(_elemName, _dataType, _dataFormat,
                            new String(_inputBuffer, _inputOffset, _inputLength), 339);
                }
                break;
            case 23: // duration
                _outputIndex = -1;
                throw new ConversionException(_elemName, _dataType, _dataFormat,
                        new String(_inputBuffer, _inputOffset, _inputLength),
                        19,
                        Messages.getMessage("DataFormatConverterDate_Duration"));
            default:
                _outputIndex = -1;
                break;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return -1;
        } catch (StringIndexOutOfBoundsException ex) {
            return -1;
        } catch (NumberFormatException ex) {
            return -1;
        }

        // For output with a charset, the result is re-encoded and each byte is stored as one char,
        // cast from the signed byte. The returned length becomes the byte count; for example, one
        // é encoded in UTF-8 yields 2.
        if (_outputIndex != -1 && !input && encoding != null) {
            String str = new String(_outputBuffer, 0, _outputIndex);
            byte[] bytes = null;
            try {
                bytes = str.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            // The array is replaced only when the encoded form is longer than the current buffer,
            // so shorter results reuse it.
            if (_outputBuffer.length < bytes.length) {
                _outputBuffer = new char[bytes.length];
            }
            for (int i = 0; i < bytes.length; i++)
                _outputBuffer[i] = (char) bytes[i];
            _outputIndex = bytes.length;
        }

        return _outputIndex;
    }

    /**
     * Writes one decimal digit; Character.forDigit returns the null character for values outside 0
     * to 9.
     */
    protected void writeX(int value) {
        _outputBuffer[_outputIndex++] = Character.forDigit(value, 10);
    }

    /**
     * Zero-pads to two digits but copies only the first two characters, so 7 writes 07 and 123
     * writes 12; -1 writes "-1".
     */
    protected void writeXX(int value) {
        String monthStr = String.format("%02d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
    }

    /**
     * Three-digit variant, used for day of year: 45 writes 045.
     */
    protected void writeXXX(int value) {
        String monthStr = String.format("%03d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
    }

    /**
     * Four-digit variant, used for years and total minutes: 135 writes 0135.
     */
    protected void writeXXXX(int value) {
        String monthStr = String.format("%04d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
        _outputBuffer[_outputIndex++] = monthChars[3];
    }

    /**
     * Character arithmetic without validation: "34" gives 34, while a letter gives a meaningless
     * number rather than an error.
     */
    protected int readXX(char[] from, int off) {
        return (from[off] - '0') * 10 + from[off + 1] - '0';
    }

    /**
     * Four-digit form of readXX: "0135" gives 135.
     */
    protected int readXXXX(char[] from, int off) {
        return (from[off] - '0') * 1000 + (from[off + 1] - '0') * 100 + (from[off + 2] - '0') * 10 + from[off + 3]
                - '0';
    }

    /**
     * Parses from the current index for the full input length, so callers invoke it before
     * consuming any characters; a larger index would overrun and throw
     * StringIndexOutOfBoundsException, which convert catches.
     */
    protected DateTime readDateTime() {
        DateTime dt = _isoDateFormat.parseDateTime(new String(_inputBuffer, _inputIndex, _inputLength));

        return dt;
    }

    /**
     * Upper-cases the formatter output so that month names match the fixed layouts, for example
     * Mar becomes MAR.
     */
    protected void writeDateTimeUpper(DateTime dt, DateTimeFormatter fmt) {
        String str = dt.toString(fmt).toUpperCase();
        char[] chars = str.toCharArray();
        for (int charInd = 0; charInd < chars.length; charInd++)
            _outputBuffer[_outputIndex++] = chars[charInd];
    }

    protected void writeDateTime(DateTime dt, DateTimeFormatter fmt) {
        String str = dt.toString(fmt);
        char[] chars = str.toCharArray();
        for (int charInd = 0; charInd < chars.length; charInd++)
            _outputBuffer[_outputIndex++] = chars[charInd];
    }

    /**
     * The pattern depends on _dataFormat, not on the dataType argument: formats 308, 309 and 600
     * or above get the full date-time, and all others get yyyy-MM-dd.
     */
    protected void writeDateTime(DateTime dt, int dataType) {
        if (dataFormatIsDateTime()) {
            writeDateTime(dt, _yyyy_MM_dd_HHmmssDateFormat);
        } else {
            writeDateTime(dt, _yyyy_MM_ddDateFormat);
        }
    }

    /**
     * Matches the three-letter English month abbreviation at off, ignoring case; anything else
     * returns -1, which writeXX then writes as "-1".
     */
    protected int readMMM(char[] from, int off) {
        String mmm = new String(from, off, 3);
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
     * Inverse of readMMM for 1 to 12; any other value writes XXX instead of failing.
     */
    protected void writeMMM(int month) {
        String monthStr;
        switch (month) {
        case 1:
            monthStr = "JAN";
            break;
        case 2:
            monthStr = "FEB";
            break;
        case 3:
            monthStr = "MAR";
            break;
        case 4:
            monthStr = "APR";
            break;
        case 5:
            monthStr = "MAY";
            break;
        case 6:
            monthStr = "JUN";
            break;
        case 7:
            monthStr = "JUL";
            break;
        case 8:
            monthStr = "AUG";
            break;
        case 9:
            monthStr = "SEP";
            break;
        case 10:
            monthStr = "OCT";
            break;
        case 11:
            monthStr = "NOV";
            break;
        case 12:
            monthStr = "DEC";
            break;
        default:
            monthStr = "XXX";
            break;
        }
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
    }

    /**
     * Raw and xml formats, and every 600-series code, are treated as carrying both a date and a
     * time.
     */
    protected boolean dataFormatIsDateTime() {
        if (_dataFormat == 308 || _dataFormat == 309 || (_dataFormat >= 600))
            return true;
        else
            return false;
    }

    /**
     * The 400-series codes are the time-only layouts.
     */
    protected boolean dataFormatIsTime() {
        if (_dataFormat <= 499 && _dataFormat >= 401)
            return true;
        else
            return false;
    }

    /**
     * Bridges a time layout with a date-typed value (type 30). On input it prefixes the current
     * date in the default zone and a T. On output it moves the index past the 11 characters of
     * yyyy-MM-ddT, so the time setters start at the hour.
     */
    protected void maybeAddEmptyDateTimeDate() { // time as date-time add date
        if (_dataType != 30)
            return;
        if (!dataFormatIsTime())
            return;
        if (!_input) {
            // The scan starts at array index 0, not at _inputOffset, and stops at the first T.
            for (int i = 0; i < _inputLength; i++) {
                if (_inputBuffer[i] == 'T') {
                    _inputIndex += 11;
                    break;
                }
            }
            return;
        }
        DateTime dt = new DateTime();
        writeXXXX(dt.getYear());
        _outputBuffer[_outputIndex++] = '-';
        writeXX(dt.getMonthOfYear());
        _outputBuffer[_outputIndex++] = '-';
        writeXX(dt.getDayOfMonth());
        _outputBuffer[_outputIndex++] = 'T';
    }

    /**
     * For a date-typed value with a date-only layout on input, appends T00:00:00 so that the
     * result is a full date-time; datetime formats already get their time from the time setters.
     */
    protected void maybeAddEmptyDateTimeTime() { // date as date-time add time
        if (!_input)
            return;
        if (_dataType != 30)
            return;
        if (dataFormatIsDateTime())
            return;
        _outputBuffer[_outputIndex++] = 'T';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = ':';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = ':';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = '0';
    }

    /**
     * Adds a default month or day of 01 when the fixed layout lacks that field.
     */
    protected void addEmpty01() {
        _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = '1';
    }

    /**
     * Always reads the first two characters of the given array as the two-digit year and writes
     * the matching century prefix; with a pivot of 45, "50" gets the previous century and "44" the
     * current one. Non-digits cause a NumberFormatException, which convert turns into -1.
     */
    public void convertDefaultCentury(char[] from) {
        int inputYear = Integer.parseInt(new String(from, 0, 2));
        if (inputYear >= _defaultCenturyStart) {
            _outputBuffer[_outputIndex++] = _previousCentury0;
            _outputBuffer[_outputIndex++] = _previousCentury1;
        } else {
            _outputBuffer[_outputIndex++] = _currentCentury0;
            _outputBuffer[_outputIndex++] = _currentCentury1;
        }
    }

    /**
     * Maps a one-digit period number to the first unit of that period and back; maxUnits bounds
     * the result (12 months or 31 days).
     */
    protected void convertPeriod(boolean input, char[] from, int off, String elemName, int periodUnits, int maxUnits)
            throws ConversionException {
        if (input) {
            // Input example: quarter digit 3 with 3 months per period gives (3-1)*3+1 = 7, written
            // as 07; a 7-day digit of 6 gives 36, which exceeds 31 and raises error 504.
            int period = from[off] - '0';
            int units = (period - 1) * periodUnits + 1;
            if (units > maxUnits) {
                throw new ConversionException(_elemName, _dataType, _dataFormat,
                        new String(_inputBuffer, _inputOffset, _inputLength), 504,
                        Messages.getMessage("DataFormatConverterDate_DateTimeValueIncorrect"));
            }
            writeXX(units);
        } else {
            int units = readXX(from, off);
            // Output maps a unit back to its period digit: month 04 with 3 units gives (4-1)/3+1 = 2.
            writeX(((units - 1) / periodUnits) + 1);
        }
    }

    /**
     * Input parses formattedLength characters at the current index; fields absent from the pattern
     * take Joda's parse defaults before the options replace the year or month. Output parses the
     * whole ISO text and prints it with fmt.
     */
    protected void setDateTimeWithFormat(DateTimeFormatter fmt, int formattedLength, int options) {

        if (_input) {
            // The index moves by only one here, which matters nowhere because nothing is read
            // afterwards.
            DateTime dt = fmt.parseDateTime(new String(_inputBuffer, _inputIndex++, formattedLength));
            if ((options & USE_CURRENT_YEAR) != 0)
                dt = dt.withYear(new DateTime().getYear());
            if ((options & USE_CURRENT_MONTH) != 0)
                dt = dt.withMonthOfYear(new DateTime().getMonthOfYear());
            writeDateTime(dt, _dataType);
        } else {
            DateTime dt = readDateTime();
            if ((options & FORMAT_UPPERCASE) != 0)
                writeDateTimeUpper(dt, fmt);
            else
                writeDateTime(dt, fmt);
        }
    }

    /**
     * Offsets are relative to _inputIndex. Input takes the century from the year pair at x, then
     * writes the x, y and z pairs with hyphens; output copies the same pairs without separators.
     * The index then moves past the whole field: 6 fixed characters, or the 10 of yyyy-MM-dd.
     */
    protected void setDateXXYYZZ(int x, int y, int z) {
        if (_input)
            convertDefaultCentury(Arrays.copyOfRange(_inputBuffer, x + _inputIndex, x + _inputIndex + 2));
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        maybeAddEmptyDateTimeTime();
        if (_input)
            _inputIndex += 6;
        else
            _inputIndex += 10;
    }

    /**
     * Same as setDateXXYYZZ, with a four-digit first group copied as-is, so no century is derived;
     * input consumes 8 characters.
     */
    protected void setDateXXXXYYZZ(int x, int y, int z) {
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 2];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 3];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        maybeAddEmptyDateTimeTime();
        if (_input)
            _inputIndex += 8;
        else
            _inputIndex += 10;
    }

    /**
     * Two-digit groups first, then a four-digit group at z; it serves output layouts that end with
     * the full year, such as DDMMYYYY.
     */
    protected void setDateXXYYZZZZ(int x, int y, int z) {
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 2];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 3];
        maybeAddEmptyDateTimeTime();
        if (_input)
            _inputIndex += 8;
        else
            _inputIndex += 10;
    }

    /**
     * Input HHmm becomes HH:mm:00. Output reads HH:mm:ss: it copies the hour, skips the colon and
     * stops there when outputLength is 1 or 2; otherwise it copies the minutes and skips :ss. For
     * example, 13:45:00 with length 4 gives 1345.
     */
    protected void setTimeHHMM(int outputLength) {
        maybeAddEmptyDateTimeDate();
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            _inputIndex++;
            if (outputLength > 0 && outputLength <= 2)
                return;
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input) { // hhmm_m
            _outputBuffer[_outputIndex++] = ':';
            _outputBuffer[_outputIndex++] = '0';
            _outputBuffer[_outputIndex++] = '0';
        } else
            _inputIndex += 3;
    }

    /**
     * Input HHmmss becomes HH:mm:ss. Output copies the hour, minutes and seconds, stopping early
     * when the length limit is 2 or 4, and omits the seconds when they are 00: 13:45:30 gives
     * 134530, but 13:45:00 gives 1345.
     */
    protected void setTimeHHMMSS(int outputLen) {
        maybeAddEmptyDateTimeDate();
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            _inputIndex++;
            if (outputLen > 0 && outputLen <= 2)
                return;
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            _inputIndex++;
            if (outputLen > 0 && outputLen <= 4)
                return;
        }
        if (!_input && _inputBuffer[_inputIndex] == '0' && _inputBuffer[_inputIndex + 1] == '0') { // hhmmss
            _inputIndex += 2;
            return;
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
    }

    /**
     * Extends setTimeHHMMSS with a fraction. Input copies the remaining characters after a dot,
     * where i counts the colons and the dot added so far so that the limit is compared against the
     * fixed-layout width.
     */
    protected void setTimeHHMMSSDD(int outputLen) {
        setTimeHHMMSS(outputLen);
        if (!_input) {
            if (_inputIndex >= _inputLength)
                return;
            // A hyphen right after the seconds, with room for two more characters, is written as
            // 00 in place of a fraction.
            if (_inputBuffer[_inputIndex] == '-' && (outputLen < 0 || _outputIndex + 2 < outputLen)) {
                _outputBuffer[_outputIndex++] = '0';
                _outputBuffer[_outputIndex++] = '0';
                return;
            }
            // Skips the dot; an all-zero remainder, checked through the end of the array, or a
            // leading 00 ends the output there.
            _inputIndex++;
            boolean is0 = true;
            for (int j = _inputIndex; j < _inputBuffer.length; j++) {
                char c = _inputBuffer[j];
                if (c != '0') {
                    is0 = false;
                    break;
                }
            }
            if (is0)
                return;
            if (_inputBuffer[_inputIndex] == '0' && _inputBuffer[_inputIndex + 1] == '0') {
                _inputIndex += 2;
                return;
            }
            // Pads so that hours, minutes and seconds fill 6 characters before the fraction. For
            // example, 13:45:00.5 first yields 1345 with the seconds dropped, then diff 8-(4+2)=2
            // adds 00, then 5, giving 1345005.
            int diff = 8 - (_outputIndex + 2);
            while (diff-- > 0 && (outputLen < 0 || _outputIndex < outputLen))
                _outputBuffer[_outputIndex++] = '0';
            while (_inputIndex < _inputLength && (outputLen < 0 || _outputIndex < outputLen)) {
                _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            }
            return;
        }
        int i = 2;
        boolean hasDot = false;
        while (_inputIndex < _inputLength && (outputLen < 0 || _outputIndex - i < outputLen)) {
            if (!hasDot) {
                _outputBuffer[_outputIndex++] = '.';
                i++;
                hasDot = true;
            }
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
    }

    /**
     * Input reads four-digit total minutes and two-digit seconds: 013530 gives 135 minutes,
     * written as 02:15:30. Output reads HH:mm:ss and writes 2*60+15 = 135 as 0135, then the
     * seconds, giving 013530.
     */
    protected void setTimeMMMMSS() {
        maybeAddEmptyDateTimeDate();
        if (_input) {
            int minutes = readXXXX(_inputBuffer, _inputIndex);
            _inputIndex += 4;
            int hours = minutes / 60;
            minutes %= 60;
            writeXX(hours);
            _outputBuffer[_outputIndex++] = ':';
            writeXX(minutes);
            _outputBuffer[_outputIndex++] = ':';
        } else {
            int hours = readXX(_inputBuffer, _inputIndex);
            _inputIndex += 3;
            int minutes = readXX(_inputBuffer, _inputIndex);
            _inputIndex += 3;
            writeXXXX(hours * 60 + minutes);
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
    }

    /**
     * Input 1234-05 (hyphen layout) or 123405 becomes 1234-05-01, with the period digit replacing
     * 01 when period is non-zero. Output copies the year and month, converts the day with
     * convertPeriod if there is a period, and writes the hyphen only for the hyphen layout.
     * Without CC, input derives the century from the buffer start without consuming it, then
     * copies those two year digits.
     */
    protected void setDateCCYYMM(boolean hyphen, int period, boolean hasCc) throws ConversionException {
        if (hasCc) {
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        } else if (_input) {
            convertDefaultCentury(_inputBuffer);
        } else
            _inputIndex += 2;
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        // Input always writes the hyphen; the source contains one only in the hyphen layout, or in
        // the output direction where the text is yyyy-MM-dd.
        if (hyphen || _input)
            _outputBuffer[_outputIndex++] = '-';
        if (hyphen || !_input)
            _inputIndex++;
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        if (!_input)
            _inputIndex++;
        // Example: period 15 with input 1234052 gives day (2-1)*15+1 = 16, so 1234-05-16; on
        // output, day 16 maps back to digit 2.
        if (period > 0) {
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemName, period, 31);
        } else if (_input) {
            _outputBuffer[_outputIndex++] = '0';
            _outputBuffer[_outputIndex++] = '1';
        }
        maybeAddEmptyDateTimeTime();
    }

    /**
     * Input 1234MAR becomes 1234-03-01; output 1234-03-01 becomes 1234MAR. On input the index
     * moves only one past the month name, which is harmless because nothing else is read.
     */
    protected void setDateCCYYMMM() {
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input) {
            _outputBuffer[_outputIndex++] = '-';
            writeXX(readMMM(_inputBuffer, _inputIndex++));
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        } else {
            _inputIndex++;
            int month = readXX(_inputBuffer, _inputIndex++);
            writeMMM(month);
        }
    }

    /**
     * Input 34MAR15 gets the century from the first two characters, giving a year ending in 34,
     * then -03-15. Output skips the century, copies 34, maps month 03 to MAR, skips 03- and copies
     * the day, giving 34MAR15.
     */
    protected void setDateYYMMMDD() {
        if (_input)
            convertDefaultCentury(_inputBuffer);
        else
            _inputIndex += 2;
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input) {
            _outputBuffer[_outputIndex++] = '-';
            writeXX(readMMM(_inputBuffer, _inputIndex));
            _inputIndex += 3;
            _outputBuffer[_outputIndex++] = '-';
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            maybeAddEmptyDateTimeTime();
        } else {
            _inputIndex++;
            int month = readXX(_inputBuffer, _inputIndex);
            writeMMM(month);
            _inputIndex += 3;
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
    }

    /**
     * The width is 4 for yyww, plus 1 for the day digit and 2 for a century. Input parses with the
     * matching week pattern and writes yyyy-MM-dd. Output writes the year, or the year of century,
     * then the week of weekyear and, if requested, the day of week 1 to 7.
     */
    protected void setDateCCYYWW(boolean hasCC, boolean hasDay) {
        int inLength = 4;
        DateTimeFormatter fmt;
        if (hasDay) {
            inLength++;
            if (hasCC)
                fmt = _ccyywweDateFormat;
            else
                fmt = _yywweDateFormat;
        } else {
            if (hasCC)
                fmt = _ccyywwDateFormat;
            else
                fmt = _yywwDateFormat;
        }
        if (hasCC)
            inLength += 2;
        if (_input) {
            DateTime dt = fmt.parseDateTime(new String(_inputBuffer, _inputIndex, inLength));
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            DateTime dt = readDateTime();
            if (hasCC)
                writeXXXX(dt.getYear());
            else
                writeXX(dt.getYearOfCentury());
            writeXX(dt.getWeekOfWeekyear());
            if (hasDay)
                writeX(dt.getDayOfWeek());
        }
        maybeAddEmptyDateTimeTime();
    }

    /**
     * Input of a single year digit is prefixed with 0 so that the yyDDD pattern still sees five
     * characters. Output writes the last one or two digits of the year of century, then the
     * three-digit day of year, for example 045.
     */
    protected void setDateYYDDD(boolean oneY) {
        if (_input) {
            String inDate = new String(_inputBuffer, _inputIndex, oneY ? 4 : 5);
            if (oneY)
                inDate = "0" + inDate;
            DateTime dt = _yydddDateFormat.parseDateTime(inDate);
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            DateTime dt = readDateTime();
            if (oneY)
                writeX(dt.getYearOfCentury() % 10);
            else
                writeXX(dt.getYearOfCentury());
            writeXXX(dt.getDayOfYear());
        }
        maybeAddEmptyDateTimeTime();
    }

    /**
     * Input 12 becomes 1200-01-01; output copies the first two year digits. The index is not
     * advanced because nothing follows.
     */
    protected void setDateCC() {
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex + 1];
        if (_input) {
            _outputBuffer[_outputIndex++] = '0';
            _outputBuffer[_outputIndex++] = '0';
            addEmpty01();
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
    }

    /**
     * Input 1234 becomes 1234-01-01; output copies the four year digits from yyyy-MM-dd and
     * ignores the rest.
     */
    protected void setDateCCYY() {
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input) {
            addEmpty01();
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
    }

    /**
     * Input 12343 with 3-month periods becomes 1234-07-01. Output skips the hyphen, reads month 07
     * and writes (7-1)/3+1 = 3, giving 12343.
     */
    protected void setDateCCYYSQ(int periodMonths, boolean hasCc) throws ConversionException {
        if (hasCc) {
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        } else if (_input) {
            convertDefaultCentury(_inputBuffer);
        } else
            _inputIndex += 2;
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input) {
            _outputBuffer[_outputIndex++] = '-';
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemName, periodMonths, 12);
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        } else {
            if (!_input)
                _inputIndex++;
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemName, periodMonths, 12);
        }
    }

    /**
     * Input resolves the week number within the current date's weekyear to its Monday (day 1) and
     * writes that date; output writes only the week of weekyear.
     */
    protected void setDateWW() {
        if (_input) {
            String inDate = new String(_inputBuffer, _inputIndex++, 2);
            DateTime dt = new DateTime().withWeekOfWeekyear(Integer.parseInt(inDate)).withDayOfWeek(1);
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            DateTime dt = readDateTime();
            writeXX(dt.getWeekOfWeekyear());
        }
        maybeAddEmptyDateTimeTime();
    }

    /**
     * Converts between a fixed-layout zone of a marker character followed by hhmm and an ISO
     * offset; hours above 12 are read as 24-hh behind UTC. Input Z2030 gives -04:30, 0000 gives Z
     * and 0500 gives +05:00. Output always begins with Z: -04:30 gives Z2030, and Z gives Z0000.
     */
    protected void handleTimezone() {
        char pmz;
        int hh;
        int mm;
        if (_input) {
            _inputIndex++;
            hh = readXX(_inputBuffer, _inputIndex);
            _inputIndex += 2;
            mm = readXX(_inputBuffer, _inputIndex);
            if (hh > 12) {
                _outputBuffer[_outputIndex++] = '-';
                hh = 24 - hh;
            } else if (hh == 0 && mm == 0) {
                _outputBuffer[_outputIndex++] = 'Z';
                return;
            } else {
                _outputBuffer[_outputIndex++] = '+';
            }
            writeXX(hh);
            _outputBuffer[_outputIndex++] = ':';
            writeXX(mm);
        } else {
            _outputBuffer[_outputIndex++] = 'Z';
            pmz = _inputBuffer[_inputIndex++];
            hh = mm = 0;
            switch (pmz) {
            case '+':
                hh = readXX(_inputBuffer, _inputIndex);
                break;
            case '-':
                hh = readXX(_inputBuffer, _inputIndex);
                hh = 24 - hh;
                break;
            case 'Z':
                writeXXXX(0);
                return;
            default:
                break;
            }
            _inputIndex += 3;
            mm = readXX(_inputBuffer, _inputIndex);
            writeXX(hh);
            writeXX(mm);
        }

    }

    /**
     * Input writes the date, a T and the time, skipping a T in the source when DT_HAS_T is set;
     * because these formats count as date-time, no T00:00:00 is added. Example 603: input
     * 12340506T0708 becomes 1234-05-06T07:08:00, and output reverses it, with seconds limited by
     * length 4 or 6.
     */
    protected void setDateTimeCCYYMMDDHHMMSS(int options) {
        if (_input) {
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(0, 4, 6);
            else
                setDateXXYYZZ(0, 2, 4);
            _outputBuffer[_outputIndex++] = 'T';
            if ((options & DT_HAS_T) != 0)
                _inputIndex++;
        } else {
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(0, 5, 8);
            else
                setDateXXYYZZ(2, 5, 8);
            // On output, the T after yyyy-MM-dd is always skipped and is written again only for
            // layouts that contain one.
            _inputIndex++;
            if ((options & DT_HAS_T) != 0)
                _outputBuffer[_outputIndex++] = 'T';
        }
        if ((options & DT_HAS_SS) != 0)
            setTimeHHMMSS(6);
        else
            setTimeHHMM(4);
        if ((options & DT_HAS_ZONE) != 0)
            handleTimezone();
    }

    /**
     * Input DDMMCCYY or DDMMYY followed by HHmm becomes yyyy-MM-ddTHH:mm:00. Output writes the
     * day, month and year from yyyy-MM-dd, skips the T and writes HHmm with no separator between
     * date and time.
     */
    protected void setDateTimeDDMMCCYYHHMM(int options) { // dd/mm/{cc}yy tt:tt
        if (_input) {
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(4, 2, 0);
            else
                setDateXXYYZZ(4, 2, 0);
            _outputBuffer[_outputIndex++] = 'T';
        } else {
            if ((options & DT_HAS_CC) != 0)
                setDateXXYYZZZZ(8, 5, 0);
            else
                setDateXXYYZZ(8, 5, 2);
            _inputIndex++;
        }
        setTimeHHMM(4);
    }

}
