/*
 * Indexes the context's custom-operator functions so the parser can recognise operators and map
 * them to functions. The constructor builds two tables once, one keyed by function name and one by
 * the operator's first spelling, both lowercased. Every query lowercases its argument, so lookups
 * ignore case. Functions added to the context after construction are not seen. When two functions
 * share a name or a first operator, the one iterated last replaces the earlier entry.
 */
package org.talend.maplang.el.interpreter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.CustomOperators;

public class CustomOperatorsImpl implements CustomOperators {

    /**
     * Map of custom operator -> function
     */
    private Map<String, CustomOpFunction> opToFunctions;

    /**
     * Map of custom operator function name -> CustomOpFunction
     */
    private Map<String, CustomOpFunction> nameToFunctions;

    public CustomOperatorsImpl(ExprLangContext context) {
        loadCustomOpFunctions(context);
    }

    private void loadCustomOpFunctions(ExprLangContext context) {
        opToFunctions = new HashMap<>();
        nameToFunctions = new HashMap<>();
        Map<String, ExprLangFunction> functions = context.getFunctions();
        for (Map.Entry<String, ExprLangFunction> entry : functions.entrySet()) {
            ExprLangFunction function = entry.getValue();
            if (function instanceof CustomOpFunction) {
                CustomOpFunction customOpFunc = (CustomOpFunction) function;

                String name = customOpFunc.getName();
                nameToFunctions.put(name.toLowerCase(), customOpFunc);

                // Only the spelling at position 0 keys the table; spellings at later positions are
                // reached through getOperator(operatorName, position) on the function found here.
                String key = customOpFunc.getOperator(0).toLowerCase();
                opToFunctions.put(key, customOpFunc);
            }
        }
    }

    private boolean isOperatorOfKind(String operator, CustomOpFunction.Kind kind) {
        CustomOpFunction customOpFunc = opToFunctions.get(operator.toLowerCase());
        // An unknown operator answers false for every kind instead of failing.
        return customOpFunc != null ? customOpFunc.getKind() == kind : false;
    }

    @Override
    public boolean isUnaryOperator(String operator) {
        return isOperatorOfKind(operator, CustomOpFunction.Kind.UNARY);
    }

    @Override
    public boolean isBinaryOperator(String operator) {
        return isOperatorOfKind(operator, CustomOpFunction.Kind.BINARY);
    }

    @Override
    public boolean isBinaryTernaryOperator(String operator) {
        return isOperatorOfKind(operator, CustomOpFunction.Kind.BINARY_TERNARY);
    }

    @Override
    public boolean isTernaryOperator(String operator) {
        return isOperatorOfKind(operator, CustomOpFunction.Kind.TERNARY);
    }

    @Override
    public boolean isCustomOpFunction(String functionName) {
        return nameToFunctions.get(functionName.toLowerCase()) != null;
    }

    @Override
    public String getOperator(String functionName) {
        CustomOpFunction customOpFunc = nameToFunctions.get(functionName.toLowerCase());
        // Unlike the other lookups, an unknown name leaves customOpFunc null and this call throws,
        // so callers check isCustomOpFunction first.
        return customOpFunc.getOperator(0);
    }

    @Override
    public String getCustomOpFunctionName(String operator) {
        CustomOpFunction customOpFunc = opToFunctions.get(operator.toLowerCase());
        // Returns the function's own name, not lowercased, or null for an unknown operator.
        return customOpFunc != null ? customOpFunc.getName() : null;
    }

    /**
     * Return the number of tokens that represent the operator at the given position
     *
     * @param operatorName
     * @param position
     * @return
     */
    @Override
    public int getNbrOfCustomOp(String operatorName, int position) {
        CustomOpFunction customOpFunc = opToFunctions.get(operatorName.toLowerCase());
        if (customOpFunc != null) {
            String operator = customOpFunc.getOperator(position);
            if (operator != null) {
                // Counts space-separated tokens, so a spelling "not like" gives 2. An unknown
                // operator or a null spelling at that position gives 0.
                return operator.split(" ").length;
            }
        }
        return 0;
    }

    @Override
    public String getOperator(String operatorName, int position) {
        CustomOpFunction customOpFunc = opToFunctions.get(operatorName.toLowerCase());
        if (customOpFunc != null) {
            return customOpFunc.getOperator(position);
        }
        return null;
    }

    @Override
    public String[] getAllOperators() {
        // The keys are the lowercased first spellings, so the array holds them lowercased and in
        // natural String order.
        List<String> operators = new ArrayList<>(opToFunctions.keySet());
        Collections.sort(operators);
        return operators.toArray(new String[operators.size()]);
    }
}
