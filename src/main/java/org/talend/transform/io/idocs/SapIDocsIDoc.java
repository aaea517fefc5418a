package org.talend.transform.io.idocs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The IDoc structure described by an Avro schema. Below the root record:
 * <ul>
 * <li>a segment is a record whose fields are all primitives, each taking "talend.max.len"
 * characters of the segment, in field order;</li>
 * <li>the control segment is the segment named EDI_DC40 (the control record);</li>
 * <li>the other segments are data segments, their record name being the segment name (SEGNAM)
 * written in the data records;</li>
 * <li>a loop (segment group) is a record holding segments and loops.</li>
 * </ul>
 * Segment layouts are found by the name of the segment element (field) or record.
 */
public class SapIDocsIDoc {

	/** Name of the control segment and value of its first field (TABNAM). */
	public static final String CONTROL_SEGMENT_NAME = "EDI_DC40";

	private final Schema _rootSchema;
	private final SapIDocsConfiguration _config;
	private final Map<String, Map<String, Coordinates>> _layouts = new HashMap<>();
	private final Map<String, Schema> _dataSegments = new HashMap<>();
	private Schema _controlSchema;
	private int _docnum = 1;
	private String _mandt = "";

	public SapIDocsIDoc(Schema schema, SapIDocsConfiguration config) {
		_rootSchema = schema;
		_config = config;
		if (AvroSchemaUtils.isRecord(schema)) {
			collect(schema, new HashSet<String>());
		}
	}

	private void collect(Schema record, Set<String> visited) {
		if (!visited.add(record.getFullName())) {
			return;
		}
		for (Field field : record.getFields()) {
			Schema inner = AvroSchemaUtils.getInnerSchema(field.schema());
			if (!AvroSchemaUtils.isRecord(inner)) {
				continue;
			}
			if (isSegment(inner)) {
				Map<String, Coordinates> layout = getLayout(inner);
				_layouts.put(AvroSchemaUtils.getOriginalName(field), layout);
				_layouts.put(AvroSchemaUtils.getOriginalName(inner), layout);
				if (isControlSegment(inner)) {
					_controlSchema = inner;
				} else {
					_dataSegments.put(AvroSchemaUtils.getOriginalName(inner), inner);
				}
			} else {
				collect(inner, visited);
			}
		}
	}

	private static Map<String, Coordinates> getLayout(Schema segment) {
		Map<String, Coordinates> layout = new LinkedHashMap<>();
		int pos = 0;
		for (Field field : segment.getFields()) {
			int len = getMaxLength(AvroSchemaUtils.getInnerSchema(field.schema()));
			layout.put(AvroSchemaUtils.getOriginalName(field), new Coordinates(pos, len));
			pos += len;
		}
		return layout;
	}

	/**
	 * The "talend.max.len" of a primitive schema, 0 when it has none.
	 */
	public static int getMaxLength(Schema schema) {
		return Math.max(AvroSchemaUtils.getMaxLength(schema), 0);
	}

	public SapIDocsConfiguration getConfiguration() {
		return _config;
	}

	/**
	 * A record below the root whose fields are all primitives.
	 */
	public boolean isSegment(Schema schema) {
		if (!AvroSchemaUtils.isRecord(schema) || schema == _rootSchema) {
			return false;
		}
		for (Field field : schema.getFields()) {
			if (AvroSchemaUtils.isRecord(AvroSchemaUtils.getInnerSchema(field.schema()))) {
				return false;
			}
		}
		return true;
	}

	public boolean isControlSegment(Schema schema) {
		return isSegment(schema) && CONTROL_SEGMENT_NAME.equals(AvroSchemaUtils.getOriginalName(schema));
	}

	public boolean isDataSegment(Schema schema) {
		return isSegment(schema) && !isControlSegment(schema);
	}

	/**
	 * A record below the root that is not a segment.
	 */
	public boolean isLoop(Schema schema) {
		return AvroSchemaUtils.isRecord(schema) && schema != _rootSchema && !isSegment(schema);
	}

	/**
	 * The schema of the control segment, null when the IDoc schema has none.
	 */
	public Schema getControlSchema() {
		return _controlSchema;
	}

	/**
	 * The data segment schema of a segment name (SEGNAM), null when the IDoc schema has none.
	 */
	public Schema getDataSegment(String segnam) {
		return _dataSegments.get(segnam);
	}

	/**
	 * The field positions of a segment, by its element or record name; null when unknown.
	 */
	public Map<String, Coordinates> getLayout(String segmentName) {
		return _layouts.get(segmentName);
	}

	/**
	 * The position of a field in the data of a segment, -1 when the segment or field is unknown.
	 */
	public int getPosition(String segmentName, String fieldName) {
		Map<String, Coordinates> layout = _layouts.get(segmentName);
		Coordinates coordinates = layout == null ? null : layout.get(fieldName);
		return coordinates == null ? -1 : coordinates.getPos();
	}

	/**
	 * The basic type of the IDoc: the configured one, else the name of the root record.
	 */
	public String getIdoctyp() {
		String idoctyp = _config == null ? null : _config.getIdoctyp();
		return idoctyp != null ? idoctyp : AvroSchemaUtils.getOriginalName(_rootSchema);
	}

	/**
	 * The number of the next IDoc written, from 1.
	 */
	public int getAndIncrementDocnum() {
		return _docnum++;
	}

	/**
	 * The client (MANDT) of the last control record written, copied into its data records.
	 */
	public String getMandt() {
		return _mandt;
	}

	public void setMandt(String mandt) {
		_mandt = mandt;
	}

	/**
	 * Position (0-based, in the data of the segment) and length of a field.
	 */
	public static class Coordinates {
		private final int _pos;
		private final int _len;

		public Coordinates(int pos, int len) {
			_pos = pos;
			_len = len;
		}

		public int getPos() {
			return _pos;
		}

		public int getLen() {
			return _len;
		}
	}
}
