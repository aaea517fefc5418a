/*
 * Evaluates an expression parse tree by double dispatch: each Node's accept call comes back into
 * the matching visit method, which evaluates child nodes recursively and combines their
 * AvroExprValue results. Binary operators evaluate both operands left to right before applying the
 * operator, while AND, OR, if/else and switch evaluate only the branches they need. The
 * constructor keeps the variable map it is given, so visitAssignVariable writes into the caller's
 * map and later statements read those values through visitVariable. Element properties back
 * location lookups and special functions, and global properties are handed only to special
 * functions.
 */
package org.talend.transform.expression.language.interpreter;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.talend.transform.expression.language.ExprModelVisitor;
import org.talend.transform.expression.language.Node;
import org.talend.transform.expression.language.NodeType;

/**
 * ExprEvalVisitor evaluates a parse tree of an expression using Avro data representations.
 * 
 */
public class ExprEvalVisitor implements ExprModelVisitor<AvroExprValue> {

	private final Map<String, Object> _globalProperties;

	/**
	 * Both read and written during evaluation; an assignment earlier in a block is visible to
	 * every later variable reference and stays in the caller's map after evaluation.
	 */
	private final Map<String, Object> _variableValues;

	private final ElementProperties _elementProperties;

	public ExprEvalVisitor(Map<String, Object> globalProperties, ElementProperties elementProperties,
			Map<String, Object> variableValues) {
		_globalProperties = globalProperties;
		_elementProperties = elementProperties;
		_variableValues = variableValues;
	}

	@Override
	public AvroExprValue visitRoot(Node rootNode) {
		// visitChildren yields the value of the last child, so a block of statements evaluates to
		// its final statement.
		return visitChildren(rootNode);
	}

	@Override
	public AvroExprValue visitBlock(Node blockNode) {
		return visitChildren(blockNode);
	}

	@Override
	public AvroExprValue visitLiteral(Node literalNode) {
		// Each literal keeps its source text together with the Java class it should be read as;
		// NULL and any unlisted literal type both give a value wrapping null.
		NodeType type = literalNode.getType();
		switch (type) {
		case DATE_LITERAL:
			return new AvroExprValue(literalNode.getImage(), LocalDate.class);
		case TIME_LITERAL:
			return new AvroExprValue(literalNode.getImage(), LocalTime.class);
		case DATE_TIME_LITERAL:
			return new AvroExprValue(literalNode.getImage(), OffsetDateTime.class);
		case STRING_LITERAL:
			return new AvroExprValue(literalNode.getImage(), String.class);
		case BOOLEAN_LITERAL:
			return new AvroExprValue(literalNode.getImage(), Boolean.class);
		case DOUBLE_LITERAL:
			return new AvroExprValue(literalNode.getImage(), Double.class);
		case LONG_LITERAL:
			return new AvroExprValue(literalNode.getImage(), Long.class);
		case BYTES_LITERAL:
			return new AvroExprValue(literalNode.getImage(), byte[].class);
		case NULL_LITERAL:
			return new AvroExprValue(null);
		default:
			return new AvroExprValue(null);
		}
	}

	@Override
	public AvroExprValue visitCompOp(Node compOpNode) {
		AvroExprValue result = null;

		// Both operands are evaluated before the operator type is checked, so side effects in
		// either operand, such as assignments or Java calls, always happen even when the default
		// case returns a null value.
		final AvroExprValue value1 = evaluateFirstChildExpr(compOpNode);
		final AvroExprValue value2 = evaluateSecondChildExpr(compOpNode);
		switch (compOpNode.getType()) {
		case EQUAL:
			// This is AvroExprValue's own comparison returning a value object, not Object.equals.
			result = value1.equals(value2);
			break;
		case NOT_EQUAL:
			result = value1.notEquals(value2);
			break;
		case GREATER_THAN:
			result = value1.greaterThen(value2);
			break;
		case GREATER_OR_EQUAL:
			result = value1.greaterOrEquals(value2);
			break;
		case LOWER_THAN:
			result = value1.lowerThen(value2);
			break;
		case LOWER_OR_EQUAL:
			result = value1.lowerOrEquals(value2);
			break;
		default:
			result = new AvroExprValue(null);
			break;
		}
		return result;
	}

	@Override
	public AvroExprValue visitAddOp(Node addOpNode) {
		AvroExprValue result = null;

		// Same left-then-right evaluation order as comparisons; an unknown additive type gives a
		// null value after both sides ran.
		final AvroExprValue value1 = evaluateFirstChildExpr(addOpNode);
		final AvroExprValue value2 = evaluateSecondChildExpr(addOpNode);
		switch (addOpNode.getType()) {
		case PLUS:
			result = value1.add(value2);
			break;
		case MINUS:
			result = value1.subtract(value2);
			break;
		default:
			result = new AvroExprValue(null);
			break;
		}
		return result;
	}

	@Override
	public AvroExprValue visitMultOp(Node multOpNode) {
		AvroExprValue result = null;

		// MODULO maps to remainder; the operand semantics live in AvroExprValue.
		final AvroExprValue value1 = evaluateFirstChildExpr(multOpNode);
		final AvroExprValue value2 = evaluateSecondChildExpr(multOpNode);
		switch (multOpNode.getType()) {
		case MULTIPLY:
			result = value1.multiply(value2);
			break;
		case DIVIDE:
			result = value1.divide(value2);
			break;
		case MODULO:
			result = value1.remainder(value2);
			break;
		default:
			result = new AvroExprValue(null);
			break;
		}
		return result;
	}

	@Override
	public AvroExprValue visitLogicalOp(Node logicalOpNode) {
		// Any other logical type falls through to the null value below without evaluating either
		// child.
		switch (logicalOpNode.getType()) {
		case OR:
			return visitOrExpr(logicalOpNode);
		case AND:
			return visitAndExpr(logicalOpNode);
		default:
		}

		return new AvroExprValue(null);
	}

	/*
	 * Short cut the evaluation of an AND expression if the first expression is false.
	 */
	protected AvroExprValue visitAndExpr(Node logicalOpNode) {
		AvroExprValue result = null;

		final AvroExprValue value1 = evaluateFirstChildExpr(logicalOpNode);
		// When the left side is false the left value object itself is returned and the right child
		// is never visited, so in false AND (x = 1) the variable x stays unassigned.
		if (!value1.booleanValue()) {
			result = value1;
		} else {
			final AvroExprValue value2 = evaluateSecondChildExpr(logicalOpNode);
			result = value1.and(value2);
		}
		return result;
	}

	/*
	 * Short cut the evaluation of an OR expression if the first expression is true.
	 */
	protected AvroExprValue visitOrExpr(Node logicalOpNode) {
		AvroExprValue result = null;

		final AvroExprValue value1 = evaluateFirstChildExpr(logicalOpNode);
		// When the left side is true it is returned unchanged and the right child is skipped.
		if (value1.booleanValue()) {
			result = value1;
		} else {
			final AvroExprValue value2 = evaluateSecondChildExpr(logicalOpNode);
			result = value1.or(value2);
		}
		return result;
	}

	@Override
	public AvroExprValue visitNot(Node notNode) {
		Node node = notNode.getSingleChild();
		AvroExprValue value = node.accept(this);
		AvroExprValue notValue = value.not();
		return notValue;
	}

	@Override
	public AvroExprValue visitAvroLoc(Node avroLocNode) {
		// The node image names the element and the fixed key selects its value; a missing property
		// is wrapped as is, with no error raised here.
		Object value = _elementProperties.getElemProperty(avroLocNode.getImage(),
				"talend.element.property.key.value"); //$NON-NLS-1$
		AvroExprValue result = new AvroExprValue(value);
		return result;
	}

	@Override
	public AvroExprValue visitVariable(Node variableNode) {
		// An unknown variable name gives a null map result, which becomes a null value rather than
		// an error.
		Object value = _variableValues.get(variableNode.getImage());
		AvroExprValue result = new AvroExprValue(value);
		return result;
	}

	@Override
	public AvroExprValue visitTdmFunction(Node tdmFuncNode) {
		final String functionName = tdmFuncNode.getImage();
		// Special functions are checked first, so a name known to both registries always resolves
		// to the special function.
		if (SpecialFunction.isSpecialFunction(functionName)) {
			return visitSpecialFunction(SpecialFunction.get(functionName), tdmFuncNode);
		}
		if (AvroExprFunctions.isDefinedFunction(functionName)) {
			AvroExprValue[] args = evaluateArguments(tdmFuncNode);
			return AvroExprFunctions.call(functionName, args);
		}
		throw new IllegalArgumentException(Messages.getMessage("ExprEvalVisitor.unknownTDMFunction", functionName)); //$NON-NLS-1$
	}

	// Visit special functions
	protected AvroExprValue visitSpecialFunction(SpecialFunction specialFunction, Node specialFuncNode) {
		Object[] args = null;
		// An evaluator receives this visitor and decides itself how to evaluate the argument
		// nodes; otherwise every child is evaluated and unwrapped to plain objects.
		if (specialFunction.hasEvaluator()) { // special evaluator parses the args before calling the function
			args = specialFunction.evaluateArguments(specialFuncNode, this);
		} else {
			args = getValues(evaluateArguments(specialFuncNode));
		}

		Object value = specialFunction.call(_elementProperties, _globalProperties, args);
		return new AvroExprValue(value);
	}

	// Call a Java method; the function name must start with "java:"
	@Override
	public AvroExprValue visitJavaFunction(Node javaFuncNode) {
		final String functionName = javaFuncNode.getImage();
		// The prefix check runs before any argument is evaluated, so an invalid name throws
		// without side effects from its arguments.
		if (!functionName.startsWith("java:")) { //$NON-NLS-1$
			throw new IllegalArgumentException(Messages.getMessage("ExprEvalVisitor.invalidJavaFunction", functionName)); //$NON-NLS-1$
		}
		AvroExprValue[] args = evaluateArguments(javaFuncNode);
		JavaFunction javaFunction = new JavaFunction(functionName);

		return javaFunction.call(args);
	}

	@Override
	public AvroExprValue visitAssignVariable(Node assignVarNode) {
		// The target name comes from the first VARIABLE child and the value from child index 1;
		// the raw value is stored while the wrapped value is returned, letting an assignment be
		// used as an expression.
		final String variableName = assignVarNode.getFirstChild(NodeType.VARIABLE).getImage();
		AvroExprValue value = assignVarNode.getChild(1).accept(this);
		_variableValues.put(variableName, value.getValue());
		return value;
	}

	@Override
	public AvroExprValue visitIfThenElse(Node ifThenElseNode) {
		// Conditions and branches are paired by position, so their counts must match or the node
		// is rejected.
		List<Node> conditionNodes = ifThenElseNode.getChildren(NodeType.CONDITION);
		List<Node> thenNodes = ifThenElseNode.getChildren(NodeType.THEN);
		int size = conditionNodes.size();
		if (size != thenNodes.size()) {
			throw new IllegalArgumentException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat")); //$NON-NLS-1$
		}

		Node elseNode = ifThenElseNode.getFirstChild(NodeType.ELSE);
		// The first true condition wins and later conditions are not evaluated; with conditions
		// false, true, true the second THEN branch runs.
		for (int i = 0; i < size; i++) {
			if (conditionNodes.get(i).getSingleChild().accept(this).booleanValue()) {
				return thenNodes.get(i).getSingleChild().accept(this);
			}
		}
		if (elseNode != null) {
			return elseNode.getSingleChild().accept(this);
		}
		return new AvroExprValue(null);
	}

	@Override
	public AvroExprValue visitSwitchCases(Node switchNode) {
		Node condNode = switchNode.getFirstChild(NodeType.CONDITION);
		// The switch value is evaluated once and compared with each case in order.
		AvroExprValue value = condNode.getSingleChild().accept(this);

		List<Node> cases = switchNode.getChildren(NodeType.CASE);
		for (Node caseNode : cases) {
			// Child 0 of a case is its label expression and child 1 wraps its body; labels after
			// the first match are never evaluated.
			AvroExprValue caseValue = caseNode.getChild(0).accept(this);
			if (caseValue.equals(value).booleanValue()) {
				return caseNode.getChild(1).getSingleChild().accept(this);
			}
		}

		Node defaultNode = switchNode.getFirstChild(NodeType.DEFAULT);
		if (defaultNode != null) {
			return defaultNode.getSingleChild().accept(this);
		}

		return new AvroExprValue(null);
	}

	protected AvroExprValue visitChildren(Node node) {
		// With no children this returns a Java null, not a value wrapping null.
		AvroExprValue value = null;
		for (int i = 0; i < node.getChildrenSize(); i++) {
			Node child = node.getChild(i);
			value = child.accept(this);
		}
		return value;
	}

	protected AvroExprValue[] evaluateArguments(Node funcNode) {
		// One argument per child, in child order; a call with no children yields an empty array.
		int nbrOfArgs = funcNode.getChildrenSize();
		AvroExprValue[] args = new AvroExprValue[nbrOfArgs];
		for (int i = 0; i < nbrOfArgs; i++) {
			args[i] = funcNode.getChild(i).accept(this);
		}
		return args;
	}

	protected AvroExprValue evaluateFirstChildExpr(Node node) {
		return evaluateChildExpr(node, 0);
	}

	protected AvroExprValue evaluateSecondChildExpr(Node node) {
		return evaluateChildExpr(node, 1);
	}

	protected AvroExprValue evaluateChildExpr(Node node, int index) {
		final Node child = node.getChild(index);
		return child.accept(this);
	}

	protected Object[] getValues(AvroExprValue[] exprValues) {
		// Unwraps each argument to its plain object, keeping positions, for special functions
		// without their own evaluator.
		Object[] values = new Object[exprValues.length];
		for (int i = 0; i < exprValues.length; i++) {
			values[i] = exprValues[i].getValue();
		}
		return values;
	}

}
