/*
 * Converts an MQL schema tree into a target schema of type S by walking it recursively and asking
 * a SchemaBuilder to build each node. Each built node is attached back to its MQL schema and, when
 * a cache is given, registered there. References are resolved through a registry. A reference to a
 * record or enum that this builder has already started is written as a reference by name instead
 * of being rebuilt, which keeps recursive schemas from looping. startedNames is never cleared, so
 * one builder instance carries it across buildSchema calls. A progress monitor brackets each
 * build, and cancelling makes nodes return null.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaBuilder;

public class CustomSchemaBuilder<S> {

    private SchemaContext context;

    private SchemaBuilder<S> builder;

    /**
     * Optional; when null, update only attaches the built schema.
     */
    private SchemaCache<?> schemaCache;

    /**
     * Names of the records and enums already started by this builder: a reference to one of them
     * is built as a reference by name, which is how recursive schemas are written.
     */
    private Set<String> startedNames = new HashSet<>();

    public CustomSchemaBuilder(SchemaContext context, SchemaBuilder<S> builder) {
        this(context, builder, null);
    }

    /**
     * The cache is expected to hold schemas of type S.
     */
    public CustomSchemaBuilder(SchemaContext context, SchemaBuilder<S> builder, SchemaCache<?> schemaCache) {
        this.context = context;
        this.builder = builder;
        this.schemaCache = schemaCache;
    }

    /**
     * Attaches the built schema to the MQL node and registers the pair when a cache is set; the
     * unchecked cast depends on the cache holding S.
     */
    @SuppressWarnings("unchecked")
    protected S update(S schema, AbstractMqlSchema mqlSchema) {
        mqlSchema.setSchema(schema);
        if (schemaCache != null) {
            ((SchemaCache<S>) schemaCache).register(schema, mqlSchema);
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
            // done() runs even when building throws.
            monitor.done();
        }
    }

    private S internalBuildSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        // Checked at every node. A null result from a cancelled node is absorbed by its parent:
        // fields and choice members are dropped, while arrays, maps and enums return null
        // themselves.
        if (monitor.isCanceled()) {
            return null;
        }
        switch (mqlSchema.getSchemaType()) {
        case RECORD:
            return buildRecord((RecordMqlSchema) mqlSchema, monitor);
        case ARRAY:
            // MqlSchemaUtils.isMap decides whether this array is built as a target map or as a
            // target array.
            if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                return buildMap((ArrayMqlSchema) mqlSchema, monitor);
            } else {
                return buildArray((ArrayMqlSchema) mqlSchema, monitor);
            }
        case CHOICE:
            return buildChoice((ChoiceMqlSchema) mqlSchema, monitor);
        case ENUM:
            return buildEnum((EnumMqlSchema) mqlSchema, monitor);
        case REF:
            // A reference that reaches here is not under a started name, so its target schema is
            // built in full.
            return internalBuildSchema(getReferencedSchema((RefMqlSchema) mqlSchema), monitor);
        case UNKNOWN:
            return builder.unknown();
        default:
            // Every remaining type is treated as primitive.
            return buildPrimitive((PrimitiveMqlSchema) mqlSchema);
        }
    }

    /**
     * The registry of the reference's own context is used, or this builder's context when the
     * reference has none.
     */
    private MqlSchema getReferencedSchema(RefMqlSchema refMqlSchema) {
        if (!refMqlSchema.hasContext() && context != null) {
            return context.getMqlSchemaRegistry().get(refMqlSchema.getRefId());
        }
        return MqlSchemaUtils.getReferencedSchema(refMqlSchema);
    }

    /**
     * Returns the name to refer to when the schema is a reference to a record or enum already
     * started, otherwise null (the schema is then built).
     */
    private String getStartedRefName(MqlSchema mqlSchema) {
        // Only reference schemas qualify; an inline record with a started name is still built in
        // full.
        if (mqlSchema.getSchemaType().isRef()) {
            MqlSchema referencedSchema = getReferencedSchema((RefMqlSchema) mqlSchema);
            // A reference whose target is unnamed or not yet started returns null, so it gets
            // built, and building a record or enum starts it.
            if (referencedSchema != null && referencedSchema.hasName() && startedNames.contains(referencedSchema.getName())) {
                return referencedSchema.getName();
            }
        }
        return null;
    }

    private void start(MqlSchema mqlSchema) {
        if (mqlSchema.hasName()) {
            startedNames.add(mqlSchema.getName());
        }
    }

    private S buildRecord(RecordMqlSchema recordMqlSchema, ProgressMonitor monitor) {
        // A named record the (shared) target builder already holds is reused: it cannot be
        // defined twice.
        if (recordMqlSchema.hasName() && !startedNames.contains(recordMqlSchema.getName())) {
            S builtRecord = builder.getRecord(recordMqlSchema.getName());
            if (builtRecord != null) {
                return update(builtRecord, recordMqlSchema);
            }
        }
        // Started before its fields are built, so a field referring back to this record becomes a
        // reference by name; for example, a Node record with a field referring to Node emits the
        // name Node instead of recursing.
        start(recordMqlSchema);
        SchemaBuilder.RecordSchemaBuilder<S> recordBuilder = builder.record(recordMqlSchema.getName());
        List<MqlSchemaField> fields = recordMqlSchema.getFields();
        // The loop position becomes the field index, so target field order follows the MQL record.
        for (int i = 0; i < fields.size(); i++) {
            MqlSchemaField field = fields.get(i);
            buildField(recordBuilder, field, i, monitor);
        }
        S recordSchema = recordBuilder.build();
        return update(recordSchema, recordMqlSchema);
    }

    private void buildField(SchemaBuilder.RecordSchemaBuilder<S> recordBuilder, MqlSchemaField field, int index,
            ProgressMonitor monitor) {
        String refName = getStartedRefName(field.getSchema());
        if (refName != null) {
            recordBuilder.field(index, field.getName(), field.getOriginalName(), refName, field.isOptional());
            return;
        }
        S fieldSchema = internalBuildSchema(field.getSchema(), monitor);
        // A field whose schema builds to null is left out, and the record is still built without
        // it.
        if (fieldSchema != null) {
            recordBuilder.field(index, field.getName(), field.getOriginalName(), fieldSchema, field.isOptional());
        }
    }

    private S buildArray(ArrayMqlSchema arrayMqlSchema, ProgressMonitor monitor) {
        SchemaBuilder.ArraySchemaBuilder<S> arrayBuilder = builder.array();
        // Items referring to a started record or enum are written by name.
        String refName = getStartedRefName(arrayMqlSchema.getItemSchema());
        if (refName != null) {
            return update(arrayBuilder.items(refName).build(), arrayMqlSchema);
        }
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
        // Only the value side of the entry is built; the key schema is not passed to the map
        // builder.
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapMqlSchema);
        String refName = getStartedRefName(valueSchema);
        if (refName != null) {
            return update(mapBuilder.values(refName).build(), mapMqlSchema);
        }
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
            String refName = getStartedRefName(choiceType);
            // Started references join the choice by name; members that build to null are dropped,
            // so the result can have fewer members than the MQL choice.
            if (refName != null) {
                choiceBuilder.addType(refName);
                continue;
            }
            S choiceTypeSchema = internalBuildSchema(choiceType, monitor);
            if (choiceTypeSchema != null) {
                choiceBuilder.addType(choiceTypeSchema);
            }
        }
        S choiceSchema = choiceBuilder.build();
        return update(choiceSchema, choiceMqlSchema);
    }

    private S buildEnum(EnumMqlSchema enumMqlSchema, ProgressMonitor monitor) {
        // Started first, as records are, so later references to this enum use its name.
        start(enumMqlSchema);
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
        // Attached with setSchema directly rather than through update, so the enum is not
        // registered in the schema cache.
        enumMqlSchema.setSchema(enumSchema);
        return enumSchema;
    }

    private S buildPrimitive(PrimitiveMqlSchema primitiveMqlSchema) {
        // The target builder receives the MQL primitive node itself and picks the matching target
        // type.
        S primitiveSchema = builder.primitive(primitiveMqlSchema);
        return update(primitiveSchema, primitiveMqlSchema);
    }

}
