/*
 * Interpreter context wired to the Avro IO config, whose schema lookup for a value falls back to
 * the value's own Avro schema. For that fallback it consults the shared schema cache first and
 * builds a new MQL schema only on a cache miss.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroMqlIOConfig;

public class MavroMqlInterpreterContext extends BaseMqlInterpreterContext {

    public MavroMqlInterpreterContext() {
        // Builds a context with no expression-language context.
        this(null);
    }

    public MavroMqlInterpreterContext(ExprLangContext exprLangContext) {
        super(exprLangContext, new MavroMqlIOConfig());
    }

    // Falls back to the value's own Avro schema when no MQL schema is known for it
    @Override
    public MqlSchema getMqlSchemaForValue(Object value) {
        MqlSchema mqlSchema = super.getMqlSchemaForValue(value);
        if (mqlSchema == null) {
            DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
            if (datumAdapter.hasSchema(value)) {
                Schema schema = (Schema) datumAdapter.getSchema(value, getSchemaConfig().getSchemaClass());
                // A cache hit avoids rebuilding. A schema built on a miss is returned without
                // being registered in the cache.
                mqlSchema = getSchemaCache().getMqlSchema(schema);
                if (mqlSchema == null) {
                    mqlSchema= AvroSchemaUtils.buildMqlSchema(this, schema);
                }
            }
        }
        return mqlSchema;
    }

    @Override
    public SchemaCache<Schema> getSchemaCache() {
        // Narrows the inherited cache to Avro-schema keys; unchecked cast.
        return (SchemaCache<Schema>) super.getSchemaCache();
    }
}
