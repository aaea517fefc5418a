package org.talend.maplang.mql.datum;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.datum.expr.MqlExprValueFactory;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.context.SchemaEvalContext;

/**
 * Context handed to datums, readers and writers. It extends the schema evaluation context with
 * expression evaluation, adaptation between domain and MQL values, global variables and fast-path
 * state. Global variables have two write rules: setGlobalVariable always overwrites, while
 * storeGlobalVariable writes only when the name is undefined or currently holds null, so the first
 * non-null value sticks. getGlobalVariableValue returns null both for an undefined name and for a
 * stored null; use isGlobalVariable to tell them apart. The two-argument adapt methods skip strict
 * checks. The three-argument ones throw MqlDatumException only when strict is true and the value
 * does not validate its schema.
 */
public interface DatumContext extends SchemaEvalContext {

    public ExprLangContext getExprLangContext();

    /**
     * Gives access to the DatumAdapter and MqlDatumBuilder used for values of this context.
     */
    public DatumConfig getDatumConfig();

    public MqlExprValueFactory getMqlExprValueFactory();

    /**
     * Returns the best MQL schema possible for the specified value.
     *
     * @param value the value for which one searches the associated MQL schema
     *
     * @return the associated MQL schema
     */
    public MqlSchema getMqlSchemaForValue(Object value);

    /**
     * Evaluates an expression and returns the Java value.
     *
     * @param node the expression to evaluate
     * @param exprEvalContext the eval context of the expression
     *
     * @return the value
     */
    public Object evalExpr(ELNode node, ExprEvalContext exprEvalContext);

    /**
     * Evaluates an expression and returns the Java value.
     *
     * @param node the expression to evaluate
     * @param exprEvalContext the eval context of the expression
     * @param severityMin the minimum severity level
     *
     * @return the value
     */
    public Object evalExpr(ELNode node, ExprEvalContext exprEvalContext, SeverityLevel severityMin);

    /**
     * Evaluates an expression and returns its boolean flag.
     *
     * @param node the expression to evaluate
     * @param exprEvalContext the eval context of the expression
     *
     * @return the boolean flag
     */
    public boolean evalExprAsBoolean(ELNode node, ExprEvalContext exprEvalContext);

    /**
     * Evaluates an expression and returns its boolean flag.
     *
     * @param node the expression to evaluate
     * @param exprEvalContext the eval context of the expression
     * @param severityMin the minimum severity level
     *
     * @return the boolean flag
     */
    public boolean evalExprAsBoolean(ELNode node, ExprEvalContext exprEvalContext, SeverityLevel severityMin);

    /**
     * Returns the MQL schema to use to adapt the value.
     *
     * @param value the value to adapt
     * @param mqlSchema the known schema of the value
     *
     * @return the MQL schema
     */
    public MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema);

    /**
     * Adapts a value from domain to MQL without performing strict verifications.
     *
     * @param value the value to adapt
     *
     * @return the adapted value
     */
    public Object adaptToMql(Object value, MqlSchema mqlSchema) throws MqlDatumException;

    /**
     * Adapts a value from domain to MQL with strict controls (if strict mode is enabled).
     *
     * @param value the value to adapt
     * @param strict if <code>true</code> and if the value doesn't validate its schema then an exception is thrown
     *
     * @return the adapted value
     *
     * @throws MqlDatumException if strict mode is on and if the value doesn't validate its schema
     */
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    /**
     * Adapts a value from MQL to domain without performing strict verifications.
     *
     * @param value the value to adapt
     *
     * @return the adapted value
     */
    public Object adaptFromMql(Object value, MqlSchema mqlSchema) throws MqlDatumException;

    /**
     * Adapts a value from MQL to domain with strict controls (if strict mode is enabled).
     *
     * @param value the value to adapt
     * @param strict if <code>true</code> and if the value doesn't validate its schema then an exception is thrown
     *
     * @return the adapted value
     *
     * @throws MqlDatumException if strict mode is on and if the value doesn't validate its schema
     */
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) throws MqlDatumException;

    /**
     * Defines a global variable with a value object.
     *
     * @param name the name of the global variable
     * @param value the value of the global variable
     */
    public void setGlobalVariable(String name, Object value);

    /**
     * Stores a global variable if and only if (at least) one of the following condition is realized:
     * <ul>
     * <li>the global variable is not yet defined</li>
     * <li>the global variable contains a <code>null</code></li>
     * </ul>
     *
     * In other terms, if no global variable exists, the global variable always will be stored. If a global variable
     * exists, it will be replaced by the new value unless the previously stored value is not <code>null</code>.
     *
     * @param name the name of the global variable
     * @param value the value of the global variable
     */
    public void storeGlobalVariable(String name, Object value);

    /**
     * Returns <code>true</code> if the global variable is defined.
     *
     * @param name the name of the global variable
     */
    public boolean isGlobalVariable(String name);

    /**
     * Returns the object value of a global variable.
     *
     * @param name the name of the global variable
     *
     * @return the global variable value if defined (otherwise <code>null</code> is returned)
     */
    public Object getGlobalVariableValue(String name);

    /**
     * Reports an error that does not stop the evaluation (e.g. a value that cannot be adapted to
     * its schema outside strict mode).
     *
     * @param exception the error
     */
    public void logException(DSLException exception);

    /**
     * Indicates if fast path is enabled
     *
     * @return <code>true</code> if fast path is enabled
     */
    public boolean isFastPathEnabled();

    /**
     * Gets the fast path cache
     *
     * @return fast path cache
     */
    public FastPathCache getFastPathCache();
}
