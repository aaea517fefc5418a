package org.talend.transform.io.idocs;

import java.math.BigDecimal;
import java.util.Base64;

/**
 * Converts IDoc field text (SAP types NUMC, DEC, DATS, TIMS, RAW, CHAR) to and from the values of
 * the XML side. Every conversion sets {@link #getLastError()}: 0 success, 1 value longer than the
 * field, 2 invalid date, 3 invalid time, 4 invalid number or binary value. A value that cannot be
 * converted is passed on unchanged.
 */
public class SapIDocsConverter {

	public static final int OK = 0;
	public static final int TOO_LONG = 1;
	public static final int INVALID_DATE = 2;
	public static final int INVALID_TIME = 3;
	public static final int INVALID_VALUE = 4;

	private int _lastError;

	public int getLastError() {
		return _lastError;
	}

	// ---------------------------------------------------------------- IDoc text to value

	/**
	 * Digits without their leading zeros ("000120" gives "120"); blank gives "".
	 */
	public String fromNUMC(String raw) {
		_lastError = OK;
		String s = raw.trim();
		if (s.isEmpty()) {
			return s;
		}
		if (!isDigits(s)) {
			_lastError = INVALID_VALUE;
			return s;
		}
		String value = s.replaceFirst("^0+", "");
		return value.isEmpty() ? "0" : value;
	}

	/**
	 * A decimal; SAP's trailing minus sign ("12.50-") moves to the front ("-12.50").
	 */
	public String fromDEC(String raw) {
		_lastError = OK;
		String s = raw.trim();
		if (s.isEmpty()) {
			return s;
		}
		if (s.endsWith("-")) {
			s = "-" + s.substring(0, s.length() - 1).trim();
		}
		if (!isDecimal(s)) {
			_lastError = INVALID_VALUE;
		}
		return s;
	}

	/**
	 * "yyyyMMdd" gives "yyyy-MM-dd"; blank or "00000000" gives "".
	 */
	public String fromDATS(String raw) {
		_lastError = OK;
		String s = raw.trim();
		if (s.isEmpty() || "00000000".equals(s)) {
			return "";
		}
		if (s.length() != 8 || !isDigits(s) || !isDate(s)) {
			_lastError = INVALID_DATE;
			return s;
		}
		return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
	}

	/**
	 * "HHmmss" gives "HH:mm:ss"; blank gives "".
	 */
	public String fromTIMS(String raw) {
		_lastError = OK;
		String s = raw.trim();
		if (s.isEmpty()) {
			return s;
		}
		if (s.length() != 6 || !isDigits(s) || !isTime(s)) {
			_lastError = INVALID_TIME;
			return s;
		}
		return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4, 6);
	}

	/**
	 * Hexadecimal text gives the base64 text of its bytes.
	 */
	public String fromRAW(char[] raw) {
		_lastError = OK;
		String s = new String(raw).trim();
		if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
			_lastError = INVALID_VALUE;
			return s;
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The text without its trailing spaces.
	 */
	public String fromCHAR(String raw) {
		_lastError = OK;
		int end = raw.length();
		while (end > 0 && raw.charAt(end - 1) == ' ') {
			end--;
		}
		return raw.substring(0, end);
	}

	// ---------------------------------------------------------------- value to IDoc text

	/**
	 * Digits left-padded with zeros to the field size; blank stays blank.
	 */
	public String toNUMC(String value, int size) {
		_lastError = OK;
		String s = value.trim();
		if (s.isEmpty()) {
			return s;
		}
		if (!isDigits(s)) {
			_lastError = INVALID_VALUE;
			return s;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < size; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/**
	 * A decimal, a negative one with SAP's trailing minus sign ("-12.50" gives "12.50-").
	 */
	public String toDEC(String value) {
		_lastError = OK;
		String s = value.trim();
		if (s.isEmpty()) {
			return s;
		}
		if (!isDecimal(s)) {
			_lastError = INVALID_VALUE;
			return s;
		}
		return s.startsWith("-") ? s.substring(1) + "-" : s.startsWith("+") ? s.substring(1) : s;
	}

	/**
	 * "yyyy-MM-dd" (or "yyyyMMdd") gives "yyyyMMdd".
	 */
	public String toDATS(String value) {
		_lastError = OK;
		String s = value.trim();
		if (s.isEmpty()) {
			return s;
		}
		String digits = s.length() == 10 && s.charAt(4) == '-' && s.charAt(7) == '-'
				? s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10) : s;
		if (digits.length() != 8 || !isDigits(digits) || !isDate(digits)) {
			_lastError = INVALID_DATE;
			return s;
		}
		return digits;
	}

	/**
	 * "HH:mm:ss" (fractions ignored) or "HHmmss" gives "HHmmss".
	 */
	public String toTIMS(String value) {
		_lastError = OK;
		String s = value.trim();
		if (s.isEmpty()) {
			return s;
		}
		String digits = s.length() >= 8 && s.charAt(2) == ':' && s.charAt(5) == ':'
				? s.substring(0, 2) + s.substring(3, 5) + s.substring(6, 8) : s;
		if (digits.length() != 6 || !isDigits(digits) || !isTime(digits)) {
			_lastError = INVALID_TIME;
			return s;
		}
		return digits;
	}

	/**
	 * Base64 text gives the upper-case hexadecimal text of its bytes.
	 */
	public String toRAW(String value) {
		_lastError = OK;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : Base64.getDecoder().decode(value.trim())) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (IllegalArgumentException e) {
			_lastError = INVALID_VALUE;
			return value;
		}
	}

	public String toCHAR(String value) {
		_lastError = OK;
		return value;
	}

	// ---------------------------------------------------------------- helpers

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	private static boolean isDecimal(String s) {
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isDate(String yyyyMMdd) {
		int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
		return month >= 1 && month <= 12 && day >= 1 && day <= 31;
	}

	private static boolean isTime(String hhmmss) {
		return Integer.parseInt(hhmmss.substring(0, 2)) <= 23 && Integer.parseInt(hhmmss.substring(2, 4)) <= 59
				&& Integer.parseInt(hhmmss.substring(4, 6)) <= 59;
	}
}
