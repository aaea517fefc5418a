/*
 * Walks an expression parse tree as a visitor and works out, for each node, the MqlSchema its
 * value will have, without reading any data. Literals map to fixed schemas, paths resolve through
 * the input schema context, and variables, functions and parameterized-with references resolve
 * through the interpreter context. Operators, arrays and branches combine their children's schemas
 * through MqlSchemaUtils. Nodes that implement ELNodeWithMqlSchema get their computed schema
 * stored on them via setMqlSchema, and assignments record schemas in a per-instance map that later
 * variable visits consult first, so children must be visited in source order.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.schema.ELNodeWithMqlSchema;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.context.InputSchemaContext;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.PrimitiveMqlSchema;
import org.talend.maplang.mql.schema.impl.RefMqlSchema;

/**
 * The MapLang schema evaluator for expressions.
 */
public class MqlSchemaExpressionEvaluator implements ExprModelVisitor<MqlSchema> {
	
	private MqlInterpreterContext interpreterContext;
	private InputSchemaContext inputSchemaContext;
	/**
	 * Schemas of variables assigned during the walk, keyed by the variable's image. The map is
	 * never cleared, so an assignment seen in one expression stays visible to later visits by the
	 * same evaluator.
	 */
	private Map<String, MqlSchema> temporaryVariableSchema = new HashMap<String, MqlSchema>();
	/**
	 * Passed with a node range to the schema exceptions to locate errors in the source; it is null
	 * until setDslContent is called.
	 */
	private DslContent dslContent;
	
	/**
	 * Creates a MqlSchemaExpressionEvaluator.
	 * 
	 * @param interpreterContext  The MapLang interpreter context.
	 * @param inputSchemaContext  The schema map.
	 */
	public MqlSchemaExpressionEvaluator(MqlInterpreterContext interpreterContext, InputSchemaContext inputSchemaContext) {
		this.inputSchemaContext = inputSchemaContext;
		this.interpreterContext = interpreterContext;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#setDslContent(org.talend.maplang.el.parser.DslContent)
	 */
	@Override
	public void setDslContent(DslContent dslContent) {
		this.dslContent = dslContent;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitRoot(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitRoot(ELNode rootNode) {
		// A root's schema is that of its first child only; any further children are not visited.
		return visitSingleChild(rootNode);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitBlock(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitBlock(ELNode blockNode) {
		// The block's schema is that of its last child; the other children are visited first, in order.
		for (int i = 0; i < blockNode.getNbrOfChildren() - 1; i++) {
			// The earlier children's schemas are discarded, but visiting them still records
			// assignments and stores node schemas. For example, in a block "x = 1; x + 2" the last
			// child finds x in temporaryVariableSchema.
			evaluateChildExpr(blockNode, i);
		}
		return visitLastChild(blockNode);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitLiteral(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitLiteral(ELNode literalNode) {
		MqlSchema schema = null;
		
		switch (literalNode.getType()) {
		case BOOLEAN_LITERAL:
			schema = MqlSchemaConstants.BOOLEAN_SCHEMA;
			break;
		case BYTES_LITERAL:
			schema = MqlSchemaConstants.BYTES_SCHEMA;
			break;
		case DECIMAL_LITERAL:
			try {
				// The scale comes from the literal's text: a decimal image of 12.340 gives scale
				// 3. Text that BigDecimal rejects falls back to the default decimal schema.
				BigDecimal decimal = new BigDecimal(literalNode.getImage());
				schema = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL).setScale(decimal.scale());
			} catch (NumberFormatException e) {
				schema = MqlSchemaConstants.createDecimalSchema(); // use the defaults
			}
			break;
		case DOUBLE_LITERAL:
			schema = MqlSchemaConstants.DOUBLE_SCHEMA;
			break;
		case FLOAT_LITERAL:
			schema = MqlSchemaConstants.FLOAT_SCHEMA;
			break;
		case INTEGER_LITERAL:
			schema = MqlSchemaConstants.INTEGER_SCHEMA;
			break;
		case LONG_LITERAL:
			schema = MqlSchemaConstants.LONG_SCHEMA;
			break;
		case NULL_LITERAL:
			schema = MqlSchemaConstants.NULL_SCHEMA;
			break;
		case STRING_LITERAL:
			schema = MqlSchemaConstants.STRING_SCHEMA;
			break;
		default:
			// Any node type without a literal schema is rejected here, with the node's range for
			// error reporting.
			throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.invalidLiteral", literalNode.getImage()), dslContent, literalNode.getRange());
		}
		
		return setMqlSchema(schema, literalNode);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitArray(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitArray(ELNode arrayNode) {
		ArrayMqlSchema arraySchema = new ArrayMqlSchema();
		MqlSchema arrayItemSchema = null;
		
		if (arrayNode.hasChildren()) {
			List<ELNode> itemNodes = arrayNode.getChildren();
			for (ELNode itemNode : itemNodes) {
				// Each item is visited in order. The first item's schema becomes the item schema,
				// and later non-null schemas are merged into it. If the first item yields null,
				// the next item's schema takes its place, so an array whose items all yield null
				// keeps a null item schema.
				MqlSchema itemSchema = itemNode.accept(this);
				if (arrayItemSchema == null) {
					arrayItemSchema = itemSchema;
				} else if (itemSchema != null) {
					arrayItemSchema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(arrayItemSchema, itemSchema);
				}
			}
		} else { // empty array
			// An empty array gets the unknown schema as its item schema rather than null.
			arrayItemSchema = MqlSchemaConstants.getUnknownSchema();
		}
		
		arraySchema.setItemSchema(arrayItemSchema);
		
		return setMqlSchema(arraySchema, arrayNode);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitCompOp(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitCompOp(ELNode compOpNode) {
		// Both operands are visited only so that their node schemas are stored and invalid paths
		// or functions are reported; the result is boolean whatever the operand types.
		evaluateFirstChildExpr(compOpNode);
		evaluateSecondChildExpr(compOpNode);
		
		return MqlSchemaConstants.BOOLEAN_SCHEMA;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitAddOp(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitAddOp(ELNode addOpNode) {
		MqlSchema schema1 = evaluateFirstChildExpr(addOpNode);
		MqlSchema schema2 = evaluateSecondChildExpr(addOpNode);
		
		// String concatenation
		if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
			return MqlSchemaConstants.STRING_SCHEMA;
		}
		
		// Every other pair, including a string with a number, goes to arithmeticOp with the
		// operator's node type, which decides the numeric result schema.
		return MqlSchemaUtils.arithmeticOp(addOpNode.getType(), schema1, schema2);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitMultOp(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitMultOp(ELNode multOpNode) {
		MqlSchema schema1 = evaluateFirstChildExpr(multOpNode);
		MqlSchema schema2 = evaluateSecondChildExpr(multOpNode);
		
		// String multiplication or division
		if (MqlSchemaUtils.isString(schema1) && MqlSchemaUtils.isString(schema2)) {
			return MqlSchemaConstants.STRING_SCHEMA;
		}
		
		return MqlSchemaUtils.arithmeticOp(multOpNode.getType(), schema1, schema2);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitLogicalOp(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitLogicalOp(ELNode logicalOpNode) {
		// Every operand is visited whatever the number of children, for the same side effects as
		// comparisons; the result is always boolean.
		for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
			evaluateChildExpr(logicalOpNode, i);
		}
		
		return MqlSchemaConstants.BOOLEAN_SCHEMA;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitNot(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitNot(ELNode notNode) {
		evaluateFirstChildExpr(notNode);
		
		return MqlSchemaConstants.BOOLEAN_SCHEMA;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitVariable(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitVariable(ELNode variableNode) {
		// Temporary variables assigned in the expression take precedence over context variables
		String variable = variableNode.getImage();
		MqlSchema schema = temporaryVariableSchema.get(variable);
		
		if (schema == null) {
			// A variable not assigned in the expression is resolved by the interpreter context
			// against the input schema context.
			schema = interpreterContext.getVariableSchema(variableNode.getImage(), inputSchemaContext);
		}
		
		return setMqlSchema(schema, variableNode);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitHPath(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitHPath(ELNode hPathNode) {
		String path = hPathNode.getImage();
		
		try {
			// A plain path resolves directly in the input schema context. Only HPathNode instances
			// store the result, because setMqlSchema is not used here.
			MqlSchema schema = inputSchemaContext.getSchema(path);
			if (hPathNode instanceof HPathNode) {
				((HPathNode) hPathNode).setMqlSchema(schema);
			}
			
			return schema;
		} catch (MqlSchemaException e) {
			// A lookup failure is rethrown with the path text and the node's range, keeping the
			// original exception as the cause.
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent, hPathNode.getRange());
		}
	}
	
	private ExprLangFunction getFunction(String functionName) {
		// The name is lower-cased before lookup, so a call written as Upper(...) finds an entry
		// registered under "upper".
		return interpreterContext.getExprLangContext().getFunctions().get(functionName.toLowerCase());
	}
	
	private boolean isKnownFunction(String functionName) {
		// Java call and Java new names count as known even when no registered function exists for
		// them.
		return getFunction(functionName) != null || JavaFunction.isJavaCall(functionName) || JavaFunction.isJavaNew(functionName);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitFunctionCall(org.talend.maplang.el.parser.model.ELNode)
	 */
	@SuppressWarnings("resource")
	@Override
	public MqlSchema visitFunctionCall(ELNode functionNode) {
		String functionName = functionNode.getImage();
		// Unknown names are rejected before any argument is visited.
		if (!isKnownFunction(functionName)) {
			throw new MqlInterpreterException(Messages.getMessage("MqlSchemaExpressionEvaluator.invalidFunction", functionName), dslContent, functionNode.getRange());
		}
		
		int size = functionNode.getNbrOfChildren();
		ELNode[] argNodes = new ELNode[size];
		MqlSchema[] argSchemas = new MqlSchema[argNodes.length];
		
		// Computes the schema for each argument
		for (int i = 0; i < argSchemas.length; i++) {
			argNodes[i] = functionNode.getChild(i);
			argSchemas[i] = argNodes[i].accept(this);
			setMqlSchema(argSchemas[i], argNodes[i]);
		}
		
		ExprLangFunction function = getFunction(functionName);
		MqlSchema resultSchema = null;
		
		if (JavaFunction.isJavaCall(functionName) || JavaFunction.isJavaNew(functionName)) {
			// Java calls and constructors get the choice of all primitive schemas as their result.
			resultSchema = MqlSchemaConstants.CHOICE_OF_ALL_PRIMITIVES;
		} else if (function instanceof QueryLangFunction) {
			// A query-language function computes its own result schema from the argument schemas
			// and nodes, using a fresh evaluation visitor built from the interpreter context.
			MqlExprEvalVisitorImpl evalVisitor = new MqlExprEvalVisitorImpl(interpreterContext, interpreterContext.getExprLangContext());
			resultSchema = ((QueryLangFunction) function).getResultSchema(argSchemas, evalVisitor, argNodes);
		} else {
			// Any other registered function gets a schema built from its declared result classes.
			resultSchema = getFunctionReturnedSchema(function);
		}
		
		return setMqlSchema(resultSchema, functionNode);
	}

	/*
	 * Gets the returned object type class schema.
	 */
	private MqlSchema getFunctionReturnedSchema(ExprLangFunction function) {
		if (function.isSingleClassResult()) {
			Class<?> resultClass = function.getResultClass();
			// A single declared result class maps straight to one value type and then to its
			// schema.
			ExprValueType exprValueType = ExprValueType.getType(resultClass);
			return MqlSchemaUtils.get(exprValueType);
		}
		
		Class<?>[] resultClasses = function.getResultClasses();
		List<ExprValueType> returnedTypes = new ArrayList<ExprValueType>();
		
		// Classes with no value type are dropped, and a type already seen is not added twice, so
		// three result classes of which two map to the same type give two types in first-seen
		// order.
		for (Class<?> resultClass : resultClasses) {
			ExprValueType exprValueType = ExprValueType.getType(resultClass);
			if (exprValueType != null && !returnedTypes.contains(exprValueType)) {
				returnedTypes.add(exprValueType);
			}
		}
		
		return MqlSchemaUtils.get(returnedTypes.toArray(new ExprValueType[returnedTypes.size()]));
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitAssignment(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitAssignment(ELNode assignNode) {
		// The variable name comes from the first HPATH or VARIABLE child, and the assigned value
		// is the second child. Its schema overwrites any earlier entry for the same name and is
		// also returned as the assignment's schema.
		String variable = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
		MqlSchema schema = assignNode.getChildren().get(1).accept(this);
		
		temporaryVariableSchema.put(variable, schema);
		return schema;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitIfThenElse(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitIfThenElse(ELNode ifThenElseNode) {
		MqlSchema schema = null;
		
		List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
		for (ELNode thenNode : thenNodes) {
			MqlSchema thenSchema = thenNode.accept(this);
			// Branches whose schema is null or of type NULL are skipped, so "if c then 1 else
			// null" yields the integer schema alone rather than a choice that includes NULL.
			if (thenSchema == null || thenSchema.getSchemaType() == MqlSchema.SchemaType.NULL) {
				continue;
			}
			
			if (schema == null) {
				schema = thenSchema;
			} else {
				schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, thenSchema);
			}
		}
		
		ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);
		if (elseNode != null) {
			MqlSchema elseSchema = elseNode.accept(this);
			if (elseSchema != null && elseSchema.getSchemaType() != MqlSchema.SchemaType.NULL) {
				// The else branch is merged the same way. The result stays null when no branch
				// gives a non-null, non-NULL schema.
				schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, elseSchema);
			}
		}
		
		return schema;
	}
	
	@Override
	public MqlSchema visitSwitchCases(ELNode switchNode) {
		MqlSchema schema = null;
		
		ELNode conditionNode = switchNode.getFirstChild(ELNodeType.CONDITION);
		// The condition is visited only for its side effects; its schema does not affect the
		// result.
		conditionNode.accept(this);
		
		List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
		for (ELNode caseNode : cases) {
			// Only the expressions under the case's second child are visited, in order; the last
			// one's schema is taken as the case's schema.
			List<ELNode> expressions = caseNode.getChildren().get(1).getChildren();
			MqlSchema caseSchema = null;
			
			for (int i = 0; i < expressions.size(); i++) {
				caseSchema = expressions.get(i).accept(this);
			}
			
			if (schema == null) {
				schema = caseSchema;
			} else {
				// Unlike if-then-else, case and default schemas are merged without filtering out
				// null or NULL schemas.
				schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, caseSchema);
			}
		}
		
		ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
		if (defaultNode  != null) {
			MqlSchema defaultSchema = defaultNode.accept(this);
			if (schema == null) {
				schema = defaultSchema;
			} else {
				schema = MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema, defaultSchema);
			}
		}
		
		// A switch with no cases and no default yields the unknown schema instead of null.
		return schema == null ? MqlSchemaConstants.getUnknownSchema() : schema;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.el.parser.model.ExprModelVisitor#visitExternal(org.talend.maplang.el.parser.model.ELNode)
	 */
	@Override
	public MqlSchema visitExternal(ELNode externalNode) {
		MqlSchema schema = null;
		
		if (externalNode instanceof SubQueryELNode) {
			SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
			// A subquery's schema is the output schema of the function it holds.
			schema = subQueryELNode.getFunction().getOutputMqlSchema();
		} else if (externalNode instanceof MqlHPathNodeWithPredicates) {
			MqlHPathNodeWithPredicates hPathNodeWithPredicates = (MqlHPathNodeWithPredicates) externalNode;
			schema = visitHPathNodeWithPredicates(hPathNodeWithPredicates);
		} else if (externalNode instanceof MqlParameterizedWithCallNode) {
			MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;
			
			// A parameterized-with call first tries its function's output schema.
			if (paramWithCallNode.hasFunction()) {
				schema = paramWithCallNode.getFunction().getOutputMqlSchema();
			} 
			
			// Without a function or its schema, a reference schema is built from the id that the
			// interpreter context maps to the call's name.
			if (schema == null) { // refer to the parameterized-with schema by its id
				String paramWithName = paramWithCallNode.getName();
				String paramWithId = interpreterContext.getParameterizedWithMqlSchemaId(paramWithName);
				schema = new RefMqlSchema(interpreterContext, paramWithId);
			}
		} else {
			// Any other external node class is rejected, naming the class.
			throw new MqlSchemaException(Messages.getMessage("MqlSchemaExpressionEvaluator.unsupportedExternalType", externalNode.getClass().getName()));
		}
		
		return setMqlSchema(schema, externalNode);
	}
	
	/**
	 * Visits HPathNodeWithPredicates.
	 * 
	 * @param hPathNodeWithPredicates  The HPathNodeWithPredicates to visit.
	 * @return  The schema for the HPathNodeWithPredicates node.
	 */
	protected MqlSchema visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
		// The lambda supplies "0" for every predicate, so the path can be resolved in the schema
		// context, where the schema does not depend on which item a predicate selects.
		String path = hPathNodeWithPredicates.getPath(n -> "0"); // Use 0 index for all predicates at schema definition time
		
		try {
			MqlSchema schema = inputSchemaContext.getSchema(path);
			hPathNodeWithPredicates.setMqlSchema(schema);
			return schema;
		} catch (MqlSchemaException e) {
			// A failed lookup reports the index-0 path, with the node's range and the original
			// exception as the cause.
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), e, dslContent, hPathNodeWithPredicates.getRange());
		}
	}
	
	/**
	 * Visits nodes.
	 * 
	 * @param node  The single child node to visit.
	 * @return  The schema for the node.
	 */
	protected MqlSchema visitSingleChild(ELNode node) {
		return node.getChild(0).accept(this);
	}
	

	/**
	 * Visits nodes.
	 * 
	 * @param node  The node to visit.
	 * @return  The schema for the last node.
	 */
	protected MqlSchema visitLastChild(ELNode node) {
		// The last child is the one at index getNbrOfChildren() - 1.
		return node.getChild(node.getNbrOfChildren() - 1).accept(this);
	}
	
	/**
	 * Interprets the first child expression.
	 * 
	 * @param node  The node to interpret.
	 * @return  The result.
	 */
	protected MqlSchema evaluateFirstChildExpr(ELNode node) {
		return evaluateChildExpr(node, 0);
	}
	
	/**
	 * Interprets the second child expression.
	 * 
	 * @param node  The node to interpret.
	 * @return  The result.
	 */
	protected MqlSchema evaluateSecondChildExpr(ELNode node) {
		return evaluateChildExpr(node, 1);
	}

	/**
	 * Evaluates the child expression.
	 * 
	 * @param node  The node to visit.
	 * @param index  The node index.
	 * @return  The result.
	 */
	protected MqlSchema evaluateChildExpr(ELNode node, int index) {
		ELNode child = node.getChild(index);
		// The child's visit returns its schema and may store it on the child node as well.
		return child.accept(this);
	}
	
	/**
	 * Sets the MqlSchema in the node if it implements the ELNodeWithMqlSchema interface.
	 * 
	 * @param mqlSchema  The MqlSchema.
	 * @param node  The node to set the MqlSchema.
	 * @return  The MqlSchema.
	 */
	protected MqlSchema setMqlSchema(MqlSchema mqlSchema, ELNode node) {
		// Only nodes implementing ELNodeWithMqlSchema keep the schema; for other nodes this only
		// passes the schema through. Returning the schema lets visits store and return it in one
		// statement.
		if (node instanceof ELNodeWithMqlSchema) {
			((ELNodeWithMqlSchema) node).setMqlSchema(mqlSchema);
		}
		
		return mqlSchema;
	}
}
