/*
 * Common view of the schema-bound containers: each one reports its Avro schema and a size.
 */
package org.talend.transform.mavro;

import org.apache.avro.Schema;

public interface MavroContainer {

    Schema getSchema();

    int size();

}
