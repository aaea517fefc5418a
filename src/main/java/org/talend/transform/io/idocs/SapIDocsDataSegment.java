package org.talend.transform.io.idocs;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * A data record of an IDoc: a 63 character header (SEGNAM 30, MANDT 3, DOCNUM 16, SEGNUM 6,
 * PSGNUM 6, HLEVEL 2) followed by the fields of the segment (SDATA).
 */
public class SapIDocsDataSegment extends SapIDocsSegment {

	private static final int SEGNAM_LENGTH = 30;
	private static final int HEADER_LENGTH = 63;

	/** Segment read, null when none. */
	private Schema _schema;

	// segment written
	private String _elemName;
	private String _nativeName;
	private int _docnum;
	private int _segnum;
	private int _psgnum;
	private int _hlevel;

	public SapIDocsDataSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		super(idoc, environment);
	}

	/**
	 * @throws SapIDocsSyntaxException when the segment name (SEGNAM) is not a segment of the
	 *            schema
	 */
	@Override
	public void setFrom(String line) {
		if (line == null) {
			_schema = null;
			_layout = null;
			_data = new char[0];
			return;
		}
		String segnam = line.substring(0, Math.min(SEGNAM_LENGTH, line.length())).trim();
		_schema = _idoc.getDataSegment(segnam);
		if (_schema == null) {
			throw new SapIDocsSyntaxException(Messages.getMessage("SapIDocsSaxReader.UnknownSegment", segnam,
					_idoc.getIdoctyp()));
		}
		_layout = _idoc.getLayout(segnam);
		_data = line.length() > HEADER_LENGTH ? line.substring(HEADER_LENGTH).toCharArray() : new char[0];
	}

	/**
	 * True when the segment read is of the given segment schema (same segment name).
	 */
	@Override
	public boolean is(Schema schema) {
		return _schema != null && getNativeName(schema).equals(getNativeName(_schema));
	}

	/**
	 * The segment name (SEGNAM) of a segment schema: its record name.
	 */
	public String getNativeName(Schema schema) {
		return AvroSchemaUtils.getOriginalName(schema);
	}

	@Override
	public String getElemName() {
		return _elemName;
	}

	/**
	 * Starts an empty data segment to write.
	 */
	public void reset(String elemName, String nativeName, int docnum, int segnum, int psgnum, int hlevel) {
		_elemName = elemName;
		_nativeName = nativeName;
		_docnum = docnum;
		_segnum = segnum;
		_psgnum = psgnum;
		_hlevel = hlevel;
		clear(_idoc.getLayout(elemName) != null ? _idoc.getLayout(elemName) : _idoc.getLayout(nativeName));
	}

	@Override
	protected String getHeader() {
		return pad(_nativeName, SEGNAM_LENGTH) + pad(_idoc.getMandt(), 3) + zeros(_docnum, 16) + zeros(_segnum, 6)
				+ zeros(_psgnum, 6) + zeros(_hlevel, 2);
	}

	private static String pad(String s, int length) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		sb.setLength(Math.min(sb.length(), length));
		while (sb.length() < length) {
			sb.append(' ');
		}
		return sb.toString();
	}

	private static String zeros(int n, int length) {
		return String.format("%0" + length + "d", n);
	}
}
