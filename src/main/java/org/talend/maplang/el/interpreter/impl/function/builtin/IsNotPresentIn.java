/*
 * Implements the binary "not in" operator by reusing the static validation and evaluation of the
 * "in" operator and negating the result. It works on parse nodes rather than evaluated values, so
 * operands are evaluated lazily through the visitor.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

public class IsNotPresentIn extends AbstractExprLangFunction implements ExtendedExprLangFunction, CustomOpFunction {

    public static final String NAME = "isNotPresentIn";

    public static final String[] OPERATORS = new String[] { "not in" };

    public IsNotPresentIn() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // Evaluated arguments cannot be used here, because the right operand must still be an
        // unevaluated array node. The only working entry point is the node-based call.
        throw new ExprLangFunctionException(
                Messages.getMessage("ExprLangFunction.unsupportedDirectCall", NAME));// $NON-NLS-1$
    }

    @Override
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        // The count is checked first, so the shared validation can index two nodes safely.
        IsPresentIn.validateArgs(dslContent, argNodes);
    }

    @Override
    public Object call(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // A comparison that throws counts as no match in the shared evaluation, so such an item
        // makes this operator return true.
        return !IsPresentIn.eval(evalVisitor, argNodes);
    }

    @Override
    public CustomOpFunction.Kind getKind() {
        return CustomOpFunction.Kind.BINARY;
    }

    @Override
    public String getOperator(int position) {
        // OPERATORS has a single entry, so any position other than 0 throws an index error.
        return OPERATORS[position];
    }

    @Override
    public boolean isVisible() {
        return false;
    }

}
