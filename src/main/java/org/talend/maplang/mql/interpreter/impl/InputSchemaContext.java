/*
 * Resolves the schema that an input path refers to within a tree of nested scopes. Each context
 * holds the schema of the current item, an optional alias, a parent link, an optional join side,
 * group-by state and optional call parameters. New scopes are entered for from, unnest, join and
 * parameterized-with calls, while enterGroupByContext changes the current context in place.
 * get(String) tries variables, parameters, groupAs, the group-iterating alias, group keys, the
 * join side, the own schema and then the parent. get(MqlSchema, String, String) and next walk a
 * path segment by segment. Failures are raised as MqlSchemaException, which many callers catch to
 * try another route.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.parser.MqlUtils;
import org.talend.maplang.mql.parser.model.GroupByKey;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaPathBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.schema.SchemaPath;

/**
 * Every context except one built by the first two constructors has a parent. Lookups climb from a
 * child to its ancestors, so an inner scope can still name fields of an outer one.
 */
public class InputSchemaContext implements org.talend.maplang.mql.schema.context.InputSchemaContext {
	// invariant : not null
    private MqlInterpreterContext interpreterContext;
    // invariant : null for root node
    private InputSchemaContext parentContext;
    /**
     * The schema of one item of the iterated source. For a parameterized-with call context it is
     * instead a record with one field per parameter.
     */
    private MqlSchema mqlSchema;
    /**
     * The name by which paths address the current item. It is null for contexts built by the
     * two-argument constructor and for parameterized-with call contexts.
     */
    private String alias;
    /**
     * The join side, set only by the master/join constructor. Lookups try it before the master
     * schema.
     */
    private InputSchemaContext joinSchemaContext;
    /**
     * False only for the two-argument constructor. It matters in get(MqlSchema, String, String): a
     * path equal to the full path returns the schema directly only when this is false, because in
     * stream contexts the full path already carries the alias.
     */
    private boolean streamContext;
    /**
     * An array whose item is this context's schema, or the master/join record. It is built only
     * when enterGroupByContext receives a non-null groupAs.
     */
    private MqlSchema groupSchema;
    /**
     * Created lazily and keyed by alias. It holds both group-key schemas and stored output
     * schemas, and get matches a key only against the whole path.
     */
    private Map<String, MqlSchema> groupKeySchemas;
    private String groupAs;
    /**
     * True only for the child that iterates over groupAs. Paths that start with its alias are
     * resolved against the parent.
     */
    private boolean groupIteratingContext = false;
    private boolean parameterizedWithCallContext;
    /**
     * Parameter name to schema, filled only in parameterized-with call contexts.
     */
    private Map<String, MqlSchema> parameterSchemaMap;
    private boolean groupBy;
    /**
     * The range of the IterParam's source node. It is set after construction by the IterParam
     * overloads of enterFromContext and enterUnnestContext.
     */
    private Range iterRange;

    /**
     * Root context with no parent and no alias. It is the only kind of context where streamContext
     * is false.
     */
    public InputSchemaContext(MqlInterpreterContext interpreterContext,  MqlSchema mqlSchema){
		this.interpreterContext = interpreterContext;
        this.mqlSchema = mqlSchema;
        this.streamContext = false;
    }

    /**
     * Parentless context with an alias. enterJoinContext uses it for the item of the join side.
     */
    public InputSchemaContext(MqlInterpreterContext interpreterContext,  MqlSchema mqlSchema, String alias){
		this.interpreterContext = interpreterContext;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        this.streamContext = true;
    }

    /**
     * Child scope for one item of an iterated array. It shares the parent's interpreter context.
     */
    public InputSchemaContext(InputSchemaContext parent, MqlSchema mqlSchema, String alias){
    	this.interpreterContext = parent.getInterpreterContext();
        this.parentContext = parent;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        this.streamContext = true;
    }

    public InputSchemaContext(InputSchemaContext parent, MqlSchema mqlSchema, String alias, boolean groupIteratingContext){
    	this.interpreterContext = parent.getInterpreterContext();
        this.parentContext = parent;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        this.groupIteratingContext = groupIteratingContext;
        this.streamContext = true;
    }

    /**
     * Takes the master's parent, schema and alias, so the result stands at the same nesting level
     * as the master with the join side attached. It does not take the master's group state or
     * parameters.
     */
    public InputSchemaContext(InputSchemaContext masterContext, InputSchemaContext joinContext) {
    	this.interpreterContext = masterContext.getInterpreterContext();
        this.parentContext = masterContext.getParentContext();
        this.mqlSchema = masterContext.getMqlSchema();
        this.alias = masterContext.getAlias();
        this.joinSchemaContext = joinContext;
        this.streamContext = true;
    }

    /**
     * Call scope with no alias, whose schema is a record of the parameters.
     */
    public InputSchemaContext(InputSchemaContext parent, String  parameterizedWithName, MqlSchema[] parameterSchemas) {
    	this.interpreterContext = parent.getInterpreterContext();
        this.parentContext = parent;
        this.parameterizedWithCallContext = true;
        this.parameterSchemaMap = initParameterSchemaMap(parameterizedWithName, 
        		                                         interpreterContext.getParameterizedWithParameters(parameterizedWithName),
        		                                         parameterSchemas
        		                                        );
        // Must run after parameterSchemaMap is filled, because the record is built from that map.
        this.mqlSchema = buildParemeterizedWithCallCtxSchema(parameterSchemaMap);
	}

	private RecordMqlSchema buildParemeterizedWithCallCtxSchema(Map<String, MqlSchema> parameterSchemaMap) {
		RecordMqlSchema recordSchema = new RecordMqlSchema();
		for (Entry<String, MqlSchema> entry : parameterSchemaMap.entrySet()) {
			recordSchema.addField(entry.getKey(), entry.getValue(), true);
		}
		return recordSchema;
	}

	/**
	 * Pairs names and schemas by position. parameterSchemas needs at least as many entries as
	 * parameterNames, or an ArrayIndexOutOfBoundsException is thrown. A repeated name keeps the
	 * schema of its last occurrence.
	 */
	private Map<String, MqlSchema> initParameterSchemaMap(String name, String[] parameterNames, MqlSchema[] parameterSchemas) {
		Map<String, MqlSchema> paramSchemaMap = new HashMap<>();
		for (int i = 0; i < parameterNames.length; i++) {
			paramSchemaMap.put(parameterNames[i], parameterSchemas[i]);
		}
		return paramSchemaMap;
	}

	protected boolean hasParameters() {
		return parameterSchemaMap != null && !parameterSchemaMap.isEmpty();
	}

	protected boolean isParameterizedWithCallContext() {
		return parameterizedWithCallContext;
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

	@Override
	public InputSchemaContext enterFromContext(IterParam iterParam) {
		// Entering is done first, and the range is recorded only on success. It stays null when
		// the IterParam has no source node, which is the case for a path-only source.
		InputSchemaContext fromContext = enterFromContext(iterParam.getSourceNode(), iterParam.getSourceHPath(), iterParam.getAlias());
		if (fromContext != null) {
			fromContext.iterRange = iterParam.getSourceNode() != null ? iterParam.getSourceNode().getRange() : null;
		}
		return fromContext;
	}

	@Override
	public InputSchemaContext enterUnnestContext(IterParam iterParam) {
		InputSchemaContext unnestContext = enterUnnestContext(iterParam.getSourceNode(), iterParam.getSourceHPath(), iterParam.getAlias());
		if (unnestContext != null) {
			unnestContext.iterRange = iterParam.getSourceNode() != null ? iterParam.getSourceNode().getRange() : null;
		}
		return unnestContext;
	}

	/**
	 * An MqlUnknownSchemaException is rethrown unchanged, so callers can tell an unresolved type
	 * apart from a bad path. Any other DSLException first gets the source node's range and is
	 * reported through fatal. If fatal returns, the result is null.
	 */
	public InputSchemaContext enterFromContext(ELNode sourceNode, String sourcePath, String alias) {
		InputSchemaContext fromContext = null;
		try {
			fromContext = enterArrayContext(sourceNode, sourcePath, alias);
		} catch (MqlUnknownSchemaException e) { 
			throw e;
		} catch (DSLException e) {
			e.updateRange(sourceNode);
			interpreterContext.fatal(e);
		}
		return fromContext;
	}

	/**
	 * Resolves the source schema the same way as enterFromContext: through enterArrayContext, with
	 * the same error handling.
	 */
	public InputSchemaContext enterUnnestContext(ELNode sourceNode, String sourcePath, String alias) {
		InputSchemaContext unnestContext = null;
		try {
			unnestContext = enterArrayContext(sourceNode, sourcePath, alias);
		} catch (MqlUnknownSchemaException e) { 
			throw e;
		} catch (DSLException e) {
			e.updateRange(sourceNode);
			interpreterContext.fatal(e);
		}
		return unnestContext;
	}

    /**
     * Evaluates the source expression's type with this context as scope, then dereferences it. A
     * non-map array is used as it is. Anything else, including a map, is wrapped as an array whose
     * single item type is that schema.
     */
    private ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode)  {
        ArrayMqlSchema arraySchema = null;
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);
		evalType.setDslContent(interpreterContext.getDslContent());
		MqlSchema sourceSchema = unref(sourceNode.accept(evalType), true);
		// Stops here, before any wrapping, so an unresolved type is never turned into an array of
		// unknown.
		if(MqlSchemaUtils.hasUnknown(sourceSchema)) {
			throw new MqlUnknownSchemaException();
		}
		if(isArrayNotMap(sourceSchema)) {
			arraySchema = (ArrayMqlSchema)sourceSchema;
		} else {
			// From operator works with non Array operators by considering it a array with one element of the source type
			arraySchema = new ArrayMqlSchema();
			arraySchema.setItemSchema(sourceSchema);
		}
        return arraySchema;
    }

    /**
     * Order of resolution: with no path, evaluate the node. For a $ path, use the variable's
     * schema. Otherwise try the join side, then this scope via get. Every schema found goes
     * through the array conversion in getArrayMqlSchema(MqlSchema).
     */
    private ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode, String sourcePath)  {
    	MqlSchema schema = null;
        if(sourcePath == null) {
        	return getArrayMqlSchema(sourceNode);
        }
        if(startsWithVariable(sourcePath)) {
            MqlSchema schemaFromVar = getSchemaFromVariable(sourcePath);
            if(schemaFromVar == null) {
            	throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatiblePathAndSchema", sourcePath, SchemaType.ARRAY));
            }
			return getArrayMqlSchema(schemaFromVar);
		}
        if(hasJoinSchemaContext()) {
            try {
				// Errors from the join side are swallowed so the master scope can still be tried.
				schema = getJoinSchemaContext().get(sourcePath);
			} catch (MqlSchemaException e) {
				// make the pattern matching code ignore the MqlSchemaException and path error messages as the point is to locate schema
				schema = null;
			}
			if(schema != null) {
				return getArrayMqlSchema(schema);
			}
        }
		schema = get(sourcePath);
		if(schema != null) {
			return getArrayMqlSchema(schema);
		}
        // If no schema is found for the path, it is neither a valid variable path nor a path in the current mapping or the enclosing records.
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatiblePathAndSchema", sourcePath, SchemaType.ARRAY));
    }

	/**
	 * For a choice, the first alternative that is a non-map array is used. For example, a choice
	 * of a record and an array of strings yields the array of strings. If no alternative
	 * qualifies, the whole schema becomes the single item type.
	 */
	private ArrayMqlSchema getArrayMqlSchema(MqlSchema schema) {
		MqlSchema mqlSchema = unref(schema, true);
		ArrayMqlSchema arraySchema = null;
		if (isArrayNotMap(mqlSchema)) {
            arraySchema = (ArrayMqlSchema) mqlSchema;
        } else if(mqlSchema.getSchemaType() == SchemaType.CHOICE) {
        	ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema)mqlSchema;
        	for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
        		MqlSchema altSchema = unref(alternative.getSchema(), true);
        		if(!isArrayNotMap(altSchema)) {
        			continue;
        		}
        		arraySchema = (ArrayMqlSchema) altSchema;
        		break;
        	}
        }
		if(arraySchema == null) {
        	// From operator works with non Array operators by considering it a array with one element of the source type
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(mqlSchema);
		}
		return arraySchema;
	}
	
	private MqlSchema unref(MqlSchema schema, boolean expand) {
		return MqlSchemaUtils.unref(schema, expand);
	}

	/**
	 * Maps are array schemas too, but here they count as single values and are never iterated item
	 * by item.
	 */
	private boolean isArrayNotMap(MqlSchema schema) {
		return schema.getSchemaType() == SchemaType.ARRAY && !MqlSchemaUtils.isMap(schema, true);
	}

	/**
	 * When the source path is exactly groupAs, the child iterates over the group item. Its schema
	 * comes from copy() of groupSchema's item, with full paths rebuilt under groupAs, and the
	 * child is marked as group-iterating.
	 */
	private InputSchemaContext enterArrayContext(ELNode sourceNode, String sourcePath, String alias) {
    	if(groupAs != null && sourcePath != null && groupAs.equals(sourcePath)) {
    		MqlSchema groupItemSchema = groupSchema.getItemSchema().copy();
			MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
    		pathBuilder.buildFullPaths(groupItemSchema, groupAs);
    		// The cast holds because buildGroupSchema always returns an ArrayMqlSchema, and
    		// groupSchema is built whenever groupAs is set to a non-null value.
    		String theAlias = MqlSchemaUtils.getImplicitAliasForArrayItem(sourcePath, alias, (ArrayMqlSchema)groupSchema);
    		return new InputSchemaContext(this, groupItemSchema, theAlias, true);
    	}
		ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);
		String theAlias = MqlSchemaUtils.getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
		return new InputSchemaContext(this, arrayMqlSchema.getItemSchema(), theAlias);
	}

	/**
	 * The join item is first put in a parentless context with its own alias. It is then combined
	 * with this context through the master/join constructor, so the result keeps this context's
	 * parent, schema and alias. Errors are handled as in enterFromContext.
	 */
	public InputSchemaContext enterJoinContext(ELNode sourceNode, String sourcePath, String alias) {
		InputSchemaContext joinContext = null;
		try {
			ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);
			String theAlias = MqlSchemaUtils.getImplicitAliasForArrayItem(sourcePath, alias, arrayMqlSchema);
			InputSchemaContext joinCtx = new InputSchemaContext(interpreterContext, arrayMqlSchema.getItemSchema(), theAlias);
			joinContext = new InputSchemaContext(this, joinCtx);
		} catch (MqlUnknownSchemaException e) {
			throw e;
		} catch (DSLException e) {
			e.updateRange(sourceNode);
			interpreterContext.fatal(e);
		}
		return joinContext;
	}

	/**
	 * A second registration with the same alias replaces the earlier schema.
	 */
	protected void registerGroupKeySchema(String alias, MqlSchema schema) {
		if (groupKeySchemas == null) {
    		groupKeySchemas = new HashMap<>();
    	}
    	groupKeySchemas.put(alias, schema);   
	}
    
	/**
	 * Key expressions are evaluated before groupAs and groupBy are assigned, so they resolve
	 * against the scope as it was before grouping. Keys without an alias are evaluated nowhere and
	 * are never registered. The method changes and returns this context; it does not create a
	 * child.
	 */
	public InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String groupAs) {
		MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);
		evalType.setDslContent(interpreterContext.getDslContent());
		for (GroupByKey groupByKey : groupByKeys) {
			if (groupByKey.hasGroupByAlias()) {
				MqlSchema groupKeySchema = groupByKey.getGroupByExprNode().accept(evalType);
				registerGroupKeySchema(groupByKey.getGroupByAlias(), groupKeySchema);
			}
		}
		if(groupAs != null) {
			// Built before groupAs is assigned. When groupAs is null, any earlier groupSchema
			// stays in place.
			groupSchema = buildGroupSchema();
		}
		this.groupAs = groupAs;
		this.groupBy = true;
		return this;
	}

	@Override
	public boolean isGroupBy() {
		return groupBy;
	}

	/**
	 * The linked context of a join context is its join side.
	 */
	@Override
	public boolean hasLinkedSchemaContext() {
		return hasJoinSchemaContext();
	}

	@Override
	public int getLinkedSchemaContextSize() {
		// A context has at most one linked context: its join side.
		return hasJoinSchemaContext() ? 1 : 0;
	}

	@Override
	public InputSchemaContext getLinkedSchemaContext(int indice) {
		// Only index 0 is valid, and only when a join side exists. Every other case throws.
		if (indice != 0 || !hasJoinSchemaContext()) {
			throw new IndexOutOfBoundsException(String.valueOf(indice));
		}
		return joinSchemaContext;
	}

	/**
	 * For a join, the record of the two aliased sides; else the schema of this context.
	 */
	@Override
	public MqlSchema getMixedMqlSchema() {
		// The mixed record requires aliases on both sides, so for a join this can throw
		// MqlSchemaException.
		return hasJoinSchemaContext() ? buildMasterJoinMixSchema(this, joinSchemaContext) : getMqlSchema();
	}

	/**
	 * The stored schema is found under its alias like a group key.
	 */
	@Override
	public void storeOutputSchema(String alias, MqlSchema schema) {
		// A later registration under the same alias, whether a group key or another output,
		// replaces this one.
		registerGroupKeySchema(alias, schema);
	}

	@Override
	public Range getIterRange() {
		return iterRange;
	}
    
	/**
	 * With a join, the item is a record holding the master and join schemas under their aliases.
	 * Otherwise it is this context's own schema.
	 */
	private MqlSchema buildGroupSchema() {
		ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
		if(hasJoinSchemaContext()) {
			RecordMqlSchema mixedRecordSchema = buildMasterJoinMixSchema(this, joinSchemaContext);
			arrayMqlSchema.setItemSchema(mixedRecordSchema);
		} else {
			arrayMqlSchema.setItemSchema(getMqlSchema());
		}
		return arrayMqlSchema;
	}

	/**
	 * Both sides need an alias, because each side becomes a field named after it. For example,
	 * aliases "employee" and "dept" give a record with fields employee and dept.
	 */
	private RecordMqlSchema buildMasterJoinMixSchema(InputSchemaContext masterCtx, InputSchemaContext joinCtx) {
		if(!masterCtx.hasAlias() || !joinCtx.hasAlias()) {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.aliasesNeeded"));
		}
		RecordMqlSchema mixedRecordSchema = new RecordMqlSchema(interpreterContext);
		mixedRecordSchema.addField(masterCtx.getAlias(), null, masterCtx.getMqlSchema(), true);
		String joinAlias = joinCtx.getAlias();
		mixedRecordSchema.addField(joinAlias, null, joinCtx.getMqlSchema(), true);
		return mixedRecordSchema;
	}

	/**
	 * Any $-prefixed path is tried as a variable first. If no variable schema is found, get falls
	 * through to its other lookups.
	 */
	protected boolean startsWithVariable(String path) {
		return path.startsWith("$");
	}
	
    /**
     * Splits the path at the first dot. The head names the variable and the rest is resolved
     * inside the variable's schema. For example, "$v.a.b" looks up "$v" and then "a.b". A variable
     * that is missing or unknown is returned as it is, without resolving the rest.
     */
    protected MqlSchema getSchemaFromVariable(String path) {
    	MqlSchema variableSchema =  null; 
    	String relativePath = path;
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        String variable = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        variableSchema = interpreterContext.getVariableSchema(variable, this);
        if(variableSchema != null && !MqlSchemaUtils.isUnknown(variableSchema) && nextDotIndex > 0) {
        	relativePath = relativePath.substring(nextDotIndex+1); 
        	// The alias is null, so the rest must begin with a field name, an index, "entry" or an
        	// alternative name.
        	return get( variableSchema, null, relativePath);
        }
        return variableSchema;
    }

	/**
	 * Throws MqlSchemaException when the path resolves nowhere, including from the parent
	 * contexts.
	 */
	public MqlSchema getSchema(String path) {
		return get(path);
	}

	/**
	 * A bare parameter name returns its schema. If the first segment has a bracket, the rest is
	 * kept from that bracket so the index applies to the parameter, as in "p[0].x" giving "[0].x".
	 * Otherwise the parameter and its dot are dropped, as in "p.x" giving "x".
	 */
	private MqlSchema getFromParameter(
		String parameter,
		String path
	) throws MqlSchemaException {
		MqlSchema parameterSchema = parameterSchemaMap.get(parameter);
		String relativePath = path;
		int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
		String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
		int nextOpeningSqBracketIndex = segment.indexOf("[");
		if( nextDotIndex <0 && nextOpeningSqBracketIndex <0) {
			return parameterSchema;
		}
		if ( nextOpeningSqBracketIndex > 0 ) {
			relativePath = relativePath.substring(nextOpeningSqBracketIndex);
		} else {
			relativePath = relativePath.substring(nextDotIndex+1);	
		}
		return get( parameterSchema, null, relativePath);
	}
	
	/**
	 * Each stage either returns or falls through in a fixed order. Stages that catch
	 * MqlSchemaException do so only to try the next place. Only the final throw builds a message
	 * that names the context.
	 */
	private MqlSchema get(String path) throws MqlSchemaException {
		String relativePath = path;
		if(startsWithVariable(relativePath)) {
			MqlSchema schemaFromVar = getSchemaFromVariable(relativePath);
			if(schemaFromVar != null) {
				return schemaFromVar;
			}
		}
		// Parameters take precedence over group state and over the context's own schema. The first
		// parameter that is the first segment of the path wins.
		if(isParameterizedWithCallContext() && hasParameters()) {
			for (Entry<String, MqlSchema> entry : parameterSchemaMap.entrySet()) {
    			String parameter = entry.getKey();
				if(MqlUtils.isFirstSegmentOf( parameter, relativePath)) {
					return getFromParameter(parameter, relativePath);
				}
			}
		}

		// For groupAs "g": "g" gives the group array and "g[0]" gives the item schema. "g[0].x"
		// resolves "x" again in this context, and "g[0][1]" resolves "[1]". A path such as "g.x",
		// with no bracket, is rejected.
		if(groupAs != null && MqlUtils.isFirstSegmentOf(groupAs, relativePath)) {
			int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
			String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
			int nextOpeningSqBracketIndex = segment.indexOf("[");
			if(nextOpeningSqBracketIndex > 0) {
				// Bracket after index
				// Always ok as the groupSchema is a array whose item can be accessed either with an 
				// alias directly (given the alias in source or implicit alias of group/join cols) or
				// via IndexRefExpr on groupAs
				nextOpeningSqBracketIndex = segment.indexOf("[", nextOpeningSqBracketIndex+1);
				if(nextOpeningSqBracketIndex > 0) {
					relativePath = relativePath.substring(nextOpeningSqBracketIndex);
					return get(relativePath);
				} else if(nextDotIndex > 0){
					relativePath = relativePath.substring(nextDotIndex+1);
					return get( relativePath);
				} else {
					return groupSchema.getItemSchema();
				}
			} else {
				if(groupAs.equals(relativePath)) {
					return groupSchema;
				} else {
					// Unlike the other path errors, this one carries the DSL content.
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), getDslContent(), null);
				}
			}	
		}

		// With alias "e", "e.name" is resolved as "name" in the parent, and a bare "e" returns
		// this context's schema. If the first segment is not exactly the alias, the whole path
		// goes to the parent unchanged.
		if(isGroupIteratingContext() && alias != null && MqlUtils.pathStartsWith(relativePath, alias)) {
			// the returned schema is from parent's mqlSchema
			int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
			if(nextDotIndex > 0) {
				String segment = relativePath.substring(0, nextDotIndex);
				if(alias.equals(segment)) {
					relativePath = relativePath.substring(nextDotIndex+1);
				}
			} else {
				// groupByContext that uses groupAs by group's item or join without alias ex : join("employee".name, "dept".name == "employee".dName OR "dept".dName == "employee".name) into split..;
				// alias is the implicit alias calculated for the master schema.
				if(alias.equals(relativePath)) {
					return getMqlSchema();
				}
			}
			InputSchemaContext parentCtx = getParentContext();
			// The parent is present here, because group-iterating contexts are created only by
			// enterArrayContext with this context as parent.
			return parentCtx.getSchema(relativePath);
		}

		 // Only an exact match counts, so "k.x" does not find key "k".
		 MqlSchema groupKeySchema = (groupKeySchemas != null) ? groupKeySchemas.get(relativePath) : null;
		if(groupKeySchema != null) {
			// groupKeySchemas exists only in the child context 
			return groupKeySchema;
		}
		
        // Tries the join side, then this context's own schema, then hands the path once to the
        // parent, whose own get continues further up. Each step's MqlSchemaException is caught so
        // the next step runs.
        InputSchemaContext inSchCtx = this;
        boolean found = false;
        
			MqlSchema mqlSchema = null;
        	if(inSchCtx.hasJoinSchemaContext()) {
        		InputSchemaContext joinSchCtx = inSchCtx.getJoinSchemaContext();
	        	try {
	        		// The join side is resolved with its own alias, so "dept.name" strips "dept"
	        		// when that is the join alias.
	        		mqlSchema = get(joinSchCtx.getMqlSchema(), joinSchCtx.getAlias(), relativePath);
	        		found = true;
	        	} catch (MqlSchemaException e) {
        			found = false;
	        		// try in master context next;
	        	}
				if(found) {
					return mqlSchema;
				}
        	}

    		try {
    			mqlSchema = get(inSchCtx.getMqlSchema(), inSchCtx.getAlias(), relativePath);
        		found = true;
    		} catch (MqlSchemaException e) {
    			found = false;
    		}
			if(found) {
				return mqlSchema;
			}
        	
        	// Only the direct parent is called here, and its get repeats this whole sequence at
        	// its own level.
        	if(inSchCtx.hasParentContext()) {
        		inSchCtx = inSchCtx.getParentContext();
				try {
        			mqlSchema = inSchCtx.get(relativePath);
					found = true;
	        	} catch (MqlSchemaException e) {
	        		found = false;
	        	}
				if(found) {
					return mqlSchema;
				}
			}

		// Report the issue with MqlSchemaException rather than DslException, as callers catch it
		// to backtrack and try alternative paths.
		String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path);
				
		// The message depends on where the lookup failed: inside a group scope, inside another
		// child scope that has a full path, or at the root.
		SchemaPath fullPath = this.getMqlSchema().getFullPath();
		if(hasParentContext() && fullPath != null) {
			if(hasGroupAs() || isGroupIteratingContext()) {
				errorMsg = Messages.getMessage("MqlSchema.invalidPathInGroupBy", path, fullPath.toString());
			} else {
				errorMsg = Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString());
			}
		} else {
			errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
		}
		throw new MqlSchemaException(errorMsg);
	}

    /**
     * Resolves relativePath inside mqlSchema. A leading segment equal to alias is skipped. The
     * walk continues through next, which calls back into this method with a null alias. Failures
     * either fall back to the parent in group scopes or throw MqlSchemaException.
     */
    private MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath) throws MqlSchemaException {

    	// use the full path information to deduce the required relative path.
    	// if the mqlSchema is in a stream context (i.e streamContext is true) 
    	// the full path already includes the alias info.
		SchemaPath fullPath = mqlSchema.getFullPath();
    	if(fullPath != null) {
			// Outside stream contexts, a path equal to the schema's full path names the schema
			// itself.
			if( !streamContext && fullPath.matches(relativePath)) {
				return mqlSchema;
			}
			// A path that extends the full path is shortened to the part given by getRelativePath
			// and resolved again.
			if( !fullPath.matches(relativePath) && fullPath.isRootOf(relativePath)) {
				// use the relative path from the fullPath information
				return get(mqlSchema, alias, fullPath.getRelativePath(relativePath));
			}
    	}
    	
        // References are expanded so the type checks below see the real array, record or choice.
        MqlSchema currentMqlSchema = unref(mqlSchema, true);
        // use the "." and "[" to decide what to do

        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        // For example, "items[2].name" has its dot at 8, giving segment "items[2]" with its
        // bracket at 5.
        String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
        int nextOpeningSqBracketIndex = segment.indexOf("[");

        // special case : accessing array item directly using index, no name required.
        if(nextOpeningSqBracketIndex == 0) {
			int nextClosingSqBracketIndex = segment.indexOf("]");
			nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
			
        	// For a map this gives the value schema rather than the item schema.
        	if(currentMqlSchema.getSchemaType() == SchemaType.ARRAY) {
    			ArrayMqlSchema arraySchema  = (ArrayMqlSchema)currentMqlSchema;
				MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
				return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
    		} else if(currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
    			ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema)currentMqlSchema;
    			for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
    				MqlSchema altSchema = unref(alternative.getSchema(), true);
    				if(altSchema.getSchemaType() != SchemaType.ARRAY) {
    					// Speed up by skipping non-array alternatives.
    					continue;
    				}
    				ArrayMqlSchema arraySchema = (ArrayMqlSchema)altSchema;
    				MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
    				try {
        				return next(itemOrValueSchema,nextOpeningSqBracketIndex, nextDotIndex, relativePath);
					} catch (MqlSchemaException e) {
						// try next alternative
					}
    			}
    		}
		} else {
			// name or alias
			segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;

        	// return alias schema 
			if (alias != null && alias.equals(segment)) {
    			return next(currentMqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
	        }
			
			// Special case : map uses 'entry' as field/alternative name
			if("entry".equals(segment)) {
				if(MqlSchemaUtils.isMap(currentMqlSchema, true)) {
					ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema)currentMqlSchema);
	    			return next(mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
				} else if(currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
	    			ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema)currentMqlSchema;
	    			for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
	    				MqlSchema altSchema = unref(alternative.getSchema(), true);
	    				if(!MqlSchemaUtils.isMap(altSchema, true)) {
	    					// Speed up by skipping non-map alternatives.
	    					continue;
	    				}
	    				ArrayMqlSchema mapAltSchema = (ArrayMqlSchema)altSchema;
	    				try {
	    					ArrayMqlSchema mapEntries = MqlSchemaUtils.getMapEntriesSchema(mapAltSchema);
	    	    			return next(mapEntries, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
						} catch (MqlSchemaException e) {
							// try next alternative
						}
	    			}
				}
			}
			
    		// A missing field is not an error yet; control falls through to the group fallback.
    		if(currentMqlSchema.getSchemaType() == SchemaType.RECORD) {
    			RecordMqlSchema recordMqlSchema = (RecordMqlSchema)currentMqlSchema;
    			MqlSchemaField field = recordMqlSchema.getField(segment);
				if(field != null) {
    				// found the field
					return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
    			}
    		} else if(currentMqlSchema.getSchemaType() == SchemaType.CHOICE) {
    			ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema)currentMqlSchema;
				// Special case : checking alternative name e.g $0 .. $1 etc..
				if(MqlUtils.isAlternative(segment)) {
					int altIndex = MqlUtils.getAlternativeIndex(segment);
					if(choiceSchema.isValidAlternativeIndex(altIndex)) {
						return next(choiceSchema.getAlternative(altIndex).getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
					} else {
						throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeIndex", relativePath));
					}
				} else {
					// The first record alternative that has the field and resolves the rest of the
					// path wins.
					for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
	    				MqlSchema altSchema = unref(alternative.getSchema(), true);
	    				if(altSchema.getSchemaType() != SchemaType.RECORD) {
	    					// Speed up by skipping non-record alternatives.
	    					continue;
	    				}
	    				RecordMqlSchema recordAltSchema = (RecordMqlSchema)altSchema;
	    				MqlSchemaField field = recordAltSchema.getField(segment);
	    				if(field != null) {
	    					try {
	    						return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
	    					} catch (MqlSchemaException e) {
								// try next alternative
							}
	    				}
	    			}
				}
    		}
    	}
		// The fallback applies only when this context is a group scope, has a parent with an
		// alias, and the path starts with that alias. Every other case throws invalidInputPath.
		if( ! (hasGroupAs() || isGroupIteratingContext()) ||
			! getParentContext().hasAlias() ||
			// Condition to ensure recursion happens only for valid cases i.e. grand parent alias is used in the master context of joincontext. 
			! MqlUtils.pathStartsWith(relativePath, getParentContext().getAlias())) {
    		throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", relativePath));
		}
		// assumed to be used in the master/join context : resolve with the parent context
		return getParentContext().get(relativePath);
	}

    /**
     * Continues after the current segment. A bracket inside the segment takes precedence over the
     * dot, so "a[0].b" goes on with "[0].b", while "a.b" goes on with "b". With nothing left, the
     * given schema is the answer.
     */
    private MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, String relativePath) {
    	if(nextOpeningSqBracketIndex > 0 || nextDotIndex >0) {
    		String path = relativePath;
			if(nextOpeningSqBracketIndex > 0) {
    			path = path.substring(nextOpeningSqBracketIndex);
    		} else {
    			path = path.substring(nextDotIndex+1);
    		}
			MqlSchema schema = null;
    		try {
				// The alias is null because inner segments are never aliases.
				schema = get(mqlSchema, null, path);
			} catch (MqlSchemaException e) {
				// Try the parent context
				if( (hasGroupAs() || isGroupIteratingContext()) && 
					getParentContext().hasAlias() &&
					// Condition to ensure recursion happens only for valid cases i.e. grand parent alias is used in the master context of joincontext. 
					MqlUtils.pathStartsWith(path, getParentContext().getAlias())
					){
					schema = getParentContext().get(path);
				} else {
					throw e;
				}
			}
			return schema;
		}
		return mqlSchema;
	}

	/**
	 * The returned child resolves paths that start with a parameter name against that parameter's
	 * schema before trying its parent.
	 */
	public InputSchemaContext enterParameterizedWithCallContext(String name, MqlSchema[] parameterSchemas) {
		return new InputSchemaContext(this, name, parameterSchemas);
	}
}
