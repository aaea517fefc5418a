/*
 * Separate context type for the JSON interpreter that adds nothing to the Avro-configured context
 * it extends.
 */
package org.talend.maplang.mql.interpreter.json;

import org.talend.maplang.mql.interpreter.impl.avro.MqlInterpreterContextWithAvroConfig;

public interface JsonMqlInterpreterContext extends MqlInterpreterContextWithAvroConfig {
}
