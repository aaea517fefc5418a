package org.talend.transform.runtime.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaCobolUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaCobolConstants;

/**
 * Constants that identify data formats.
 *
 */
public interface CommonDataFormats {

	/** Unset value */
	public static final int DF_DEFAULT = 0x0000;

	// Simple numerics (100 - 199).
	/** binary, computed by Data Format */
	public static final int DF_INT_BINARY = 0x0064;
	/** Integer stored as characters */
	public static final int DF_INT_CHARACTER = 0x0065;
	/** Little endian integer. */
	public static final int DF_INT_BINARY_LITTLE = 0x0066;
	/** Big endian integer. */
	public static final int DF_INT_BINARY_BIG = 0x0067;

	// Encoded string (501 - 599).
	/** base64Binary. */
	public static final int DF_STRING_BASE64 = 0x01f5;
	/** hexBinary. */
	public static final int DF_STRING_HEX = 0x01f6;
	/** Delimited by null (0x00). */
	public static final int DF_STRING_NULL_TERM = 0x01f7;

	// Decimal (200 - 299).
	/** packed, computed by Data Format. */
	public static final int DF_DEC_PACKED = 0x00c8;
	/** zoned (trailing sign overpunched with default sign value). */
	public static final int DF_DEC_ZONED = 0x00c9;
	/** signed packed, computed by Data Format. */
	public static final int DF_DEC_PACKED_SIGNED = 0x00ca;
	/** Zoned decimal with leading sign overpunched. Leading sign overpunched only. */
	public static final int DF_DEC_ZONED_LEADING = 0x00cb;
	/** Zoned decimal with leading separate character sign. Leading separate character sign only. */
	public static final int DF_DEC_ZONED_LEADING_SEP = 0x00cc;
	/** Zoned decimal with trailing separate character sign. Trailing separate character sign only. */
	public static final int DF_DEC_ZONED_TRAILING_SEP = 0x00cd;
	/** decimal, blank when zero */
	public static final int DF_DEC_BWZ = 0x00ce;
	/** zoned (trailing sign overpunched with default sign value), blank when zero. */
	public static final int DF_DEC_ZONED_BWZ = 0x00cf;
	/** Zoned decimal with leading sign overpunched, blank when zero. */
	public static final int DF_DEC_ZONED_LEADING_BWZ = 0x00d0;
	/** Zoned decimal with leading separate character sign, blank when zero. */
	public static final int DF_DEC_ZONED_LEADING_SEP_BWZ = 0x00d1;
	/** Zoned decimal with trailing separate character sign, blank when zero. */
	public static final int DF_DEC_ZONED_TRAILING_SEP_BWZ = 0x00d2;
	/** decimal for $ symbol. */
	public static final int DF_DEC_NCPDP_DOLLAR = 0x00d3;
	/** decimal for sap idoc. */
	public static final int DF_DEC_SAP_IDOC = 0x00d4;
	/** integer for sap idoc. */
	public static final int DF_INT_SAP_IDOC = 0x00d5;
	/** avro type bytes */
	public static final int DF_DEC_AVRO_BYTES = 0x00d6;
	/** avro type fixed */
	public static final int DF_DEC_AVRO_FIXED = 0x00d7;

	// Simple date (301 - 399).
	/** CCYYMMDD. */
	public static final int DF_DATE_CCYYMMDD = 0x012d;
	/** YYMMDD. */
	public static final int DF_DATE_YYMMDD = 0x012e;
	/** DDMMYY. */
	public static final int DF_DATE_DDMMYY = 0x012f;
	/** MMDDYY. */
	public static final int DF_DATE_MMDDYY = 0x0130;
	/** DDMMCCYY. */
	public static final int DF_DATE_DDMMCCYY = 0x0131;
	/** CCYYMM. */
	public static final int DF_DATE_CCYY_MM = 0x0132;
	/** CCYY. */
	public static final int DF_DATE_CCYY = 0x0133;

	// Constrained date (320 - 329).
	/** CC. */
	public static final int DF_DATE_CC = 0x0140;
	/** CCYYS. */
	public static final int DF_DATE_CCYYS = 0x0141;
	/** CCYYQ, e.g. 1 = 1st quarter, 2015. */
	public static final int DF_DATE_CCYYQ = 0x0142;
	/** CCYYMM (0 = year). */
	public static final int DF_DATE_CCYYMM = 0x0143;
	/** CCYYMMM. */
	public static final int DF_DATE_CCYYMMM = 0x0144;
	/** CCYYMMnn, nn = 11, 12, 13 (where 11 = Jan, 12 = Feb, 13 = Mar). */
	public static final int DF_DATE_CCYYMMB = 0x0145;
	/** CCYYMMnn, nn = 14 to 24 (where 14 = Apr, 15 = May, ..., 24 = Dec). */
	public static final int DF_DATE_CCYYMMA = 0x0146;
	/** CCYYMMnn, nn = nnth week of month (nn = 1 for 1st full or partial week). */
	public static final int DF_DATE_CCYYMMW = 0x0147;
	/** CCYYWW, WW= nnth week of year (nn = 1 for 1st full or partial week). */
	public static final int DF_DATE_CCYYWW = 0x0148;

	// Compressed date.
	/** YY. */
	public static final int DF_DATE_YY = 0x014a;
	/** YYS. */
	public static final int DF_DATE_YYS = 0x014b;
	/** YYMM, where nn = 11 to 34 (where 11 = January of year YY, 23 = July of year YY, 24 = January of year YY+1). */
	public static final int DF_DATE_YYMM = 0x014c;
	/** YYMMA, where nn = 14 to 24 (where 14 = April, 15 = May, ..., 24 = December). */
	public static final int DF_DATE_YYMMA = 0x014d;
	/** YYMMMDD (e.g. 12Oct31). */
	public static final int DF_DATE_YYMMMDD = 0x014e;
	/** YYWW. */
	public static final int DF_DATE_YYWW = 0x014f;
	/** YYWWD. */
	public static final int DF_DATE_YYWWD = 0x0150;
	/** YYDDD. */
	public static final int DF_DATE_YYDDD = 0x0151;
	/** YDDD. */
	public static final int DF_DATE_YDDD = 0x0152;

	// Partial date.
	/** MM. */
	public static final int DF_DATE_MM = 0x0154;
	/** MMM. */
	public static final int DF_DATE_MMM = 0x0155;
	/** MMYY. */
	public static final int DF_DATE_MMYY = 0x0156;
	/** MMMCCYY. */
	public static final int DF_DATE_MMMCCYY = 0x0157;
	/** MMDDCCYY. */
	public static final int DF_DATE_MMDDCCYY = 0x0159;
	/** MMDD. */
	public static final int DF_DATE_MMDD = 0x015a;
	/** WW. */
	public static final int DF_DATE_WW = 0x015e;
	/** DD. */
	public static final int DF_DATE_DD = 0x0168;
	/** DDD. */
	public static final int DF_DATE_DDD = 0x0169;

	// Simple time (401 - 499).
	/** First time value. */
	public static final int DF_TIME_FIRST = 0x0191;
	/** HHMM (24 hour time). */
	public static final int DF_TIME_HHMM = 0x0191;
	/** HHMMSSDD (24 hour time). */
	public static final int DF_TIME_HHMMSSDD = 0x0192;
	/** HHMMSS (24 hour time). */
	public static final int DF_TIME_HHMMSS = 0x0193;
	/** MMSS (short time such as record of a time lap). */
	public static final int DF_TIME_MMMMSS = 0x0194;
	/** Last value, reserved for growth. */
	public static final int DF_TIME_LAST = 0x01f3;

	// Simple datetime (308/309).
	/** Indicates Date time data in calendar format */
	public static final int DF_DATETIME_CALENDAR = 0x0134;
	/** Indicates Date time data in timestamp format */
	public static final int DF_DATETIME_TIMESTAMP = 0x0135;

	// Combined date and time (600 - 699)
	/** First sort of "combined date and time", reserved for growth. */
	public static final int DF_DATETIME_FIRST_SORT_OF = 0x0258;
	/** CCYYMMDDHHMM (24 hour, ISO 8601 format). */
	public static final int DF_DATETIME_CCYYMMDDHHMM = 0x025a;
	/** CCYYMMDDTHHMM (24 hour, XSD/ISO 8601 format). */
	public static final int DF_DATETIME_CCYYMMDDTHHMM = 0x025b;
	/** CCYYMMDDHHMMSS (24 hour). */
	public static final int DF_DATETIME_CCYYMMDDHHMMSS = 0x025c;
	/** CCYYMMDDHHMMZHHMM, e.g. 2020-09-18T20:45+01:00 */
	public static final int DF_DATETIME_CCYYMMDDHHMMZHHMM = 0x025d;
	/** YYMMDDHHMM (24 hour). */
	public static final int DF_DATETIME_YYMMDDHHMM = 0x025e;
	/** YYMMDDHHMMSS (24 hour). */
	public static final int DF_DATETIME_YYMMDDHHMMSS = 0x025f;
	/** DDMMYYHHMM (24 hour). */
	public static final int DF_DATETIME_DDMMYYHHMM = 0x0260;
	/** DDMMCCYYHHMM (24 hour). */
	public static final int DF_DATETIME_DDMMCCYYHHMM = 0x0261;
	/** MMDDHHMM (24 hour). */
	public static final int DF_DATETIME_MMDDHHMM = 0x0262;
	/** DDHHMM (24 hour). */
	public static final int DF_DATETIME_DDHHMM = 0x0263;

	// Durations (701 - 799).
	/** ISO8601 duration. */
	public static final int DF_DURATION_ISO8601 = 0x02bd;
	/** YEAR (10dddy, where dddd is the year). */
	public static final int DF_DURATION_YEAR = 0x02be;
	/** 6MONTH (10dddd+bd, where h is the half-year). */
	public static final int DF_DURATION_6MONTH = 0x02bf;
	/** 4MONTH (10dddd+ A0 = 1st third of year; A1 = 2nd third of the year). */
	public static final int DF_DURATION_4MONTH = 0x02c0;
	/** 3MONTH (10dddd+no = 1st quarter; 02 = 2nd quarter; 03 = 3rd quarter; 04 = 4th quarter). */
	public static final int DF_DURATION_3MONTH = 0x02c1;
	/** MONTH (10dddd+m0). */
	public static final int DF_DURATION_MONTH = 0x02c2;
	/** HALF-MONTH (10dddd+m1 = 1st half-month; m2 = 2nd half-month). */
	public static final int DF_DURATION_HALF_MONTH_ = 0x02c3;
	/** 10DAY (10dddd+mda). */
	public static final int DF_DURATION_10DAY = 0x02c4;
	/** WEEK (10dddd+w). */
	public static final int DF_DURATION_WEEK = 0x02c5;
	/** DAY (10dddd+d). */
	public static final int DF_DURATION_DAY = 0x02c6;
	/** HOUR (10dddd+t1). */
	public static final int DF_DURATION_HOUR = 0x02c7;
	/** MINUTE (10dddd+t2). */
	public static final int DF_DURATION_MINUTE = 0x02c8;
	/** SECOND (10dddd+t3). */
	public static final int DF_DURATION_SECOND = 0x02c9;

	/** Data format to avro property mapping. */
	public static final DataFormatToAvroProp DF_TO_AVRO_SCHEMA = new DataFormatToAvroProp();

	/**
	 * Maps data format values to their avro property names.
	 */
    public static class DataFormatToAvroProp extends HashMap<Integer, String> {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so DF_TO_AVRO_SCHEMA is the only instance. Each name is the constant's suffix,
		 * for example DF_DATE_CCYYMMDD maps to "CCYYMMDD". Every name must stay unique, because
		 * getKeyForValue returns the first match in HashMap order, and that order is unspecified.
		 * DF_DATETIME_CALENDAR and DF_DATETIME_TIMESTAMP are left out because toOriginalDataFormat
		 * maps them by their own names. Numeric and decimal formats, except the SAP IDoc ones,
		 * have no entry, so they cannot be recovered from a property value.
		 */
		private DataFormatToAvroProp() {
			// Calendar integer to avro prop
            put(DF_DATE_CCYYMMDD, "CCYYMMDD");
            put(DF_DATE_YYMMDD, "YYMMDD");
            put(DF_DATE_DDMMYY, "DDMMYY");
            put(DF_DATE_MMDDYY, "MMDDYY");
            put(DF_DATE_DDMMCCYY, "DDMMCCYY");
            put(DF_DATE_CCYY_MM, "CCYY_MM");
            put(DF_DATE_CCYY, "CCYY");
            
            put(DF_DATE_CC, "CC");
            put(DF_DATE_CCYYS, "CCYYS");
            put(DF_DATE_CCYYQ, "CCYYQ");
            put(DF_DATE_CCYYMM, "CCYYMM");
            put(DF_DATE_CCYYMMM, "CCYYMMM");
            put(DF_DATE_CCYYMMB, "CCYYMMB");
            put(DF_DATE_CCYYMMA, "CCYYMMA");
            put(DF_DATE_CCYYMMW, "CCYYMMW");
            put(DF_DATE_CCYYWW, "CCYYWW");
            
            put(DF_DATE_YY, "YY");
            put(DF_DATE_YYS, "YYS");
            put(DF_DATE_YYMM, "YYMM");
            put(DF_DATE_YYMMA, "YYMMA");
            put(DF_DATE_YYMMMDD, "YYMMMDD");
            put(DF_DATE_YYWW, "YYWW");
            put(DF_DATE_YYWWD, "YYWWD");
            put(DF_DATE_YYDDD, "YYDDD");
            put(DF_DATE_YDDD, "YDDD");
            
            put(DF_DATE_MM, "MM");
            put(DF_DATE_MMM, "MMM");
            put(DF_DATE_MMYY, "MMYY");
            put(DF_DATE_MMMCCYY, "MMMCCYY");
            put(DF_DATE_MMDDCCYY, "MMDDCCYY");
            put(DF_DATE_MMDD, "MMDD");
            
            put(DF_DATE_WW, "WW");
            put(DF_DATE_DD, "DD");
            put(DF_DATE_DDD, "DDD");

            // Time integer to avro prop
            put(DF_TIME_HHMM, "HHMM");
            put(DF_TIME_HHMMSSDD, "HHMMSSDD");
            put(DF_TIME_HHMMSS, "HHMMSS");
            put(DF_TIME_MMMMSS, "MMMMSS");
            
            put(DF_DATETIME_CCYYMMDDHHMM, "CCYYMMDDHHMM");
            put(DF_DATETIME_CCYYMMDDTHHMM, "CCYYMMDDTHHMM");
            put(DF_DATETIME_CCYYMMDDHHMMSS, "CCYYMMDDHHMMSS");
            put(DF_DATETIME_CCYYMMDDHHMMZHHMM, "CCYYMMDDHHMMZHHMM");
            put(DF_DATETIME_YYMMDDHHMM, "YYMMDDHHMM");
            put(DF_DATETIME_YYMMDDHHMMSS, "YYMMDDHHMMSS");
            put(DF_DATETIME_DDMMYYHHMM, "DDMMYYHHMM");
            put(DF_DATETIME_DDMMCCYYHHMM, "DDMMCCYYHHMM");
            put(DF_DATETIME_MMDDHHMM, "MMDDHHMM");
            put(DF_DATETIME_DDHHMM, "DDHHMM");
            
            put(DF_DURATION_ISO8601, "ISO8601");
            put(DF_DURATION_YEAR, "YEAR");
            put(DF_DURATION_6MONTH, "6MONTH");
            put(DF_DURATION_4MONTH, "4MONTH");
            put(DF_DURATION_3MONTH, "3MONTH");
            put(DF_DURATION_MONTH, "MONTH");
            put(DF_DURATION_HALF_MONTH_, "HALF_MONTH_");
            put(DF_DURATION_10DAY, "10DAY");
            put(DF_DURATION_WEEK, "WEEK");
            put(DF_DURATION_DAY, "DAY");
            put(DF_DURATION_HOUR, "HOUR");
            put(DF_DURATION_MINUTE, "MINUTE");
            put(DF_DURATION_SECOND, "SECOND");
            
			// SAP IDoc related
			put(DF_DEC_SAP_IDOC, "sap_dec");
			put(DF_INT_SAP_IDOC, "sap_int");
		}
		
		/**
		 * Inverse of 'get'.
		 * @param value
		 * @return first key that maps to the value. Null if not found.
		 */
		public Integer getKeyForValue(String value) {
			// A linear scan over every entry, so each lookup costs time in proportion to the map
			// size. The constructor puts no null values, so calling equals on each value cannot
			// fail for these entries.
			for (Map.Entry<Integer, String> e : this.entrySet()) {
				if (e.getValue().equals(value)) {
					return e.getKey();
				}
			}
			// A null or unknown name falls through to this point. equals(null) is false for every
			// entry, so a null name also returns null.
			return null;
		}
	}

	/**
	 * Converts from string (hint format as avro prop) to original data format.
	 * 
	 * @param avroPropDataFormat (must be value for one of the entries above), for example CCYYMMDD
	 * @return associated integer data format value. Null if not supported/does not
     * have an association to the avroPropDataFormat above.
	 */
	public static Integer toOriginalDataFormat(String avroPropDataFormat) {
		// "calendar" and "timestamp" have no entries in the map, so they are matched here first.
		// The match is exact and case-sensitive.
		if (avroPropDataFormat==null) {
			return null;
		} else if ("calendar".equals(avroPropDataFormat)) {
			return CommonDataFormats.DF_DATETIME_CALENDAR;
		} else if ("timestamp".equals(avroPropDataFormat)) {
			return CommonDataFormats.DF_DATETIME_TIMESTAMP;
		}
		// returns null for unknown avroPropDataFormat
		return DF_TO_AVRO_SCHEMA.getKeyForValue(avroPropDataFormat);
	}

	/**
	 * Converts schema to data format, whether based on original hints or simply type
	 * 
	 * @param schema of interest
	 * @return data format - CommonDataFormats.
	 */
	public static Integer toDataFormat(Schema schema) {
		// test original data format key first
		Integer retVal = CommonDataFormats.toOriginalDataFormat(AvroSchemaUtils.getOriginalDataFormat(schema));
		// An explicit original-format hint on the schema takes precedence over any format derived
		// from the data type.
		if (retVal != null) {
			// return explicitly associated original data format
			return retVal;
		} else {
            // Otherwise return data format in terms of data type
			Integer dataType = CommonTypes.toDataType(schema);
			// A decimal gets a decimal format chosen by the Avro physical type, and a duration gets the
			// ISO 8601 duration format. Every other data type yields DF_DEFAULT.
			switch (dataType.intValue()) {
			case CommonTypes.DT_DECIMAL:
				// FIXED and BYTES decimals have their own Avro formats. Any other physical type is
				// resolved from the schema's COBOL properties.
				switch (schema.getType()) {
				case FIXED:
					return DF_DEC_AVRO_FIXED;
				case BYTES:
					return DF_DEC_AVRO_BYTES;
				default:
					return toDecimalDataFormat(schema);
				}
			case CommonTypes.DT_DURATION:
				return DF_DURATION_ISO8601;
			default:
				return DF_DEFAULT;
			}
		}
	}

    /**
     * Maps COBOL decimal properties to a format. The signed flag matters only for PACKED, and
     * blank-when-zero applies to every kind except PACKED. For example, ZONED with a trailing
     * separate sign and blank-when-zero set gives DF_DEC_ZONED_TRAILING_SEP_BWZ (0x00d2, which is
     * 210).
     */
    public static int toDecimalDataFormat(Schema schema) {
        SchemaCobolConstants.CobolDecimalType cobolType = AvroSchemaCobolUtils.getCobolDecimalType(schema);
        boolean signed = AvroSchemaCobolUtils.getCobolSigned(schema);
        boolean blankWhenZero = AvroSchemaCobolUtils.isCobolBlankWhenZero(schema);

        switch (cobolType) {
        // default is placed before DISPLAY, so any enum constant not listed falls through to the
        // DISPLAY handling.
        default:
        case DISPLAY:
            return blankWhenZero ? DF_DEC_BWZ : DF_DEFAULT;

        case ZONED: {
            // A separate sign location takes precedence over any overpunch location. Only when no
            // separate location is set is the sign treated as overpunched.
            SchemaCobolConstants.CobolDecimalSignLocation separateLocation = AvroSchemaCobolUtils.getCobolSeparateDecimalSignLocation(schema);
            if (separateLocation == null) {
                SchemaCobolConstants.CobolDecimalSignLocation overpunchLocation = AvroSchemaCobolUtils.getCobolOverpunchDecimalSignLocation(schema);

                // Only a LEADING overpunch selects the leading variants. A TRAILING or absent
                // overpunch location gives the default trailing-overpunch zoned format.
                if (overpunchLocation == SchemaCobolConstants.CobolDecimalSignLocation.LEADING) {
                    return blankWhenZero ? DF_DEC_ZONED_LEADING_BWZ : DF_DEC_ZONED_LEADING;
                } else {
                    return blankWhenZero ? DF_DEC_ZONED_BWZ : DF_DEC_ZONED;
                }
            } else {
                // Any separate location other than TRAILING selects the leading-separate formats.
                if (separateLocation == SchemaCobolConstants.CobolDecimalSignLocation.TRAILING) {
                    return blankWhenZero ? DF_DEC_ZONED_TRAILING_SEP_BWZ : DF_DEC_ZONED_TRAILING_SEP;
                } else {
                    return blankWhenZero ? DF_DEC_ZONED_LEADING_SEP_BWZ : DF_DEC_ZONED_LEADING_SEP;
                }
            }
        }
        case PACKED:
            return signed ? DF_DEC_PACKED_SIGNED : DF_DEC_PACKED;
        }
    }
}
