/*
 * Converts between Avro schemas and MQL schemas for the interpreter, reusing the context's schema
 * cache where it can. getSchema tries three sources in turn: a schema attached to the MQL schema,
 * then the cache, then a fresh build through CustomSchemaBuilder with the context's configured
 * builder. getMqlSchema checks the cache before building, and its single-argument form builds with
 * no context or cache. getAlternativeIndex picks which branch of a choice schema a value matches.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaCompatibility;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public class MavroSchemaUtils {

    // SCHEMA

    public static Schema getSchema(MqlSchema mqlSchema, MavroMqlInterpreterContext context) {
        Schema schema = null;
        try {
            // A lookup failure is swallowed so the cache and the builder still get a chance.
            schema = mqlSchema.getSchema(Schema.class);
        } catch (MqlSchemaException e) {
            // ignore
        }
        if (schema == null) {
            schema = getSchemaFromCache(mqlSchema, context);
        }
        if (schema == null) {
            schema = buildSchema(mqlSchema, context);
        }
        return schema;
    }

    private static Schema getSchemaFromCache(MqlSchema mqlSchema, MavroMqlInterpreterContext context) {
        return context.getSchemaCache().getSchema(mqlSchema);
    }

    private static Schema buildSchema(MqlSchema mqlSchema, MavroMqlInterpreterContext context) {
        // Unchecked cast: the configured builder must produce Avro schemas, as the one from
        // MavroSchemaConfig does.
        SchemaBuilder<Schema> schemaBuilder = (SchemaBuilder<Schema>) context.getSchemaConfig().getSchemaBuilder();
        CustomSchemaBuilder<Schema> customSchemaBuilder = new CustomSchemaBuilder<>(context, schemaBuilder, context.getSchemaCache());
        return customSchemaBuilder.buildSchema(mqlSchema);
    }

    // MQL SCHEMA

    public static MqlSchema getMqlSchema(Schema schema, MavroMqlInterpreterContext context) {
        MqlSchema mqlSchema = getMqlSchemaFromCache(schema, context);
        if (mqlSchema == null) {
            mqlSchema = buildMqlSchema(schema, context);
        }
        return mqlSchema;
    }

    public static MqlSchema getMqlSchema(Schema schema) {
        // built without a context or cache
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<Schema>(null, new MavroSchemaContentProvider(), null);
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    private static MqlSchema getMqlSchemaFromCache(Schema schema, MavroMqlInterpreterContext context) {
        return context.getSchemaCache().getMqlSchema(schema);
    }

    private static MqlSchema buildMqlSchema(Schema schema, MavroMqlInterpreterContext context) {
        // The builder gets the context's cache, the same one consulted first in getMqlSchema.
        MqlSchemaBuilder<Schema> mqlSchemaBuilder = new MqlSchemaBuilder<Schema>(context, context.getSchemaConfig().getSchemaContentProvider(), context.getSchemaCache());
        return mqlSchemaBuilder.buildMqlSchema(schema);
    }

    // UTILS

    /** Returns the index of the first choice alternative compatible with the value schema, or -1 */
    public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema) {
        // don't treat different primitive types as compatible when picking the alternative
        MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
        schemaCompatibility.setPrimitiveAreCompatible(false);
        schemaCompatibility.setCheckValueAgainstChoice(false);

        List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
        // The first compatible branch wins; for choices [string, int] and an int value, index 0
        // fails and 1 is returned.
        for (int i = 0; i < choiceTypes.size(); i++) {
            if (schemaCompatibility.areCompatible(choiceTypes.get(i), valueMqlSchema)) {
                return i;
            }
        }
        // Also returned for a choice with no alternatives.
        return -1;
    }
}
