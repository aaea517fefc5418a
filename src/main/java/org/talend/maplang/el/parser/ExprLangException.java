/*
 * A DSLException for the expression language that builds its message the same way. adapt lets
 * callers treat any DSLException as this type: an instance of this class is returned as is, and
 * any other is rebuilt from its getMessage text.
 */
package org.talend.maplang.el.parser;

public class ExprLangException extends DSLException {

    private static final long serialVersionUID = 1L;

    public ExprLangException() {}

    public ExprLangException(String msg, DslContent dslContent, Range range) {
        super(msg, dslContent, range);
    }

    public ExprLangException(String msg, Throwable cause, DslContent dslContent, Range range) {
        super(msg, cause, dslContent, range);
    }

    public ExprLangException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ExprLangException(String msg) {
        super(msg);
    }

    public ExprLangException(Throwable cause) {
        super(cause);
    }

    public static ExprLangException adapt(DSLException exception) {
        if(exception instanceof ExprLangException) {
            return (ExprLangException)exception;
        }
        // getMessage already includes the location prefix and the unescaped text, so the new
        // exception carries only that string, with no cause, location or content of its own.
        return new ExprLangException(exception.getMessage());
    }

}
