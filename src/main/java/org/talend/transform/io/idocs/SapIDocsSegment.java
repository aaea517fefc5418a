package org.talend.transform.io.idocs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * One IDoc record (a line): a header, then the data of the segment, whose fields lie at the
 * positions of the segment layout (see {@link SapIDocsIDoc}).
 * <p>
 * Reading: {@link #setFrom(String)} loads a line, then {@link #is(Schema)},
 * {@link #getHighestPos()}, {@link #getCoordinates(String)} and {@link #getCharArray(String)} read
 * it. Writing: a subclass reset starts an empty segment, the set methods put the field values
 * and {@link #write(SapIDocsOutputHandler)} writes the line.
 */
public abstract class SapIDocsSegment {

	protected final SapIDocsIDoc _idoc;
	protected final SapIDocsEnvironment _environment;
	protected final SapIDocsConverter _converter = new SapIDocsConverter();

	/** Field positions of the current segment, null when none. */
	protected Map<String, SapIDocsIDoc.Coordinates> _layout;

	/** The data of the current segment (the line without its header). */
	protected char[] _data = new char[0];

	protected SapIDocsSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		_idoc = idoc;
		_environment = environment;
	}

	/**
	 * Loads a line read, null at the end of the input.
	 *
	 * @throws SapIDocsSyntaxException when the line does not fit the IDoc schema
	 */
	public abstract void setFrom(String line);

	/**
	 * True when the loaded segment is of the given segment schema.
	 */
	public abstract boolean is(Schema schema);

	/**
	 * The name of the segment element being written.
	 */
	public abstract String getElemName();

	/**
	 * The header of the line written before the data.
	 */
	protected abstract String getHeader();

	/**
	 * The length of the data of the loaded segment: fields starting at or after it are absent.
	 */
	public int getHighestPos() {
		return _data.length;
	}

	/**
	 * Position and length of a field of the loaded segment, (0, 0) when unknown.
	 */
	public SapIDocsIDoc.Coordinates getCoordinates(String name) {
		SapIDocsIDoc.Coordinates coordinates = _layout == null ? null : _layout.get(name);
		return coordinates == null ? new SapIDocsIDoc.Coordinates(0, 0) : coordinates;
	}

	/**
	 * The characters of a field of the loaded segment, clipped at the end of the data.
	 */
	public char[] getCharArray(String name) {
		SapIDocsIDoc.Coordinates coordinates = getCoordinates(name);
		int from = Math.min(coordinates.getPos(), _data.length);
		int to = Math.min(coordinates.getPos() + coordinates.getLen(), _data.length);
		return Arrays.copyOfRange(_data, from, to);
	}

	/**
	 * Starts an empty segment (all blanks) with the given layout.
	 */
	protected void clear(Map<String, SapIDocsIDoc.Coordinates> layout) {
		_layout = layout;
		int length = 0;
		if (layout != null) {
			for (SapIDocsIDoc.Coordinates coordinates : layout.values()) {
				length = Math.max(length, coordinates.getPos() + coordinates.getLen());
			}
		}
		_data = new char[length];
		Arrays.fill(_data, ' ');
	}

	/**
	 * The value of a field of the segment being written, without trailing blanks.
	 */
	protected String getValue(String name) {
		return _converter.fromCHAR(new String(getCharArray(name)));
	}

	public int setNUMC(String value, int pos, int maxSize) {
		return put(_converter.toNUMC(value, maxSize), pos, maxSize);
	}

	public int setDEC(String value, int pos, int maxSize) {
		return put(_converter.toDEC(value), pos, maxSize);
	}

	public int setDATS(String value, int pos, int maxSize) {
		return put(_converter.toDATS(value), pos, maxSize);
	}

	public int setTIMS(String value, int pos, int maxSize) {
		return put(_converter.toTIMS(value), pos, maxSize);
	}

	public int setRAW(String value, int pos, int maxSize) {
		return put(_converter.toRAW(value), pos, maxSize);
	}

	public int setCHAR(String value, int pos, int maxSize) {
		return put(_converter.toCHAR(value), pos, maxSize);
	}

	/**
	 * Puts converted text in the field at pos; returns the conversion error, else 1 when the text
	 * is cut to the field size, else 0.
	 */
	private int put(String text, int pos, int maxSize) {
		int error = _converter.getLastError();
		int len = Math.min(text.length(), maxSize);
		for (int i = 0; i < maxSize && pos + i < _data.length; i++) {
			_data[pos + i] = i < len ? text.charAt(i) : ' ';
		}
		return error != SapIDocsConverter.OK ? error
				: text.length() > maxSize ? SapIDocsConverter.TOO_LONG : SapIDocsConverter.OK;
	}

	/**
	 * Writes the header and the data of the segment as one line. With trimTrailingEmptyFields the
	 * line ends after its last non-blank character, blank fields at its end being dropped; with
	 * trimTrailingZeroFields fields of zeros at its end are dropped too.
	 */
	public void write(SapIDocsOutputHandler handler) throws IOException {
		SapIDocsConfiguration config = _idoc.getConfiguration();
		boolean trimEmpty = config == null || config.isTrimTrailingEmptyFields();
		boolean trimZero = config == null || config.isTrimTrailingZeroFields();
		int end = _data.length;
		if (_layout != null && (trimEmpty || trimZero)) {
			List<SapIDocsIDoc.Coordinates> fields = new ArrayList<>(_layout.values());
			Collections.reverse(fields);
			for (SapIDocsIDoc.Coordinates field : fields) {
				if (field.getPos() >= end) {
					continue;
				}
				String value = new String(_data, field.getPos(), Math.min(field.getLen(), end - field.getPos())).trim();
				boolean blank = value.isEmpty();
				boolean zero = !blank && value.replace("0", "").isEmpty();
				if ((blank && trimEmpty) || (zero && trimZero)) {
					end = field.getPos();
				} else {
					break;
				}
			}
		}
		if (trimEmpty) {
			while (end > 0 && _data[end - 1] == ' ') {
				end--;
			}
		}
		handler.writeLine(getHeader() + new String(_data, 0, end));
	}
}
