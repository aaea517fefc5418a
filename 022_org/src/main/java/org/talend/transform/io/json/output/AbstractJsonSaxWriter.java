package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.json.parse.node.JsonNode;

/**
 * Abstract root class that write an avro structure as JSON.
 */
public abstract class AbstractJsonSaxWriter extends AbstractSaxWriter {
	private static final Logger _log = LoggerFactory.getLogger(AbstractJsonSaxWriter.class);

	private JsonRecordGenerator _jsonRecordGenerator;

	protected JsonRecordStack _jsonRecordStack = new JsonRecordStack(this);

	protected JsonRecordStack _dimensionStack = new JsonRecordStack(null);

	/**
	 * Base constructor of the abstract class.
	 * @param aSchema Avro schema used to write the data.
	 */
	private AbstractJsonSaxWriter(Schema aSchema) {
		super(aSchema);
	}

    /**
	 * Constructor of the abstract class.
	 * 
	 * @param aSchema Avro schema used to write the data.
	 * @param aOutputStream the default output stream
	 */
	public AbstractJsonSaxWriter(final Schema aSchema, final OutputStream aOutputStream) {
		this(aSchema);
		_jsonRecordGenerator = new JsonRecordGenerator(aOutputStream);

	}

	/**
	 * Constructor of the abstract class.
	 * 
	 * @param aSchema Avro schema used to write the data.
	 * @param aWriter the default output writer
	 */
	public AbstractJsonSaxWriter(final Schema aSchema, final Writer aWriter) {
		this(aSchema);
		_jsonRecordGenerator = new JsonRecordGenerator(aWriter);
	}

	@Override
	public void endPrimitive(Schema fieldSchema, SaxWriterEventInfo.ParentInfo pParentInfo) {
		// Only logs; ending a primitive changes no record or stack.
		if (_log.isDebugEnabled())
			_log.debug(new StringBuilder("\t[E-P] ").append(JsonRecord.effectiveLabel(fieldSchema, pParentInfo)).toString());
	}


	@Override
	public void startUnion(Schema pChoiceSchema, SaxWriterEventInfo.ParentInfo pParentInfo) {		
		// Unions are handled as choices by the subclass.
		startChoice(pChoiceSchema, pParentInfo);
	}

	@Override
	public void endUnion(Schema pChoiceSchema, SaxWriterEventInfo.ParentInfo pParentInfo) {
		// Map entries are flagged with " (?)" in the debug output only.
		boolean isEntryChoice = pParentInfo instanceof SaxWriterEventInfo.ParentMapInfo;
		
		if (_log.isDebugEnabled())
			_log.debug(new StringBuilder("\t[E-C] ").append(JsonRecord.effectiveLabel(pChoiceSchema, pParentInfo)).append(isEntryChoice?" (?)":"").toString());
	}
	
	public abstract JsonRecord startChoice(final Schema pRecordSchema, final SaxWriterEventInfo.ParentInfo pParentInfo);

	/**
	 * Adds a new JSON array record to the parent, unless the parent already matches.
	 * @param aParentJsonRecord Parent node 
	 * @param aJsonName Name
	 * @param aLabel External name
	 * @param aRecordSchema Avro structure
	 * @return The array JsonRecord, or the parent if it already matches
	 */
	protected JsonRecord startArray(final JsonRecord aParentJsonRecord, String aJsonName, String aLabel, final Schema aRecordSchema) {
		
		// When the parent already matches this name and schema, it is returned unchanged and
		// nothing is added or pushed.
		if(aParentJsonRecord.match(aJsonName, aRecordSchema)) {
			return aParentJsonRecord;
		}

		if (_log.isDebugEnabled())
			_log.debug(new StringBuilder("\t\t( ) ").append(aJsonName).append("\t<< adding JSON array").toString());

		// The new array is attached to the parent and pushed on the record stack.
		return addRecord(JsonRecord.instance(aParentJsonRecord)
				.name(aJsonName, aLabel).json(aJson(true)).jsonNullableArray(isNilElement()).avro(aRecordSchema)
				.validate(),
				false);
	}

	@Override
	public void startWriter() {
		try {
			// Any failure from the generator is rethrown as a SaxWriterException.
			_jsonRecordGenerator.start();
		} catch (Exception e) {
			throw new SaxWriterException(this, e);
		}
	}

	@Override
	public void endWriter() {
		try {
			// Writes the last buffered root, closes any open bracket and closes the output.
			_jsonRecordGenerator.close();
		} catch (Exception e) {
			throw new SaxWriterException(this, e);
		}
	}

	/**
	 * Adds an Array/Record to current JsonRecord.
	 * 
	 * @param pParentJsonrecord Parent record
	 * @param aFieldSchema AVRO sub schema
	 * @param aJsonName Name
	 * @param aLabel External name
	 * @return Record, or null if the schema is neither an array nor a record
	 */
	protected JsonRecord addRecord(final JsonRecord pParentJsonrecord, final Schema aFieldSchema, final String aJsonName, final String aLabel) {
		
		// For an array, two records are pushed: the array (unless the parent matched) and one
		// element record typed by the element schema.
		if (Schema.Type.ARRAY == aFieldSchema.getType()) {
			JsonRecord arrayRecord = startArray(pParentJsonrecord, aJsonName, aLabel, aFieldSchema);
			JsonRecord currentJsonRecord = addRecord(JsonRecord.instance(arrayRecord).name(aJsonName, aLabel).json(aJson(false))
					.avro(aFieldSchema.getElementType()).addXmlAttributes(getXmlAttributes()).validate(), false);
			return currentJsonRecord;
		}

		if (Schema.Type.RECORD == aFieldSchema.getType()) {
			JsonRecord currentJsonRecord = addRecord(JsonRecord.instance(pParentJsonrecord).name(aJsonName, aLabel).json(aJson(false))
					.avro(aFieldSchema).addXmlAttributes(getXmlAttributes()).validate(), false);
			return currentJsonRecord;
		}		
		
		// Any other schema type adds nothing, so callers must handle null.
		return null;
	}

	/**
	 * Adds the record to its parent and pushes it on the record stack.
	 * @param aNewRecord The new Record
	 * @param aSkipDimension flag to skip pushing the record on the stack
	 * @return The new Record
	 */
	protected JsonRecord addRecord(final JsonRecord aNewRecord, final boolean aSkipDimension) {
		// The record is attached to the parent even when aSkipDimension is true; the flag only
		// controls the push.
		aNewRecord.addToParent();
		if (!aSkipDimension) {
			_jsonRecordStack.push(aNewRecord);
		}
		return aNewRecord;
	}

	
	public void writeRootNode(JsonNode node) { 
		try {
			// The generator holds each root back until the next one arrives or endWriter runs, so
			// the first root reaches no output here.
			_jsonRecordGenerator.add(node);
		} catch (IOException e) {
			throw new SaxWriterException(this, e);
		}
	}

	protected JsonNode aJson(boolean aIsArray) {
		// Returns a fresh empty node on each call.
		return aIsArray ? _jsonRecordGenerator.jsonArray() : _jsonRecordGenerator.jsonObject();
	}
	
	
	public void prettyPrint(boolean pPrettyPrint) {
		// The setting is read when roots are written, so it applies to every root not yet written
		// out.
		_jsonRecordGenerator.prettyPrint(pPrettyPrint);
	}

	public String info() {
		// Debug view of the record stack only.
		return new StringBuilder("[REC]\n").append(_jsonRecordStack).toString();
	}
}
