package org.talend.maplang.mql.interpreter;

import java.util.Set;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastPathCache;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.datum.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.AggregationVariableManager;
import org.talend.maplang.mql.interpreter.impl.IndexVariableManager;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.context.InputSchemaContext;

/**
 * This context contains all informations used by the query interpreter engine :
 * <ul>
 * <li>DslEngine</li>
 * <li>globals variables</li>
 * </ul>
 */
public interface MqlInterpreterContext extends DatumContext {

    void setDslContent(DslContent dslContent);

    DslContent getDslContent();

    MqlParser getParser();

    DatumConfig getDatumConfig();

    SchemaConfig<?> getSchemaConfig();

    ExprLangContext getExprLangContext();

    MqlExprValueFactory getMqlExprValueFactory();

    MqlSchema getMqlSchemaForValue(Object value);

    /**
     * The overload below also takes the severity level for this expression occurrence. This form
     * leaves that level to the implementation.
     */
    Object evalExpr(ELNode expr, ExprEvalContext exprEvalContext);

    Object evalExpr(ELNode expr, ExprEvalContext exprEvalContext, SeverityLevel exprOccurrenceLevel);

    /**
     * Boolean counterparts of evalExpr, with the same split between the implicit and the explicit
     * severity level.
     */
    boolean evalExprAsBoolean(ELNode expr, ExprEvalContext exprEvalContext);

    boolean evalExprAsBoolean(ELNode expr, ExprEvalContext exprEvalContext, SeverityLevel exprOccurrenceLevel);

    IndexVariableManager getIndexVariableManager();

    AggregationVariableManager getAggregationVariableManager();

    void registerUserVariable(String variable, ELNode expr, boolean updatable);

    /**
     * Registers a variable defined by a WITH clause; its schema comes from the given function.
     */
    void registerWithVariable(String variable, AbstractMqlFunction mqlFunction);

    void storeGlobalVariable(String variable, Object value);

    boolean isGlobalVariable(String variable);

    Object getGlobalVariableValue(String variable);

    Set<String> getUserVariables();

    void clearUserVariables();

    MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext);

    /**
     * Get a query function from it's name.
     *
     * @param name
     * @return the function
     */
    ExprLangFunction getFunction(String name);

    boolean isAggregationFunction(ELNode node);

    /**
     * Get the FunctionType from the node
     * @param node
     * @return the type
     */
    default QueryLangFunction.FunctionType getFunctionType(ELNode node) {
        // There are only two outcomes. Any node that isAggregationFunction rejects, including one
        // that is not a function call, is reported as STANDARD.
        return isAggregationFunction(node) ? QueryLangFunction.FunctionType.AGGREGATION
                : QueryLangFunction.FunctionType.STANDARD;
    }

    void setGlobalVariable(String name, Object value);

    void setProgressMonitor(ProgressMonitor progressMonitor);

    ProgressMonitor getProgressMonitor();

    void logException(DSLException exception);

    void info(String message, boolean fromElement);

    void warn(String msg, Range range, boolean fromElement);

    void fatal(DSLException dslException);

    MqlExecutionStatus getExecutionStatus();

    void setSeverityThreshold(SeverityLevel severityLevel);

    SeverityLevel getSeverityThreshold();

    /**
     * The limit size is read back by getExecutionStatusLimitSize, and
     * executionStatusLimitSizeHasBeenReached reports against it.
     */
    void setExecutionStatusLimitSize(int limitSize);

    int getExecutionStatusLimitSize();

    boolean executionStatusLimitSizeHasBeenReached();

    void clearExecutionStatus();

    /**
     * Callers pair each enter with an exitOutputElement, so nested output fields are tracked in
     * order.
     */
    void enterOutputElement(String fieldName);

    void exitOutputElement();

    /**
     * Chooses the schema used by adaptToMql for a value, given the schema of its input and the
     * schema kind.
     */
    MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema inputMqlSchema);

    /**
     * Adapt value to the normalized Mql form. The goal is to pass through Avro, JSON, Csv, Xml, etc... to create a
     * 'normalized' representation which will then be processed by DSL.
     *
     * @param inputValue
     * @param mqlSchema
     * @return
     * @throws MqlDatumException
     */
    Object adaptToMql(Object inputValue, MqlSchema mqlSchema) throws MqlDatumException;

    /**
     * Same as the two-argument form, with a flag that tells whether warnings raised while adapting
     * are ignored.
     */
    Object adaptToMql(Object inputValue, MqlSchema mqlSchema, boolean ignoreWarnings) throws MqlDatumException;

    /**
     * Adapt an Mql Value to a Mql Schema, no check will be done
     *
     * @param inputValue
     * @param mqlSchema
     * @return
     * @throws MqlDatumException : throw an exception is a converison is not allowed
     */
    Object adaptFromMql(Object inputValue, MqlSchema mqlSchema) throws MqlDatumException;

    /**
     * Same as the two-argument form, with a flag that tells whether warnings raised while adapting
     * are ignored.
     */
    Object adaptFromMql(Object inputValue, MqlSchema mqlSchema, boolean ignoreWarnings) throws MqlDatumException;

    FastPathCache getFastPathCache();

    /**
     * Register a parameteirzed with node. No duplication will be done on the content to allow a direct comparison
     * with old return content
     *
     * @param parameterizedWithNode
     */
    void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode);

    /**
     * Register a function qithh its content in user variables
     *
     * @param name
     * @param mainFunction
     */
    void registerParameterizedWithFunction(String name, MainFunction mainFunction);

    /**
     * Get the {@link ConditionalAssignHolder} for a parameterizedwith functiion
     *
     * @param name
     * @return
     */
    ConditionalAssignHolder getParameterizedWithContent(String name);

    /**
     * Get the parameterized with function :
     * - part = PARAMETERIZEDWITH &quot; IDENTIFIER ( LPAREN ( parami  (COMMA parami)*) RPAREN &quot;
     * @param name the name of the parametrizedWith before suffix
     * @return the corresponding {@link MainFunction}
     */
    MainFunction getParameterizedWithFunction(String name);

    /**
     * @param name
     * @return return the returns array for the parameterizedwith
     */
    String[] getParameterizedWithParameters(String name);

    /**
     * @return the names of the parameterized with of the script
     */
    Set<String> getParameterizedWithNames();

    /**
     * @param name the name of the parameterized with
     * @return the registry id reserved for its schema
     */
    String getParameterizedWithMqlSchemaId(String name);

    /**
     * Converts a path-like expression to an H-Path string in the scope of the datum.
     *
     * @return the path, or null if the expression is not a path
     */
    String convertToPathIfPossible(ELNode exprNode, MqlDatum datum);

    /**
     * @return the function builder of the running script (used to compile generated queries)
     */
    MqlFunctionBuilder getMqlFunctionBuilder();

    void setMqlFunctionBuilder(MqlFunctionBuilder mqlFunctionBuilder);

    /**
     * @return the extra properties given by the host, or null
     */
    MqlAdditionalProperties getAdditionalProperties();
}
