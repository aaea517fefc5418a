package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

/**
 * The MQL expression interpreter.
 */
public class MqlExprInterpreterImpl extends ExprInterpreterImpl {
	
	private MqlInterpreterContext interpreterContext;

	/**
	 * Creates a expression interpreter.
	 * 
	 * @param interpreterContext  The MapLang interpreter context.
	 * @param context  The expression language context.
	 */
	public MqlExprInterpreterImpl(MqlInterpreterContext interpreterContext, ExprLangContext context) {
		super(context);
		this.interpreterContext = interpreterContext;
	}
	
	@Override
	protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
		// The base interpreter builds its visitor through this hook. Returning the MQL visitor
		// here is what makes the cast in setExprEvalContext hold.
		return new MqlExprEvalVisitorImpl(interpreterContext, context);
	}

	/**
	 * Sets the expression evaluation context.
	 * 
	 * @param exprEvalContext  The expression evaluation context.
	 */
	public void setExprEvalContext(ExprEvalContext exprEvalContext) {
		// This cast throws ClassCastException if a subclass overrides createExprEvalVisitor to
		// return another visitor type.
		MqlExprEvalVisitorImpl visitor = (MqlExprEvalVisitorImpl) getExprEvalVisitor();
		visitor.setExprEvalContext(exprEvalContext);
	}
}
