package org.talend.transform.io.idocs;

import java.io.IOException;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The control record (EDI_DC40) of an IDoc: a line without header whose fields follow the
 * layout of the EDI_DC40 segment of the schema (TABNAM, MANDT, DOCNUM, ... in the SAP order).
 */
public class SapIDocsControlSegment extends SapIDocsSegment {

	public SapIDocsControlSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
		super(idoc, environment);
	}

	@Override
	public void setFrom(String line) {
		_layout = _idoc.getLayout(SapIDocsIDoc.CONTROL_SEGMENT_NAME);
		_data = line == null ? new char[0] : line.toCharArray();
	}

	/**
	 * True for the control segment schema.
	 */
	@Override
	public boolean is(Schema schema) {
		return _idoc.isControlSegment(schema);
	}

	@Override
	public String getElemName() {
		Schema schema = _idoc.getControlSchema();
		return schema == null ? SapIDocsIDoc.CONTROL_SEGMENT_NAME : AvroSchemaUtils.getOriginalName(schema);
	}

	@Override
	protected String getHeader() {
		return "";
	}

	/**
	 * Starts the control record of a new IDoc: TABNAM "EDI_DC40", DOCNUM the document number,
	 * IDOCTYP, CIMTYP and MESTYP of the configuration, CREDAT and CRETIM of the environment. The
	 * values of the input replace them.
	 */
	public void reset(int docnum) {
		clear(_idoc.getLayout(getElemName()));
		setField("TABNAM", SapIDocsIDoc.CONTROL_SEGMENT_NAME, false);
		setField("DOCNUM", Integer.toString(docnum), true);
		SapIDocsConfiguration config = _idoc.getConfiguration();
		if (config != null) {
			setField("IDOCTYP", config.getIdoctyp(), false);
			setField("CIMTYP", config.getCimtyp(), false);
			setField("MESTYP", config.getMestyp(), false);
		}
		setField("CREDAT", _environment.getCreationDate(), false);
		setField("CRETIM", _environment.getCreationTime(), false);
	}

	private void setField(String name, String value, boolean numeric) {
		if (value == null || _layout == null || !_layout.containsKey(name)) {
			return;
		}
		SapIDocsIDoc.Coordinates coordinates = _layout.get(name);
		if (numeric) {
			setNUMC(value, coordinates.getPos(), coordinates.getLen());
		} else {
			setCHAR(value, coordinates.getPos(), coordinates.getLen());
		}
	}

	/**
	 * Also keeps the client (MANDT) for the data records of the IDoc.
	 */
	@Override
	public void write(SapIDocsOutputHandler handler) throws IOException {
		_idoc.setMandt(getValue("MANDT"));
		super.write(handler);
	}
}
