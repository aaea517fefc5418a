package org.talend.transform.runtime.dsql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.mavro.MavroSaxReader;
import org.talend.transform.io.mavro.MavroSaxWriter;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroRecord;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Implementation of Object to SAX adaptor classes for DSQL Script using Mavro binary format
 * 
 *
 */
public class DSQLMavroSaxAdaptor extends DSQLMapSaxAdaptorBase {

	/**
	 * Create a SAX writer for DSQL Mavro input rows
	 * 
	 * @param inputRecordSchema Schema of input DSQL rows
	 * @param outputObject Result to receive output from Writer
	 * @return A SAX ContentHandler (Writer) for creating object graph of DSQL 
	 * Mavro input rows. Object Graph will be passed in outputObject
	 */
	public MavroSaxWriter getMavroWriter(Schema inputRecordSchema, ObjectResult outputObject) {
		MavroSaxWriter w = new MavroSaxWriter(inputRecordSchema, outputObject);
		w.setErrorHandler(new WriterErrorHandler());
		return w;
	}
	
	/**
	 * Process DSQL Mavro rows and return to DSQL Script Executor
	 * 
	 * @param inputAvroRootName Name of Avro input "root" record. Objects of this record will be used
	 * to initialize the DSQL root variable on a per row basis
	 * @param inputDsqlRootName Name of DSQL root variable to be initialized with input data
	 * @param inputRecordSchema Schema of input data
	 * @param inputObjectResult Input data to pass to DSQL script
	 * @return Mavro object to be returned to script interpreter
	 */
	public MavroContainer toMavroDatum(String inputAvroRootName, String inputDsqlRootName, Schema inputRecordSchema, ObjectResult inputObjectResult) {
		Object o = inputObjectResult.getObject();
		if (!(o instanceof Collection)) {
			// A null object also fails the instanceof test and is rejected here; the null check
			// only keeps the message from calling getClass on null.
			throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedObject", o == null ? null : o.getClass().getName()));
		}
		
		// The cast is unchecked, so the elements are not verified as MavroContainer here, only
		// when they are used later.
		@SuppressWarnings("unchecked")
		Collection<MavroContainer> inputDatums = (Collection<MavroContainer>) o;
		if (AvroSchemaUtils.isRow(inputRecordSchema)) {
			// row input is wrapped in a root record holding the array of rows
			Schema rootSchema = DSQLSchemaUtils.toRootSchema(inputAvroRootName, inputDsqlRootName, inputRecordSchema);
			// toRootSchema and toRootRecord must agree on the layout: the root has one field, at
			// index 0, holding the array of rows.
			return toRootRecord(rootSchema, inputRecordSchema, inputDatums);
		}
		 
		// Non-row input is handed to the script as a bare array of the input records, with no root
		// record around it.
		Schema arrayInputSchema = DSQLSchemaUtils.wrapSchemaAsArray(inputRecordSchema);
		return new MavroArray<MavroContainer>(arrayInputSchema, inputDatums);
	}

	/**
	 * Output result of DSQL Script. 
	 * 
	 * @param datum Result to write to output
	 * @param writer SAX ContentHandler to pass output to. DSQL will convert the output object to SAX events
	 * @param recordSchema Schema of each output object
	 * @param outputInvisibleElements whether to output invisible elements
	 */
	public void fromMavroDatum(MavroContainer datum, ContentHandler writer, Schema recordSchema, boolean outputInvisibleElements) {
		try {
			// Script output must be a top level array, matching toOutputSchema, which wraps every
			// output schema as an array.
			if (!(datum instanceof MavroArray)) {
				throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedDatum", datum));
			}
			
			MavroSaxReader r = new MavroSaxReader(recordSchema);
			r.setErrorHandler(new ReaderErrorHandler());
			r.setContentHandler(writer);

			r.setOutputInvisibleElements(outputInvisibleElements);
			// All output objects are gathered into one flat list before parsing starts, so the
			// reader sees row contents rather than root records.
			List<Object> objects = toDatumList((MavroArray<?>) datum, recordSchema);
			ObjectSource s = new ObjectSource(objects);
			
			// write the output
			r.parse(s);
			return;
		} catch (IOException | SAXException e) {
			throw new DSQLMapSaxAdaptorException(e);
		}
	}
	
	/**
	 * Get collection of objects to pass to SAX Reader from a Mavro Array
	 * 
	 * Expand any Row structures in Array as a series of objects
	 * 
	 * @param array MavroArray to expand
	 * @param outputRecordSchema Schema of objects in Array. If it is a row schema,
	 * the rows of each element are expanded into the result
	 * @return Converted array as a List of objects. 
	 */
	private List<Object> toDatumList(MavroArray<?> array, Schema outputRecordSchema) {
		// The capacity is only a hint; with a row schema each element can add any number of rows,
		// including none.
		List<Object> ret = new ArrayList<Object>(array.size());
		if (AvroSchemaUtils.isRow(outputRecordSchema)) {
			array.forEach((c) -> {
				ret.addAll(toRowRecords(c));
			});
		} else {
			array.forEach((c) -> {
				ret.add(c);
			});
		}
		return ret;
	}

	/**
	 * Expand a "row" object
	 * 
	 * @param c An object in an flattened output expected to be a row
	 * @return The objects in the row
	 */
	@SuppressWarnings("unchecked")
	public List<Object> toRowRecords(Object c) {
		if (!(c instanceof MavroRecord)) {
			throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedRowContainer", c.getClass().getName()));
		}
		
		MavroRecord r = (MavroRecord) c;
		// A root record whose field 0 is unset adds no rows instead of failing.
		if (!r.hasValue(0)) {
			return new ArrayList<>();
		}
		
		// Field 0 is the row array laid out by DSQLSchemaUtils.toRootSchema.
		MavroArray<?> rows = (MavroArray<Object>) r.get(0);
		List<Object> ret = new ArrayList<Object>(rows.size());
		rows.forEach(ret::add);
		return ret;
	}

	/**
	 * For input data which is a DSQL From clause, create the wrapping root for the input data
	 * 
	 * @param rootSchema Root schema
	 * @param rowSchema Schema of each row in input data
	 * @param rowDatums Input data
	 * @return Root record of input data
	 */
	public MavroRecord toRootRecord(Schema rootSchema, Schema rowSchema, Collection<MavroContainer> rowDatums) {
		// The array schema comes from field 0 of the root schema, so the array and the root record
		// always describe the same element type.
		Schema rowArraySchema = rootSchema.getFields().get(0).schema();
		MavroContainer rowArray = new MavroArray<MavroContainer>(rowArraySchema, rowDatums);
		MavroRecord rootRecord = new MavroRecord(rootSchema);
		rootRecord.put(0, rowArray);
		return rootRecord;
	}
}
