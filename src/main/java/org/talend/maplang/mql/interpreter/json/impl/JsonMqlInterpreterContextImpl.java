package org.talend.maplang.mql.interpreter.json.impl;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

/**
 * The JsonMql interpreter context to store data that are used during interpretation
 */
public class JsonMqlInterpreterContextImpl extends BaseMqlInterpreterContext implements JsonMqlInterpreterContext {

    /**
     * LIMITED stays in force until setMqlSchemaBuilderMode is called. A null mode may be set and
     * is returned as is.
     */
    private MqlSchemaBuilderMode mqlSchemaBuilderMode = MqlSchemaBuilderMode.LIMITED;

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     */
    public JsonMqlInterpreterContextImpl() {
        // The null ExprLangContext is passed on to the base context unchanged.
        this(null);
    }

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     * 
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     */
    public JsonMqlInterpreterContextImpl(ExprLangContext exprLangContext) {
        // Gets a new default JsonMqlIOConfig.
        super(exprLangContext, new JsonMqlIOConfig());
    }

    /**
     * Creates a new JsonMqlInterpreterContext instance. Use this instead of creating JsonMqlInterpreterContext
     * directly.
     * 
     * @param exprLangContext The context to propagate to the expression language used in mapping functions expressions
     * @param mqlIOConfig The MqlIOConfig with the readers and writers to use
     */
    public JsonMqlInterpreterContextImpl(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        super(exprLangContext, mqlIOConfig);
    }

    @Override
    public JsonMqlInterpreterContext setMqlSchemaBuilderMode(MqlSchemaBuilderMode mqlSchemaBuilderMode) {
        // No null check here. readJsonDatum skips a null mode, so the reader keeps its own
        // default.
        this.mqlSchemaBuilderMode = mqlSchemaBuilderMode;
        return this;
    }

    @Override
    public MqlSchemaBuilderMode getMqlSchemaBuilderMode() {
        return mqlSchemaBuilderMode;
    }

    /**
     * Falls back to the Avro schema carried by the value when the base lookup finds nothing. A
     * value that has no schema still gives null.
     */
    @Override
    public MqlSchema getMqlSchemaForValue(Object value) {
        MqlSchema mqlSchema = super.getMqlSchemaForValue(value);

        if (mqlSchema == null) {
            @SuppressWarnings("unchecked")
            DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
            if (datumAdapter.hasSchema(value)) {
                // The cast holds only while the schema config reports Avro Schema as its schema
                // class, which JsonMqlIOConfig does.
                Schema schema = (Schema) datumAdapter.getSchema(value, getSchemaConfig().getSchemaClass());

                // A cached MqlSchema is reused. Only on a cache miss is a new one built from the
                // Avro schema.
                mqlSchema = getSchemaCache().getMqlSchema(schema);
                if (mqlSchema == null) {
                    mqlSchema = AvroSchemaUtils.buildMqlSchema(this, schema);
                }
            }
        }

        return mqlSchema;
    }

    @Override
    public SchemaCache<Schema> getSchemaCache() {
        // Delegates to the base context to satisfy JsonMqlInterpreterContext.
        return super.getSchemaCache();
    }

}
