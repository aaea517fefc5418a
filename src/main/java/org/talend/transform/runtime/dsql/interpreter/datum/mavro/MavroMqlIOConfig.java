/*
 * Wires the Avro schema config, a new empty schema cache and the Avro datum config into the base
 * IO config; each instance gets its own cache.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;

public class MavroMqlIOConfig extends MqlIOConfigImpl {

    public MavroMqlIOConfig() {
        super(
                new MavroSchemaConfig(),
                new BaseSchemaCache(),
                new MavroDatumConfig(),
                null,
                null);
    }
}
