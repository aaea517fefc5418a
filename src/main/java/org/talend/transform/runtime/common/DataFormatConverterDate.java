/*
 * Converts date, time and datetime text between a pattern chosen by a numeric data-format code and
 * the default text form of DateTimeFormats: input true parses the patterned text, false formats
 * into the pattern. convert and convertLenient share the steps: read the chars, return -1 on blank
 * input, look up the pattern, convert, then write into _outputBuffer. Callers read the result
 * through getOutputBuffer with the returned length, since a call may replace the buffer.
 * Conversion failures are rethrown as ConversionException code 1.
 */
package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.time.temporal.Temporal;

import org.talend.transform.common.datetime.DateTimeFormats;
import org.talend.transform.common.datetime.LenientDateTimeFormats;

public class DataFormatConverterDate implements DateConverter{
 
    /**
     * The encoded-output branch writes bytes into this array by index, so it expects at most 4096
     * bytes; the plain branch replaces the array with one sized to the result.
     */
    protected char[] _outputBuffer = new char[4096];
    public static final boolean INPUT = true;

    @Override
    public char[] getOutputBuffer() {
        return _outputBuffer;
    }
    
    @Override
    public int convert(boolean input, char ch[], int start, int len, int minSize, int maxSize, 
    		int dataType, int dataFormat, String elemName, String encoding) throws ConversionException {
        initializeOutputBuffer();

        String inputString = input?
        		encode(ch, start, len, encoding):
        			new String(ch, start, len);                          // get input as String

        inputString = inputString.trim();                                    // remove space character
        // Blank input returns -1 without converting, so callers treat -1 as no value.
        if (inputString.length() <= 0) {     
          return -1;
        }

        // Called outside the try, so the Duration and unknown-format exceptions (codes 19 and 339)
        // reach the caller unwrapped.
        String formatStr = checkAndGetDateFormat(inputString, dataType, dataFormat, elemName);   // get java format and check dataFormat.
        
        try {
        	String outputString =   input?
        			parse(inputString, dataType, formatStr):
        			format(inputString, dataType, formatStr);
            // !input is passed as isOutput, so byte encoding of the result happens only when
            // formatting.
            return setResultToOutputBuffer(outputString, !input, encoding, minSize, maxSize, dataType, dataFormat);
        
        } catch (Exception e) {
        	throw new ConversionException(elemName , dataType, dataFormat, inputString, 1,
        			Messages.getMessage("DataFormatConverterDate_DateTimeValueIncorrect") + inputString, e); // DateTime value is incorrect:
        }
    }

    private void initializeOutputBuffer() {
        _outputBuffer = new char[4096];        
    }

	/**
	 * Only the low 8 bits of each char are kept, so each char must carry one byte of the encoded
	 * text; an unknown charset name becomes IllegalArgumentException.
	 */
	private static String encode(char[] ch, int start, int len, String encoding) {
        if (encoding != null) {
            int localStart = start;
            byte[] bytes = new byte[len];
            for ( int i = 0; i < len; ++i ){
                bytes[i] = (byte)ch[localStart++];
            }
            try {
                return new String(bytes, 0, len, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
    	}
        return new String(ch, start, len);
	}

	private static String checkAndGetDateFormat(String input, int dataType, int dataFormat, String elemName) 
			throws ConversionException {
		// Duration is not supported yet
		if (dataType == CommonTypes.DT_DURATION){  
			throw new ConversionException(elemName, dataType, dataFormat, input, 19,
					Messages.getMessage("DataFormatConverterDate_Duration")); // Duration is not supported yet
		}
		String formatStr;
		// For the three date and time types, DF_DEFAULT, DF_DATETIME_CALENDAR and
		// DF_DATETIME_TIMESTAMP give a null pattern that is passed on unchanged; every other case
		// is looked up in DF_TO_AVRO_SCHEMA.
		switch(dataType) {
		case CommonTypes.DT_DATETIME:
		case CommonTypes.DT_DATE:
		case CommonTypes.DT_TIME:
			switch (dataFormat) {
			case CommonDataFormats.DF_DEFAULT:
			case CommonDataFormats.DF_DATETIME_CALENDAR:
			case CommonDataFormats.DF_DATETIME_TIMESTAMP:
				return null;  // no java format for these data formats
			default:
				break;
			}
		}
		formatStr = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(dataFormat);

		if (formatStr == null) {
			throw new ConversionException(elemName, dataType, dataFormat, input, 339);
		}
		return formatStr;
	}

	private static String parse(String inputString, int dataType, String formatStr) {
		
		switch(dataType) {
		case CommonTypes.DT_DATETIME: 
			Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(formatStr, inputString);
			return DateTimeFormats.formatDateTime(dateTimeTemporal);
		case CommonTypes.DT_DATE:
			LocalDate localDate = DateTimeFormats.parseDate(formatStr, inputString);
			return localDate.toString();
		case CommonTypes.DT_TIME: 
			Temporal timeTemporal = DateTimeFormats.parseTime(formatStr, inputString);
			return DateTimeFormats.formatTime(timeTemporal);
			// Any other data type yields null, which setResultToOutputBuffer turns into -1.
			default: return null;
		}
	}

	private static String format(String inputString, int dataType, String formatStr) {
		switch(dataType) {
		case CommonTypes.DT_DATETIME: 
			Temporal dateTimeTemporal = DateTimeFormats.parseDateTime(inputString);
			return DateTimeFormats.formatDateTime(formatStr, dateTimeTemporal);
		case CommonTypes.DT_DATE:
			Temporal date = DateTimeFormats.parseDate(inputString);
			return formatStr == null? DateTimeFormats.formatDate(date) : DateTimeFormats.formatDate(formatStr, date);
		case CommonTypes.DT_TIME: 
			Temporal timeTemporal = DateTimeFormats.parseTime(inputString);
			return DateTimeFormats.formatTime(formatStr, timeTemporal);
		default: return null;
		}
	}

	private int setResultToOutputBuffer(String outputString, 
			boolean isOutput, String encoding, int minSize, int maxSize, int dataType, int dataFormat) {
		if (outputString == null) {
			return -1;
		}
		// ----- set output
		boolean truncate = (CommonTypes.DT_TIME == dataType && CommonDataFormats.DF_TIME_HHMMSSDD == dataFormat);
		int outputLength = outputString.length();
		if (outputLength > 0 && isOutput && encoding != null) {
			byte[] bytes = null;
			try {
				bytes = outputString.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
			outputLength = truncate ? 
					(maxSize > 0
						? (maxSize < bytes.length ? maxSize : bytes.length)
						: bytes.length) 
					: bytes.length;
			// ----- convert  
			for (int i = 0; i < outputLength; i++) {
				// Storing bytes as chars lets the caller read encoded output through the same char
				// buffer; the returned length counts bytes.
				_outputBuffer[i] = (char) bytes[i];
			}
			return outputLength; 
		}
		outputLength = truncate ? 
				(maxSize > 0
					? (maxSize < outputLength ? maxSize : outputLength)
					: outputLength) 
				: outputLength;
		// The buffer becomes a new array exactly outputLength long.
		_outputBuffer = outputString.substring(0, outputLength).toCharArray();
		return outputLength;
	}

	@Override
	public int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize, 
			int dataType, int dataFormat, String elemName, String encoding) 
    	throws ConversionException {
		
		// get input as String
		String inputString = input?
        		encode(ch, start, len, encoding):
        			new String(ch, start, len);
		// Unlike convert, the text is only tested for blankness, not trimmed, and the buffer is
		// not reset first.
		if (inputString.trim().length() == 0) {     
			return -1;
		}
		// get java format and check dataFormat
		String formatStr = checkAndGetDateFormat(inputString, dataType, dataFormat, elemName);
		
		try {
			String outputString =   input?
					parseLenient(inputString, dataType, formatStr):
					formatLenient(inputString, dataType, formatStr);
			return setResultToOutputBuffer(outputString, !input, encoding, minSize, maxSize, dataType, dataFormat);
		
		} catch (Exception e) {
			throw new ConversionException(elemName , dataType, dataFormat, inputString, 1,
					Messages.getMessage("DataFormatConverterDate_DateTimeValueIncorrect") + inputString, e); // DateTime value is incorrect:
		}
	}
	
	/**
	 * Time has no lenient variant and goes through the strict parse; dataFormat here is the
	 * pattern string, not the numeric code.
	 */
	public static String parseLenient(String inputString, int dataType, String dataFormat) {
		switch(dataType) {
		case CommonTypes.DT_DATETIME: 
			return LenientDateTimeFormats.parseDateTimeLenient(dataFormat, inputString);
		case CommonTypes.DT_DATE:
			return LenientDateTimeFormats.parseDateLenient(dataFormat, inputString);
		case CommonTypes.DT_TIME: 
			return parse(inputString, dataType, dataFormat);
		default: return null;
		}
	}
	
	private static String formatLenient(String inputString, int dataType, String formatStr) {
		switch(dataType) {
		case CommonTypes.DT_DATETIME: 
			return LenientDateTimeFormats.formatLenientDateTime(formatStr, inputString);
		case CommonTypes.DT_DATE:
			return LenientDateTimeFormats.formatLenientDate(formatStr, inputString);
		case CommonTypes.DT_TIME: 
			Temporal timeTemporal = DateTimeFormats.parseTime(inputString);
			return DateTimeFormats.formatTime(formatStr, timeTemporal);
		default: return null;
		}
	}
}
