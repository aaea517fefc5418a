/*
 * Walks a source schema of type S through a SchemaContentProvider and drives an
 * InternalMqlSchemaBuilder with matching enter/exit calls, producing an MqlSchema tree.
 * visitSchema picks the kind of node, and each visitX method recurses into its children before
 * closing its own node. update then attaches the cleaned source schema to the finished node and,
 * when a SchemaCache is given, registers it there. A stack of record names detects recursive named
 * records, and a name-keyed map lets a finished named record be reused instead of rebuilt.
 * Cancelling the monitor stops the walk.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.monitor.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

public class MqlSchemaBuilder<S> {

    private MqlInterpreterContext context;
    /**
     * Answers every structural question about S: what kind a node is, its fields, elements,
     * alternatives and symbols, and how to clean it.
     */
    private SchemaContentProvider<S> schemaContentProvider;
    /**
     * Replaced by a new instance on each buildMqlSchema call, so enter/exit pairing only has to
     * hold within one build.
     */
    private InternalMqlSchemaBuilder mqlSchemaBuilder;
    /**
     * Optional; when null, update only attaches the cleaned schema and registers nothing.
     */
    private SchemaCache<S> schemaCache;
    
    /**
     * Passed to the provider's clean so that each attached source schema is cleaned for this kind.
     */
    private MqlSchemaKind kind;

    /**
     * Finished named records, keyed by record name and created lazily. It is not reset by
     * buildMqlSchema, so a later build on the same instance reuses records completed by an earlier
     * one.
     */
    private Map<String, RecordMqlSchema> recordSchemaCache;
    /**
     * Names of the records whose fields are currently being visited, innermost on top; recreated
     * at the start of each build.
     */
    private Stack<String> recordBuilding;

    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<S> schemaContentProvider) {
        // Defaults to kind NONE and no schema cache.
        this(context, schemaContentProvider, MqlSchemaKind.NONE, null);
    }

    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<S> schemaContentProvider, MqlSchemaKind kind) {
        this(context, schemaContentProvider, kind, null);
    }

    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<S> schemaContentProvider, MqlSchemaKind kind, SchemaCache<S> schemaCache) {
        this.context = context;
        this.schemaContentProvider = schemaContentProvider;
        this.schemaCache = schemaCache;
        this.kind = kind;        
    }

    protected void update(S schema, AbstractMqlSchema mqlSchema) {
        // The cleaned schema, not the raw one, is both attached to the node and used as the cache
        // key.
        S cleanedSchema = clean(schema);
        mqlSchema.setSchema(cleanedSchema);
        if (schemaCache != null) {
            schemaCache.register(cleanedSchema, mqlSchema);
        }
    }

    public MqlSchema buildMqlSchema(S schema) {
        return buildMqlSchema(schema, new NullProgressMonitor());
    }

    public MqlSchema buildMqlSchema(S schema, ProgressMonitor monitor) {
        // finally calls done even when visiting throws, for example on an unsupported schema.
        monitor.beginTask(Messages.getMessage("MqlSchema.buildSchema"), -1);
        try {
            recordBuilding = new Stack<>();
            this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);

            visitSchema(schema, monitor);

            MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();
            // On cancel the partial root is still returned, but it gets no attached schema and no
            // cache entry.
            if (!monitor.isCanceled()) {
                update(schema, (AbstractMqlSchema) rootMqlSchema);
            }
            return rootMqlSchema;
        } finally {
            monitor.done();
        }
    }

    protected void visitSchema(S schema, ProgressMonitor monitor) {

        // Returning before any builder call keeps a cancelled walk from opening nodes it would not
        // close.
        if (monitor.isCanceled()) {
            return;
        }

        // Record, array, map, choice and enum are tested before primitive, so a schema the
        // provider reports as several kinds is handled as the first one. Anything matching none of
        // them throws.
        if (schemaContentProvider.isRecord(schema)) {
            visitRecord(schema, monitor);
        } else if (schemaContentProvider.isArray(schema)) {
            visitArray(schema, monitor);
        } else if (schemaContentProvider.isMap(schema)) {
            visitMap(schema, monitor);
        } else if (schemaContentProvider.isChoice(schema)) {
            visitChoice(schema, monitor);
        } else if (schemaContentProvider.isEnum(schema)) {
            visitEnum(schema, monitor);
        } else if (!schemaContentProvider.isPrimitive(schema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
        } else {
            visitPrimitive(schema);
        }
    }

    protected String getRecordName(S schema) {
        return schemaContentProvider.getRecordName(schema);
    }

    /**
     * Only named records are pushed. The result tells the caller whether a pop is owed, which
     * keeps the stack balanced for anonymous records.
     */
    protected boolean startRecordBuilding(S schema) {
        String recordName = getRecordName(schema);
        if (recordName != null) {
            recordBuilding.push(recordName);
            return true;
        }
        return false;
    }

    protected void finishRecordBuilding() {
        recordBuilding.pop();
    }

    protected boolean isAlreadyBuilding(S schema) {
        String recordName = getRecordName(schema);
        // Records with a null name never count as recursive.
        return recordName != null && recordBuilding.contains(recordName);
    }

    protected void registerRecordSchema(RecordMqlSchema recordSchema) {
        if (recordSchemaCache == null) {
            recordSchemaCache = new HashMap<>();
        }
        // A later record with the same name replaces the earlier entry.
        recordSchemaCache.put(recordSchema.getName(), recordSchema);
    }

    protected RecordMqlSchema getRecordSchema(String name) {
        return recordSchemaCache != null ? recordSchemaCache.get(name) : null;
    }

    /**
     * A named record already finished is reused as a whole, without visiting its fields again.
     * Otherwise a record node is opened. For a record Node with a field next of type Node, the
     * outer visit pushes "Node" and visits next. The inner visit finds no finished "Node" in the
     * map but does find it on the stack, so it closes an empty record flagged recursive and
     * registers nothing. The outer visit then finishes with its full fields and is registered
     * under "Node".
     */
    protected void visitRecord(S schema, ProgressMonitor monitor) {

        String recordName = getRecordName(schema);

        RecordMqlSchema recordMqlSchema = getRecordSchema(recordName);
        if (recordMqlSchema != null) {
            mqlSchemaBuilder.visitSchema(recordMqlSchema);
        } else {
            mqlSchemaBuilder.enterRecord(recordName);

            boolean alreadyBuilding = isAlreadyBuilding(schema);
            if (!alreadyBuilding) {

                boolean registered = startRecordBuilding(schema);
                for (String fieldName : schemaContentProvider.getFieldNames(schema)) {
                    boolean optionalField = schemaContentProvider.isOptionalField(schema, fieldName);
                    String dsqlFieldName = schemaContentProvider.getDsqlFieldName(schema, fieldName);
                    String originalFieldName = schemaContentProvider.getOriginalFieldName(schema, fieldName);

                    // Example: field "a-b" with DSQL name "a_b" is entered as "a_b". When the DSQL
                    // name is null or equals "a-b", the field name itself is used.
                    String mqlSchemaFieldName = dsqlFieldName == null || dsqlFieldName.equals(fieldName)
                            ? fieldName : dsqlFieldName;
                    mqlSchemaBuilder.enterField(mqlSchemaFieldName, originalFieldName, optionalField);

                    S fieldSchema = schemaContentProvider.getFieldSchema(schema, fieldName);
                    // A field listed by getFieldNames but without a schema is reported as an
                    // unknown record field.
                    if (fieldSchema == null) {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
                    }
                    visitSchema(fieldSchema, monitor);

                    mqlSchemaBuilder.exitField();
                }

                // Pops only when startRecordBuilding pushed, which is never for an anonymous
                // record.
                if (registered) {
                    finishRecordBuilding();
                }
            }

            recordMqlSchema = mqlSchemaBuilder.exitRecord();
            // The flag is true only for the empty placeholder made on a recursive visit.
            recordMqlSchema.setRecursiveRecord(alreadyBuilding);

            update(schema, recordMqlSchema);

            // Only complete named records enter the map; placeholders would otherwise replace the
            // full record.
            if (!alreadyBuilding && recordName != null) {
                registerRecordSchema(recordMqlSchema);
            }
        }
    }

    protected void visitArray(S schema, ProgressMonitor monitor) {
        mqlSchemaBuilder.enterArray();

        visitSchema(schemaContentProvider.getElementType(schema), monitor);
        
        ArrayMqlSchema arrayMqlSchema = mqlSchemaBuilder.exitArray();
        update(schema, arrayMqlSchema);        
    }

    /**
     * A map becomes an array of entry records, each with a STRING field "key" and a field "value"
     * built from the provider's value type. The entry record gets the provider's map entry schema
     * attached, and the array is flagged as holding map entries.
     */
    protected void visitMap(S schema, ProgressMonitor monitor) {
        mqlSchemaBuilder.enterArray();
        mqlSchemaBuilder.enterRecord();

        mqlSchemaBuilder.enterField("key", null, false);
        mqlSchemaBuilder.visitPrimitive(MqlSchema.SchemaType.STRING);
        mqlSchemaBuilder.exitField();

        mqlSchemaBuilder.enterField("value", null, false);
        visitSchema(schemaContentProvider.getValueType(schema), monitor);
        mqlSchemaBuilder.exitField();

        RecordMqlSchema entrySchema = mqlSchemaBuilder.exitRecord();
        S mapEntrySchema = schemaContentProvider.getMapEntrySchema(schema);
        update(mapEntrySchema, entrySchema);
        
        ArrayMqlSchema arrayMqlSchema = mqlSchemaBuilder.exitArray();
        arrayMqlSchema.setMapEntries(true);
        update(schema, arrayMqlSchema);     
    }

    protected void visitChoice(S schema, ProgressMonitor monitor) {
        mqlSchemaBuilder.enterChoice();

        // Alternatives are visited in index order 0 to size-1; a size of 0 closes an empty choice.
        int size = schemaContentProvider.getNbrOfAlternatives(schema);
        for (int i = 0; i < size; i++) {
            mqlSchemaBuilder.enterAlternative(i);

            visitSchema(schemaContentProvider.getAlternativeSchema(schema, i), monitor);

            mqlSchemaBuilder.exitAlternative();
        }

        ChoiceMqlSchema choiceMqlSchema = mqlSchemaBuilder.exitChoice();
        update(schema, choiceMqlSchema);        
    }

    protected void visitEnum(S schema, ProgressMonitor monitor) {
        String enumName = schemaContentProvider.getEnumName(schema);
        mqlSchemaBuilder.enterEnum(enumName);

        // The symbol type is built as a nested schema before the symbols are added.
        visitSchema(schemaContentProvider.getSymbolType(schema), monitor);

        List<String> symbols = schemaContentProvider.getSymbols(schema);
        for (String symbol : symbols) {
            mqlSchemaBuilder.visitEnumSymbol(symbol);
        }

        EnumMqlSchema enumMqlSchema = mqlSchemaBuilder.exitEnum();
        // Sets the cleaned schema directly instead of through update, so the enum node is never
        // passed to schemaCache.
        enumMqlSchema.setSchema(clean(schema));
    }

    protected void visitPrimitive(S schema) {
        MqlSchema.SchemaType type = schemaContentProvider.getPrimitiveType(schema);
        PrimitiveMqlSchema primitiveMqlSchema = mqlSchemaBuilder.visitPrimitive(type);

        // The scale is set only on decimals whose source schema reports one; other decimals keep
        // the scale PrimitiveMqlSchema already has.
        if (primitiveMqlSchema.isDecimal() && schemaContentProvider.hasDecimalScale(schema)) {
            int scale = schemaContentProvider.getDecimalScale(schema);
            primitiveMqlSchema.setScale(scale);
        }
        
        update(schema, primitiveMqlSchema);
    }

    protected S clean(S schema) {
        return schemaContentProvider.clean(schema, kind);
    }

}
