package org.talend.transform.io.idocs;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.runtime.common.CommonTypes;

public class SapIDocsSaxWriter extends AbstractSaxWriter {
	private static final Logger _log = LoggerFactory.getLogger(SapIDocsSaxWriter.class);

	/**
	 * Chars to write the idoc data to
	 */
	private final SapIDocsOutputHandler _writer;
	
	private final SapIDocsIDoc _idoc;
	private final SapIDocsControlSegment _controlSegment;
	private final SapIDocsDataSegment _dataSegment;

	/**
	 * Incremented for each data segment of an idoc.
	 */
	private int _segnum;

	/**
	 * Document number, written to each segment of an idoc
	 */
	private int _docnum;

	/**
	 * Substructure levels (SEGMENT loops)
	 */
	private final Stack<SegmentLevel> _levelStack;
	
	/**
	 * An augmented stack of the runtime reflection of the Avro avsc RECORD
	 */
	private final Stack<DMRecordNode> _dmRecordNodes;
	
	/**
	 * Set to true on SEGMENT loop start. Next segment continues loop.
	 */
	private boolean _loopStarted;
	
	/**
	 * Kind of segment currently being filled.
	 */
	private State _state = State.NO_SEGMENT;
	
	/**
	 * Accumulates the data as it arrives from the parser.
	 */
	private final CharArrayWriter _dataBuffer;
	
	/**
	 * For performance metrics. Start time of this load.
	 */
	private long _startTime;

    private SapIDocsSaxWriter(Schema schema, SapIDocsOutputHandler writer, SapIDocsConfiguration config, Map<String, Object> props) {
    	super(schema, config);
    
    	_writer = writer;
    	_idoc = new SapIDocsIDoc(schema, config);
    	
    	SapIDocsEnvironment env = new SapIDocsEnvironment(props);			
    	_controlSegment = new SapIDocsControlSegment(_idoc, env);
    	_dataSegment = new SapIDocsDataSegment(_idoc, env);

    	_levelStack = new Stack<SegmentLevel>();
    	_dmRecordNodes = new Stack<DMRecordNode>();
    	
    	_dataBuffer = new CharArrayWriter();
    }
    
    public SapIDocsSaxWriter(Schema schema, Writer writer, SapIDocsConfiguration config, Map<String, Object> props) {
    	this(schema, new SapIDocsOutputHandler(writer, config), config, props);
    }

    public SapIDocsSaxWriter(Schema schema, OutputStream outputStream, SapIDocsConfiguration config, Map<String, Object> props) {
    	this(schema, new SapIDocsOutputHandler(outputStream, config), config, props);
    }
    
	/**
	 * Start of idoc
	 */
	@Override
	public void startWriter() {
		// The guard avoids building the message when debug logging is off.
		if (_log.isDebugEnabled()) {
			_log.debug("Writing " + getRootSchema().getName() + " started");
		}
		
		_startTime = System.currentTimeMillis();
	}

	/**
	 * Start of SEGMENT, or RECORD
	 */
	@Override
	public void startRecord(Schema schema, ParentInfo parentInfo) {
		String elemName = null;
		boolean isRepeatable = false;

		if ((parentInfo != null) && (parentInfo.getField() != null)) {
			if (parentInfo.getField() == null) {
				elemName = AvroSchemaUtils.getOriginalName(schema);			
			}
			else {
				elemName = AvroSchemaUtils.getOriginalName(parentInfo.getField());
				isRepeatable = AvroSchemaUtils.isArray(parentInfo.getField().schema());
			}
		}
		else {
			elemName = AvroSchemaUtils.getOriginalName(schema);
			isRepeatable = true;
		}

		
		if (_log.isDebugEnabled()) {
			_log.debug("Start element " + elemName);
		}
		
		// The parent is read before the push, so the loop-start branch below sees the enclosing
		// record rather than this one.
		DMRecordNode parentRecordNode = _dmRecordNodes.isEmpty() ? null : _dmRecordNodes.peek();
		_dmRecordNodes.push(new DMRecordNode(elemName, isRepeatable));
		
		
		// Records that are neither a segment nor a loop are accepted only when parentInfo is null
		// (the root); anywhere else they are rejected as not a valid IDoc.
		if (_idoc.isSegment(schema)) {
			if (_controlSegment.is(schema)) {
				// Start of new idoc
				_segnum = 0;
				_levelStack.clear();
				// The document number is shared by the control segment and every data segment of
				// this IDoc.
				_docnum = _idoc.getAndIncrementDocnum();
				// Each control segment starts a fresh hierarchy whose root level has parent segnum
				// 0 and hlevel 2.
				_levelStack.push(new SegmentLevel(0, 2));
				_controlSegment.reset(_docnum);
				_state = State.CONTROL_HEADER;
			}
			else {
				// Start of new data segment
				
				// Need a level on the stack
				if (_levelStack.isEmpty()) {
					// Handles data segments that arrive with no preceding control segment.
					_levelStack.push(new SegmentLevel(0, 2));
				}
				
				SegmentLevel parentLevel = _levelStack.peek();
				
				// If at root level and is a new record (TALEND segment) or nested in SEGMENT then set level to 2
				// Otherwise set to 1 - happens for the ROOT.RECORD{}.SEGMENT inline segment
				int level = parentLevel._hlevel;
				// Only segments at the root level (hlevel 2) can drop to level 1; deeper levels
				// keep the parent's hlevel. After a loop start the enclosing record's
				// repeatability decides, otherwise this record's own. For example, a
				// non-repeatable record inline under the root gets level 1.
				if (level == 2) {
					level = _loopStarted
							? parentRecordNode._isRepeatable ? 2 : 1
							: isRepeatable ? 2 : 1;
				}
				
				// Pre-increment, so the first data segment after a control segment gets segnum 1.
				// At root level the parent segnum is 0.
				_dataSegment.reset(elemName, _dataSegment.getNativeName(schema), _docnum, ++_segnum, parentLevel._psgnum, level);
				
				// The first segment of a loop becomes the parent of the rest of the loop. For
				// example, segnum 3 at hlevel 2 pushes a level with psgnum 3 and hlevel 3. That
				// level is popped when the loop record ends.
				if (_loopStarted) {
					_loopStarted = false;
					// New elements added to the stack are 'children' of this SEGMENT, so need it on the stack.
					_levelStack.push(new SegmentLevel(_segnum, parentLevel._hlevel + 1));
				}
				
				_state = State.DATA_HEADER;
			}
		}
		else if (_idoc.isLoop(schema)) {
			_loopStarted = true;
		}
		else if (parentInfo != null) {
			// All passed in schemas should be either a SEGMENT, or LOOP.
			throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.NotAValidIdoc", _idoc.getIdoctyp()), this);
		}
	}

	/**
	 * End of a SEGMENT, or RECORD
	 */
	@Override
	public void endRecord(Schema schema, ParentInfo parentInfo) {
		// Pops the node pushed by the matching startRecord, so start and end calls must pair up.
		DMRecordNode dmRecordNode = _dmRecordNodes.pop();
		
		if (_log.isDebugEnabled()) {
			_log.debug("End element " + dmRecordNode._name);
		}
		
		try {
			// If end of a SEGMENT.
			if (_idoc.isSegment(schema)) {
				// If a Control segment, or data segment with no control segment, then write the segment
				switch (_state) {
					// The control segment is written when it ends. The state then leaves
					// CONTROL_HEADER so it is written only once per IDoc.
					case CONTROL_HEADER:
						_controlSegment.write(_writer);
						_state = State.DATA_HEADER;
						break;
					case DATA_HEADER:
						_dataSegment.write(_writer);				
						break;
					case NO_SEGMENT: // IDoc has no segments
					default:
						// Do nothing
						break;
				}
			}
			else if (_idoc.isLoop(schema)) {
				_levelStack.pop();
			}
		}
        catch (IOException e) {
        	throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
        }
	}
	
	@Override
	public void startPrimitive(Schema schema, ParentInfo parentInfo) {
	}

	/**
	 * For data segments, sets the data segment field.
	 * For no-segment idocs, writes the content straight out.
	 */
	@Override
	public void endPrimitive(Schema schema, ParentInfo parentInfo) {
		Field field = parentInfo.getField();
		String elemName = AvroSchemaUtils.getOriginalName(field);

		// A value may arrive in several writePrimitive chunks; here they are all joined.
		String value = _dataBuffer.toString();
		
		switch (_state) {
			// Without segments there are no field positions, so values go out in arrival order.
			case NO_SEGMENT:
				writeRawValue(value);
				break;
			case CONTROL_HEADER:
				setValue(_controlSegment, elemName, schema, value);
				break;
			case DATA_HEADER:
				setValue(_dataSegment, elemName, schema, value);
				break;
		}
		
		// Cleared after every primitive, including unknown fields, so values never run into each
		// other.
		_dataBuffer.reset();
	}

	private void writeRawValue(String value) {
        try {
			_writer.write(value);
		} catch (IOException e) {
			throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
		}
	}

	/**
	 * Only buffers the chars; endPrimitive consumes them.
	 */
	@Override
	public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
		_dataBuffer.write(chars, start, len);
	}

	@Override
	public void endWriter() {
		long endTime = System.currentTimeMillis();
		
		if (_log.isDebugEnabled()) {
			_log.debug("Writing " + getRootSchema().getName() + " end. Duration "+ (endTime - _startTime) + "ms");
		}
	
		try {
			// Closing the handler also ends the underlying writer or stream.
			_writer.close();
		} catch (IOException e) {
			throw new SaxWriterException(Messages.getMessage("SapIDocsSaxWriter.IOException"), this, e);
		}
	}
	
	private static enum State {
		NO_SEGMENT,
		CONTROL_HEADER,
		DATA_HEADER
	}
	
	@Override
    public void startDimension(Schema schema, ParentInfo parentInfo) {
    	// No-op
    }

    @Override
    public void endDimension(Schema schema, ParentInfo parentInfo) {
    	// No-op
    }

	@Override
    public void startMap(Schema schema, ParentInfo parentInfo) {
    	// No-op 
    }

	@Override
    public void endMap(Schema schema, ParentInfo parentInfo) {
    	// No-op
    }

	/* (non-Javadoc)
	 * @see org.talend.transform.io.AbstractSaxWriter#acceptsOutOfOrderFields()
	 */
	@Override
	public boolean acceptsOutOfOrderFields() {
		// Values are consumed as they arrive, so fields must come in schema order.
		return false;
	}
	
    /**
     * Sets a value in the target segment.
     * 
     * @param segment
     * @param elemName
     * @param elemSchema
     * @param value
     */
	private void setValue(SapIDocsSegment segment, String elemName, Schema elemSchema, String value) {
		int pos = _idoc.getPosition(segment.getElemName(), elemName);
		// An unknown field only raises warning 1600, and its value is dropped.
		if (pos == -1) {
			signalWarning(1600, Messages.getMessage("SapIDocsSaxWriter.UnknownField", elemName, segment.getElemName()));
		} else {
			int type = CommonTypes.toDataType(elemSchema);
			int maxSize = SapIDocsIDoc.getMaxLength(elemSchema);			

			if (_log.isDebugEnabled()) {
				_log.debug("Set element " + getCurrentLocation() + 
						" (" + CommonTypes.typeToXsdType(type) + "[" + maxSize + "])" +
						" to value '" + value + "', at position " + pos);
			}
			// 0 means no conversion error
			int convertError = 0;					
			// Type codes 10 to 17 all use the NUMC setter. Any type not listed here falls back to
			// CHAR.
			if ((type >= CommonTypes.DT_BYTE) && (type <= CommonTypes.DT_ULONG)) {
				convertError = segment.setNUMC(value, pos, maxSize);
			}
			else if (type == CommonTypes.DT_DECIMAL) {
				convertError = segment.setDEC(value, pos, maxSize);
			}
			else if (type == CommonTypes.DT_DATE) {
				convertError = segment.setDATS(value, pos, maxSize);
			}
			else if (type == CommonTypes.DT_TIME) {
				convertError = segment.setTIMS(value, pos, maxSize);
			}
			else if (type == CommonTypes.DT_BINARY) {
				convertError = segment.setRAW(value, pos, maxSize);
			}
			else {
				convertError = segment.setCHAR(value, pos, maxSize);
			}
			
			if (convertError != 0) {
				String message = Messages.getMessage("SapIDocsSaxWriter.ConversionError", value, elemName, segment.getElemName());
				
				// Each setter error code maps to its own warning code, and unlisted non-zero codes
				// give 1602. Conversion errors only warn and never stop the write.
				switch (convertError) {
					case 1:
						signalWarning(1601, message);
						break;
					case 2:
						signalWarning(1603, message);
						break;
					case 3:
						signalWarning(1604, message);
						break;
					default:
						signalWarning(1602, message);
						break;
				}
			}
		}
	}	
	
	/**
	 * Nested Avro RECORD instances are usually SEGMENT elements, but not always. If the ROOT fields follow the RECORD fields then 
	 * can't be sure whether they're SEGMENTs or not, so nested elements are added to a stack.
	 */
	private static class DMRecordNode {
		private final String _name;
		private final boolean _isRepeatable;
		
		public DMRecordNode(String name, boolean isRepeatable) {
			_name = name;
			_isRepeatable = isRepeatable;
		}

		@Override
		public String toString() {
			return "DMNode [_name=" + _name + ", _isRepeatable=" + _isRepeatable + "]";
		}
	}
	
	/**
	 * Level information for segments and idoc segment hierarchy.
	 * 
	 * NOTE: All related to loop structure. Sibling segments do not require this info.
	 */
	private static class SegmentLevel {
		// SEGNUM of parent SEGMENT
		private final int _psgnum;
		private final int _hlevel;

		public SegmentLevel(int psgnum, int hlevel) {
			_psgnum = psgnum;
			_hlevel = hlevel;
		}

		@Override
		public String toString() {
			return "SegmentLevel [_psgnum=" + _psgnum + ", _hlevel=" + _hlevel + "]";
		}
	}	
}
