/*
 * Resolves MQL input paths and source expressions to schemas while a query is interpreted, using a
 * chain of nested scopes. Each context holds a schema plus an optional alias, parent, join context
 * and group-by state. FROM, UNNEST and JOIN build new contexts around an array item schema, while
 * GROUP BY changes this context and returns it. The path-based get tries, in order, variables, the
 * group-as name, the group-iteration alias, the group key alias, the join schema, the own schema
 * and then the parent. The schema-based get walks the path one segment at a time, and next cuts
 * off the consumed segment before recursing.
 */
package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public class InputSchemaContext {
    private MqlInterpreterContext interpreterContext;

    /**
     * Scope consulted when a path does not resolve locally; null for a root context built from an
     * interpreter context.
     */
    private InputSchemaContext parentContext;

    private MqlSchema mqlSchema;

    private String alias;

    /**
     * Joined side of a JOIN; path lookups try it before this context's own schema, so its fields
     * win when both sides have the same name.
     */
    private InputSchemaContext joinSchemaContext;

    /**
     * False only for the two-argument constructor; only then can the schema-based get return a
     * schema whose full path exactly matches the path.
     */
    private boolean streamContext;

    /**
     * Set by enterGroupByContext from the key expression's type and returned when a path equals
     * groupKeyAlias.
     */
    private MqlSchema groupKeySchema;

    /**
     * Array whose item is the current schema, or the master/join mix record; built only when a
     * group-as name is given.
     */
    private MqlSchema groupSchema;

    private String groupKeyAlias;

    private String groupAs;

    /**
     * True for the context that iterates the group-as array; lookups then send alias-prefixed
     * paths to the parent.
     */
    private boolean groupIteratingContext = false;

    /**
     * Root-style context without an alias; the only constructor that leaves streamContext false.
     */
    public InputSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema) {
        this.interpreterContext = interpreterContext;
        this.mqlSchema = mqlSchema;
        streamContext = false;
    }

    public InputSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema, String alias) {
        this.interpreterContext = interpreterContext;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        streamContext = true;
    }

    /**
     * Child scope that shares the parent's interpreter context and falls back to the parent in
     * lookups.
     */
    public InputSchemaContext(InputSchemaContext parent, MqlSchema mqlSchema, String alias) {
        this.interpreterContext = parent.getInterpreterContext();
        this.parentContext = parent;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        streamContext = true;
    }

    /**
     * Child scope created by enterArrayContextWithGroupAs with the group-iterating flag set.
     */
    public InputSchemaContext(InputSchemaContext parent, MqlSchema mqlSchema, String alias, boolean groupIteratingContext) {
        this.interpreterContext = parent.getInterpreterContext();
        this.parentContext = parent;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        this.groupIteratingContext = groupIteratingContext;
        streamContext = true;
    }

    /**
     * Combines a master and a join context; it takes the master's parent, schema and alias, so it
     * sits beside the master rather than below it.
     */
    public InputSchemaContext(InputSchemaContext masterContext, InputSchemaContext joinContext) {
        this.interpreterContext = masterContext.getInterpreterContext();
        this.parentContext = masterContext.getParentContext();
        this.mqlSchema = masterContext.getMqlSchema();
        this.alias = masterContext.getAlias();
        joinSchemaContext = joinContext;
        streamContext = true;
    }

    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    protected DslContent getDslContent() {
        return interpreterContext.getDslContent();
    }

    public boolean hasParentContext() {
        return parentContext != null;
    }

    public InputSchemaContext getParentContext() {
        return parentContext;
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasJoinSchemaContext() {
        return joinSchemaContext != null;
    }

    public InputSchemaContext getJoinSchemaContext() {
        return joinSchemaContext;
    }

    public boolean isGroupIteratingContext() {
        return groupIteratingContext;
    }

    public boolean hasGroupAs() {
        return groupAs != null;
    }

    /**
     * Resolves the source to an array and returns a child scope over its item schema; a
     * DSLException gets the source node's range and goes to fatal, and null is returned if fatal
     * returns.
     */
    public InputSchemaContext enterFromContext(ELNode sourceNode, String sourcePath, String alias) {
        InputSchemaContext fromContext = null;
        try {
            fromContext = enterArrayContext(sourceNode, sourcePath, alias);
        } catch (DSLException e) {
            e.updateRange(sourceNode);
            interpreterContext.fatal(e);
        }
        return fromContext;
    }

    /**
     * Same resolution and error handling as enterFromContext.
     */
    public InputSchemaContext enterUnnestContext(ELNode sourceNode, String sourcePath, String alias) {
        InputSchemaContext unnestContext = null;
        try {
            unnestContext = enterArrayContext(sourceNode, sourcePath, alias);
        } catch (DSLException e) {
            e.updateRange(sourceNode);
            interpreterContext.fatal(e);
        }
        return unnestContext;
    }

    /**
     * Types the source expression with an evaluator that looks paths up through this context; a
     * non-array result, or a map, becomes the item schema of a new array.
     */
    private ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode) {
        ArrayMqlSchema arraySchema = null;

        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);

        evalType.setDslContent(interpreterContext.getDslContent());
        MqlSchema sourceSchema = sourceNode.accept(evalType);
        if (isArrayNotMap(sourceSchema)) {
            arraySchema = (ArrayMqlSchema) sourceSchema;
        } else {
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(sourceSchema);
        }
        return arraySchema;
    }

    /**
     * A null path falls back to evaluating the node. Paths starting with "$" go through the
     * variable schema; other paths try the join context and then this context. Ending up at the
     * throw means no schema was found.
     */
    private ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode, String sourcePath) {
        MqlSchema schema = null;
        if (sourcePath == null) {
            return getArrayMqlSchema(sourceNode);
        } else {
            if (startsWithVariable(sourcePath)) {
                MqlSchema schemaFromVar = getSchemaFromVariable(sourcePath);
                if (schemaFromVar != null) {
                    return getArrayMqlSchema(schemaFromVar);
                }
            } else {
                if (this.hasJoinSchemaContext()) {
                    try {
                        // A join miss is swallowed so the own schema still gets a chance.
                        schema = getJoinSchemaContext().get(sourcePath);
                    } catch (MqlSchemaException e) {
                        schema = null;
                    }
                    if (schema != null) {
                        return getArrayMqlSchema(schema);
                    }
                }
                schema = get(sourcePath);
                if (schema != null) {
                    return getArrayMqlSchema(schema);
                }
            }
        }
        throw new MqlSchemaException(
                Messages.getMessage("MqlSchema.incompatiblePathAndSchema", sourcePath, MqlSchema.SchemaType.ARRAY));
    }

    /**
     * For a choice, the first alternative that is a non-map array is used; for example, a choice
     * of a record and an array yields that array. Anything else is wrapped.
     */
    private ArrayMqlSchema getArrayMqlSchema(MqlSchema schema) {
        ArrayMqlSchema arraySchema = null;
        if (isArrayNotMap(schema)) {
            arraySchema = (ArrayMqlSchema) schema;
        } else if (schema.getSchemaType() == SchemaType.CHOICE) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) schema;
            for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                MqlSchema altSchema = alternative.getSchema();
                if (isArrayNotMap(altSchema)) {
                    arraySchema = (ArrayMqlSchema) altSchema;
                    break;
                }
            }
        }
        // Not an array: wrap the schema as the item of a new array
        if (arraySchema == null) {
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(schema);
        }

        return arraySchema;
    }

    private boolean isArrayNotMap(MqlSchema schema) {
        // Array schemas that MqlSchemaUtils.isMap reports as maps count as non-arrays here, so
        // they are wrapped instead of being unpacked.
        return (schema.getSchemaType() == SchemaType.ARRAY) && !MqlSchemaUtils.isMap(schema, true);
    }

    private InputSchemaContext enterArrayContext(ELNode sourceNode, String sourcePath, String alias) {
        // The group-as name is not a field of any schema, so paths whose first segment is that
        // name are resolved against groupSchema instead.
        if (groupAs != null && sourcePath != null && MqlUtils.isFirstSegmentOf(groupAs, sourcePath)) {
            return enterArrayContextWithGroupAs(sourcePath, alias);
        }
        ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);
        String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
        return new InputSchemaContext(this, arrayMqlSchema.getItemSchema(), theAlias);
    }

    private InputSchemaContext enterArrayContextWithGroupAs(String sourcePath, String alias) {
        // Full paths are built on the item schema obtained through copy(), rooted at the group-as
        // name.
        MqlSchema groupItemSchema = groupSchema.getItemSchema().copy();
        MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
        pathBuilder.buildFullPaths(groupItemSchema, groupAs);
        // The exact group name iterates the group itself, and the new context is flagged as
        // group-iterating.
        if (groupAs.equals(sourcePath)) {
            String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, (ArrayMqlSchema) groupSchema);
            return new InputSchemaContext(this, groupItemSchema, theAlias, true);
        } else {
            MqlSchema mqlSchema = null;
            // Positions greater than 0 mean a non-empty name comes before the separator. "g.items"
            // gives "items" looked up in the group item. "g[0].items" (bracket before dot) and
            // "g[0]" give "[0].items" and "[0]", which are looked up from the group array itself.
            int nextOpeningSqBracketIndex = sourcePath.indexOf("[");
            int nextDotIndex = sourcePath.indexOf(".");
            if (nextDotIndex > 0) {
                if (nextOpeningSqBracketIndex > 0 && nextOpeningSqBracketIndex < nextDotIndex) {
                    String relativePath = sourcePath.substring(nextOpeningSqBracketIndex);
                    mqlSchema = get(groupSchema, null, relativePath);
                } else {
                    String relativePath = sourcePath.substring(nextDotIndex + 1);
                    mqlSchema = get(groupItemSchema, null, relativePath);
                }
            } else if (nextOpeningSqBracketIndex > 0) {
                String relativePath = sourcePath.substring(nextOpeningSqBracketIndex);
                mqlSchema = get(groupSchema, null, relativePath);
            }
            if (mqlSchema != null) {
                ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(mqlSchema);
                String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
                return new InputSchemaContext(this, arrayMqlSchema.getItemSchema(), theAlias);
            } else {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", sourcePath), getDslContent(), null);
            }
        }
    }

    /**
     * The join source is resolved in this context, wrapped in a parentless aliased context, and
     * then combined with this master context through the two-context constructor. Errors are
     * handled as in enterFromContext.
     */
    public InputSchemaContext enterJoinContext(ELNode sourceNode, String sourcePath, String alias) {
        InputSchemaContext joinContext = null;
        try {
            ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);
            String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
            InputSchemaContext joinCtx = new InputSchemaContext(interpreterContext, arrayMqlSchema.getItemSchema(), theAlias);
            joinContext = new InputSchemaContext(this, joinCtx);
        } catch (DSLException e) {
            e.updateRange(sourceNode);
            interpreterContext.fatal(e);
        }
        return joinContext;
    }

    /**
     * Mutates and returns this context. The key is typed before groupKeyAlias and groupAs are
     * assigned, so lookups made during key evaluation see the previous group state.
     */
    public InputSchemaContext enterGroupByContext(ELNode groupByExpr, String alias, String groupAs) {
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);

        evalType.setDslContent(interpreterContext.getDslContent());
        groupKeySchema = groupByExpr.accept(evalType);
        if (groupAs != null) {
            groupSchema = buildGroupSchema();
        }
        groupKeyAlias = alias;
        this.groupAs = groupAs;

        return this;
    }

    /**
     * A joined context groups a record that holds both sides; otherwise the group items have this
     * context's own schema.
     */
    private MqlSchema buildGroupSchema() {
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        if (hasJoinSchemaContext()) {
            RecordMqlSchema mixedRecordSchema = buildMasterJoinMixSchema(this, joinSchemaContext);
            arrayMqlSchema.setItemSchema(mixedRecordSchema);
        } else {
            arrayMqlSchema.setItemSchema(this.getMqlSchema());
        }
        return arrayMqlSchema;
    }

    private RecordMqlSchema buildMasterJoinMixSchema(InputSchemaContext masterCtx, InputSchemaContext joinCtx) {
        // Both aliases are required because they become the field names. Master alias "o" and join
        // alias "c" give a record {o: master schema, c: join schema}.
        if (masterCtx.hasAlias() && joinCtx.hasAlias()) {
            RecordMqlSchema mixedRecordSchema = new RecordMqlSchema(interpreterContext);
            mixedRecordSchema.addField(masterCtx.getAlias(), null, masterCtx.getMqlSchema(), true);
            String joinAlias = joinCtx.getAlias();
            mixedRecordSchema.addField(joinAlias, null, joinCtx.getMqlSchema(), true);
            return mixedRecordSchema;
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.aliasesNeeded"));
        }
    }

    protected boolean startsWithVariable(String path) {
        // Variable references are recognised only by a leading "$".
        return path.startsWith("$");
    }

    /**
     * Splits at the first dot: "$v.a.b" looks up variable "$v" and then resolves "a.b" inside it
     * without an alias. With no dot, the whole path is the variable name. An unknown variable
     * yields null.
     */
    protected MqlSchema getSchemaFromVariable(String path) {
        MqlSchema variableSchema = null;
        String relativePath = path;
        int nextDotIndex = relativePath.indexOf(".");
        String variable = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        variableSchema = interpreterContext.getVariableSchema(variable, this);
        if (variableSchema != null && nextDotIndex > 0) {
            relativePath = relativePath.substring(nextDotIndex + 1);
            return get(variableSchema, null, relativePath);
        }
        return variableSchema;
    }

    /**
     * Public entry point. It throws MqlSchemaException when the path cannot be resolved in this
     * scope chain.
     */
    public MqlSchema getSchema(String path) {
        return get(path);
    }

    private MqlSchema get(String path) throws MqlSchemaException {
        String relativePath = path;

        if (startsWithVariable(relativePath)) {
            // An unresolved variable does not fail here; the path continues through the normal
            // lookup.
            MqlSchema schemaFromVar = getSchemaFromVariable(relativePath);
            if (schemaFromVar != null) {
                return schemaFromVar;
            }
        }
        // Group-name paths: "g" returns groupSchema and "g[0]" returns its item. "g[0].x" drops
        // the "g[0]" segment, so "x" resolves in this context. "g[0][1]" continues with "[1]".
        // "g.x" has no index and is rejected.
        if (groupAs != null && MqlUtils.isFirstSegmentOf(groupAs, relativePath)) {
            int nextDotIndex = relativePath.indexOf(".");
            String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
            int nextOpeningSqBracketIndex = segment.indexOf("[");
            if (nextOpeningSqBracketIndex > 0) {
                // The search starts after the first bracket to detect a second index in the same
                // segment.
                nextOpeningSqBracketIndex = segment.indexOf("[", nextOpeningSqBracketIndex + 1);
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                    return get(relativePath);
                } else if (nextDotIndex > 0) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                    return get(relativePath);
                } else {
                    return groupSchema.getItemSchema();
                }
            } else if (groupAs.equals(relativePath)) {
                return groupSchema;
            } else {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), getDslContent(), null);
            }
        }
        // In a group-iterating context the alias alone is the item schema. "a.x" with alias "a"
        // asks the parent for "x". If the first segment is not exactly the alias, the path goes to
        // the parent unchanged.
        if (isGroupIteratingContext() && alias != null && MqlUtils.pathStartsWith(relativePath, alias)) {
            int nextDotIndex = relativePath.indexOf(".");
            if (nextDotIndex > 0) {
                String segment = relativePath.substring(0, nextDotIndex);
                if (alias.equals(segment)) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                }
            } else {
                if (alias.equals(relativePath)) {
                    return getMqlSchema();
                }
            }
            InputSchemaContext parentCtx = getParentContext();
            return parentCtx.getSchema(relativePath);
        }
        // The group key alias resolves to the key expression's schema, not to a field.
        if (groupKeyAlias != null && groupKeyAlias.equals(relativePath)) {
            return groupKeySchema;
        }
        InputSchemaContext inSchCtx = this;
        boolean found = false;
        MqlSchema mqlSchema = null;
        if (inSchCtx.hasJoinSchemaContext()) {
            InputSchemaContext joinSchCtx = inSchCtx.getJoinSchemaContext();
            try {
                // Join misses are swallowed so the own schema is tried next.
                mqlSchema = get(joinSchCtx.getMqlSchema(), joinSchCtx.getAlias(), relativePath);
                found = true;
            } catch (MqlSchemaException e) {
                found = false;
            } // so just ignore
        }
        if (!found) {
            try {
                mqlSchema = get(inSchCtx.getMqlSchema(), inSchCtx.getAlias(), relativePath);
                found = true;
            } catch (MqlSchemaException e) {
                found = false;
            } // so just ignore
        }

        // Only one step up is taken here; the parent's get continues further up the chain itself.
        if (!found && inSchCtx.hasParentContext()) {
            inSchCtx = inSchCtx.getParentContext();
            try {
                mqlSchema = inSchCtx.get(relativePath);
                found = true;
            } catch (MqlSchemaException e) {
                found = false;
            } // so just ignore
        }
        // The message depends on the scope. A nested context with a full path reports the path in
        // context, or in group-by when group state is set. A root context, or one without a full
        // path, gets the root message.
        if (!found) {
            String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path);
            SchemaPath fullPath = getMqlSchema().getFullPath();
            if (hasParentContext() && fullPath != null) {
                if (!hasGroupAs() && !isGroupIteratingContext()) {
                    errorMsg = Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString());
                } else {
                    errorMsg = Messages.getMessage("MqlSchema.invalidPathInGroupBy", path, fullPath.toString());
                }
            } else {
                errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
            }
            throw new MqlSchemaException(errorMsg);
        }
        return mqlSchema;
    }

    /**
     * Walks a path through a schema. A full path can short-circuit: in a non-stream context an
     * exact match returns the schema, and when the full path is a root of the path, only the
     * remainder is resolved.
     */
    private MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath) throws MqlSchemaException {
        SchemaPath fullPath = mqlSchema.getFullPath();
        if (fullPath != null) {
            if (!streamContext && fullPath.matches(relativePath)) {
                return mqlSchema;
            } else if (!fullPath.matches(relativePath) && (fullPath.isRootOf(relativePath))) {
                return get(mqlSchema, alias, fullPath.getRelativePath(relativePath));
            }
        }
        MqlSchema currentMqlSchema = mqlSchema;
        int nextDotIndex = relativePath.indexOf(".");
        // The segment is the text up to the first dot and may still carry bracket indexes.
        String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        int nextOpeningSqBracketIndex = segment.indexOf("[");
        // An index step. The next "[" after the closing bracket marks a chained index: "[0][1].x"
        // continues with "[1].x", while "[0].x" continues after the dot with "x".
        if (nextOpeningSqBracketIndex == 0) {
            int nextClosingSqBracketIndex = segment.indexOf("]");
            nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
            // Arrays step into their item or value schema. For a choice, array alternatives are
            // tried in order and the first that resolves the rest wins.
            if (currentMqlSchema.getSchemaType() == SchemaType.ARRAY) {
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) currentMqlSchema;
                MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
                return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
            } else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                    MqlSchema altSchema = alternative.getSchema();
                    if (altSchema.getSchemaType() == SchemaType.ARRAY) {
                        ArrayMqlSchema arraySchema = (ArrayMqlSchema) altSchema;
                        MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
                        try {
                            return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                        } catch (MqlSchemaException e) {
                            // ignore it
                        }
                    }
                }
            }
        } else {
            // The index is stripped from the name: "items[0]" gives "items", and the bracket
            // position is kept so next continues with "[0]".
            segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;

            // A segment equal to the alias consumes no schema level, so with alias "o" the path
            // "o.x" resolves "x" in the same schema.
            if (alias != null && alias.equals(segment)) {
                return next(currentMqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
            }

            // "entry" steps from a map into its entries array, or into the first map alternative
            // of a choice that resolves. Otherwise "entry" is tried as an ordinary field name
            // below.
            if ("entry".equals(segment)) {
                if (MqlSchemaUtils.isMap(currentMqlSchema, true)) {
                    ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) currentMqlSchema);
                    return next(mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                } else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
                    ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                    for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                        MqlSchema altSchema = alternative.getSchema();
                        if (MqlSchemaUtils.isMap(altSchema, true)) {
                            ArrayMqlSchema mapAltSchema = (ArrayMqlSchema) altSchema;
                            try {
                                ArrayMqlSchema mapEntries = MqlSchemaUtils.getMapEntriesSchema(mapAltSchema);
                                return next(mapEntries, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                            } catch (MqlSchemaException e) {
                                // ignore it
                            }
                        }
                    }
                }
            }

            if (currentMqlSchema.getSchemaType() == SchemaType.RECORD) {
                RecordMqlSchema recordMqlSchema = (RecordMqlSchema) currentMqlSchema;
                // A missing field does not throw here; it falls through to the group fallback or
                // the error at the end.
                MqlSchemaField field = recordMqlSchema.getField(segment);
                if (field != null) {
                    return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                }
            } else if (currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                // An alternative selector picks one branch by index, and an out-of-range index
                // fails at once. Without a selector, record alternatives are tried in order and
                // the first one whose field resolves the rest wins.
                if (MqlUtils.isAlternative(segment)) {
                    int altIndex = MqlUtils.getAlternativeIndex(segment);
                    if (choiceSchema.isValidAlternativeIndex(altIndex)) {
                        return next(choiceSchema.getAlternative(altIndex).getSchema(), nextOpeningSqBracketIndex, nextDotIndex,
                                relativePath);
                    } else {
                        throw new MqlSchemaException(
                                Messages.getMessage("MqlSchema.invalidAlternativeIndex", relativePath));
                    }
                } else {
                    for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                        MqlSchema altSchema = alternative.getSchema();
                        if (altSchema.getSchemaType() == SchemaType.RECORD) {
                            RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                            MqlSchemaField field = recordAltSchema.getField(segment);
                            if (field != null) {
                                try {
                                    return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                                } catch (MqlSchemaException e) {
                                    // ignore it
                                }
                            }
                        }
                    }
                }
            }
        }
        // In group contexts, a path prefixed with the parent's alias is resolved in the parent;
        // any other unresolved path is an error.
        if ((hasGroupAs() || isGroupIteratingContext()) && getParentContext().hasAlias()
                && MqlUtils.pathStartsWith(relativePath, getParentContext().getAlias())) {
            return getParentContext().get(relativePath);
        } else {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", relativePath));
        }
    }

    /**
     * Consumes the current segment. A bracket takes precedence and is kept, so "items[0].x"
     * continues with "[0].x"; otherwise the text after the dot is used. With neither, the path has
     * ended and the given schema is the result.
     */
    private MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, String relativePath) {
        if (nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
            String path = relativePath;
            if (nextOpeningSqBracketIndex > 0) {
                path = path.substring(nextOpeningSqBracketIndex);
            } else {
                path = path.substring(nextDotIndex + 1);
            }
            MqlSchema schema = null;
            try {
                schema = get(mqlSchema, null, path);
                return schema;
            } catch (MqlSchemaException e) {
                // A failure below is retried in the parent for group contexts when the remaining
                // path begins with the parent's alias; otherwise the original exception is
                // rethrown.
                if ((hasGroupAs() || isGroupIteratingContext()) && getParentContext().hasAlias()
                        && MqlUtils.pathStartsWith(path, getParentContext().getAlias())) {
                    return getParentContext().get(path);
                } else {
                    throw e;
                }
            }
        } else {
            return mqlSchema;
        }
    }
}
