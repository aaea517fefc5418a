/*
 * Evaluates parsed expression trees for MQL. It extends the generic evaluator with a missing-value
 * state that spreads through comparisons, functions, Java calls and logical operators instead of
 * failing. Child evaluations go through evalAndCheckMissing, which turns a MissingValueException
 * into a missing value, so the visit methods test values rather than catch exceptions. A datum set
 * through setDatum or setExprEvalContext is the shared state that sub-queries and predicated paths
 * run against, and it must be set before such nodes are visited. Values built here come from the
 * context's expression value factory, with the datum adapter converting query results and
 * unsupported objects to MQL form.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.interpreter.impl.function.JavaFunction;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.expr.MqlHPathNodeWithPredicates;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.function.builtin.ToArray;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;

public class MqlExprEvalVisitorImpl extends ExprEvalVisitorImpl {

    /**
     * Supplies the value factory, the datum configuration and the parameterized-with parameter
     * names used below.
     */
    private MqlInterpreterContext interpreterContext;
    /**
     * Current record. It is null until set, and sub-query or predicated-path nodes then fail.
     */
    private MqlDatum datum;

    public MqlExprEvalVisitorImpl(MqlInterpreterContext mqlContext, ExprLangContext elContext) {
        super(elContext);
        this.interpreterContext = mqlContext;
    }

    /**
     * Replaces the current record, which the next sub-query or predicated path is evaluated
     * against.
     */
    public void setDatum(MqlDatum datum) {
        this.datum = datum;
    }

    /**
     * Sets the datum of the given evaluation context (none for a null context) as the current one.
     *
     * @param exprEvalContext the evaluation context
     */
    public void setExprEvalContext(ExprEvalContext exprEvalContext) {
        this.datum = exprEvalContext != null ? exprEvalContext.getDatum() : null;
    }

    /**
     * Whether specified values contain MissingValue instances.
     *
     * @param values values array
     * @return result
     */
    protected boolean hasMissingValue(ExprValue[] values) {
        // Lets callers short-circuit before a call: one missing entry makes the whole result
        // missing.
        for (ExprValue value  : values) {
            if (MqlExprValue.isMissing(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A comparison with a missing operand is missing, as a function call with a missing argument is.
     */
    @Override
    protected ExprValue visitCompOp(ELNode compOpNode, ExprValue value1, ExprValue value2) {
        if (hasMissingValue(new ExprValue[] { value1, value2 })) {
            return newMissingExprValue();
        }
        return super.visitCompOp(compOpNode, value1, value2);
    }

    /**
     * Evaluates operands in order until one makes the result false, so a later false can still
     * decide the outcome: false beats missing and errors, and missing beats errors. For example,
     * missing AND false gives false, and missing AND true gives missing. An operand that fails or
     * is not boolean, followed by true, throws; followed by false, it gives false.
     */
    @Override
    protected ExprValue visitAndExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        // Only the last failure is kept, and its message is what the final exception carries.
        Exception lastException = null;
        boolean isMissing = false;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch (MissingValueException e) {
                isMissing = true;
                exprValue = null;
            } catch (Exception e) {
                lastException = e;
                exprValue = null;
            }

            if (exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }

            if (exprValue != null) {
                try {
                    // Called only to test that the value reads as boolean. A failure becomes a
                    // NotEvaluableAsBooleanException kept as lastException, and the operand is
                    // skipped.
                    exprValue.booleanValue();
                } catch (ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }

            // The first usable operand seeds result, so missing or failed operands before it are
            // never combined with and.
            if (result == null) {
                result = exprValue;
            } else if (exprValue != null) {
                result = result.and(exprValue);
            }

            // End loop early when is FALSE
            if (result != null && !result.booleanValue()) {
                // Later operands are then not evaluated, so their errors or missing state cannot
                // change the outcome.
                break;
            }
        } // for

        // A value is returned when some operand was false, when nothing failed, or when something
        // was missing. An error with no false operand and no missing one is the only case that
        // throws.
        if ((result != null && !result.booleanValue())
                || lastException == null
                || isMissing) {
            // A true or absent result with a missing operand is unknown, so missing is returned; a
            // false result wins over missing.
            if ((result == null || result.booleanValue())
                    && isMissing) {
                return newMissingExprValue();
            } else {
                return newExprValue(result.booleanValue());
            }
        } else {
            throw new NotEvaluableAsBooleanException(lastException.getMessage());
        }
    }

    /**
     * Mirrors visitAndExpr with the roles of true and false swapped: true beats missing and
     * errors, missing beats errors, and the loop stops at the first true. For example, missing OR
     * true gives true, and missing OR false gives missing.
     */
    @Override
    protected ExprValue visitOrExpr(ELNode logicalOpNode) {
        ExprValue result = null;
        Exception lastException = null;
        boolean isMissing = false;
        for (int i = 0; i < logicalOpNode.getNbrOfChildren(); i++) {
            ExprValue exprValue = null;
            try {
                exprValue = evaluateChildExpr(logicalOpNode, i);
            } catch (MissingValueException e) {
                isMissing = true;
                exprValue = null;
            } catch (Exception e) {
                lastException = e;
                exprValue = null;
            }

            if (exprValue != null && MqlExprValue.isMissing(exprValue)) {
                isMissing = true;
                exprValue = null;
            }

            if (exprValue != null) {
                try {
                    exprValue.booleanValue();
                } catch (ExprValueException e) {
                    lastException = new NotEvaluableAsBooleanException(e.getMessage(), e, getDslContent(), logicalOpNode.getRange());
                    exprValue = null;
                }
            }

            if (result == null) {
                result = exprValue;
            } else if (exprValue != null) {
                result = result.or(exprValue);
            }

            // End loop early when is TRUE
            if (result != null && result.booleanValue()) {
                break;
            }
        } // for

        if ((result != null && result.booleanValue())
                || lastException == null
                || isMissing) {
            // A false or absent result with a missing operand gives missing; a true result wins
            // over missing.
            if ((result == null || !result.booleanValue())
                    && isMissing) {
                return newMissingExprValue();
            } else {
                return newExprValue(result.booleanValue());
            }
        } else {
            throw new NotEvaluableAsBooleanException(lastException.getMessage());
        }
    }

    @Override
    protected Object getValueFromStore(ELNode node) {
        // In an MQL store, paths are looked up together with the node's schema. Other nodes or
        // stores use the generic lookup.
        if (node instanceof HPathNode && getStore() instanceof MqlPathStore) {
            MqlPathStore mqlPathStore = (MqlPathStore) getStore();
            HPathNode pathNode = (HPathNode) node;
            return mqlPathStore.get(pathNode.getImage(), pathNode.getMqlSchema());
        } else {
            return super.getValueFromStore(node);
        }
    }

    /**
     * Only a defined function that is a QueryLangFunction takes the MQL routes. Any other name,
     * defined or not, goes to the generic call at the end.
     */
    @Override
    public ExprValue visitFunctionCall(ELNode functionNode) {
        String functionName = functionNode.getImage();

        // For QueryLangFunction, check whether to call extended functions.
        // Otherwise, call [#visitFunctionCall].
        if (getFunctions().isDefinedFunction(functionName)) {
            ExprLangFunction function = getFunctions().getFunction(functionName);
            // Passing true to visitStandardFunction in the last branch lets these functions
            // receive missing arguments instead of being skipped.
            if (function instanceof QueryLangFunction) {
                QueryLangFunction qlFunction = (QueryLangFunction) function;
                List<ELNode> argNodes = functionNode.getChildren();
                // The function inspects its raw argument nodes to decide whether it must receive
                // them unevaluated.
                if (qlFunction.needExtendedCall(argNodes.toArray(new ELNode[argNodes.size()]))) {
                    // Call extended functions for MQL
                    return callQueryLangFunction(qlFunction, functionNode);
                } else {
                    // Extended functions for MQL
                    if (getFunctions().isExtendedFunction(functionName)) {
                        return visitExtendedFunction(functionNode);
                    } else {
                        // Call QueryLangFunction in "standard" way(evaluate all argument first).
                        return visitStandardFunction(functionNode, true);
                    }
                }
            }
        }

        return super.visitFunctionCall(functionNode);
    }

    /**
     * Hands the unevaluated argument nodes and this visitor to the function, so it can evaluate
     * them itself through this visitor.
     */
    protected ExprValue callQueryLangFunction(QueryLangFunction qlFunction, ELNode functionNode) {
        List<ELNode> argNodes = functionNode.getChildren();

        Object result = null;
        try {
            result = qlFunction.extendedCall(interpreterContext, this, argNodes.toArray(new ELNode[argNodes.size()]));
        } catch (ExprLangFunctionException e) {
            // Errors carry the function's own range when it gives one, otherwise the whole call's
            // range, so messages point into the expression text.
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), e.getRange() != null ? e.getRange() : functionNode.getFullRange());
        }

        // A function giving an expression or a query (evalExpr, evalQuery) gives it to be
        // evaluated here, on the current datum.
        if (result instanceof ELNode) {
            return ((ELNode) result).accept(this);
        }
        return newExprValue(result);
    }

    @Override
    protected ExprValue visitStandardFunction(ELNode functionNode) {
        // Functions reached through the generic path pass false, so any missing argument makes the
        // call missing without invoking it.
        return visitStandardFunction(functionNode, false);
    }

    protected ExprValue visitStandardFunction(ELNode functionNode, boolean queryLangFunc) {
        ExprValue[] args = evaluateArguments(functionNode);

        // If any arg is MissingValue, return MissingValue
        // NOTE ignore it for QueryLangFunction
        if (queryLangFunc || !hasMissingValue(args)) {

            try {
                return getFunctions().call(functionNode.getImage(), args);
            } catch (ExprLangFunctionException e) {
                throw new FunctionCallException(e.getMessage(), e, getDslContent(),
                        e.getRange() != null ? e.getRange() : functionNode.getFullRange());
            }
        } else {
            return newMissingExprValue();
        }
    }

    /**
     * The first FUNCTION_CALL child holds the class name followed by the constructor arguments.
     * The node's own children from index 1 hold the method name followed by the method arguments.
     * A missing value in either list makes the result missing before a JavaFunction is built.
     */
    @Override
    protected ExprValue javaCall(ELNode javaFuncNode) {
        ELNode javaNew = javaFuncNode.getFirstChild(ELNodeType.FUNCTION_CALL);
        ExprValue[] javaNewArgs = evaluateArguments(javaNew);
        if (hasMissingValue(javaNewArgs)) {
            return newMissingExprValue();
        }

        String className = javaNewArgs[0].stringValue();
        ExprValue[] constructorArgs = keepSomeValues(javaNewArgs, 1, -1);

        ExprValue[] args = evaluateArguments(javaFuncNode, 1, -1);
        if (hasMissingValue(args)) {
            return newMissingExprValue();
        }

        String methodName = args[0].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 1, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(), interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.call(constructorArgs, methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    /**
     * Expects at least two arguments: the class name, then the method name, then the method's own
     * arguments. All are evaluated up front, and one missing value skips the call.
     */
    @Override
    protected ExprValue javaStaticCall(ELNode javaFuncNode) {
        ExprValue[] args = evaluateArguments(javaFuncNode);
        if (hasMissingValue(args)) {
            return newMissingExprValue();
        }

        String className = args[0].stringValue();
        String methodName = args[1].stringValue();
        ExprValue[] methodArgs = keepSomeValues(args, 2, -1);

        JavaFunction javaFunction = new JavaFunction(className, methodName, getJavaClassLoader(), interpreterContext.getMqlExprValueFactory());
        try {
            return javaFunction.callStatic(methodArgs);
        } catch (ExprLangFunctionException e) {
            throw new FunctionCallException(e.getMessage(), e, getDslContent(), javaFuncNode.getRange());
        }
    }

    @Override
    public ExprValue visitAssignment(ELNode assignNode) {
        // Do NOT call child.[ELNode#accept] for HPath
        String target = assignNode.getFirstChild(ELNodeType.HPATH, ELNodeType.VARIABLE).getImage();

        // The right-hand side is child 1. A missing value leaves any earlier stored value in place
        // but is still returned, so the assignment expression itself reads as missing.
        ExprValue exprValue = evalAndCheckMissing(assignNode.getChildren().get(1));

        // Ignore to set variable to context if value is MissingValue;
        if (!MqlExprValue.isMissing(exprValue)) {
            storeValue(target, exprValue.getValue());
        }

        return exprValue;
    }

    /**
     * Conditions and THEN branches are paired by index, so their counts must match. A missing
     * condition counts as false, and evaluation moves to the next pair. Only the first true branch
     * is evaluated, and its result is returned even if missing; with no match and no ELSE the
     * result is a null value.
     */
    @Override
    public ExprValue visitIfThenElse(ELNode ifThenElseNode) {
        List<ELNode> conditionNodes = ifThenElseNode.getChildren(ELNodeType.CONDITION);
        List<ELNode> thenNodes = ifThenElseNode.getChildren(ELNodeType.THEN);
        int size = conditionNodes.size();
        if (size != thenNodes.size()) {
            throw new ExprInterpreterException(Messages.getMessage("ExprEvalVisitor.invalidIfThenElseStat"));
        }

        ELNode elseNode = ifThenElseNode.getFirstChild(ELNodeType.ELSE);

        for (int i = 0; i < size; i++) {
            ExprValue condExprValue = evalAndCheckMissing(conditionNodes.get(i).getChild(0));

            if (!MqlExprValue.isMissing(condExprValue) && condExprValue.booleanValue()) {
                return evalAndCheckMissing(thenNodes.get(i).getChild(0));
            }
        }

        if (elseNode != null) {
            return evalAndCheckMissing(elseNode.getChild(0));
        } else {
            return newNullExprValue();
        }
    }

    /**
     * A missing selector gives a null value without trying any case or the default. Cases are
     * tried in order, a missing case label never matches, and the first label equal to the
     * selector runs its whole body.
     */
    @Override
    public ExprValue visitSwitchCases(ELNode switchNode) {
        ELNode condNode = switchNode.getFirstChild(ELNodeType.CONDITION);
        ExprValue value = evalAndCheckMissing(condNode.getChild(0));
        if (MqlExprValue.isMissing(value)) {
            return newNullExprValue();
        }

        List<ELNode> cases = switchNode.getChildren(ELNodeType.CASE);
        for (ELNode caseNode : cases) {
            ExprValue caseValue = evalAndCheckMissing(caseNode.getChild(0));
            if (!MqlExprValue.isMissing(caseValue) && caseValue.compareTo(ELNodeType.EQUAL, value)) {
                // Child 1 of a case holds the body expressions. All of them are evaluated and the
                // last non-missing result is returned, so exprResult stays null when the body is
                // empty or every expression is missing.
                List<ELNode> expressions = caseNode.getChild(1).getChildren();
                ExprValue exprResult = null; // return last one
                for (int i = 0; i < expressions.size(); i++) {
                    ExprValue result = evalAndCheckMissing(expressions.get(i));
                    if (!MqlExprValue.isMissing(result)) {
                        exprResult = result;
                    }
                }
                return exprResult;
            }
        }

        ELNode defaultNode = switchNode.getFirstChild(ELNodeType.DEFAULT);
        if (defaultNode != null) {
            return evalAndCheckMissing(defaultNode.getChild(0));
        } else {
            return newNullExprValue();
        }
    }

    @Override
    public ExprValue visitArray(ELNode arrayNode) {
        // Array literals reuse the ToArray builtin, which is handed the unevaluated item nodes so
        // items are evaluated as in that function's extended call.
        ToArray toArray = new ToArray();
        List<ELNode> itemNodes = arrayNode.getChildren();
        Object array = toArray.extendedCall(interpreterContext, this, itemNodes.toArray(new ELNode[itemNodes.size()]));
        return newExprValue(array);
    }

    @Override
    public ExprValue visitExternal(ELNode externalNode) {
        // Dispatches the MQL-only node kinds; any other external node goes to the generic handler.
        if (externalNode instanceof SubQueryELNode) {
            return visitSubQueryNode((SubQueryELNode) externalNode);
        } else if (externalNode instanceof MqlHPathNodeWithPredicates) {
            return visitHPathNodeWithPredicates((MqlHPathNodeWithPredicates) externalNode);
        } else if (externalNode instanceof MqlParameterizedWithCallNode) {
            return visitParameterizedWithCallNode((MqlParameterizedWithCallNode) externalNode);
        } else {
            return super.visitExternal(externalNode);
        }
    }

    /**
     * Runs the sub-query's main function on the current datum and converts its output to MQL form
     * with the datum adapter and the function's output schema. Without a datum it fails with
     * MqlInterpreterException.
     */
    protected ExprValue visitSubQueryNode(SubQueryELNode subQueryELNode) {
        if (datum == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForSubQuery"));
        }
        MainFunction function = subQueryELNode.getFunction();
        MqlDatum result = function.apply(datum);

        Object value = interpreterContext.getDatumConfig().getDatumAdapter().adaptToMql(
                result.getValue(), function.getOutputMqlSchema());
        return newExprValue(value);
    }

    /**
     * The function of the parameterized with runs on a record of the parameter values, each named
     * by its parameter.
     */
    protected ExprValue visitParameterizedWithCallNode(MqlParameterizedWithCallNode callNode) {
        // Parameter names come from the context by call name and are matched by index with the
        // call's parameter nodes, so there must be at least as many nodes as names.
        String[] parameters = interpreterContext.getParameterizedWithParameters(callNode.getName());
        ELNode[] parameterNodes = callNode.getParameterNodes();
        RecordMqlSchema parametersSchema = (RecordMqlSchema) callNode.getParametersSchema();
        MqlDatumBuilder datumBuilder = interpreterContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordBuilder = datumBuilder.getRecordDatumBuilder(parametersSchema,
                interpreterContext);
        for (int i = 0; i < parameters.length; i++) {
            ExprValue parameterValue = evalAndCheckMissing(parameterNodes[i]);
            // When the schema is null, each value is built without a schema and added without a
            // field definition.
            MqlSchemaField field = parametersSchema != null ? parametersSchema.getField(parameters[i]) : null;
            recordBuilder.addField(parameters[i], datumBuilder.newSingleDatum(parameterValue.getValue(),
                    field != null ? field.getSchema() : null, interpreterContext), field);
        }
        MainFunction function = callNode.getFunction();
        // The built record is passed only to this call, and the visitor's own datum is left
        // unchanged.
        MqlDatum result = function.apply(recordBuilder.build());
        return newExprValue(interpreterContext.getDatumConfig().getDatumAdapter().adaptToMql(result.getValue(),
                function.getOutputMqlSchema()));
    }

    /**
     * Fails early when no datum is set. getPath is given a function that evaluates a node with
     * visitRoot and takes its string value, and it builds the path text from those strings. The
     * resulting plain path, carrying the same schema, is then resolved by the generic path visit.
     */
    protected ExprValue visitHPathNodeWithPredicates(MqlHPathNodeWithPredicates hPathNodeWithPredicates) {
        if (datum == null) {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreter.noDatumForArrayPredicate"));
        }
        String path = hPathNodeWithPredicates.getPath(n -> visitRoot(n).stringValue());
        HPathNode pathNode = new HPathNode(path);
        pathNode.setMqlSchema(hPathNodeWithPredicates.getMqlSchema());
        return super.visitHPath(pathNode);
    }

    @Override
    protected ExprValue newExprValue(Object value) {
        // The factory creates values that the generic expression layer supports directly; anything
        // else is wrapped with the datum adapter.
        if (ExprValue.isSupported(value)) {
            return interpreterContext.getMqlExprValueFactory().create(value);
        }
        return newMqlExprValue(value);
    }

    /**
     * Turns a MissingValueException into a missing value. evaluateArguments and evaluateChildExpr
     * go through here, so callers test isMissing rather than catch; other exceptions pass through.
     */
    protected ExprValue evalAndCheckMissing(ELNode elNode) {
        ExprValue resultExprValue = null;
        try {
            resultExprValue = elNode.accept(this);
        } catch (MissingValueException e) {
            resultExprValue = newMissingExprValue();
        }
        return resultExprValue;
    }

    protected ExprValue newMqlExprValue(Object value) {
        return interpreterContext.getMqlExprValueFactory()
                .create(value, interpreterContext.getDatumConfig().getDatumAdapter());
    }

    @Override
    protected ExprValue[] evaluateArguments(ELNode funcNode) {
        return evaluateArguments(funcNode, 0, -1);
    }

    /**
     * A length of -1 means up to the last child. For example, four children with startIndex 1 and
     * length -1 give three values, from children 1 to 3. Each child goes through
     * evalAndCheckMissing, so a missing argument arrives as a value in the array, not as an
     * exception.
     */
    @Override
    protected ExprValue[] evaluateArguments(ELNode funcNode, int startIndex, int length) {
        int nbrOfChildren = funcNode.getChildren().size();

        int size = length == -1 ? (nbrOfChildren - startIndex) : length;
        ExprValue[] args = new ExprValue[size];
        for (int i = startIndex; i < startIndex + size; i++) {
            args[i - startIndex] = evalAndCheckMissing(funcNode.getChildren().get(i));
        }

        return args;
    }

    @Override
    protected ExprValue evaluateChildExpr(ELNode elNode, int index) {
        // Routes the logical operators' child evaluations through the missing-value check as well.
        return evalAndCheckMissing(elNode.getChild(index));
    }

    protected MqlExprValue newMissingExprValue() {
        // The missing marker is created by the context's value factory, like other values here.
        return interpreterContext.getMqlExprValueFactory().createMissing();
    }
}
