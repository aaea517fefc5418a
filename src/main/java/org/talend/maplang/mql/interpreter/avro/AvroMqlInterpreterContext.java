package org.talend.maplang.mql.interpreter.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.SchemaCache;

/**
 * Context for Avro based MQL interpreter.<br/>
 * It holds temporary data and registries that are used during
 * computation, including the Avro schema cache.
 */
public interface AvroMqlInterpreterContext extends MqlInterpreterContext {

	/**
	 * Cache of MQL schemas keyed by Avro schema; emptied when all contexts are cleared.
	 */
	SchemaCache<Schema> getSchemaCache();

}
