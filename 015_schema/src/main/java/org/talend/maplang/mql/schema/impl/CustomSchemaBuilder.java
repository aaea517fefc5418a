package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

/**
 * Converts an MqlSchema tree into a target schema of type S through the given SchemaBuilder. Each
 * built result is attached to its node and, if a cache was given, registered there.
 */
public class CustomSchemaBuilder<S> {

    private SchemaBuilder<S> builder;

    private SchemaCache<S> schemaCache;

    public CustomSchemaBuilder(SchemaBuilder<S> builder) {
        this(builder, null);
    }

    public CustomSchemaBuilder(SchemaBuilder<S> builder, SchemaCache<S> schemaCache) {
        this.builder = builder;
        this.schemaCache = schemaCache;
    }

    /**
     * Attaches the built schema to the node and registers the pair in the cache when one exists.
     * Returns the built schema for chaining.
     */
    protected S update(S schema, AbstractMqlSchema mqlSchema) {
        mqlSchema.setSchema(schema);
        if (schemaCache != null) {
            schemaCache.register(schema, mqlSchema);
        }
        return schema;
    }

    public S buildSchema(MqlSchema mqlSchema) {
        return buildSchema(mqlSchema, new NullProgressMonitor());
    }

    public S buildSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("CustomSchema.buildSchema"), -1);
        try {
            return internalBuildSchema(mqlSchema, monitor);
        } finally {
            monitor.done();
        }
    }

    private S internalBuildSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        // Cancellation returns null at every level. Callers then skip fields and choice types, and
        // return null for arrays, maps and enums, so a cancelled build yields a partial schema or
        // null.
        if (monitor.isCanceled()) {
            return null;
        }
        switch (mqlSchema.getSchemaType()) {
        case RECORD:
            return buildRecord((RecordMqlSchema) mqlSchema, monitor);
        case ARRAY:
            // Maps are ARRAY nodes, so they must be checked before falling through to a plain
            // array.
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                return buildMap((ArrayMqlSchema) mqlSchema, monitor);
            } else {
                return buildArray((ArrayMqlSchema) mqlSchema, monitor);
            }
        case CHOICE:
            return buildChoice((ChoiceMqlSchema) mqlSchema, monitor);
        case ENUM:
            return buildEnum((EnumMqlSchema) mqlSchema, monitor);
        default:
            // Any other type is cast to PrimitiveMqlSchema. A node of another class here throws
            // ClassCastException.
            return buildPrimitive((PrimitiveMqlSchema) mqlSchema);
        }
    }

    private S buildRecord(RecordMqlSchema recordMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.RecordSchemaBuilder<S> recordBuilder = builder.record(recordMqlSchema.getName());
        List<MqlSchemaField> fields = recordMqlSchema.getFields();
        // The index is the position in the field list, so skipped fields leave gaps in the
        // indexes.
        for (int i = 0; i < fields.size(); i++) {
            MqlSchemaField field = fields.get(i);
            buildField(recordBuilder, field, i, monitor);
        }
        S recordSchema = recordBuilder.build();
        return update(recordSchema, recordMqlSchema);
    }

    private void buildField(SchemaBuilder.RecordSchemaBuilder<S> recordBuilder, MqlSchemaField field, int index,
            ProgressMonitor monitor) {
        S fieldSchema = internalBuildSchema(field.getSchema(), monitor);
        if (fieldSchema != null) {
            recordBuilder.field(index, field.getName(), field.getOriginalName(), fieldSchema, field.isOptional());
        }
    }

    private S buildArray(ArrayMqlSchema arrayMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.ArraySchemaBuilder<S> arrayBuilder = builder.array();
        S itemsSchema = internalBuildSchema(arrayMqlSchema.getItemSchema(), monitor);
        if (itemsSchema == null) {
            // error
            return null;
        }
        S arraySchema = arrayBuilder
                .items(itemsSchema)
                .build();
        return update(arraySchema, arrayMqlSchema);
    }

    private S buildMap(ArrayMqlSchema mapMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.MapSchemaBuilder<S> mapBuilder = builder.map();
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapMqlSchema);
        S valuesSchema = internalBuildSchema(valueSchema, monitor);
        if (valuesSchema == null) {
            // error
            return null;
        }
        S mapSchema = mapBuilder
                .values(valuesSchema)
                .build();
        return update(mapSchema, mapMqlSchema);
    }

    private S buildChoice(ChoiceMqlSchema choiceMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.ChoiceSchemaBuilder<S> choiceBuilder = builder.choice();
        for (MqlSchema choiceType : choiceMqlSchema.getChoiceTypes()) {
            S choiceTypeSchema = internalBuildSchema(choiceType, monitor);
            if (choiceTypeSchema != null) {
                choiceBuilder.addType(choiceTypeSchema);
            }
        }
        S choiceSchema = choiceBuilder.build();
        return update(choiceSchema, choiceMqlSchema);
    }

    /**
     * Unlike other types, an enum's backing schema is set directly rather than through update, so
     * no cache entry is registered for it.
     */
    private S buildEnum(EnumMqlSchema enumMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.EnumSchemaBuilder<S> enumBuilder = builder.enumeration(enumMqlSchema.getName());
        S symbolSchema = internalBuildSchema(enumMqlSchema.getSymbolSchema(), monitor);
        if (symbolSchema == null) {
            // error
            return null;
        }
        enumBuilder.symbolType(symbolSchema);
        for (String symbol : enumMqlSchema.getSymbols()) {
            enumBuilder.symbol(symbol);
        }
        S enumSchema = enumBuilder.build();
        enumMqlSchema.setSchema(enumSchema);
        return enumSchema;
    }

    private S buildPrimitive(PrimitiveMqlSchema primitiveMqlSchema) {
        S primitiveSchema = builder.primitive(primitiveMqlSchema);
        return update(primitiveSchema, primitiveMqlSchema);
    }

}
