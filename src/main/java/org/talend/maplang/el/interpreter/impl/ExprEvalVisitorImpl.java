/*
 * Evaluates a parsed expression tree of ELNode objects into ExprValue results. Each visit method
 * handles one kind of node and evaluates its children by calling accept(this), so control recurses
 * down the tree and values flow back up. Arithmetic, comparison and negation are handed to
 * ExprValue operations. Variables and hpaths are read from and written to an optional HPathStore
 * keyed by the node image. Function calls go to the ExprLangFunctions registry or, when the
 * context permits, to reflective Java calls. Failures are rethrown as interpreter exceptions that
 * carry the DslContent and the failing node's range, so setDslContent should be called before
 * evaluation.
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
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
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

public class ExprEvalVisitorImpl implements ExprEvalVisitor {

    /**
     * Attached to every interpreter exception thrown during evaluation; it stays null until
     * setDslContent is called and can be replaced between evaluations.
     */
    private DslContent _dslContent;
    /**
     * May be null, in which case reads produce a null expression value and writes are dropped (see
     * getValueFromStore and storeValue).
     */
    private final HPathStore _store;
    private final ExprLangFunctions _functions;
    private final ClassLoader _javaClassLoader;
    /**
     * Read once at construction; visitJavaFunction checks it before any argument of a Java call is
     * evaluated.
     */
    private final boolean _isJavaCallAllowed;
    /**
     * Never null once construction or setErrorMessageProvider has run, because a null argument
     * falls back to the default provider.
     */
    private InterpreterErrorMessageProvider _errorMessageProvider;
    private ExprValueFactory _exprValueFactory;
    
    /**
     * Reads the store, class loader, Java-call flag and value factory from the context once, and
     * builds the function registry from the same context.
     */
    public ExprEvalVisitorImpl(ExprLangContext context) {
        _store = context.getStore();
        _functions = new ExprLangFunctions(context);
        _javaClassLoader = context.getJavaClassLoader();
        _isJavaCallAllowed = context.isJavaCallAllowed();
        _exprValueFactory = context.getExprValueFactory();
        _errorMessageProvider = initDefaultErrorMessageProvider();
    }
    
    @Override
    public void setDslContent(DslContent dslContent) {
        _dslContent = dslContent;
    }
    /**
     * @return the _dslContent
     */
    protected DslContent getDslContent() {
        return _dslContent;
    }

    private InterpreterErrorMessageProvider initDefaultErrorMessageProvider() {
        return new DefaultInterpreterErrorMessageProvider();
    }
    
    @Override
    public void setErrorMessageProvider(InterpreterErrorMessageProvider errorMessageProvider) {
        // Passing null restores the default provider instead of leaving the field empty.
        _errorMessageProvider = errorMessageProvider == null ? initDefaultErrorMessageProvider() : errorMessageProvider;
    }
    protected InterpreterErrorMessageProvider getErrorMessageProvider() {
        return _errorMessageProvider;
    }
    
    /*
     * HPath store to save/retrieve values
     */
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
        return visitChildren(rootNode);
    }
    
    @Override
    public ExprValue visitBlock(ELNode blockNode) {
        return visitChildren(blockNode);
    }
    
    @Override
    public ExprValue visitLiteral(ELNode literalNode) {
        // The literal's image text is converted by the value factory into the Java type matching
        // the literal kind; for example an INTEGER_LITERAL with image 42 becomes create("42",
        // Integer.class).
        ELNodeType type = literalNode.getType();
        String image = literalNode.getImage();
        
        try {
            switch(type) {
            case BOOLEAN_LITERAL:
                return newExprValue(image, Boolean.class);
            case BYTES_LITERAL:
                return newExprValue(image, byte[].class);
            case DOUBLE_LITERAL:
                return newExprValue(image, Double.class);
            case FLOAT_LITERAL:
                return newExprValue(image, Float.class);
            case LONG_LITERAL:
                return newExprValue(image, Long.class);
            case INTEGER_LITERAL:
                return newExprValue(image, Integer.class);
            case DECIMAL_LITERAL:
                return newExprValue(image, BigDecimal.class);
            case STRING_LITERAL:
                return newExprValue(image, String.class);
            case NULL_LITERAL:
                return newNullExprValue();
            // Unrecognized literal kinds evaluate to a null value instead of failing.
            default:
                return newNullExprValue();
            }
        } catch (ExprValueException e) {
            // Conversion errors, such as malformed number text, are rethrown with the literal's
            // source range.
            throw new ExprInterpreterException(e.getMessage(), e, _dslContent, literalNode.getRange());
        }
    }
    
    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        // Array nodes always fail, and the exception carries no source range.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.arrayNotSupported"));
    }

    @Override
    public ExprValue visitCompOp(ELNode compOpNode) {
        ExprValue value1 = this.evaluateFirstChildExpr(compOpNode);
        ExprValue value2 = this.evaluateSecondChildExpr(compOpNode);
        return visitCompOp(compOpNode, value1, value2);
    }
    
    /**
     * Takes operands that are already evaluated so subclasses can reuse the comparison. The node
     * type serves as the operator passed to compareTo, and the boolean result is wrapped through
     * the value factory.
     */
    protected ExprValue visitCompOp(ELNode compOpNode, ExprValue value1, ExprValue value2) {
        ExprValue result = null;
        try {
            result = newExprValue(value1.compareTo(compOpNode.getType(), value2));
        } catch (ExprValueException e) {
            throw new NotComparableException(e.getMessage(), e, _dslContent, compOpNode.getRange());
        }
        return result;
    }
    
    @Override
    public ExprValue visitAddOp(ELNode addOpNode) {
        ExprValue value1 = this.evaluateFirstChildExpr(addOpNode);
        ExprValue value2 = this.evaluateSecondChildExpr(addOpNode);
        return visitAddOp(addOpNode, value1, value2);
    }
    
    protected ExprValue visitAddOp(ELNode addOpNode, ExprValue value1, ExprValue value2) {
        ExprValue result = null;
        try {
            // Both operands are evaluated before the switch, so an unknown operator type still
            // evaluates both sides and then yields a null value.
            switch(addOpNode.getType()) {
            case PLUS:
                result = value1.add(value2);
                break;
            case MINUS:
                result = value1.subtract(value2);
                break;
            default:
                result = newNullExprValue();
                break;
            }
        } catch (ExprValueException e) {
            throw new ArithmeticOperationException(e.getMessage(), e, _dslContent, addOpNode.getRange());
        }
        return result;
    }

    @Override
    public ExprValue visitMultOp(ELNode multOpNode) {
        ExprValue value1 = this.evaluateFirstChildExpr(multOpNode);
        ExprValue value2 = this.evaluateSecondChildExpr(multOpNode);
        return visitMultOp(multOpNode, value1, value2);
    }
    
    protected ExprValue visitMultOp(ELNode multOpNode, ExprValue value1, ExprValue value2) {
        ExprValue result = null;
        try {
            // Division and modulo errors reported by ExprValue, such as a zero divisor if the
            // value type rejects it, surface as ArithmeticOperationException with this node's
            // range.
            switch(multOpNode.getType()) {
            case MULTIPLY:
                result = value1.multiply(value2);
                break;
            case DIVIDE:
                result = value1.divide(value2);
                break;
            case MODULO:
                result = value1.modulo(value2);
                break;
            default:
                result = newNullExprValue();
                break;
            }
        } catch (ExprValueException e) {
            throw new ArithmeticOperationException(e.getMessage(), e, _dslContent, multOpNode.getRange());
        }
        return result;
    }
    
    @Override
    public ExprValue visitLogicalOp(ELNode logicalOpNode) {
        switch(logicalOpNode.getType()) {
        case AND:
            return visitAndExpr(logicalOpNode);
        case OR:
            return visitOrExpr(logicalOpNode);
        default:
            break;
        }
        return newNullExprValue();
    }
    
    /**
     * Evaluates operands left to right and stops at the first false one. An operand that throws a
     * DSLException, or whose value is not boolean, is skipped and remembered in lastException. A
     * false operand anywhere in the evaluated prefix hides such failures. For example, a failing
     * first operand followed by a false second operand returns false, while a failing operand
     * among true ones is rethrown.
     */
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue value = null;
            try {
                value = this.evaluateChildExpr(logicalOpNode, i);
            } catch (DSLException e) {
                lastException = e;
                value = null;
            }
            if (value != null) {
                try {
                    // Called only to probe whether the value is boolean; a failure here is
                    // reported with the range of the whole logical node, not the operand's.
                    value.booleanValue();
                } catch (ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, logicalOpNode.getRange());
                    value = null;
                }
            }
            if (result == null) {
                result = value;
            } else {
                if (value != null) {
                    // The first usable operand seeds result, and later usable operands are
                    // combined with and; skipped operands leave result unchanged.
                    result = result.and(value);
                }
            }
            if (result != null && result.booleanValue() == false) {
                break;
            }
        }
        // The error is rethrown when no operand produced a value or every usable operand was true,
        // keeping the range stored in the remembered exception.
        if ((result == null || result.booleanValue() == true) && lastException != null) {
            throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, _dslContent, lastException.getRange());
        }
        return newExprValue(result.booleanValue());
    }
    
    /**
     * Mirrors visitAndExpr with the roles swapped. It stops at the first true operand, and that
     * operand suppresses any earlier failure. For example, a failing operand followed by a true
     * one returns true, while failures combined only with false operands are rethrown.
     */
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue value = null;
            try {
                value = this.evaluateChildExpr(logicalOpNode, i);
            } catch (DSLException e) {
                lastException = e;
                value = null;
            }
            if (value != null) {
                try {
                    value.booleanValue();
                } catch (ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, logicalOpNode.getRange());
                    value = null;
                }
            }

            if (result == null) {
                result = value;
            } else {
                if (value != null) {
                    result = result.or(value);
                }
            }
            if (result != null && result.booleanValue() == true) {
                break;
            }
        }
        // Rethrows when nothing usable was evaluated or all usable operands were false and at
        // least one operand failed.
        if ((result == null || result.booleanValue() == false) && lastException != null) {
            throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, _dslContent, lastException.getRange());
        }
        return newExprValue(result.booleanValue());
    }
    
    @Override
    public ExprValue visitNot(ELNode notNode) {
        // Only the first child is evaluated and negated; a non-boolean value is reported with the
        // not node's range.
        ELNode eLNode = notNode.getChildren().get(0);
        ExprValue value = eLNode.accept(this);
        try {
            return value.not();
        } catch (ExprValueException e) {
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, _dslContent, notNode.getRange());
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
     * Shared by hpath and variable nodes, which both look up the store by the node's image text.
     */
    protected ExprValue getStoredValue(ELNode node) {
        try {
            Object value = getValueFromStore(node);
            return newExprValue(value);
        } catch (HPathStoreException e) {
            // Store failures are wrapped with the node's range, while other DSL errors keep their
            // original exception object and only gain this node's range when it has one.
            throw new ExprInterpreterException(e.getMessage(), e, _dslContent, node.getRange());
        } catch (DSLException e) {
            if (node.hasRange()) {
                e.setRangeAndDslContent(node.getRange(), _dslContent);
            }
            throw e;
        }
    }
    
    /////////////////////////////////////////////////////////
    //        Function calls
    /////////////////////////////////////////////////////////
    @Override
    public ExprValue visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // Java calls are recognized first, so such a name is never looked up among the built-in
        // functions; names that match neither fail with the call's range.
        if (JavaFunction.isJavaCall(functionName)) {
            return visitJavaFunction(functionNode);
        } else if (_functions.isDefinedFunction(functionName)) {
            return visitBuiltinFunction(functionNode);
        } else {
            throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.unknownBuiltinFunction", functionName),
                    _dslContent, functionNode.getRange());
        }
    }

    protected ExprValue visitBuiltinFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        // Extended functions receive this visitor and the unevaluated node so they can decide how
        // and whether to evaluate their arguments, whereas standard functions get every argument
        // evaluated up front.
        if (_functions.isExtendedFunction(functionName)) {
            return visitExtendedFunction(functionNode);
        } else {
            return visitStandardFunction(functionNode);
        }
    }
    
    protected ExprValue visitStandardFunction(ELNode functionNode) {
        // All arguments are evaluated left to right before the function is called.
        ExprValue[] args = evaluateArguments(functionNode);
        try {
            return _functions.call(functionNode.getImage(), args);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, functionNode.getRange());
        }
    }
    
    protected ExprValue visitExtendedFunction(ELNode functionNode) {
        try {
            return _functions.callExtended(functionNode.getImage(), this, functionNode);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, functionNode.getRange());
        }
    }
    
    protected ExprValue visitJavaFunction(ELNode javaFuncNode) {
        // Checked before any argument is evaluated, so a disallowed call has no side effects; this
        // exception carries no source range.
        if (!_isJavaCallAllowed) {
            throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.javaCallNotAllowed", javaFuncNode.toString()));
        }
        
        // A function-call node as first child selects an instance call on a newly constructed
        // object; any other first child selects a static call.
        if (javaFuncNode.getChild(0).getType() == ELNodeType.FUNCTION_CALL) {
            return javaCall(javaFuncNode);
        } else {
            return javaStaticCall(javaFuncNode);
        }
    }
    
    protected ExprValue javaCall(ELNode javaFuncNode) {
        // The first child's arguments hold the class name followed by the constructor arguments;
        // for example, three evaluated values give a class name plus two constructor arguments.
        ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        ExprValue[] javaNewArgs = evaluateArguments(javaNew);
        String className = javaNewArgs[0].stringValue();
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);
        
        // Starting at index 1 skips the constructor child evaluated above; among the remaining
        // children, the first supplies the method name and the rest are the method arguments.
        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);
        JavaFunction javaFunction = new JavaFunction(className, methodName, _javaClassLoader, _exprValueFactory);
        
        try {
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, javaFuncNode.getRange());
        }
    }

    protected ExprValue javaStaticCall(ELNode javaFuncNode) {
        // Evaluated positions are class name, method name, then method arguments; with four
        // children, args[2] and args[3] become the two method arguments.
        ExprValue[] args = evaluateArguments(javaFuncNode);
     
        String className = args[0].stringValue();
        String methodName = args[1].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 2, -1);
        
        JavaFunction javaFunction = new JavaFunction(className, methodName, _javaClassLoader, _exprValueFactory);
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, _dslContent, javaFuncNode.getRange());
        }
    }
    
    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        // The target key is the image of the first HPATH or VARIABLE child, and the assigned
        // expression is always the child at index 1.
        String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        ExprValue value = assignNode.getChildren().get(1).accept(this);
        
        // The raw Java value is stored, while the ExprValue is returned so an assignment can
        // itself be used as an expression.
        storeValue(target, value.getValue());
        return value;
    }
    
    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        // Conditions and then-branches are paired by position, so their counts must match.
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        int size = conditionNodes.size();
        if (size != thenNodes.size()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
        }
        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);
        
        for(int i = 0; i < size; i++) {
            // Conditions are tested in order and only up to the first true one, and only that
            // branch is evaluated.
            if (conditionNodes.get(i).getChild(0).accept(this).booleanValue() == true) {
                return thenNodes.get(i).getChild(0).accept(this);
            }
        }
        if (elseNode != null) {
            return elseNode.getChild(0).accept(this);
        }
        // With no matching condition and no else branch, the result is a null value.
        return newNullExprValue();
    }
    
    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        // The switch condition is evaluated once, before any case value.
        ExprValue value = condNode.getChild(0).accept(this);
        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        for (ELNode caseNode : cases) {
            ExprValue caseValue = caseNode.getChild(0).accept(this);
            // compareTo is called on the case value with the EQUAL operator, and the switch value
            // as argument; later cases are not evaluated after a match.
            if (caseValue.compareTo(ELNodeType.EQUAL, value)) {
                List<ELNode> expressions = caseNode.getChild(1).getChildren();
                ExprValue exprResult = newNullExprValue();
                // Returns the result of the last expression in the matching case. A case with no
                // expressions returns a null expression value.
                for (int i = 0; i < expressions.size(); i++) {
                    exprResult = expressions.get(i).accept(this);
                }
                return exprResult;
            }
        }
        
        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            // Unlike a matching case, the default branch evaluates only its first child.
            return defaultNode.getChild(0).accept(this);
        }
        return newNullExprValue();
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        // External nodes always fail, without a source range.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.externalNotSupported"));
    }

    protected ExprValue newExprValue(String value, Class<?> clazz) {
        return _exprValueFactory.create(value, clazz);
    }
    
    protected ExprValue newExprValue(Object value) {
        return _exprValueFactory.create(value);
    }

    protected ExprValue newNullExprValue() {
        // A null value from the factory is the common result for missing store entries, unknown
        // operators and unmatched branches.
        return _exprValueFactory.create(null);
    }
    
    /**
     * Create an expression from the result of the evaluation of all children of this node.
     * <p>
     * Returns the last evaluation result.
     * 
     * @param eLNode the parent node
     * @return The expression value: the last result of children evaluation
     */
    protected ExprValue visitChildren(ELNode eLNode) {
        // The children are evaluated in order and earlier results are discarded apart from side
        // effects such as assignments; a node without children returns Java null, not a null
        // expression value.
        ExprValue value = null;
        for(int i = 0; i < eLNode.getChildren().size(); i++) {
            ELNode child = eLNode.getChildren().get(i);
            value = child.accept(this);
        }
        return value;
    }
    
    protected ExprValue[] evaluateArguments(ELNode funcNode) {
        int nbrOfArgs = funcNode.getChildren().size();
        ExprValue[] args = new ExprValue[nbrOfArgs];
        // IntStream.range runs sequentially here, so arguments are evaluated left to right and
        // args[i] holds child i.
        IntStream.range(0, nbrOfArgs).forEach(i -> args[i] = funcNode.getChildren().get(i).accept(this));
        return args;
    }
    
    protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
        int nbrOfChildren = funcNode.getChildren().size();
        // A length of -1 means all children from startIndex onward; for example, four children
        // with startIndex 1 give size 3, with children 1 to 3 placed in args[0] to args[2].
        int size = (length == -1) ? nbrOfChildren - startIndex : length;
        ExprValue[] args = new ExprValue[size];
        IntStream.range(startIndex, startIndex + size).forEach(i -> args[i - startIndex] = funcNode.getChildren().get(i).accept(this));
        return args;
    }
    
    protected ExprValue evaluateFirstChildExpr(ELNode elNode) {
        return evaluateChildExpr(elNode, 0);
    }

    protected ExprValue evaluateSecondChildExpr(ELNode elNode) {
        return evaluateChildExpr(elNode, 1);
    }
    
    protected ExprValue evaluateChildExpr(ELNode elNode, int index) {
        // The child is fetched by position, so binary operators rely on operands being children 0
        // and 1.
        ELNode child = elNode.getChild(index);
        return child.accept(this);
    }

    protected ExprValue[] keepSomeValues(ExprValue[] exprValues, int startIndex, int length) {
        // Uses the same -1 convention as evaluateArguments; for example, five values with
        // startIndex 2 copy values 2 to 4 into a new array of three references.
        int size = (length == -1) ? exprValues.length - startIndex : length;
        ExprValue[] keptValues = new ExprValue[size];
        System.arraycopy(exprValues, startIndex, keptValues, 0, size);
        return keptValues;
    }
    
    protected Object getValueFromStore(ELNode node) {
        // Without a store the lookup yields null, which getStoredValue wraps the same way
        // newNullExprValue does.
        if (_store != null) {
            return _store.get(node.getImage());
        }
        
        return null;
    }
    
    protected void storeValue(String key, Object value) {
        // Without a store the write is silently dropped, yet visitAssignment still returns the
        // assigned value.
        if (_store != null) {
            _store.put(key, value);
        }
    }
}
