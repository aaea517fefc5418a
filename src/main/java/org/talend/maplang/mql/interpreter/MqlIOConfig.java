package org.talend.maplang.mql.interpreter;

import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.MqlReader;
import org.talend.maplang.mql.datum.MqlWriter;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaConfig;

/**
 * The input / output configuration of an interpreter: schemas, values, and the reader and writer
 * of its data format.
 */
public interface MqlIOConfig {

    /**
     * Binds the schema and datum configurations to the given context.
     *
     * @param context the interpreter context
     */
    void setup(MqlInterpreterContext context);

    SchemaConfig<?> getSchemaConfig();

    SchemaCache<?> getSchemaCache();

    DatumConfig getDatumConfig();

    MqlReader getMqlReader();

    MqlWriter getMqlWriter();

    /**
     * @return true if the output MqlSchema must hold the full custom schema definition
     */
    boolean needCustomSchemaInMqlSchema();
}
