package org.talend.transform.runtime.dsql;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Helper class to construct Schemas for DSQL input and outputs. Any
 * DSQL From-clause must be a top level array. Additionally, any
 * DSQL From-clause will be wrapped in a root object with a single element
 * which is the From-clause array. These utilities construct the appropriate
 * schemas for DSQL Map input and output variables. 
 *
 */
public class DSQLSchemaUtils {
	
	/**
	 * Get DSQL input variable schema (i.e. either a root schema or an array
	 * of input records)
	 * @param avroRootName Root record name (required by Avro)
	 * @param dsqlRootName DSQL root variable name (non-mangled)
	 * @param inputRecordSchema Schema of each object in the DSQL From-clause
	 * @return DSQL input root variable schema 
	 */
	public static Schema toInputSchema(String avroRootName, String dsqlRootName, Schema inputRecordSchema) {
		if (AvroSchemaUtils.isRow(inputRecordSchema)) {
			return toRootSchema(avroRootName, dsqlRootName, inputRecordSchema);
		} else {
			return inputRecordSchema;
		}
	}
	
	/**
	 * Get output schema for DSQL script.
	 * 
	 * @param avroRootName Root record name (required by Avro)
	 * @param dsqlRootName DSQL root variable name (non-mangled)
	 * @param recordSchema Schema for each object returned from DSQL script
	 * @return DSQL output schema
	 */
	public static Schema toOutputSchema(String avroRootName, String dsqlRootName, Schema recordSchema) {
		Schema datumSchema = recordSchema;
		if (AvroSchemaUtils.isRow(recordSchema)) {
			// a Row output is wrapped in a root record holding the array of rows
			datumSchema = toRootSchema(avroRootName, dsqlRootName, recordSchema);
		}
		// Every output is an array. Row output with record Item becomes array<root{Item:
		// array<Item>}>; other output becomes array<record>.
		return wrapSchemaAsArray(datumSchema);
	}

	/**
	 * Wrap input or output DSQL schema as a top level root record
	 * @param avroRootName Root record name (required by Avro)
	 * @param dsqlRootName DSQL root variable name (non-mangled)
	 * @param rowSchema Schema for a DSQL From-clause
	 * @return Schema of the root object which wraps all the From-Clause data
	 */
	public static Schema toRootSchema(String avroRootName, String dsqlRootName, Schema rowSchema) {
		// The root's only field is named after the row schema. A row schema named Item gives a
		// field Item of type array<Item>.
		String rowName = rowSchema.getName(); // a singular name for the elements in the FROM clause 
		
		SchemaBuilder.RecordBuilder<Schema> bldr = SchemaBuilder.builder().record(avroRootName);		
		// The property is only written when the two names differ, so its absence means the Avro
		// name is also the DSQL name.
		if (!avroRootName.equals(dsqlRootName)) {
			// the AVRO record is constructed to hold any variable. The
			// name of the actual variable in DSQL might have illegal
			// characters. We have to preserve the original name. So we
			// represent it in an attribute
			AvroSchemaUtils.addProp(bldr, "talend.dsql.name", dsqlRootName);
		}
		// noDefault makes the single field required in the root record.
		return bldr.fields().name(rowName).type(wrapSchemaAsArray(rowSchema)).noDefault().endRecord();
	}
	
	/**
	 * Wrap a schema for a record as an array 
	 * @param recordSchema A schema for any record
	 * @return Array wrapper for the record
	 */
	public static Schema wrapSchemaAsArray(Schema recordSchema) {
		return SchemaBuilder.builder().array().items(recordSchema);
	}
	

}
