/*
 * Builds an I/O configuration for Avro data from an Avro schema config using the default schema
 * names config, a schema cache, an Avro datum config, reader and writer.
 */
package org.talend.maplang.mql.interpreter.avro.impl;

import org.talend.maplang.mql.datum.avro.AvroDatumConfig;
import org.talend.maplang.mql.datum.avro.AvroMqlReader;
import org.talend.maplang.mql.datum.avro.AvroMqlWriter;
import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.avro.AvroSchemaConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;

public class AvroMqlIOConfig
		extends MqlIOConfigImpl {

	public AvroMqlIOConfig() {
		// Each instance gets its own cache, reader and writer objects.
		super(new AvroSchemaConfig(SchemaNamesConfig.getDefaultSchemaNamesConfig()),
				new BaseSchemaCache(), new AvroDatumConfig(),
				new AvroMqlReader(), new AvroMqlWriter());
	}

}
