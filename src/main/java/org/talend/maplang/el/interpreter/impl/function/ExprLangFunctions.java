/*
 * Connects the parser and the evaluator to the function map held in the context. The parser learns
 * through the DSLFunctions methods whether a name is known, visible or extended. call takes
 * already-evaluated arguments, while callExtended takes the function's node and passes on its
 * children unevaluated. Names are lower-cased before lookup, and each result is wrapped with the
 * context's ExprValue factory.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.util.List;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;

public class ExprLangFunctions implements DSLFunctions {

    private final ExprLangContext _context;

    public ExprLangFunctions(final ExprLangContext context) {
        _context = context;
    }

    public ExprValue call(final String functionName, final ExprValue... arguments) {
        ExprLangFunction function = getFunction(functionName);
        if (function != null) {
            // Arguments are unwrapped to raw values for ExprLangFunction.call, and the result is
            // wrapped again through the context's factory.
            Object[] parms = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                parms[i] = arguments[i].getValue();
            }
            return _context.getExprValueFactory().create(function.call(_context, parms));
        } else {
            // The message is the literal key text followed by the name, not a looked-up message.
            throw new ExprLangFunctionException("ExprInterpreterException.unknownFunction " + functionName);
        }
    }

    public ExprValue callExtended(final String functionName, final ExprEvalVisitor visitor, final ELNode functionNode) {
        ExtendedExprLangFunction extendedFunction = getExtendedFunction(functionName);
        if (extendedFunction != null) {
            List<ELNode> children = functionNode.getChildren();
            // The children go to the function unevaluated, together with the visitor, so the
            // extended function controls when and whether each argument is evaluated.
            ELNode[] argNodes = children.toArray(new ELNode[children.size()]);
            return _context.getExprValueFactory().create(extendedFunction.call(visitor, argNodes));
        } else {
            throw new ExprLangFunctionException("ExprInterpreterException.unknownFunction " + functionName);
        }
    }

    @Override
    public boolean isDefinedFunction(final String functionName) {
        return getFunction(functionName) != null;
    }

    @Override
    public boolean isVisibleFunction(final String functionName) {
        ExprLangFunction function = getFunction(functionName);
        if (function != null) {
            // A CustomOpFunction decides its own visibility; every other known function is
            // visible, and an unknown name is not.
            if (function instanceof CustomOpFunction) {
                return ((CustomOpFunction) function).isVisible();
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isExtendedFunction(final String functionName) {
        ExprLangFunction function = getFunction(functionName);
        return function instanceof ExtendedExprLangFunction;
    }

    @Override
    public void validateArguments(final DslContent dslContent, final String functionName, final ELNode functionNode) {
        // Expects functionName to name an extended function (see isExtendedFunction); that
        // function then checks its argument nodes itself against dslContent.
        ExtendedExprLangFunction extendedFunction = getExtendedFunction(functionName);
        List<ELNode> children = functionNode.getChildren();
        extendedFunction.validateArguments(dslContent, children.toArray(new ELNode[children.size()]));

    }

    public ExprLangFunction getFunction(final String functionName) {
        // Lower-casing matches the lower-case keys built by ExprInterpreterImpl.loadFunctions, so
        // "Abc" and "ABC" find the same entry.
        return _context.getFunctions().get(functionName.toLowerCase());
    }

    public ExtendedExprLangFunction getExtendedFunction(final String functionName) {
        // The cast expects an ExtendedExprLangFunction entry; an unknown name yields null, which
        // passes the cast unchanged.
        return (ExtendedExprLangFunction) getFunction(functionName);
    }

}
