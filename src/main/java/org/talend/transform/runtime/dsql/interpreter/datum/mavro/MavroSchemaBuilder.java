package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.schema.avro.AvroSchemaBuilder;

/**
 * Builds the Avro schemas of Mavro values from MQL schemas. Mavro values follow plain Avro
 * schemas, so the Avro builder is used as is, with the runtime's name properties.
 */
public class MavroSchemaBuilder extends AvroSchemaBuilder {

    public MavroSchemaBuilder(String dsqlNameProp, String originalNameProp) {
        super(dsqlNameProp, originalNameProp);
    }
}
