package org.talend.maplang.mql.interpreter.generic.ioconfig;

import org.talend.maplang.mql.datum.avro.AvroDatumConfig;
import org.talend.maplang.mql.datum.avro.AvroMqlReader;
import org.talend.maplang.mql.datum.avro.AvroMqlWriter;
import org.talend.maplang.mql.interpreter.impl.MqlIOConfigImpl;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.avro.AvroSchemaConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;

/**
 * Avro data (the first record of an Avro container file) with Avro schemas: the parts of the AVRO
 * interpreter.
 */
public class AvroAvroMqlIOConfig extends MqlIOConfigImpl {

    public AvroAvroMqlIOConfig() {
        super(new AvroSchemaConfig(SchemaNamesConfig.getDefaultSchemaNamesConfig()), new BaseSchemaCache(),
                new AvroDatumConfig(), new AvroMqlReader(), new AvroMqlWriter());
    }

}
