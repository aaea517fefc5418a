/*
 * Evaluates a parsed expression tree by visiting its nodes and reducing each one to an ExprValue.
 * Literals are parsed into typed values, HPATH and VARIABLE nodes read from the HPathStore,
 * assignments write back to it, and operator nodes combine the values of their evaluated children.
 * Function calls go either to the built-in ExprLangFunctions or, when the context allows it, to
 * reflective Java calls. Every error is rethrown as an interpreter exception that carries the
 * content last passed to setDslContent and the begin location of the failing node.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.IntStream;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ArithmeticOperationException;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;
import org.talend.maplang.el.interpreter.api.NotComparableException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;

/**
 * Visitor that evaluates expression represented by the visited nodes
 */
public class ExprEvalVisitorImpl implements ExprEvalVisitor {
  /**
   * Attached to interpreter exceptions together with a node's begin location; it stays null until
   * setDslContent is called.
   */
  private DslContent _dslContent;
  /**
   * May be null, in which case reads yield null and writes are dropped.
   */
  private final HPathStore _store;
  private final ExprLangFunctions _functions;
  private final ClassLoader _javaClassLoader;
  /**
   * Checked by visitJavaFunction before any argument of a Java call is evaluated.
   */
  private final boolean _isJavaCallAllowed;
  private InterpreterErrorMessageProvider _errorMessageProvider;

  public ExprEvalVisitorImpl(ExprLangContext context) {
    _store = context.getStore();
    _functions = new ExprLangFunctions(context);
    _javaClassLoader = context.getJavaClassLoader();
    _isJavaCallAllowed = context.isJavaCallAllowed();
    _errorMessageProvider = initDefaultErrorMessageProvider();
  }

  @Override
  public void setDslContent(DslContent dslContent) {
    _dslContent = dslContent;
  }

  protected DslContent getDslContent() {
    return _dslContent;
  }

  private InterpreterErrorMessageProvider initDefaultErrorMessageProvider() {
    return new DefaultInterpreterErrorMessageProvider();
  }

  @Override
  public void setErrorMessageProvider(InterpreterErrorMessageProvider errorMessageProvider) {
    // A null argument restores the default provider, so getErrorMessageProvider never returns
    // null.
    this._errorMessageProvider = (errorMessageProvider == null) ? initDefaultErrorMessageProvider() : errorMessageProvider;
  }

  protected InterpreterErrorMessageProvider getErrorMessageProvider() {
    return _errorMessageProvider;
  }

  protected HPathStore getStore() {
    return _store;
  }

  protected ExprLangFunctions getFunctions() {
    return _functions;
  }

  protected ClassLoader getJavaClassLoader() {
    return _javaClassLoader;
  }

  protected boolean isJavaCallAllowed() {
    return _isJavaCallAllowed;
  }

  @Override
  public ExprValue visitRoot(ELNode rootNode) {
    // The value of a root or block is the value of its last child; with no children this is a Java
    // null, not a null ExprValue.
    return visitChildren(rootNode);
  }

  @Override
  public ExprValue visitBlock(ELNode blockNode) {
    return visitChildren(blockNode);
  }

  @Override
  public ExprValue visitLiteral(ELNode literalNode) {
    ELNodeType type = literalNode.getType();
    String image = literalNode.getImage();
    // ExprValue parses the literal text according to the node type, and a parse failure is
    // reported at the literal's location.
    try {
      switch (type) {
        case BOOLEAN_LITERAL: {
          return newExprValue(image, Boolean.class);
        }
        case BYTES_LITERAL: {
          return newExprValue(image, byte[].class);
        }
        case DOUBLE_LITERAL: {
          return newExprValue(image, Double.class);
        }
        case FLOAT_LITERAL: {
          return newExprValue(image, Float.class);
        }
        case LONG_LITERAL: {
          return newExprValue(image, Long.class);
        }
        case INTEGER_LITERAL: {
          return newExprValue(image, Integer.class);
        }
        case DECIMAL_LITERAL: {
          return newExprValue(image, BigDecimal.class);
        }
        case STRING_LITERAL: {
          return newExprValue(image, String.class);
        }
        case NULL_LITERAL: {
          return newNullExprValue();
        }
        // Literal types not listed above evaluate to a null value instead of failing.
        default:
          return newNullExprValue();
      }
    } catch (ExprValueException e) {
      throw new ExprInterpreterException(e.getMessage(), _dslContent, literalNode.getBeginLocation());
    }
  }

  @Override
  public ExprValue visitArray(ELNode arrayNode) {
    throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.arrayNotSupported"));
  }

  @Override
  public ExprValue visitCompOp(ELNode compOpNode) {
    // Both operands are evaluated left then right before the operator is chosen, so side effects
    // in either operand happen even when the comparison then fails.
    ExprValue value1 = evaluateFirstChildExpr(compOpNode);
    ExprValue value2 = evaluateSecondChildExpr(compOpNode);
    ExprValue result = null;
    try {
      switch (compOpNode.getType()) {
        case EQUAL: {
          result = value1.equal(value2);
          break;
        }
        case NOT_EQUAL: {
          result = value1.notEqual(value2);
          break;
        }
        case LOWER_THAN: {
          result = value1.lowerThan(value2);
          break;
        }
        case LOWER_OR_EQUAL: {
          result = value1.lowerOrEqual(value2);
          break;
        }
        case GREATER_THAN: {
          result = value1.greaterThan(value2);
          break;
        }
        case GREATER_OR_EQUAL: {
          result = value1.greaterOrEqual(value2);
          break;
        }
        default:
          result = newNullExprValue();
          break;
      }
    } catch (ExprValueException e) {
      // Any failure of the comparison itself is reported as NotComparableException at the
      // operator's location.
      throw new NotComparableException(e.getMessage(), _dslContent, compOpNode.getBeginLocation());
    }
    return result;
  }

  @Override
  public ExprValue visitAddOp(ELNode addOpNode) {
    ExprValue value1 = evaluateFirstChildExpr(addOpNode);
    ExprValue value2 = evaluateSecondChildExpr(addOpNode);
    ExprValue result = null;
    try {
      switch (addOpNode.getType()) {
        case PLUS: {
          result = value1.add(value2);
          break;
        }
        case MINUS: {
          result = value1.subtract(value2);
          break;
        }
        default:
          result = newNullExprValue();
          break;
      }
    } catch (ExprValueException e) {
      // Failures inside add or subtract are reported as ArithmeticOperationException at the
      // operator node.
      throw new ArithmeticOperationException(e.getMessage(), _dslContent, addOpNode.getBeginLocation());
    }
    return result;
  }

  @Override
  public ExprValue visitMultOp(ELNode multOpNode) {
    ExprValue value1 = evaluateFirstChildExpr(multOpNode);
    ExprValue value2 = evaluateSecondChildExpr(multOpNode);
    ExprValue result = null;
    try {
      switch (multOpNode.getType()) {
        case MULTIPLY: {
          result = value1.multiply(value2);
          break;
        }
        case DIVIDE: {
          result = value1.divide(value2);
          break;
        }
        case MODULO: {
          result = value1.modulo(value2);
          break;
        }
        default:
          result = newNullExprValue();
          break;
      }
    } catch (ExprValueException e) {
      throw new ArithmeticOperationException(e.getMessage(), _dslContent, multOpNode.getBeginLocation());
    }
    return result;
  }

  @Override
  public ExprValue visitLogicalOp(ELNode logicalOpNode) {
    switch (logicalOpNode.getType()) {
      case AND:
        return visitAndExpr(logicalOpNode);

      case OR:
        return visitOrExpr(logicalOpNode);

      default:
        return newNullExprValue();
    }
  }

  /**
   * Evaluates operands left to right. An operand that throws or cannot be read as a boolean is
   * skipped, but its exception is remembered; the rest are combined with and. For example, "x and
   * false" with a failing x yields false, while "true and x" with the same x throws.
   */
  protected ExprValue visitAndExpr(ELNode logicalOpNode) {
    ExprValue result = null;
    Exception lastException = null;
    for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
      ExprValue value = null;
      try {
        value = evaluateChildExpr(logicalOpNode, i);
      } catch (Exception e) {
        lastException = e;
        value = null;
      }
      if (value != null) {
        try {
          // Called only to check that the value converts to a boolean; the result is discarded.
          value.booleanValue();
        } catch (ExprValueException e) {
          lastException = new NotEvaluableAsBooleanException(e.getMessage(), _dslContent, logicalOpNode.getBeginLocation());
          value = null;
        }
      }
      if (result == null) {
        result = value;
      } else if (value != null) {
        result = result.and(value);
      }
      // Once the result is false, the remaining operands are never evaluated, so neither their
      // side effects nor their errors occur.
      if (result != null && !result.booleanValue()) {
        break;
      }
    }
    // a failing operand is only reported when no other operand made the result false
    if (result != null && !result.booleanValue() || lastException == null) {
      return newExprValue(result.booleanValue());
    } else {
      // Only the message of the last failure is kept; the new exception has no location.
      throw new NotEvaluableAsBooleanException(lastException.getMessage());
    }
  }

  /**
   * Mirrors visitAndExpr, combining operands with or and stopping at the first true result. For
   * example, "x or true" with a failing x yields true, while "false or x" throws.
   */
  protected ExprValue visitOrExpr(ELNode logicalOpNode) {
    ExprValue result = null;
    Exception lastException = null;
    for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
      ExprValue value = null;
      try {
        value = evaluateChildExpr(logicalOpNode, i);
      } catch (Exception e) {
        lastException = e;
        value = null;
      }
      if (value != null) {
        try {
          value.booleanValue();
        } catch (ExprValueException e) {
          lastException = new NotEvaluableAsBooleanException(e.getMessage(), _dslContent, logicalOpNode.getBeginLocation());
          value = null;
        }
      }
      if (result == null) {
        result = value;
      } else if (value != null) {
        result = result.or(value);
      }
      // A true result ends the loop, so later operands are not evaluated.
      if (result != null && result.booleanValue()) {
        break;
      }
    }
    // a failing operand is only reported when no other operand made the result true
    if (result != null && result.booleanValue() || lastException == null) {
      return newExprValue(result.booleanValue());
    } else {
      throw new NotEvaluableAsBooleanException(lastException.getMessage());
    }
  }

  @Override
  public ExprValue visitNot(ELNode notNode) {
    // Only the first child is negated; a value that cannot be read as a boolean is reported at the
    // not node.
    ELNode elNode = (ELNode) notNode.getChildren().get(0);
    ExprValue value = elNode.accept(this);
    try {
      return value.not();
    } catch (ExprValueException e) {
      throw new NotEvaluableAsBooleanException(e.getMessage(), _dslContent, notNode.getBeginLocation());
    }
  }

  @Override
  public ExprValue visitHPath(ELNode hPathNode) {
    return getStoredValue(hPathNode);
  }

  @Override
  public ExprValue visitVariable(ELNode variableNode) {
    return getStoredValue(variableNode);
  }

  /**
   * The node image serves directly as the store key for both hpaths and variables. Store failures
   * are wrapped with the node location. DSL exceptions are rethrown unchanged, with the location
   * attached only when the node has one.
   */
  protected ExprValue getStoredValue(ELNode node) {
    try {
      String variableName = node.getImage();
      Object value = getStoredValue(variableName);
      ExprValue result = newExprValue(value);
      return result;
    } catch (HPathStoreException e) {
      throw new ExprInterpreterException(e.getMessage(), _dslContent, node.getBeginLocation());
    } catch (DSLException e) {
      if (node.hasBeginLocation()) {
        e.setLocationAndDslContent(node.getBeginLocation(), _dslContent);
      }
      throw e;
    }
  }

  @Override
  public ExprValue visitFunctionCall(ELNode functionNode) {
    // Java-function names are checked first, so they take precedence over a built-in of the same
    // name. Extended functions receive this visitor and the node and evaluate their own arguments,
    // whereas ordinary built-ins get every argument evaluated up front.
    String functionName = functionNode.getImage();
    if (JavaFunction.isJavaFunction(functionName)) {
      return visitJavaFunction(functionNode);
    }
    if (_functions.isDefinedFunction(functionName)) {
      if (_functions.isExtendedFunction(functionName)) {
        try {
          return _functions.callExtended(functionName, this, functionNode);
        } catch (ExprLangFunctionException e) {
          throw new FunctionCallException(e.getMessage(), _dslContent, functionNode.getBeginLocation());
        }
      } else {
        ExprValue[] args = evaluateArguments(functionNode);
        try {
          return _functions.call(functionName, args);
        } catch (ExprLangFunctionException e) {
          throw new FunctionCallException(e.getMessage(), _dslContent, functionNode.getBeginLocation());
        }
      }
    }
    // Reached only when the name matches neither a Java function nor a defined built-in.
    throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.unknownBuiltinFunction", functionName), _dslContent,
        functionNode.getBeginLocation());
  }

  protected ExprValue visitJavaFunction(ELNode javaFuncNode) {
    if (!_isJavaCallAllowed) {
      throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.javaCallNotAllowed", javaFuncNode.toString()));
    }
    // A nested FUNCTION_CALL child means an instance call through a constructed object; otherwise
    // the call is to a static method.
    if (javaFuncNode.hasChildOfType(ELNodeType.FUNCTION_CALL)) {
      return javaCall(javaFuncNode);
    } else {
      return javaStaticCall(javaFuncNode);
    }
  }

  /**
   * The nested call's arguments give the class name followed by the constructor arguments. The
   * outer node's children from index 1 give the method name followed by the method arguments.
   * Child 0 is skipped, so the nested call must sit there. For example, children [call("C", a),
   * "m", b] build C(a) and call m(b).
   */
  protected ExprValue javaCall(ELNode javaFuncNode) {
    ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
    ExprValue[] javaNewArgs = evaluateArguments(javaNew);
    String className = javaNewArgs[0].stringValue();
    ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);
    ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
    String methodName = args[0].stringValue();
    ExprValue[] methodArgs = keepSomeValues(args, 1, -1);
    JavaFunction javaFunction = new JavaFunction(className, methodName, _javaClassLoader);
    try {
      return javaFunction.call(constructorArgs, methodArgs);
    } catch (ExprLangFunctionException e) {
      throw new FunctionCallException(e.getMessage(), _dslContent, javaFuncNode.getBeginLocation());
    }
  }

  /**
   * Argument 0 names the class, argument 1 names the method, and the rest become method arguments.
   * For example, three children give one method argument, and fewer than two children fail with an
   * array index error before any call.
   */
  protected ExprValue javaStaticCall(ELNode javaFuncNode) {
    ExprValue[] args = evaluateArguments(javaFuncNode);
    String className = args[0].stringValue();
    String methodName = args[1].stringValue();
    ExprValue[] methodArgs = keepSomeValues(args, 2, -1);
    JavaFunction javaFunction = new JavaFunction(className, methodName, _javaClassLoader);
    try {
      return javaFunction.callStatic(methodArgs);
    } catch (ExprLangFunctionException e) {
      throw new FunctionCallException(e.getMessage(), _dslContent, javaFuncNode.getBeginLocation());
    }
  }

  @Override
  public ExprValue visitAssignment(ELNode assignNode) {
    // The target is the image of the first HPATH or VARIABLE child, and the value comes from child
    // 1. The raw object is stored, and the ExprValue is returned, so an assignment can be used as
    // an expression.
    String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
    ExprValue value = ((ELNode) assignNode.getChildren().get(1)).accept(this);
    storeValue(target, value.getValue());
    return value;
  }

  @Override
  public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
    // Conditions and THEN branches are paired by position, so their counts must match.
    List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
    List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
    int size = conditionNodes.size();
    if (size != thenNodes.size()) {
      throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
    }
    ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);
    for (int i = 0; i < size; i++) {
      // The first true condition wins, and later conditions are never evaluated; a non-boolean
      // condition throws here without a location.
      if (conditionNodes.get(i).getChild(0).accept(this).booleanValue()) {
        return thenNodes.get(i).getChild(0).accept(this);
      }
    }
    if (elseNode != null) {
      return elseNode.getChild(0).accept(this);
    }
    // With no true condition and no ELSE node, the result is a null value.
    return newNullExprValue();
  }

  @Override
  public ExprValue visitSwitchCases(ELNode switchNode) {
    // The switch value is evaluated once. Case values are then evaluated in order and compared
    // with equal, and the first match runs every expression in its body. That match returns the
    // last expression's value, or a Java null for an empty body. Only the first child of DEFAULT
    // is evaluated.
    ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
    ExprValue value = condNode.getChild(0).accept(this);
    List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
    for (ELNode caseNode : cases) {
      ExprValue caseValue = caseNode.getChild(0).accept(this);
      if (caseValue.equal(value).booleanValue()) {
        List<ELNode> expressions = caseNode.getChild(1).getChildren();
        ExprValue exprResult = null;
        for (int i = 0; i < expressions.size(); i++) {
          exprResult = expressions.get(i).accept(this);
        }
        return exprResult;
      }
    }
    ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
    if (defaultNode != null) {
      return defaultNode.getChild(0).accept(this);
    }
    return newNullExprValue();
  }

  // ----------------------------------------------------------------------------------
  // Protected and private methods
  // ----------------------------------------------------------------------------------

  protected ExprValue newExprValue(String value, Class<?> clazz) {
    // These factories are protected, so every value this visitor creates can be produced
    // differently by a subclass.
    return new ExprValue(value, clazz);
  }

  protected ExprValue newExprValue(Object value) {
    return new ExprValue(value);
  }

  protected ExprValue newNullExprValue() {
    return new ExprValue(null);
  }

  /**
   * Evaluates every child for its side effects and keeps only the last value.
   */
  protected ExprValue visitChildren(ELNode eLNode) {
    ExprValue value = null;
    for (int i = 0; i < eLNode.getChildren().size(); i++) {
      ELNode child = (ELNode) eLNode.getChildren().get(i);
      value = child.accept(this);
    }
    return value;
  }

  /**
   * One slot per child, each filled by visiting that child with this visitor.
   */
  protected ExprValue[] evaluateArguments(ELNode funcNode) {
    final int nbrOfArgs = funcNode.getChildren().size();
    ExprValue[] args = new ExprValue[nbrOfArgs];
    IntStream.range(0, nbrOfArgs).forEach(i -> args[i] = ((ELNode) funcNode.getChildren().get(i)).accept(this));
    return args;
  }

  protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
    final int nbrOfChildren = funcNode.getChildren().size();
    // A length of -1 means up to the last child. For example, with 4 children, startIndex 1 and -1
    // give size 3, so children 1 to 3 fill slots 0 to 2.
    final int size = (length == -1) ? (nbrOfChildren - startIndex) : length;
    ExprValue[] args = new ExprValue[size];
    IntStream.range(startIndex, startIndex + size)
        .forEach(i -> args[i - startIndex] = ((ELNode) funcNode.getChildren().get(i)).accept(this));
    return args;
  }

  protected ExprValue evaluateFirstChildExpr(ELNode eLNode) {
    return evaluateChildExpr(eLNode, 0);
  }

  protected ExprValue evaluateSecondChildExpr(ELNode eLNode) {
    return evaluateChildExpr(eLNode, 1);
  }

  protected ExprValue evaluateChildExpr(ELNode eLNode, int index) {
    ELNode child = eLNode.getChild(index);
    return child.accept(this);
  }

  protected ExprValue[] keepSomeValues(ExprValue[] exprValues, int startIndex, int length) {
    // Uses the same -1 convention as evaluateArguments. For example, 5 values from index 2 keep 3,
    // and a start equal to the array length gives an empty array.
    final int size = (length == -1) ? (exprValues.length - startIndex) : length;
    ExprValue[] keptValues = new ExprValue[size];
    System.arraycopy(exprValues, startIndex, keptValues, 0, size);
    return keptValues;
  }

  protected Object getStoredValue(String key) {
    // Without a store every lookup yields null, which newExprValue wraps as a null value.
    if (_store != null) {
      return _store.get(key);
    }
    return null;
  }

  protected void storeValue(String key, Object value) {
    // Without a store the assignment is silently dropped, but visitAssignment still returns the
    // value.
    if (_store != null) {
      _store.put(key, value);
    }
  }

}
