package org.talend.transform.io.idocs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.runtime.common.CommonTypes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An implementation of a SaxReader for the idocs standard representation.
 * 
 * The IDoc files contain fixed length records, one segment per line; each
 * IDoc starts with an EDI_DC40 control segment followed by its data segments.
 */
public class SapIDocsSaxReader extends AbstractSaxCharacterReader implements
		Locator {

	private static final Logger _log = LoggerFactory
			.getLogger(SapIDocsSaxReader.class);

	private final Schema _avroSchema;
	private final SapIDocsConfiguration _config;

	private AvroLocationBuilder _avroLocationBuilder;
	private String _systemId;
	private String _publicId;

	// state variables
	private BufferedReader _reader;
	private boolean _eof;
	private boolean _eod;
	/**
	 * This counts the characters consumed plus one per segment line. It is reported only in debug
	 * logs.
	 */
	private long _offset;
	/**
	 * Column and line are 1-based and are exposed through the Locator methods.
	 */
	private int _currentCol;
	private long _currentLine;

	// Collaborators
	private final SapIDocsIDoc _idoc;
	private final SapIDocsControlSegment _controlSegment;
	private final SapIDocsDataSegment _dataSegment;
	private final SapIDocsConverter _converter;

	/**
	 * Loop schemas that have been entered but not yet emitted. They are started only when a
	 * segment inside them is actually read, so a loop with no segments produces no element.
	 */
	private final Queue<Schema> _startQueue;
	/**
	 * Loops whose start element was emitted and that therefore still need an end element.
	 */
	private final Set<Schema> _endQueue;

	/**
	 * Constructor of the Reader.
	 * 
	 * @param schema
	 *           the root schema
	 * @param config
	 *           the sap idocs configuration of the representation.
	 * @param executionProperties
	 *           optional execution properties
	 */
	public SapIDocsSaxReader(Schema schema, SapIDocsConfiguration config,
			Map<String, Object> executionProperties) {
		_avroSchema = schema;
		_config = config;
		SapIDocsEnvironment environment = new SapIDocsEnvironment(
				executionProperties);
		_idoc = new SapIDocsIDoc(schema, config);
		_controlSegment = new SapIDocsControlSegment(_idoc, environment);
		_dataSegment = new SapIDocsDataSegment(_idoc, environment);
		_startQueue = new LinkedList<Schema>();
		_endQueue = new HashSet<>();
		_converter = new SapIDocsConverter();
	}

	/**
	 * Parse the idoc data from a Source input and calls the ContentHandler.
	 * 
	 * The parsing are done in 3 steps:
	 * <ol>
	 * <li>The prolog where the next steps are initialized</li>
	 * <li>The main parsing call</li>
	 * <li>The epilog where the ending codes are called</li>
	 * </ol>
	 * 
	 */
	@Override
	public void parse(Source input) throws IOException, SAXException {
		final String formattedName = _avroSchema.getName();
		_log.debug(new StringBuilder("Parsing ").append(formattedName).append(
				" started").toString());
		long startTime = System.currentTimeMillis();
		try {
			parseProlog(input);
			parseRoot(_avroSchema);
			parseEpilog();
		} catch (SapIDocsSyntaxException e) {
			// The reader is passed as the Locator, so the error reports the current line and
			// column.
			throw new SAXParseException(e.getMessage(), this, e);
		}
		long endTime = System.currentTimeMillis();
		_log.debug(new StringBuilder("Parsing ").append(formattedName).append(
				" end. Duration ").append(endTime - startTime).append("ms")
				.toString());
	}

	/**
	 * Starts the input file reading and call the mandatory ContentHandler's
	 * methods.
	 */
	private void parseProlog(Source input) throws SAXException {
		// The position counters restart at offset 0, line 1 and column 1 for each parse.
		_eof = false;
		_offset = 0;
		_currentCol = 1;
		_currentLine = 1;
		_reader = getReader(input, _config.getEncodingOrDefault());
		_avroLocationBuilder = new AvroLocationBuilder();

		// start the content handler (standard call)
		startDocument();

		// Start the parent elements calling the handler (namespaces &
		// attributes)
		startParentElements();
	}

	/**
	 * Calls the mandatory Handler methods ending the document.
	 */
	private void parseEpilog() throws SAXException {
		endParentElements();
		endDocument();
	}

	/**
	 * Parse the root schema.
	 */
	private void parseRoot(Schema schema) throws SAXException {
		if (!AvroSchemaUtils.isRecord(schema)) {
			throw new SAXParseException(Messages.getMessage(
					"SapIDocsSaxReader.InvalidSchema", schema.getType()), this);
		}
		_avroLocationBuilder.startRoot(schema.getName());
		// A missing or blank first line counts as empty input. Nothing is emitted beyond the
		// parent elements.
		String line = readLine(_reader);
		if (_eof)
			return;
		// Any non-empty input must begin with an EDI_DC40 control segment.
		if (!isControlSegment(line)) {
			throw new SAXParseException(Messages.getMessage(
					"SapIDocsSaxReader.NoControlSegment", line), this);
		}
		// The line is only loaded here. It is emitted when parseChildren reaches the control
		// segment field of the schema.
		_controlSegment.setFrom(line);
		while (!_eof) {
			parseLoop(schema, Integer.MAX_VALUE);
		}
		_avroLocationBuilder.endRoot();
	}

	/**
	 * Parse some schema element of the IDoc.
	 */
	private void parseLoop(Schema schema, int nbMaxTimes) throws SAXException {
		// nbMaxTimes is the maxOccurs of the loop, or Integer.MAX_VALUE when unbounded.
		for (int i = 0; i < nbMaxTimes; i++) {
			_startQueue.add(schema);
			parseChildren(schema);
			// the loop element was only started if one of its segments was read
			if (_endQueue.contains(schema)) {
				end(schema);
				_endQueue.remove(schema);
			} else {
				_startQueue.remove(schema);
				break;
			}
			// _eod stops the repetition at the next control segment, so the following IDoc starts
			// over from the root schema.
			if (_eof || _eod)
				break;
		}
	}

	/**
	 * Parse the SapIdoc with the schema a GROUP schema.
	 * 
	 * It can be a record of control segment, data segment or a loop.
	 */
	private void parseChildren(Schema schemaParent) throws SAXException {
		for (Field field : schemaParent.getFields()) {
			_avroLocationBuilder.startField(field.name());
			Schema schema = AvroSchemaUtils.getInnerSchema(field.schema());
			// The data segment test comes before the control segment and loop tests, so a schema
			// matching several is parsed as a data segment.
			if (_idoc.isDataSegment(schema)) {
				parseDataSegment(schema, getOccurs(field.schema()));
			} else if (_controlSegment.is(schema)) {
				parseControlSegment(schema);
			} else if (_idoc.isLoop(schema)) {
				parseLoop(schema, getOccurs(field.schema()));
			} else {
				throw new SAXParseException(Messages.getMessage(
						"SapIDocsSaxReader.NotASegmentOrLoop",
						_avroLocationBuilder), this);
			}
			_avroLocationBuilder.endField();
			// Once end of file or the end of an IDoc is reached, the remaining fields of this
			// schema are skipped.
			if (_eof || _eod)
				break;
		}
	}

	/**
	 * Read and validate a control segment.
	 */
	private void parseControlSegment(Schema segmentSchema) throws SAXException {
		parseSegment(_controlSegment, segmentSchema);
		// move to next line check if we reach the end of file
		String nextLine = readLine(_reader);
		if (nextLine == null)
			_eof = true;
		// A new IDoc's data segments begin, so the end-of-IDoc flag is cleared.
		_eod = false;
		// A control line right after a control segment begins the next IDoc with no data
		// segments in this one.
		if (nextLine != null && isControlSegment(nextLine)) {
			_eod = true;
			_controlSegment.setFrom(nextLine);
			return;
		}
		// The line after the control segment becomes the candidate for the next data segment
		// field.
		_dataSegment.setFrom(nextLine);
	}

	/**
	 * Read and validate a data segment.
	 */
	private void parseDataSegment(Schema segmentSchema, final int nbMaxTimes)
			throws SAXException {
		// Consecutive lines are consumed while they match this segment schema, up to maxOccurs. A
		// non-matching line stays in _dataSegment for the next field.
		for (int i = 0; i < nbMaxTimes && _dataSegment.is(segmentSchema); i++) {
			parseSegment(_dataSegment, segmentSchema);
			// move to next line check if we reach the end of file
			final String nextLine = readLine(_reader);
			if (nextLine == null) {
				_eof = true;
				break;
			}
			// A control line begins the next IDoc. It is loaded as the control segment, and _eod
			// ends processing of the current one.
			if (isControlSegment(nextLine)) {
				_eod = true;
				_controlSegment.setFrom(nextLine);
				break;
			}
			_dataSegment.setFrom(nextLine);
		}
	}

	/**
	 * Parses fields of a segment.
	 */
	private void parseSegment(SapIDocsSegment segmentParent,
			Schema segmentSchema) throws SAXException {
		// Pending loop starts are emitted, outermost first, right before their first segment. They
		// are recorded so that parseLoop emits the matching ends.
		while (!_startQueue.isEmpty()) {
			Schema schema = _startQueue.remove();
			start(schema);
			_endQueue.add(schema);
		}
		start(segmentSchema);
		int segCol = 0;
		// Fields are read until their summed maximum lengths reach getHighestPos() or the schema
		// runs out of fields. Fields beyond that point are not emitted.
		for (int i = 0; segCol < segmentParent.getHighestPos()
				&& i < segmentSchema.getFields().size(); i++) {
			Field field = segmentSchema.getFields().get(i);
			Schema innerSchema = AvroSchemaUtils
					.getInnerSchema(field.schema());
			final String originalName = AvroSchemaUtils.getOriginalName(field);
			_avroLocationBuilder.startField(field.name());
			parsePrimitive(segmentParent, originalName, innerSchema,
					segmentParent.getHighestPos());
			_avroLocationBuilder.endField();
			segCol += SapIDocsIDoc.getMaxLength(innerSchema);
		}
		end(segmentSchema);
		// Each segment occupies one line, so the column resets and the offset counts the line
		// break.
		_currentCol = 1;
		_currentLine++;
		_offset++;
	}

	/**
	 * Reads a primitive and call the ContentHandler methods with information.
	 */
	private void parsePrimitive(SapIDocsSegment segmentContainer,
			String name, Schema primitiveSchema, int segmentLine)
			throws SAXException {
		start(name, primitiveSchema);
		characters(segmentContainer, name, primitiveSchema);
		SapIDocsIDoc.Coordinates coord = segmentContainer.getCoordinates(name);
		final int p = coord.getPos();
		// The length is clipped to what remains before the segment's highest position. For
		// example, segmentLine 100, pos 95 and len 10 give lenBound 5 and column 101.
		final int lenBound = Math.min(segmentLine - p, coord.getLen());
		_currentCol = p + lenBound + 1;
		_offset += lenBound;
		end(name, primitiveSchema);
	}

	/**
	 * calls the ContentHandler when starting an element.
	 */
	private void start(Schema schema) throws SAXException {
		start(AvroSchemaUtils.getOriginalName(schema), schema);
	}

	/**
	 * calls the ContentHandler when starting an element.
	 */
	private void start(String name, Schema schema) throws SAXException {
		startElement(name);
		// The schema lookups for the debug details run only when debug logging is enabled.
		if (_log.isDebugEnabled()) {
			final int len = AvroSchemaUtils.getMinLength(schema);
			final int maxLen = SapIDocsIDoc.getMaxLength(schema);
			final int occurMinTimes = AvroSchemaUtils.getMinOccurs(schema);
			final int occurMaxTimes = AvroSchemaUtils.getMaxOccurs(schema);
			_log.debug(new StringBuilder("Started ").append(name).append(
					". At offset=").append(_offset).append(". MinSize=")
					.append(len).append(". MaxSize=").append(maxLen).append(
							". OccurMinTimes=").append(occurMinTimes).append(
							". OccurMaxTimes=").append(occurMaxTimes)
					.toString());
		}
	}

	/**
	 * calls the ContentHandler when ending an element.
	 */
	private void end(Schema schema) throws SAXException {
		end(AvroSchemaUtils.getOriginalName(schema), schema);
	}

	/**
	 * calls the ContentHandler when ending an element.
	 */
	private void end(String name, Schema schema) throws SAXException {
		endElement(name);
		if (_log.isDebugEnabled()) {
			_log
					.debug(new StringBuilder("Ended ").append(name).toString());
		}
	}

	/**
	 * Converts the primitive value of the segment and calls the
	 * ContentHandler character method with it.
	 */
	private void characters(SapIDocsSegment segmentContainer, String name,
			Schema elementSchema) throws SAXException {
		String value = toStringValue(elementSchema, segmentContainer
				.getCharArray(name));
		characters(name, value);
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("        ").append(name).append(
					" value=").append(value).toString());
		}
	}

	/**
	 * Converts the raw value of a primitive in the string value.
	 */
	private String toStringValue(Schema schema, char[] rawValue) {
		final int type = CommonTypes.toDataType(schema);
		String strValue = null;
		// data types: 10-17 NUMC, 22 DEC, 31 DATS, 32 TIMS, 3 RAW
		if (type >= CommonTypes.DT_BYTE && type <= CommonTypes.DT_ULONG) {
			strValue = _converter.fromNUMC(new String(rawValue));
		} else if (type == CommonTypes.DT_DECIMAL) {
			strValue = _converter.fromDEC(new String(rawValue));
		} else if (type == CommonTypes.DT_DATE) {
			strValue = _converter.fromDATS(new String(rawValue));
		} else if (type == CommonTypes.DT_TIME) {
			strValue = _converter.fromTIMS(new String(rawValue));
		} else if (type == CommonTypes.DT_BINARY) {
			strValue = _converter.fromRAW(rawValue);
		} else {
			strValue = new String(rawValue);
			strValue = _converter.fromCHAR(strValue);
		}
		// Conversion errors produce warnings, not failures, and the converted value is still
		// returned. A last error of 0 means the conversion succeeded.
		switch (_converter.getLastError()) {
		case SapIDocsConverter.OK:
			break;
		case SapIDocsConverter.INVALID_DATE:
			notifyWarning(Messages.getMessage(
					"SapIDocsSaxReader.InvalidDATS", _avroLocationBuilder));
			break;
		case SapIDocsConverter.INVALID_TIME:
			notifyWarning(Messages.getMessage(
					"SapIDocsSaxReader.InvalidTIMS", _avroLocationBuilder));
			break;
		default:
			notifyWarning(Messages.getMessage(
					"SapIDocsSaxReader.ConvertError", _avroLocationBuilder));
		}
		return strValue;
	}

	private int getOccurs(Schema schema) {
		// A non-array field occurs once. An array uses its maxOccurs, where -1 means unbounded and
		// maps to Integer.MAX_VALUE.
		return AvroSchemaUtils.isArray(schema) ? 
				AvroSchemaUtils.getMaxOccurs(schema) != -1 ?
						AvroSchemaUtils.getMaxOccurs(schema) : Integer.MAX_VALUE : 1;
	}

	/**
	 * @return true if the line is control EDI segment, false if not
	 */
	private boolean isControlSegment(String line) {
		// Callers only pass lines already checked to be non-null.
		return line.startsWith("EDI_DC40");
	}

	/**
	 * @return the next line, or null (setting end of file) if it is missing
	 *         or blank
	 */
	private String readLine(BufferedReader reader) throws SAXException {
		try {
			String nextLine = reader.readLine();
			// A blank line is treated as end of file, so any lines after it are never read.
			if (nextLine == null || nextLine.trim().length() == 0) {
				_eof = true;
				nextLine = null;
			}
			return nextLine;
		} catch (IOException e) {
			throw new SAXParseException(e.getMessage(), this, e);
		}
	}

	/**
	 * provides warning to the error handler
	 */
	public void notifyWarning(String text) {
		ErrorHandler eh = getErrorHandler();
		// Warnings are dropped when no error handler is set.
		if (eh == null)
			return;
		try {
			eh.warning(new SAXParseException(text, this));
		} catch (SAXException e) {
			// A handler that throws on a warning aborts parsing with this unchecked exception,
			// since the method declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getPublicId() {
		return _publicId;
	}

	/** {@inheritDoc} */
	@Override
	public String getSystemId() {
		return _systemId;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		// The line counter is a long, so it is clamped to fit the int that Locator returns.
		return _currentLine > Integer.MAX_VALUE ? Integer.MAX_VALUE
				: (int) _currentLine;
	}

	/** {@inheritDoc} */
	@Override
	public int getColumnNumber() {
		return _currentCol;
	}
}
