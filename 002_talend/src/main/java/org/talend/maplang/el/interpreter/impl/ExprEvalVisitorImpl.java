/*
 * Evaluates a parsed expression-language tree by visiting each ELNode and returning an ExprValue
 * for it. Most visit methods evaluate their children recursively through accept(this) and then
 * combine the results: arithmetic and comparison are delegated to ExprValue, AND and OR stop early
 * while tolerating some failing operands, function calls go either to the built-in function table
 * or to reflective Java calls, and hpaths and variables are read from or written to the context's
 * HPathStore. The store, function table, class loader and value factory all come from the context
 * given to the constructor. The DslContent set through setDslContent is attached, with the failing
 * node's range, to most exceptions thrown during evaluation.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.util.Iterator;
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
import org.talend.maplang.el.interpreter.impl.function.JavaExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.JavaExprValue;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;

public class ExprEvalVisitorImpl implements ExprEvalVisitor {

    /**
     * Source content attached to thrown exceptions so they can point at the failing range; stays
     * null until setDslContent is called.
     */
    private DslContent _dslContent;

    /**
     * Backing store for hpath and variable reads and assignments; may be null, in which case reads
     * yield null values and writes are dropped.
     */
    private final HPathStore _store;

    /**
     * Table of built-in functions, built from the same context as this visitor.
     */
    private final ExprLangFunctions _functions;

    /**
     * Class loader handed to every JavaFunction so it can resolve class names used in Java calls.
     */
    private final ClassLoader _javaClassLoader;

    private InterpreterErrorMessageProvider _errorMessageProvider;

    /**
     * Factory behind every ExprValue this visitor creates, including the null value used as a
     * fallback result.
     */
    private ExprValueFactory _exprValueFactory;

    private ExprLangContext _context;

    /**
     * Optional dedicated visitor for the first argument of Java calls; when this field is null,
     * getJavaExprEvalVisitor builds one from the context.
     */
    private JavaExprEvalVisitor _javaExprEvalVisitor;


    /**
     * Reads the store, class loader and value factory from the context once and keeps them, so
     * later changes to the context do not reach these fields; only isJavaCallAllowed queries the
     * context again on each call.
     */
    public ExprEvalVisitorImpl(final ExprLangContext context) {
        _context = context;
        _store = context.getStore();
        _functions = new ExprLangFunctions(context);
        _javaClassLoader = context.getJavaClassLoader();
        _exprValueFactory = context.getExprValueFactory();
        _errorMessageProvider = initDefaultErrorMessageProvider();
    }

    @Override
    public void setDslContent(final DslContent dslContent) {
        _dslContent = dslContent;
    }

    protected DslContent getDslContent() {
        return _dslContent;
    }

    private InterpreterErrorMessageProvider initDefaultErrorMessageProvider() {
        return new DefaultInterpreterErrorMessageProvider();
    }

    @Override
    public void setErrorMessageProvider(final InterpreterErrorMessageProvider errorMessageProvider) {
        _errorMessageProvider = errorMessageProvider == null
                ? initDefaultErrorMessageProvider()
                : errorMessageProvider;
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
        return _context.isJavaCallAllowed();
    }

    private JavaExprEvalVisitor getJavaExprEvalVisitor() {
        // Returns the field when it is set; otherwise builds a new JavaExprEvalVisitor from the
        // context each time it is called.
        return _javaExprEvalVisitor == null ? new JavaExprEvalVisitor(_context) : _javaExprEvalVisitor;
    }

    @Override
    public ExprValue visitRoot(final ELNode rootNode) {
        return this.visitChildren(rootNode);
    }

    @Override
    public ExprValue visitBlock(final ELNode blockNode) {
        return this.visitChildren(blockNode);
    }

    /**
     * Evaluates an EL literal node.
     * 
     * This function returns {@code ExprValue} according to the type of the evaluated node, the type determines which
     * conversion should be used on the literal when creating the {@code ExprValue}
     * 
     */
    @Override
    public ExprValue visitLiteral(final ELNode literalNode) {
        // The node type decides the target Java class, and the factory converts the literal's
        // image text to that class; for example an INTEGER_LITERAL with image "42" becomes an
        // Integer value.
        final ELNodeType type = literalNode.getType();
        final String image = literalNode.getImage();
        try {
            switch (type) {

            case STRING_LITERAL:
                return this.newExprValue(image, String.class);

            case BOOLEAN_LITERAL:
                return this.newExprValue(image, Boolean.class);

            case DOUBLE_LITERAL:
                return this.newExprValue(image, Double.class);

            case FLOAT_LITERAL:
                return this.newExprValue(image, Float.class);

            case LONG_LITERAL:
                return this.newExprValue(image, Long.class);

            case INTEGER_LITERAL:
                return this.newExprValue(image, Integer.class);

            case DECIMAL_LITERAL:
                return this.newExprValue(image, BigDecimal.class);

            case BYTES_LITERAL:
                return this.newExprValue(image, byte[].class);

            // NULL_LITERAL and any unlisted literal type both produce the factory's null value
            // rather than throwing an error.
            case NULL_LITERAL:
                return this.newNullExprValue();

            default:
                return this.newNullExprValue();
            }
        } catch (final ExprValueException e) {
            throw new ExprInterpreterException(e.getMessage(), e, this._dslContent, literalNode.getRange());
        }
    }

    @Override
    public ExprValue visitArray(final ELNode arrayNode) {
        // Array nodes are rejected outright, whatever their contents.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.arrayNotSupported"));
    }

    /**
     * Evaluates a comparison operations
     * 
     * Both expressions in the comparison should be comparable. The comparison type is then used to return a boolean
     * value that indicates if the condition is fulfilled (true) or not (false).
     * 
     */
    @Override
    public ExprValue visitCompOp(final ELNode compOpNode) {
        final ExprValue value1 = this.evaluateFirstChildExpr(compOpNode);
        final ExprValue value2 = this.evaluateSecondChildExpr(compOpNode);
        return this.visitCompOp(compOpNode, value1, value2);

    }

    protected ExprValue visitCompOp(final ELNode compOpNode, final ExprValue value1, final ExprValue value2) {
        ExprValue result = null;
        try {
            // The comparison operator is passed as the node type, so a single compareTo call
            // covers every operator; its boolean result is then wrapped into a new ExprValue.
            result = this.newExprValue(value1.compareTo(compOpNode.getType(), value2));
        } catch (final ExprValueException e) {
            throw new NotComparableException(e.getMessage(), e, this._dslContent, compOpNode.getRange());
        }
        return result;

    }

    /**
     * There are two kind of add operations: '+' and '-'. Calculation will be accordingly.
     * 
     */
    @Override
    public ExprValue visitAddOp(final ELNode addOpNode) {
        final ExprValue value1 = this.evaluateFirstChildExpr(addOpNode);
        final ExprValue value2 = this.evaluateSecondChildExpr(addOpNode);
        return this.visitAddOp(addOpNode, value1, value2);
    }

    protected ExprValue visitAddOp(final ELNode addOpNode, final ExprValue value1, final ExprValue value2) {
        ExprValue result = null;
        try {
            // Any node type other than PLUS or MINUS yields the null value instead of failing.
            switch (addOpNode.getType()) {
            case PLUS:
                result = value1.add(value2);
                break;
            case MINUS:
                result = value1.subtract(value2);
                break;
            default:
                result = this.newNullExprValue();
                break;
            }
        } catch (final ExprValueException e) {
            // Errors from ExprValue arithmetic, such as mixing types that cannot be added, are
            // rethrown as ArithmeticOperationException carrying the operator's range.
            throw new ArithmeticOperationException(e.getMessage(), e, this._dslContent, addOpNode.getRange());
        }
        return result;

    }

    /**
     * There are three kind of multiplication operations: '*', '/', '%'. Calculation will be accordingly.
     * 
     */
    @Override
    public ExprValue visitMultOp(final ELNode multOpNode) {
        final ExprValue value1 = this.evaluateFirstChildExpr(multOpNode);
        final ExprValue value2 = this.evaluateSecondChildExpr(multOpNode);
        return this.visitMultOp(multOpNode, value1, value2);
    }

    protected ExprValue visitMultOp(final ELNode multOpNode, final ExprValue value1, final ExprValue value2) {
        ExprValue result = null;
        try {
            // Only MULTIPLY, DIVIDE and MODULO are computed; any other type falls back to the null
            // value, and failures from ExprValue are wrapped with the node range just as in
            // visitAddOp.
            switch (multOpNode.getType()) {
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
                result = this.newNullExprValue();
                break;
            }
        } catch (final ExprValueException e) {
            throw new ArithmeticOperationException(e.getMessage(), e, this._dslContent, multOpNode.getRange());
        }
        return result;
    }

    @Override
    public ExprValue visitLogicalOp(final ELNode logicalOpNode) {
        // An unknown logical operator type yields the null value.
        switch (logicalOpNode.getType()) {
        case OR:
            return this.visitOrExpr(logicalOpNode);
        case AND:
            return this.visitAndExpr(logicalOpNode);
        default:
            return this.newNullExprValue();
        }
    }

    /**
     * Evaluates operands from left to right; an operand that throws, or that cannot be read as a
     * boolean, is recorded as lastException and skipped rather than stopping evaluation. Valid
     * operands are combined with and, and the loop ends at the first false result.
     */
    protected ExprValue visitAndExpr(final ELNode logicalOpNode) {
        ExprValue value;
        ExprValue result = null;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            value = null;
            try {
                value = this.evaluateChildExpr(logicalOpNode, i);
            } catch (final DSLException e) {
                lastException = e;
                value = null;
            }
            // Calling booleanValue here only checks that the value can be read as a boolean; the
            // returned boolean itself is discarded.
            if (value != null) {
                try {
                    value.booleanValue();
                } catch (final ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, this._dslContent,
                            logicalOpNode.getRange());
                    value = null;
                }
            }
            if (result == null) {
                result = value;
            } else if (value != null) {
                result = result.and(value);
            }
            if (result != null && !result.booleanValue()) {
                break;
            }
        }
        // A definite false wins even over errors: for operands [error, false] the result is false.
        // For [true, error] no false was found and an error was recorded, so the last error is
        // rethrown with its own range.
        if (result != null && !result.booleanValue() || lastException == null) {
            return this.newExprValue(result.booleanValue());
        }
        throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, this._dslContent,
                lastException.getRange());
    }

    /**
     * Mirror image of visitAndExpr: failing operands are recorded and skipped, valid ones are
     * combined with or, and the loop stops at the first true result.
     */
    protected ExprValue visitOrExpr(final ELNode logicalOpNode) {
        ExprValue result = null;
        ExprValue value;
        DSLException lastException = null;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            value = null;
            try {
                value = this.evaluateChildExpr(logicalOpNode, i);
            } catch (final DSLException e) {
                lastException = e;
                value = null;
            }
            if (value != null) {
                try {
                    value.booleanValue();
                } catch (final ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, this._dslContent,
                            logicalOpNode.getRange());
                    value = null;
                }
            }
            if (result == null) {
                result = value;
            } else if (value != null) {
                result = result.or(value);
            }
            if (result != null && result.booleanValue()) {
                break;
            }
        }
        // A definite true wins over errors: for operands [error, true] the result is true, while
        // for [false, error] the last error is rethrown with its original range.
        if (result != null && result.booleanValue() || lastException == null) {
            return this.newExprValue(result.booleanValue());
        }
        throw new NotEvaluableAsBooleanException(lastException.getMessage(), lastException, this._dslContent,
                lastException.getRange());
    }

    /**
     * Evaluates 'not' expression.
     * 
     * This operation should get a boolean value, if the boolean value is false, 'not' will convert it to true.
     */
    @Override
    public ExprValue visitNot(final ELNode notNode) {
        // Only the first child is evaluated; a value that cannot be negated as a boolean is
        // reported with the range of the not node.
        final ELNode childNode = notNode.getChildren().get(0);
        final ExprValue value = childNode.accept(this);
        try {
            return value.not();
        } catch (final ExprValueException e) {
            throw new NotEvaluableAsBooleanException(e.getMessage(), e, this._dslContent, notNode.getRange());
        }
    }

    @Override
    public ExprValue visitHPath(final ELNode hPathNode) {

        return this.getStoredValue(hPathNode);
    }

    @Override
    public ExprValue visitVariable(final ELNode variableNode) {

        return this.getStoredValue(variableNode);
    }

    /**
     * Gets the object related to the node from the store and wraps it inside ExprValue that is returned
     * 
     * @param node
     * @return ExprValue object
     */
    protected ExprValue getStoredValue(final ELNode node) {
        try {
            final Object value = this.getValueFromStore(node);
            final ExprValue result = this.newExprValue(value);
            return result;
        } catch (final HPathStoreException e) {
            throw new ExprInterpreterException(e.getMessage(), e, this._dslContent, node.getRange());
        } catch (final DSLException e) {
            if (node.hasRange()) {
                e.setRangeAndDslContent(node.getRange(), this._dslContent);
            }
            throw e;
        }
    }

    @Override
    public ExprValue visitFunctionCall(final ELNode functionNode) {
        final String functionName = functionNode.getImage();

        // The Java-call check runs before the built-in lookup, so a name recognised as a Java call
        // is never looked up as a built-in function.
        if (JavaFunction.isJavaCall(functionName)) {
            return this.visitJavaFunction(functionNode);
        }

        if (this._functions.isDefinedFunction(functionName)) {
            return this.visitBuiltinFunction(functionNode);
        }

        // A name that is neither a Java call nor a defined function fails with the call's range.
        throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.unknownBuiltinFunction", functionName),
                this._dslContent, functionNode.getRange());
    }

    protected ExprValue visitBuiltinFunction(final ELNode functionNode) {
        final String functionName = functionNode.getImage();
        // Extended functions receive the node itself and are resolved before standard functions.
        if (this._functions.isExtendedFunction(functionName)) {
            return this.visitExtendedFunction(functionNode);
        }

        return this.visitStandardFunction(functionNode);
    }

    protected ExprValue visitStandardFunction(final ELNode functionNode) {
        // Standard functions get all of their arguments evaluated first, from left to right, and
        // only then receive the resulting values.
        final ExprValue[] args = this.evaluateArguments(functionNode);

        try {
            return this._functions.call(functionNode.getImage(), args);
        } catch (final ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, this._dslContent, functionNode.getRange());
        }
    }

    protected ExprValue visitExtendedFunction(final ELNode functionNode) {
        try {
            // Receives this visitor and the unevaluated node, so the function decides which
            // arguments to evaluate, and when.
            return this._functions.callExtended(functionNode.getImage(), this, functionNode);
        } catch (final ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, this._dslContent, functionNode.getRange());
        }
    }

    protected ExprValue visitJavaFunction(final ELNode javaFuncNode) {
        // This check runs before any argument is evaluated, so a disallowed call has no side
        // effects from its arguments.
        if (!this.isJavaCallAllowed()) {
            throw new FunctionCallException(Messages.getMessage("ExprEvalVisitor.javaCallNotAllowed", javaFuncNode.toString()));
        }
        if (JavaFunction.isJavaNew(javaFuncNode.getFirstChild().getImage())) {
            return this.javaCallJavaNew(javaFuncNode);
        }
        // The first argument is evaluated by the Java visitor. If it wraps a Java object, the call
        // becomes an instance call on that object; otherwise its string form is taken as a class
        // name for a static call.
        final ExprValue exprValue = this.evaluateJavaFunctionFirstArgument(javaFuncNode);
        if (exprValue instanceof JavaExprValue) {
            return this.javaObjectCall(((JavaExprValue)exprValue).getJavaObject(), javaFuncNode);
        }
        return this.javaStaticCall(exprValue.stringValue(), javaFuncNode);
    }

    protected ExprValue evaluateJavaFunctionFirstArgument(final ELNode javaFuncNode) {
        return javaFuncNode.getFirstChild().accept(this.getJavaExprEvalVisitor());
    }

    protected ExprValue javaCallJavaNew(final ELNode javaFuncNode) {
        // Expects the first child to be a FUNCTION_CALL whose arguments are the class name
        // followed by the constructor arguments; for children [cls, a, b] the class is cls and the
        // constructor arguments are [a, b].
        final ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        final ExprValue[] javaNewArgs = this.evaluateArguments(javaNew);
        final String className = javaNewArgs[0].stringValue();
        final ExprValue[] constructorArgs = this.keepSomeValues(javaNewArgs, 1, -1);
        // The outer call's remaining children give the method name at index 1 and the method
        // arguments after it; the object is constructed and the method is called within one
        // JavaFunction.call.
        final ExprValue[] args = this.evaluateArguments(javaFuncNode, 1, -1);
        final String methodName = args[0].stringValue();
        final ExprValue[] methodArgs = this.keepSomeValues(args, 1, -1);
        final JavaFunction javaFunction = new JavaFunction(className, methodName,
                this._javaClassLoader, this._exprValueFactory);
        try {
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (final ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, this._dslContent, javaFuncNode.getRange());
        }
    }

    protected ExprValue javaStaticCall(final String className,
            final ELNode javaFuncNode) {
        // Skips child 0, which is the class expression already evaluated by the caller; the next
        // child supplies the method name and any children after it become the method arguments.
        final ExprValue[] args = this.evaluateArguments(javaFuncNode, 1, -1);
        final String methodName = args[0].stringValue();
        final ExprValue[] methodArgs = this.keepSomeValues(args, 1, -1);
        final JavaFunction javaFunction = new JavaFunction(className, methodName,
                this._javaClassLoader, this._exprValueFactory);
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (final ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, this._dslContent, javaFuncNode.getRange());
        }
    }

    protected ExprValue javaObjectCall(final Object javaObject, final ELNode javaFuncNode) {
        final ExprValue[] args = this.evaluateArguments(javaFuncNode, 1, -1);
        final String methodName = args[0].stringValue();
        final ExprValue[] methodArgs = this.keepSomeValues(args, 1, -1);
        // The method is resolved on the runtime class of the object, not on a declared type.
        final JavaFunction javaFunction = new JavaFunction(javaObject.getClass().getName(), methodName,
                this._javaClassLoader, this._exprValueFactory);
        try {
            return javaFunction.callObject(javaObject, methodArgs);
        } catch (final ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, this.getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    public ExprValue visitAssignment(final ELNode assignNode) {
        // The target name is the image of the first HPATH or VARIABLE child, while the value
        // always comes from child index 1; the raw Java value is stored, and the wrapped ExprValue
        // is returned as the value of the assignment.
        final String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();
        final ExprValue value = assignNode.getChildren().get(1).accept(this);

        this.storeValue(target, value.getValue());

        return value;
    }

    /**
     * Evaluates if then else
     * 
     * Each condition is evaluated in turn; the branch of the first condition that is true is calculated.
     * If no condition is true, the 'else' branch is calculated when present.
     * 
     * The value of the expression is set to the value of the calculated branch
     * 
     */
    @Override
    public ExprValue visitIfThenElse(final ELNode ifThenElseNode) {

        // CONDITION and THEN children are paired by their index, so their counts must match; a
        // mismatch is reported without any source range.
        final List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        final List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        final int size = conditionNodes.size();
        if (size != thenNodes.size()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
        }
        final ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);

        for (int i = 0; i < size; i++) {
            // Conditions are evaluated in order, and evaluation stops at the first true one, so
            // later conditions and branches are never evaluated.
            if (conditionNodes.get(i).getChild(0).accept(this).booleanValue()) {
                return thenNodes.get(i).getChild(0).accept(this);
            }
        }
        if (elseNode != null) {
            return elseNode.getChild(0).accept(this);
        }

        // With no true condition and no ELSE child, the result is the null value.
        return this.newNullExprValue();
    }

    @Override
    public ExprValue visitSwitchCases(final ELNode switchNode) {
        final ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        // The switch expression is evaluated exactly once, before any case value.
        final ExprValue value = condNode.getChild(0).accept(this);

        ELNode caseNode;
        ExprValue caseValue;

        final List<ELNode> cases =
                switchNode.getChildren(ELNodeType.CASE);

        for (final Iterator<ELNode> iterator = cases.iterator(); iterator.hasNext();) {
            caseNode = iterator.next();
            // Each case value is evaluated only when it is reached, so case values after the first
            // match are never evaluated.
            caseValue = caseNode.getChild(0).accept(this);
            if (caseValue.compareTo(ELNodeType.EQUAL, value)) {

                // Every expression in the matching case's body is evaluated in order, and the last
                // result is returned; an empty body returns a Java null rather than a null
                // ExprValue.
                final List<ELNode> expressions = caseNode.getChild(1).getChildren();
                ExprValue exprResult = null;
                for (int i = 0; i < expressions.size(); i++) {
                    exprResult = expressions.get(i).accept(this);
                }

                return exprResult;
            }

        }

        // Runs only when no case matched; without a DEFAULT child the result is the null value.
        final ELNode defualtNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defualtNode != null) {
            return defualtNode.getChild(0).accept(this);
        }

        return this.newNullExprValue();
    }

    @Override
    public ExprValue visitExternal(final ELNode externalNode) {
        // External nodes are always rejected.
        throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.externalNotSupported"));
    }

    protected ExprValue newExprValue(final String value, final Class<?> clazz) {
        return this._exprValueFactory.create(value, clazz);
    }

    protected ExprValue newExprValue(final Object value) {
        return this._exprValueFactory.create(value);
    }

    protected ExprValue newNullExprValue() {
        // Passes a Java null to the factory, so the null value's representation is decided by the
        // factory.
        return this._exprValueFactory.create(null);
    }

    /**
     * Visits all children of ELNode.
     */

    protected ExprValue visitChildren(final ELNode node) {

        // Returns a Java null, not a null ExprValue, when the node has no children.
        ExprValue value = null;

        for (int i = 0; i < node.getChildren().size(); i++) {
            final ELNode child = node.getChildren().get(i);
            value = child.accept(this);
        }

        return value;
    }

    /**
     * Visits all children of ELNode that represents a function and returns an array of ExprValue representing values of
     * arguments of the function.
     * 
     */
    protected ExprValue[] evaluateArguments(final ELNode funcNode) {
        // Produces one value per child, in child order; a node with no children yields an empty
        // array.
        final int nbrOfArgs = funcNode.getChildren().size();
        final ExprValue[] args = new ExprValue[nbrOfArgs];
        IntStream.range(0, nbrOfArgs).forEach(i -> args[i] = funcNode.getChildren().get(i).accept(this));
        return args;
    }

    protected ExprValue[] evaluateArguments(final ELNode funcNode, final int startIndex, final int length) {
        final int nbrOfChildren = funcNode.getChildren().size();
        // A length of -1 means "up to the last child"; for 4 children and startIndex 1, the size
        // is 3 and children 1 to 3 fill args[0] to args[2].
        final int size = length == -1 ? nbrOfChildren - startIndex : length;
        final ExprValue[] args = new ExprValue[size];
        IntStream.range(startIndex, startIndex + size).forEach(argIndex -> {
            args[argIndex - startIndex] = funcNode.getChildren().get(argIndex).accept(this);
            return;
        });
        return args;
    }

    /**
     * Returns the evaluation of the first child expression of binary opration
     * 
     * @param elNode
     */
    protected ExprValue evaluateFirstChildExpr(final ELNode elNode) {
        return this.evaluateChildExpr(elNode, 0);
    }

    /**
     * Return the evalutaion of the second child expression of binary operation
     * 
     * @param elNode
     */
    protected ExprValue evaluateSecondChildExpr(final ELNode elNode) {
        return this.evaluateChildExpr(elNode, 1);
    }

    /**
     * Return the evalutaion of the i-th child expression of binary operation
     * 
     * @param elNode
     * @param index
     */
    protected ExprValue evaluateChildExpr(final ELNode elNode, final int index) {
        // Evaluates only the requested child, so short-circuit callers such as visitAndExpr decide
        // which children are evaluated at all.
        final ELNode child = elNode.getChild(index);
        return child.accept(this);
    }

    protected ExprValue[] keepSomeValues(final ExprValue[] exprValues, final int startIndex, final int length) {
        // Uses the same length convention of -1 as evaluateArguments; for 3 values and startIndex
        // 1, the two values at indexes 1 and 2 are copied.
        final int size = length == -1 ? exprValues.length - startIndex : length;
        final ExprValue[] keptValues = new ExprValue[size];
        System.arraycopy(exprValues, startIndex, keptValues, 0, size);
        return keptValues;
    }

    protected Object getValueFromStore(final ELNode node) {
        if (this._store != null) {
            // Looks the value up by the node's image, which serves as the key for both hpaths and
            // variables.
            return this._store.get(node.getImage());
        }

        return null;
    }

    protected void storeValue(final String key, final Object value) {
        if (this._store != null) {
            // Uses the same key scheme as getValueFromStore, so a value assigned to a name can be
            // read back through that same name.
            this._store.put(key, value);
        }
    }

}
