/*
 * Implements the binary "in" operator, which tests whether a left value equals any item of a
 * literal array on the right. Arguments are parse nodes: validation checks their shapes before
 * evaluation. Evaluation then visits the left node once and each array item in order. The static
 * validate and eval methods are shared with the negated operator.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class IsPresentIn extends AbstractExprLangFunction implements ExtendedExprLangFunction, CustomOpFunction {

    public static final String NAME = "isPresentIn";

    public static final String[] OPERATORS = new String[] { "in" };

    public IsPresentIn() {
        super(NAME, RESULT_BOOLEAN_CLASS);
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        // A direct call with evaluated values is rejected, because the right side must be an array
        // node whose items are evaluated one by one.
        throw new ExprLangFunctionException(
                Messages.getMessage("ExprLangFunction.unsupportedDirectCall", NAME));// $NON-NLS-1$
    }

    @Override
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        // The count is checked before the shape checks, which read argNodes[0] and argNodes[1]
        // without bounds checks of their own.
        validateArgs(dslContent, argNodes);
    }

    /**
     * This method is public and static so the "not in" operator applies exactly the same shape
     * rules.
     */
    public static void validateArgs(DslContent dslContent, ELNode... argNodes) {
        // The first node must not be an array (it can be an element, a function, a scalar value...)
        ELNode argNode1 = argNodes[0];
        // An array on the left side is rejected; the error points at that operand.
        if (argNode1.getType() == ELNodeType.ARRAY) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("CustomOpFunction.invalidFirstOperandOfInOp"), //$NON-NLS-1$
                    dslContent, argNode1.getRange());
        }

        // The second node must be an array
        ELNode argNode2 = argNodes[1];
        if (argNode2.getType() != ELNodeType.ARRAY) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("CustomOpFunction.invalidSecondOperandOfInOp"), //$NON-NLS-1$
                    dslContent, argNode2.getRange());
        }
    }

    @Override
    public Object call(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        return eval(evalVisitor, argNodes);
    }

    /**
     * The left node is evaluated only once. Items are evaluated one at a time, so items after the
     * first match are never evaluated. An empty array yields false.
     */
    public static boolean eval(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        ExprValue value = argNodes[0].accept(evalVisitor);
        List<ELNode> itemNodes = argNodes[1].getChildren();
        boolean result = false;
        for (ELNode itemNode : itemNodes) {
            ExprValue itemValue = itemNode.accept(evalVisitor);
            try {
                // The left value is compared with each item using the EQUAL node type. For
                // example, 3 in [1, 3, 5] visits 1, then stops at 3 and returns true, so 5 is
                // never evaluated.
                result = value.compareTo(ELNodeType.EQUAL, itemValue);
            } catch (ExprValueException e) {
                // An item that cannot be compared with the left value is treated as a non-match,
                // and the loop moves on to the next item.
                result = false;
            }
            // Check all elements until one matches
            if (result) {
                break;
            }
        }
        return result;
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
