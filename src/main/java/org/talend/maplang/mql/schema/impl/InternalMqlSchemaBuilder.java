/*
 * Turns a nested sequence of enter and exit calls for records, fields, arrays, enums, primitives,
 * choices, alternatives and ready-made schemas into one MqlSchema tree. Each enter finds the
 * schema for the open slot in one of three ways: it reuses the schema already there, creates and
 * attaches a new one, or, in FULL mode, creates a detached one. It then pushes the parent node
 * onto schemaStack and a merge target onto mergeTargetStack in step. Each exit pops both stacks
 * and hands any detached schema to its target through the merge strategy. Calls must nest like
 * brackets, and each exit throws MqlSchemaException unless the open node is of its own kind.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.Stack;
import java.util.function.Supplier;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * Builds an MqlSchema tree from paired enter/exit calls. currentSchema is the open node,
 * schemaStack holds its ancestors, and rootSchema is the top-level schema. Revisiting a path
 * merges into the schema already built there rather than creating a new one.
 * <p>
 * A schema whose type does not fit the slot it enters (e.g. a record where a string was seen)
 * is rejected in LIMITED mode. In FULL mode it is built apart and, when it is exited, merged into
 * the slot by the merge strategy, which makes a choice of the two.
 */
public class InternalMqlSchemaBuilder {

    /**
     * Set by an enter made while no node is open. Top-level records, enums, primitives, choices
     * and schemas replace it each time, but a top-level array reuses an array root already here.
     * It must be set before getRootMqlSchema is called, which reads it without a null check.
     */
    private InternalMqlSchema rootSchema;

    /**
     * Shared with every RecordMqlSchema and RefMqlSchema created here and with the default merge
     * strategy.
     */
    private SchemaContext context;

    /**
     * Ancestors of currentSchema, nearest on top. It is empty while the open node is the root or
     * no node is open.
     */
    private Stack<InternalMqlSchema> schemaStack = new Stack<>();

    /**
     * Null before the first enter and again after the root is exited. Its kind (field, array,
     * alternative, record, enum, choice, primitive) picks the branch each enter takes.
     */
    private InternalMqlSchema currentSchema;

    /**
     * The default of LIMITED means any type mismatch throws unless setMode is given a mode whose
     * isFull returns true.
     */
    private MqlSchemaBuilderMode mode = MqlSchemaBuilderMode.LIMITED;

    /**
     * Stays null until getMergeStrategy or setMergeStrategy fills it.
     */
    private MqlSchemaMergeStrategy mergeStrategy;

    /**
     * One entry per open node: the slot its schema must be merged into when it is exited, or null
     * when the schema was placed in its slot directly.
     */
    private Stack<InternalMqlSchema> mergeTargetStack = new Stack<>();

    /**
     * Set by a rejected entry in FULL mode, taken by the next afterEnterSchema.
     */
    private InternalMqlSchema nextMergeTarget;

    /**
     * The slot the last exited node was merged into, or null.
     */
    private InternalMqlSchema lastMergeTarget;

    /**
     * The context must be given before any record or reference is built, because both receive it
     * at creation.
     */
    public InternalMqlSchemaBuilder(SchemaContext context) {
        this.context = context;
    }

    public MqlSchemaBuilderMode getMode() {
        return mode;
    }

    /**
     * The mode is read at each rejection, so switching it during a build affects only later
     * mismatches.
     */
    public void setMode(MqlSchemaBuilderMode mode) {
        this.mode = mode;
    }

    public boolean isFullMode() {
        return mode.isFull();
    }

    /**
     * A strategy set here replaces any default and is used by every later merge in afterExit.
     */
    public void setMergeStrategy(MqlSchemaMergeStrategy mergeStrategy) {
        this.mergeStrategy = mergeStrategy;
    }

    protected MqlSchemaMergeStrategy getMergeStrategy() {
        // Created lazily on first use and then reused, so merges without setMergeStrategy share
        // one instance built from the context.
        if (mergeStrategy == null) {
            mergeStrategy = new MqlSchemaMergeStrategy(context);
        }
        return mergeStrategy;
    }

    /**
     * Handles a schema that does not fit the open slot: LIMITED mode throws with the given message,
     * FULL mode returns the schema to be built apart and merged into the slot on exit.
     */
    protected <T extends MqlSchema> T rejected(T freshSchema, String messageKey) {
        // In LIMITED mode nothing is changed before throwing, so the stacks still describe the
        // open slot.
        if (!isFullMode()) {
            throw new MqlSchemaException(Messages.getMessage(messageKey));
        }
        // Records the open slot node as the target for the exit of the node about to be entered.
        // afterEnterSchema pushes it and clears it. The slot keeps its old schema until then.
        nextMergeTarget = currentSchema;
        return freshSchema;
    }

    public MqlSchema getRootMqlSchema() {
        // Unwraps the root node; the result is the schema itself rather than its InternalMqlSchema
        // wrapper.
        return this.rootSchema.getSchema();
    }

    /**
     * Wraps an array's item slot as a WithMqlSchema so getAndSetSchema treats array items like
     * field and alternative slots. The wrapper is not an MqlSchemaField, so item slots are never
     * marked optional.
     */
    protected WithMqlSchema withMqlSchema(ArrayMqlSchema arraySchema) {
        return new WithMqlSchema() {
            @Override
            public void setSchema(MqlSchema schema) {
                arraySchema.setItemSchema(schema);
            }

            @Override
            public boolean hasSchema() {
                return arraySchema.hasItemSchema();
            }

            @Override
            public MqlSchema getSchema() {
                return arraySchema.getItemSchema();
            }
        };
    }

    /**
     * Suppliers defer creation, so a new schema is built only when the slot is empty, holds NULL,
     * or is rejected; a reused slot creates nothing.
     */
    protected Supplier<RecordMqlSchema> recordSupplier(String name) {
        return new Supplier<RecordMqlSchema>() {
            @Override
            public RecordMqlSchema get() {
                return new RecordMqlSchema(name, context);
            }
        };
    }

    protected Supplier<ArrayMqlSchema> arraySupplier() {
        return new Supplier<ArrayMqlSchema>() {
            @Override
            public ArrayMqlSchema get() {
                return new ArrayMqlSchema();
            }
        };
    }

    protected Supplier<ChoiceMqlSchema> choiceSupplier() {
        return new Supplier<ChoiceMqlSchema>() {
            @Override
            public ChoiceMqlSchema get() {
                return new ChoiceMqlSchema();
            }
        };
    }

    protected Supplier<EnumMqlSchema> enumSupplier(String name) {
        return new Supplier<EnumMqlSchema>() {
            @Override
            public EnumMqlSchema get() {
                return new EnumMqlSchema(name);
            }
        };
    }

    /**
     * Resolves the schema for a slot. An empty slot gets a new schema. A slot holding NULL has it
     * replaced by a new schema, and a field is then marked optional, so a field first seen as null
     * and later as a record becomes an optional record. Another type goes to rejected. The same
     * type returns the existing schema, so later children merge into it.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MqlSchema> T getAndSetSchema(WithMqlSchema schemaHolder, Supplier<T> supplier,
                                                      SchemaType type) {
        T mqlSchema = null;
        if (schemaHolder.hasSchema()) {
            MqlSchema schema = schemaHolder.getSchema();
            if (schema.getSchemaType() == SchemaType.NULL) {
                mqlSchema = supplier.get();
                schemaHolder.setSchema(mqlSchema);
                // Only field holders have an optional flag; array items skip this step.
                if (schemaHolder instanceof MqlSchemaField) {
                    ((MqlSchemaField) schemaHolder).setOptional(true);
                }
            } else if (schema.getSchemaType() != type) {
                mqlSchema = rejected(supplier.get(), "MqlSchema.invalid");
            } else {
                mqlSchema = (T) schema;
            }
        } else {
            mqlSchema = supplier.get();
            schemaHolder.setSchema(mqlSchema);
        }
        return mqlSchema;
    }

    /**
     * The WithMqlSchema overloads serve field and alternative slots; the ArrayMqlSchema overloads
     * wrap an array's item slot first.
     */
    protected RecordMqlSchema getAndSetRecordSchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, recordSupplier(name), SchemaType.RECORD);
    }

    protected RecordMqlSchema getAndSetRecordSchema(String name, ArrayMqlSchema arraySchema){
        return getAndSetSchema(withMqlSchema(arraySchema), recordSupplier(name), SchemaType.RECORD);
    }

    protected ArrayMqlSchema getAndSetArraySchema(WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, arraySupplier(), SchemaType.ARRAY);
    }

    protected ArrayMqlSchema getAndSetArraySchema(ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), arraySupplier(), SchemaType.ARRAY);
    }

    protected ChoiceMqlSchema getAndSetChoiceSchema(WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, choiceSupplier(), SchemaType.CHOICE);
    }

    protected ChoiceMqlSchema getAndSetChoiceSchema(ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), choiceSupplier(), SchemaType.CHOICE);
    }

    protected EnumMqlSchema getAndSetEnumSchema(String name, WithMqlSchema schemaHolder) {
        return getAndSetSchema(schemaHolder, enumSupplier(name), SchemaType.ENUM);
    }

    protected EnumMqlSchema getAndSetEnumSchema(String name, ArrayMqlSchema arraySchema) {
        return getAndSetSchema(withMqlSchema(arraySchema), enumSupplier(name), SchemaType.ENUM);
    }

    /**
     * Enters a record with a null name.
     */
    public void enterRecord() {
        enterRecord(null);
    }

    public void enterRecord(String name) {
        RecordMqlSchema recordMqlSchema = null;
        // At top level a new record always replaces rootSchema, unlike enterArray, which reuses an
        // existing array root.
        if (currentSchema == null) {
            recordMqlSchema = new RecordMqlSchema(name, context);
            rootSchema = newInternalSchema(recordMqlSchema);
        } else if (currentSchema.isField()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            recordMqlSchema = getAndSetRecordSchema(name, currentSchema.getAlternative());
        } else {
            // A record cannot open directly under a record, enum, primitive or choice; it needs a
            // field, array item or alternative between them.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(recordMqlSchema);
    }

    public RecordMqlSchema exitRecord() {
        // A node must be open, since currentSchema is dereferenced without a null check. The
        // returned record is the node that was entered, which in FULL mode may be the detached
        // record rather than the merged slot.
        if (!currentSchema.isRecord()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getRecord();
    }

    public void enterField(String name, String originalName, boolean optional) {
        // Fields may only be entered while a record is the open node.
        if (currentSchema == null || !currentSchema.isRecord()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        } else {
            RecordMqlSchema recordMqlSchema = currentSchema.getRecord();
            MqlSchemaField field = recordMqlSchema.getField(name);
            // An existing field of the same name is reused unchanged, so originalName and optional
            // apply only on creation. Entering "a" with optional false and later with true leaves
            // it false.
            if (field == null) {
                field = new MqlSchemaField(name, originalName);
                field.setOptional(optional);
                recordMqlSchema.addField(field);
            }
            // Pushes a null merge target, because fields are never detached.
            afterEnterField(field);
        }
    }

    public MqlSchemaField exitField() {
        if (!currentSchema.isField()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getField();
    }

    public void enterArray() {
        ArrayMqlSchema arrayMqlSchema = null;
        if (currentSchema == null) {
            // A second top-level array reuses the first root array, so repeated top-level arrays
            // accumulate into one item schema. A non-array root throws even in FULL mode.
            if (rootSchema == null) {
                arrayMqlSchema = new ArrayMqlSchema();
                rootSchema = newInternalSchema(arrayMqlSchema);
            } else if (!rootSchema.isArray()) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
            } else {
                arrayMqlSchema = rootSchema.getArray();
            }
        } else if (currentSchema.isField()) {
            arrayMqlSchema = getAndSetArraySchema(currentSchema.getField());
        } else if (currentSchema.isArray()) {
            arrayMqlSchema = getAndSetArraySchema(currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            arrayMqlSchema = getAndSetArraySchema(currentSchema.getAlternative());
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(arrayMqlSchema);
    }

    public ArrayMqlSchema exitArray() {
        if (!currentSchema.isArray()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getArray();
    }

    /**
     * Enums follow the same pattern as records: top level replaces the root, slots go through
     * getAndSetSchema.
     */
    public void enterEnum(String name) {
        EnumMqlSchema enumMqlSchema = null;
        if (currentSchema == null) {
            enumMqlSchema = new EnumMqlSchema(name);
            rootSchema = newInternalSchema(enumMqlSchema);
        } else if (currentSchema.isField()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getField());
        } else if (currentSchema.isArray()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            enumMqlSchema = getAndSetEnumSchema(name, currentSchema.getAlternative());
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(enumMqlSchema);
    }

    public EnumMqlSchema exitEnum() {
        if (!currentSchema.isEnum()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getEnum();
    }

    /**
     * Symbols go into whatever enum is open, reused or detached. In FULL mode they go into the
     * detached enum until exit merges it.
     */
    public void visitEnumSymbol(String symbol) {
        if (!currentSchema.isEnum()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        EnumMqlSchema enumMqlSchema = currentSchema.getEnum();
        enumMqlSchema.addSymbol(symbol);
    }

    private SchemaType getPrimitiveType(Object value) {
        return MqlSchemaUtils.getTypeFromValue(value);
    }

    /**
     * Derives the schema type from a runtime value through MqlSchemaUtils before entering.
     */
    public void enterPrimitive(Object value) {
        SchemaType valueType = getPrimitiveType(value);
        enterPrimitive(valueType);
    }

    /**
     * Returns the type arithmeticOp gives when both types are numeric. Otherwise it returns null,
     * meaning no numeric combination applies.
     */
    protected SchemaType updatePrimitiveTypeIfPossible(PrimitiveMqlSchema primitiveMqlSchema, SchemaType newType) {
        SchemaType primitiveType = primitiveMqlSchema.getSchemaType();
        if (primitiveType.isNumeric() && newType.isNumeric()) {
            return MqlSchemaUtils.arithmeticOp(primitiveType, newType);
        }
        return null;
    }

    /**
     * True only for two different types where neither is NULL. A NULL next to any type, or a type
     * next to itself, gives false.
     */
    protected boolean isMultiChoicePrimitive(PrimitiveMqlSchema primitiveMqlSchema, SchemaType newType) {
        SchemaType primitiveType = primitiveMqlSchema.getSchemaType();
        return primitiveType != newType && !primitiveType.isNull() && !newType.isNull();
    }

    public void enterPrimitive(SchemaType type) {
        PrimitiveMqlSchema primitiveMqlSchema = null;
        // A top-level primitive always replaces rootSchema.
        if (currentSchema == null) {
            primitiveMqlSchema = new PrimitiveMqlSchema(type);
            rootSchema = newInternalSchema(primitiveMqlSchema);
        } else if (currentSchema.isField()) {
            MqlSchemaField field = currentSchema.getField();
            if (field.hasSchema()) {
                MqlSchema fieldSchema = field.getSchema();
                // A field already holding a record, array or other non-primitive schema cannot
                // take a primitive here.
                if (!fieldSchema.getSchemaType().isPrimitive()) {
                    primitiveMqlSchema = rejected(new PrimitiveMqlSchema(type), "MqlSchema.invalid");
                } else if (fieldSchema.getSchemaType() == SchemaType.NULL) {
                    primitiveMqlSchema = new PrimitiveMqlSchema(type);
                    field.setSchema(primitiveMqlSchema);
                    field.setOptional(true);
                } else {
                    PrimitiveMqlSchema fieldPrimitiveMqlSchema = (PrimitiveMqlSchema) fieldSchema;
                    // Two numeric types combine through arithmeticOp into a new schema when that
                    // widens the type. Two distinct non-null types cannot be held and are
                    // rejected. Otherwise the existing schema is kept (with its decimal scale).
                    // That covers the same type, or a NULL arriving at a typed field, which leaves
                    // the field's optional flag unchanged.
                    SchemaType updatedType = updatePrimitiveTypeIfPossible(fieldPrimitiveMqlSchema, type);
                    // A new schema is built only when the combined type differs from the current
                    // one; an equal result keeps the existing schema object.
                    if (updatedType != null && updatedType != fieldPrimitiveMqlSchema.getSchemaType()) {
                        fieldPrimitiveMqlSchema = new PrimitiveMqlSchema(updatedType);
                    } else if (updatedType == null && isMultiChoicePrimitive(fieldPrimitiveMqlSchema, type)) {
                        fieldPrimitiveMqlSchema = rejected(new PrimitiveMqlSchema(type), "MqlSchema.unsupported");
                    }
                    primitiveMqlSchema = fieldPrimitiveMqlSchema;
                    // When rejected set a merge target, the field keeps its old schema and the
                    // detached primitive reaches it only through the merge at exit. Otherwise the
                    // widened or existing schema is written back.
                    if (nextMergeTarget == null) {
                        field.setSchema(primitiveMqlSchema);
                    }
                }
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                field.setSchema(primitiveMqlSchema);
            }
        } else if (currentSchema.isArray()) {
            ArrayMqlSchema parentArrayMqlSchema = currentSchema.getArray();
            // Unlike fields, array items get no numeric widening and no NULL handling. Any type
            // that differs from the existing item type, including NULL, is rejected as
            // unsupported.
            if (parentArrayMqlSchema.hasItemSchema()) {
                MqlSchema itemSchema = parentArrayMqlSchema.getItemSchema();
                if (!itemSchema.getSchemaType().isPrimitive()) {
                    primitiveMqlSchema = rejected(new PrimitiveMqlSchema(type), "MqlSchema.invalid");
                } else if (itemSchema.getSchemaType() != type) {
                    primitiveMqlSchema = rejected(new PrimitiveMqlSchema(type), "MqlSchema.unsupported");
                } else {
                    primitiveMqlSchema = (PrimitiveMqlSchema) itemSchema;
                }
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                parentArrayMqlSchema.setItemSchema(primitiveMqlSchema);
            }
        } else if (currentSchema.isAlternative()) {
            // Alternatives accept only the exact existing type. A mismatch of any kind is reported
            // as unsupported, with no separate check for non-primitive schemas.
            MqlSchemaAlternative alternative = currentSchema.getAlternative();
            if (alternative.hasSchema()) {
                MqlSchema alternativeSchema = alternative.getSchema();
                if (alternativeSchema.getSchemaType() != type) {
                    primitiveMqlSchema = rejected(new PrimitiveMqlSchema(type), "MqlSchema.unsupported");
                } else {
                    primitiveMqlSchema = (PrimitiveMqlSchema) alternativeSchema;
                }
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                alternative.setSchema(primitiveMqlSchema);
            }
        } else if (currentSchema.isEnum()) {
            // Under an enum the primitive sets the symbol type. Errors here throw directly in
            // every mode, because no merge target exists for a symbol schema.
            EnumMqlSchema enumSchema = currentSchema.getEnum();
            if (enumSchema.hasSymbolSchema()) {
                MqlSchema symbolSchema = enumSchema.getSymbolSchema();
                if (!symbolSchema.getSchemaType().isPrimitive()) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
                }
                PrimitiveMqlSchema symbolPrimitiveMqlSchema = (PrimitiveMqlSchema) symbolSchema;
                SchemaType updatedType = updatePrimitiveTypeIfPossible(symbolPrimitiveMqlSchema, type);
                // Unlike the field branch, any non-null combined type builds a new schema, even
                // when it equals the current type.
                if (updatedType != null) {
                    symbolPrimitiveMqlSchema = new PrimitiveMqlSchema(updatedType);
                } else if (isMultiChoicePrimitive(symbolPrimitiveMqlSchema, type)) {
                    throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
                }
                primitiveMqlSchema = symbolPrimitiveMqlSchema;
                enumSchema.setSymbolSchema(primitiveMqlSchema);
            } else {
                primitiveMqlSchema = new PrimitiveMqlSchema(type);
                enumSchema.setSymbolSchema(primitiveMqlSchema);
            }
        } else {
            // A primitive cannot open directly under a record or a choice; it needs a field, array
            // item, alternative or enum.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(primitiveMqlSchema);
    }

    public PrimitiveMqlSchema exitPrimitive() {
        if (!currentSchema.isPrimitive()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getPrimitive();
    }

    /**
     * Closes the primitive entered for the value and returns the schema of that value in its slot.
     */
    public MqlSchema exitPrimitive(Object value) {
        // Derives the type from this value to look up the merged schema, so it should be the value
        // given to enterPrimitive.
        return exitPrimitive(getPrimitiveType(value));
    }

    /**
     * Closes the primitive entered for the type and returns the schema of that type in its slot:
     * after a merge in FULL mode it is taken from the merged schema (the alternative of that type
     * when the slot became a choice).
     */
    public MqlSchema exitPrimitive(SchemaType type) {
        // lastMergeTarget is set by this exit and overwritten by the next one, so it must be read
        // right after it.
        PrimitiveMqlSchema primitiveMqlSchema = exitPrimitive();
        if (lastMergeTarget != null) {
            // Looks for a schema of the requested type in the slot's last schema after the merge.
            // If none matches, or no merge took place, the primitive node itself is returned.
            MqlSchema mergedSchema = MqlSchemaUtils.getSchemaWithType(lastMergeTarget.getLastSchema(), type);
            if (mergedSchema != null) {
                return mergedSchema;
            }
        }
        return primitiveMqlSchema;
    }

    /**
     * Enters and exits a leaf primitive in one call, returning the schema as it stands in the
     * slot.
     */
    public MqlSchema visitPrimitive(SchemaType type) {
        enterPrimitive(type);
        return exitPrimitive(type);
    }

    /**
     * Adds a reference to the schema registered under the id.
     */
    public MqlSchema visitRef(String refId) {
        return visitSchema(new RefMqlSchema(context, refId));
    }

    /**
     * Handled like any ready-made schema through enterSchema, so it obeys the same exact-type
     * matching against an occupied slot.
     */
    public MqlSchema visitUnknown() {
        return visitSchema(new UnknownMqlSchema());
    }

    public void enterChoice() {
        ChoiceMqlSchema choiceSchema = null;
        // A top-level choice always replaces rootSchema.
        if (currentSchema == null) {
            choiceSchema = new ChoiceMqlSchema();
            rootSchema = newInternalSchema(choiceSchema);
        } else if (currentSchema.isField()) {
            choiceSchema = getAndSetChoiceSchema(currentSchema.getField());
        } else if (currentSchema.isArray()) {
            choiceSchema = getAndSetChoiceSchema(currentSchema.getArray());
        } else if (currentSchema.isAlternative()) {
            choiceSchema = getAndSetChoiceSchema(currentSchema.getAlternative());
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(choiceSchema);
    }

    public ChoiceMqlSchema exitChoice() {
        if (!currentSchema.isChoice()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getChoice();
    }

    public void enterAlternative(int index) {
        // Alternatives may only be entered while a choice is the open node.
        if (currentSchema == null || !currentSchema.isChoice()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        ChoiceMqlSchema choiceMqlSchema = currentSchema.getChoice();
        // Alternatives are keyed by index, so entering an index again reuses it and its schema
        // instead of adding another.
        MqlSchemaAlternative alternative = choiceMqlSchema.getAlternative(index);
        if (alternative == null) {
            alternative = new MqlSchemaAlternative(index);
            choiceMqlSchema.addAlternative(alternative);
        }
        // Pushes a null merge target, because alternatives themselves are never detached.
        afterEnterAlternative(alternative);
    }

    public MqlSchemaAlternative exitAlternative() {
        if (!currentSchema.isAlternative()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        return afterExit().getAlternative();
    }

    /**
     * Places a schema built by the caller. Unlike getAndSetSchema, a slot holding NULL is not
     * replaced: any differing type, NULL included, goes to rejected as unsupported. When the types
     * match, the existing schema is kept and the given one is dropped.
     */
    public void enterSchema(MqlSchema schema) {
        MqlSchema mqlSchema = null;
        if (this.currentSchema == null) {
            mqlSchema = schema;
            this.rootSchema = newInternalSchema(mqlSchema);
        } else if (currentSchema.isField()) {
            MqlSchemaField field = currentSchema.getField();
            if (field.hasSchema()) {
                MqlSchema fieldSchema = field.getSchema();
                if (fieldSchema.getSchemaType() != schema.getSchemaType()) {
                    mqlSchema = rejected(schema, "MqlSchema.unsupported");
                } else {
                    mqlSchema = fieldSchema;
                }
            } else {
                mqlSchema = schema;
                field.setSchema(mqlSchema);
            }
        } else if (currentSchema.isArray()) {
            ArrayMqlSchema parentArrayMqlSchema = currentSchema.getArray();
            if (parentArrayMqlSchema.hasItemSchema()) {
                MqlSchema itemSchema = parentArrayMqlSchema.getItemSchema();
                if (itemSchema.getSchemaType() != schema.getSchemaType()) {
                    mqlSchema = rejected(schema, "MqlSchema.unsupported");
                } else {
                    mqlSchema = itemSchema;
                }
            } else {
                mqlSchema = schema;
                parentArrayMqlSchema.setItemSchema(mqlSchema);
            }
        } else if (currentSchema.isAlternative()) {
            MqlSchemaAlternative alternative = currentSchema.getAlternative();
            if (alternative.hasSchema()) {
                MqlSchema alternativeSchema = alternative.getSchema();
                if (alternativeSchema.getSchemaType() != schema.getSchemaType()) {
                    mqlSchema = rejected(schema, "MqlSchema.unsupported");
                } else {
                    mqlSchema = alternativeSchema;
                }
            } else {
                mqlSchema = schema;
                alternative.setSchema(mqlSchema);
            }
        } else {
            // A ready schema cannot open directly under a record, choice, enum or primitive.
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
        }
        afterEnterSchema(mqlSchema);
    }

    /**
     * Closes whatever node is open without checking its kind. A node must be open, since afterExit
     * then returns null and getSchema would be called on it.
     */
    public MqlSchema exitSchema() {
        return afterExit().getSchema();
    }

    /**
     * Enter followed by exit, so the returned schema is the one resolved for the slot, which may
     * be an existing schema of the same type rather than the argument.
     */
    public MqlSchema visitSchema(MqlSchema schema) {
        enterSchema(schema);
        return exitSchema();
    }

    private void afterEnterSchema(MqlSchema mqlSchema) {
        if (currentSchema != null) {
            // The parent is pushed before currentSchema is replaced. That keeps mergeTargetStack
            // one entry longer than schemaStack whenever a node is open.
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(mqlSchema);
        // Clearing nextMergeTarget after the push ties each rejection to exactly the one node
        // entered next.
        mergeTargetStack.push(nextMergeTarget);
        nextMergeTarget = null;
    }

    /**
     * Leaves nextMergeTarget alone; fields are created or reused but never rejected.
     */
    private void afterEnterField(MqlSchemaField field) {
        if (currentSchema != null) {
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(field);
        mergeTargetStack.push(null);
    }

    private void afterEnterAlternative(MqlSchemaAlternative alternative) {
        if (currentSchema != null) {
            schemaStack.push(currentSchema);
        }
        currentSchema = newInternalSchema(alternative);
        mergeTargetStack.push(null);
    }

    private InternalMqlSchema afterExit() {
        InternalMqlSchema internalSchema = currentSchema;
        // Restores the parent as the open node before merging, so the merge target, which was the
        // parent slot at rejection time, is again the open node.
        if (schemaStack.isEmpty()) {
            currentSchema = null;
        } else {
            currentSchema = schemaStack.pop();
        }
        // A schema built apart is merged into its slot now that it is complete.
        lastMergeTarget = mergeTargetStack.isEmpty() ? null : mergeTargetStack.pop();
        // Example: field "a" holds a primitive and FULL mode is on. enterRecord under "a" gets a
        // detached record and target "a". Its fields are built inside that record, and exitRecord
        // merges the whole record into "a" here.
        if (lastMergeTarget != null) {
            lastMergeTarget.updateSchema(internalSchema.getSchema(), getMergeStrategy());
        }
        // Returns the exited node itself, which for a rejected entry is the detached schema, not
        // the merged slot.
        return internalSchema;
    }

    /**
     * Each enter makes a fresh wrapper, so wrappers are never shared between visits, while the
     * schemas inside them are reused.
     */
    private InternalMqlSchema newInternalSchema(MqlSchema schema) {
        return new InternalMqlSchema(schema);
    }

    private InternalMqlSchema newInternalSchema(MqlSchemaField field) {
        return new InternalMqlSchema(field);
    }

    private InternalMqlSchema newInternalSchema(MqlSchemaAlternative alternative) {
        return new InternalMqlSchema(alternative);
    }

}
