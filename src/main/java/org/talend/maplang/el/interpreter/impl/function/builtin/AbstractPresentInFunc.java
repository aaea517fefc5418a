/*
 * Base for membership tests of the form value in [items]. It works on syntax nodes rather than on
 * evaluated values, so both direct call forms are refused. validateArguments requires exactly two
 * arguments, the first not an array literal and the second an array literal. eval evaluates the
 * value once, then the items in order, until one compares equal.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public abstract class AbstractPresentInFunc extends AbstractExprLangFunction implements ExtendedExprLangFunction {

    protected AbstractPresentInFunc(String name) {
        super(name, RESULT_BOOLEAN_CLASS, 2, new String[] { "any", "array" });
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(
                Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validateArguments(DslContent dslContent, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        validateArgs(dslContent, argNodes);
    }

    /**
     * Protected so that subclasses can change the operand checks; each error points at the source
     * range of the offending node.
     */
    protected void validateArgs(DslContent dslContent, ELNode... argNodes) {
        ELNode argNode1 = argNodes[0];
        if (argNode1.getType() == ELNodeType.ARRAY) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("CustomOpFunction.invalidFirstOperandOfInOp"),
                    dslContent,
                    argNode1.getRange());
        }
        ELNode argNode2 = argNodes[1];
        if (argNode2.getType() != ELNodeType.ARRAY) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("CustomOpFunction.invalidSecondOperandOfInOp"),
                    dslContent,
                    argNode2.getRange());
        }

    }

    /**
     * Example: for x in [1, 2, 3] with x = 2, item 1 is evaluated and compared, item 2 matches,
     * and item 3 is never evaluated; an empty array yields false.
     */
    protected boolean eval(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {

        ExprValue value = argNodes[0].accept(evalVisitor);

        List<ELNode> itemNodes = argNodes[1].getChildren();

        boolean result = false;
        for (ELNode itemNode : itemNodes) {
            ExprValue itemValue = itemNode.accept(evalVisitor);
            try {
                // A comparison that raises ExprValueException counts as no match, and the search
                // goes on with the next item.
                result = value.compareTo(ELNodeType.EQUAL, itemValue);
            } catch (ExprValueException e) {
                result = false;

            }
            if (result) {
                break;
            }
        }
        return result;
    }
}
