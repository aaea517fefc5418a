package org.talend.maplang.mql.interpreter.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodePrinter;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.datum.MissingValueException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.FastPathCache;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.ELNodeToPathConverter;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.HPathExprValue;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.datum.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.AbstractMqlFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MqlFunctionSchemaBuilder;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaRegistryImpl;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.context.InputSchemaContext;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;

/**
 * Base class for MQL interpreter context. Implements most of the MQL
 * interpreter context functionalities.
 * 
 * This class stores various contextual information throughout the interpreter
 * life cycle (before, during and after the evaluation of the MQL model). 
 * 
 * In particular, {@link #logException(DSLException)} and {@link #getMqlSchemaForAdapt(Object, MqlSchema)}
 * are used when logging (potentially fatal) errors or performing actions related 
 * to the schema.
 *
 * @param <S> Schema type
 */
public abstract class BaseMqlInterpreterContext<S> implements MqlInterpreterContext {
    
    /** Expression language interpreter available for running the sub-expressions */
    private MqlExprInterpreterImpl exprInterpreter;
    
    /** Store used for storing variables */
    private InterpreterStore interpreterStore;
    
    /** Object in charge of storing the available functions for being executed */
    private ExprLangFunctions functions;
    
    /** Index variable manager, used to store the indexes for arrays */
    private IndexVariableManager indexVariableManager;

    /** Aggregation variable manager, used to store the aggregation results */
    private AggregationVariableManager aggregationVariableManager;

    /** Map containing the user variables */
    private Map<String, VariableSchema> userVariables = new HashMap<String, VariableSchema>();
 
    /** Configuration of the data format: schemas, schema cache, datums, reader and writer */
    private MqlIOConfig mqlIOConfig;

    /** Whether the IO configuration has been bound to this context */
    private boolean mqlIOConfigSetup;
    
    /** Contextual schema registry, storing the computed MQL schemas. */
    private MqlSchemaRegistryImpl mqlSchemaRegistry;
    
    /** DSL content currently evaluated */
    private DslContent dslContent;
 
    /** Stack used to store the expression evaluation context when calling the interpreter */
    private Stack<ExprEvalContext> exprEvalCtxStack = new Stack<ExprEvalContext>();
    
    /** Progress monitor (optionally used during interpreter execution) */
    private ProgressMonitor progressMonitor;
    
    /** Severity threshold (logic errors with a severity level >= severity threshold are raised as exceptions) */
    private SeverityLevel severityThreshold = SeverityLevel.FATAL;
    
    /** Default execution status limit size */
    private static final int DEFAULT_EXEC_STATUS_LIMIT_SIZE = 50;
    
    /** Logic error maximum number (when reached, no new logic error is added) */
    private int execStatusLimitSize = DEFAULT_EXEC_STATUS_LIMIT_SIZE;
    
    /** Flag indicating whether <code>execStatusLimitSize</code> has been reached */
    private boolean execStatusLimitSizeReached = false;
    
    /** Execution status object */
    private  MqlExecutionStatusImpl executionStatus;

    /** Instance of the pretty printer (lazy) */
    private ELNodePrinter elNodePrinter;
    
    /** Name of the output being transformed in the MQL instance */
    private String outputName;
    
    /** Stack dedicated to the output elements being built in the MQL interpreter */
    private Stack<String> elementStack = new Stack<String>();

    /** Dsel H-path fast path evaluation cache */
    private FastPathCache fastPathCache; 

    /**
     * Entries are keyed by method name and created on first use, so a function and a node
     * registered under the same name share one entry whatever order they arrive in.
     */
    private Map<String, ParameterizedWith> parameterizedWithCache;
    
    /** MQL parser */
    private MqlParser parser;
    
    /** Expression converter, converting expressions into H-path strings */
    private ELNodeToPathConverter converter;
    
    /** Function builder of the running script */
    private MqlFunctionBuilder mqlFunctionBuilder;

    /** Extra properties given by the host */
    private MqlAdditionalProperties additionalProperties;

    /**
     * Instantiates a MQL interpreter context using the given expression
     * language context (for configuring the expression interpreter).
     * 
     * @param exprLangContext Expression language context (may be null)
     * @param mqlIOConfig Configuration of the data format
     */
    protected BaseMqlInterpreterContext(ExprLangContext exprLangContext, MqlIOConfig mqlIOConfig) {
        
        this.mqlIOConfig = mqlIOConfig;
        // This must run before anything else in the constructor. It also assigns interpreterStore,
        // which setExprEvalContext dereferences. It runs while the object is still being built, so
        // fields declared in subclasses are not yet initialized when `this` is handed to the
        // interpreter and the value factory.
        exprInterpreter = createExprInterpreter(exprLangContext);
        // The function registry is built on the internal context created above, not on the
        // caller's context, so it sees the functions copied into it.
        functions = new ExprLangFunctions(exprInterpreter.getContext());
        
        // Status items logged by any later step land here, so it must exist before the first
        // evaluation.
        executionStatus = new MqlExecutionStatusImpl();
    }
        
    /**
     * Built once and then reused. The four factory hooks below are read only on that first call,
     * so overriding them has no effect on a parser that already exists.
     */
    @Override
    public MqlParser getParser() {
        if (parser == null) {
            parser = new MqlParser();
            parser.setDslFunctions(getDslFunctions());
            parser.setCustomOperators(getCustomOperators());
            parser.setELNodeFactory(getELNodeFactory());
            parser.setMqlModelFactory(getMqlModelFactory());
        }
        return parser;
    }
    
    /**
     * Each call returns a new instance; the parser keeps the one it received when it was built.
     */
    protected DSLFunctions getDslFunctions() {
        return new ExprLangFunctions(getExprLangContext());
    }
    
    protected CustomOperators getCustomOperators() {
        return new CustomOperatorsImpl(getExprLangContext());
    }
    
    protected ELNodeFactory getELNodeFactory() {
        return new MqlELNodeFactory();
    }
    
    protected MqlModelFactory getMqlModelFactory() {
        return new DefaultMqlModelFactory();
    }
    
    protected String getOutputName() {
        return outputName;
    }
    
    protected boolean hasOutputName() {
        return outputName != null;
    }
    
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * Sets the DSL content currently evaluated.
     */
    @Override
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }
    
    /**
     * Gets the DSL content currently evaluated.
     * 
     * @return The DSL content
     */
    @Override
    public DslContent getDslContent() {
        return dslContent;
    }

    /**
     * Gets the datum configuration.
     * 
     * @return The datum configuration
     */
    @Override
    public DatumConfig getDatumConfig() {
        return getMqlIOConfig().getDatumConfig();
    }

    /**
     * Gets the IO configuration, bound to this context on first access (not in the constructor,
     * where the subclasses are not yet initialized).
     *
     * @return The IO configuration
     */
    protected MqlIOConfig getMqlIOConfig() {
        if (!mqlIOConfigSetup) {
            mqlIOConfigSetup = true;
            mqlIOConfig.setup(this);
        }
        return mqlIOConfig;
    }
    
    /**
     * Gets the schema configuration.
     * 
     * @return The schema configuration.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SchemaConfig<S> getSchemaConfig() {
        return (SchemaConfig<S>) getMqlIOConfig().getSchemaConfig();
    }

    /**
     * Gets the schema cache, mapping schemas to MQL schemas.
     * 
     * @return The schema cache
     */
    @Override
    @SuppressWarnings("unchecked")
    public SchemaCache<S> getSchemaCache() {
        return (SchemaCache<S>) getMqlIOConfig().getSchemaCache();
    }
    
    /**
     * Gets the schema registry.
     * 
     * @return The schema registry.
     */
    @Override
    public MqlSchemaRegistry getMqlSchemaRegistry() {
        // The registry is created on first use and lives as long as this context; clearing it
        // empties it but does not replace it.
        if (mqlSchemaRegistry == null) {
            mqlSchemaRegistry = new MqlSchemaRegistryImpl();
        }
        return mqlSchemaRegistry;
    }

    /**
     * Create the expression language context from which the execution 
     * environment created by the interpreter will be built. It takes as argument
     * the parameters needed to build this context, some default values being
     * provided if some of these parameters are missing. 
     * 
     * @param ctx Expression language context providing the parameters
     * @return The newly created expression language context, using the
     *         interpreter store for variables
     */
    private ExprLangContext createInternalExprLangContext(ExprLangContext ctx) {
        
        // A new context is built instead of reusing the caller's. Only the fields copied below
        // carry over, and the store is always replaced by an InterpreterStore wrapper.
        ExprLangContext exprLangCtx = new ExprLangContext();
        
        // parameters transmitted to the interpreter context
        exprLangCtx.setJavaCallAllowed(ctx.isJavaCallAllowed());
        exprLangCtx.setExtensionsClassLoader(ctx.getExtensionsClassLoader());
        exprLangCtx.setFunctions(ctx.getFunctions());
        exprLangCtx.setJavaClassLoader(ctx.getJavaClassLoader());

        // expression value factory, for manipulating appropriate data types
        ExprValueFactory exprValueFactory = ctx.getExprValueFactory();
        // Without a factory from the caller, the MQL factory bound to this context is used.
        if (exprValueFactory == null) {
            exprValueFactory = new MqlExprValueFactoryImpl(this);
        }
        exprLangCtx.setExprValueFactory(exprValueFactory);
        
        // interpreter store, for manipulating variables
        this.interpreterStore = new InterpreterStore(ctx.getStore());
        // The caller's store becomes the internal store of the wrapper. If it is null,
        // InterpreterStore creates a DselHPathStore instead.
        exprLangCtx.setStore(this.interpreterStore);
        
        return exprLangCtx;
    }    

    /**
     * Creates the new interpreter instance used for evaluating the expressions.
     * 
     * This method is called only once, in the constructor {@link #BaseMqlInterpreterContext(ExprLangContext)}.
     * 
     * @param exprLangContext Expression language context from which the interpreter
     *        execution environment will be built (may be null)
     * @return The newly instantiated expression interpreter
     */
    private MqlExprInterpreterImpl createExprInterpreter(ExprLangContext exprLangContext) {

        // Create or obtain mandatory parameters
        ExprLangContext ctx = (exprLangContext == null ? new ExprLangContext() : exprLangContext);

        // Create the interpreter
        ExprLangContext internalExprLangCtx = createInternalExprLangContext(ctx);
        // The interpreter receives this context so it can call back into schema and adaptation
        // methods during evaluation.
        MqlExprInterpreterImpl interpreter = new MqlExprInterpreterImpl(this, internalExprLangCtx); 

        return interpreter;
    }

    /**
     * Gets the expression language context used by the interpreter.
     * 
     * @return The expression language context
     */
    @Override
    public ExprLangContext getExprLangContext() {
        return exprInterpreter.getContext();
    }
    
    /**
     * Gets the MQL expression value factory for building the expression
     * results.
     * 
     * @return The MQL expression value factory
     */
    @Override
    public MqlExprValueFactory getMqlExprValueFactory() {        
        ExprLangContext context = exprInterpreter.getContext();
        ExprValueFactory exprValueFactory = context.getExprValueFactory();
        // A factory that is not an MQL factory is wrapped in a new adapter on every call. Callers
        // get an equivalent object each time, not the same one.
        return (exprValueFactory instanceof MqlExprValueFactory 
                ? (MqlExprValueFactory) exprValueFactory
                : new MqlExprValueFactoryImpl(this, exprValueFactory));
    }
    
    /**
     * Gets an MQL schema for the given object.
     * 
     * @param value Object
     * @return The MQL schema associated to the object, or null if the datum
     *         adapter provides no schema for it
     */
    @Override
    public MqlSchema getMqlSchemaForValue(Object value) {
      
        // Lookup order is: a schema the adapter already knows as MQL, then a schema cached through
        // register, then a schema built from the native schema. Null is returned when the adapter
        // reports neither kind.
        MqlSchema mqlSchema = null;
        DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
        
        if (datumAdapter.hasMqlSchema(value)) {
            mqlSchema = datumAdapter.getMqlSchema(value);
            
        } else if (datumAdapter.hasSchema(value)) {
            S schema = datumAdapter.getSchema(value, 
                    getSchemaConfig().getSchemaClass());
            mqlSchema = getSchemaCache().getMqlSchema(schema);
            if (mqlSchema == null) {
                MqlSchemaBuilder<S> mqlSchemaBuilder = new MqlSchemaBuilder<>(this, 
                        getSchemaConfig().getSchemaContentProvider(), getSchemaCache());
                mqlSchema = mqlSchemaBuilder.buildMqlSchema(schema);
            }
        }
        
        return mqlSchema;
    }

    /**
     * Push the given expression evaluation context on the expression evaluation context stack.
     * 
     * @param exprEvalContext Expression evaluation context to be pushed on the
     *        expression evaluation context stack
     */
    protected void pushExprEvalContext(ExprEvalContext exprEvalContext) {
        // Every push must be paired with popExprEvalContext, so callers do the pop in a finally
        // block. Otherwise a failed evaluation would leave its datum active for the next one.
        exprEvalCtxStack.push(exprEvalContext);
        setExprEvalContext(exprEvalContext);
    }
    
    /**
     * Sets the given expression evaluation context as the current one.
     * 
     * @param exprEvalContext Expression evaluation context to set as the current one
     */
    protected void setExprEvalContext(ExprEvalContext exprEvalContext) {
        // The store and the interpreter must always point at the same context. Path lookups go
        // through the store, while the interpreter uses its own copy.
        interpreterStore.setExprEvalContext(exprEvalContext);
        exprInterpreter.setExprEvalContext(exprEvalContext);
    }

    /**
     * Pops the expression evaluation context stack.
     */
    protected void popExprEvalContext() {
        // Popping restores the enclosing context, so a nested evaluation hands control back to the
        // outer datum. Once the stack is empty both holders are cleared to null. Calling this with
        // nothing pushed makes java.util.Stack throw EmptyStackException.
        exprEvalCtxStack.pop();
        if (!exprEvalCtxStack.isEmpty()) {
            ExprEvalContext exprEvalCtx = exprEvalCtxStack.peek();
            setExprEvalContext(exprEvalCtx);
        } else {
            setExprEvalContext(null);
        }
    }
    
    /**
     * Evaluates the given expression, in the given expression evaluation
     * context.
     * 
     * @param exprNode Expression to be evaluated
     * @param exprEvalContext Expression evaluation context, in which the
     *        given expression is evaluated
     * @return The expression result, or null if the expression evaluation
     *         failed
     */
    @Override
    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext) {
        // ERROR is below the default FATAL threshold, so by default a failing expression is only
        // logged and yields null.
        return evalExpr(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }

    /**
     * Lazy instantiation of the {@link ELNodePrinter} instance. 
     * 
     * @return An {@link ELNodePrinter} instance with an {@link MqlScriptExporter.DsqlExternalNodePrinter}
     *         configuration
     */
    protected ELNodePrinter getELNodePrinter() {
        if (elNodePrinter == null) {
            // The printer is used only to render expressions inside error messages, with two-space
            // indentation.
            elNodePrinter = new ELNodePrinter(
                    new MqlScriptExporter.DsqlExternalNodePrinter("  "), "  ", false);
            elNodePrinter.setCustomOperators(new CustomOperatorsImpl(getExprLangContext()));
        }
        return elNodePrinter;
    }
    
    /**
     * Evaluates the given expression, in the given expression evaluation
     * context, using the given severity level in case an exception is
     * raised during the evaluation process.
     * 
     * @param exprNode Expression to be evaluated
     * @param exprEvalContext Expression evaluation context, in which the
     *        given expression is evaluated
     * @param severityLevel Severity level to use if an exception is raised
     *        during the evaluation process
     * @return The expression result, or null if the expression evaluation
     *         failed
     */
    @Override
    public Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext, 
            SeverityLevel severityLevel) {
        
        // The two failure kinds give different results. A missing value gives MissingDatum.VALUE,
        // and any other DSLException gives null. The context is popped in finally, even when
        // logException throws because the severity reaches the threshold.
        Object result = null;
        pushExprEvalContext(exprEvalContext);

        try {
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.eval();
        } catch (MissingValueException e) {
            // set and log exception
            String expr = getELNodePrinter().prettyPrint(exprNode);
            // The message shows the pretty-printed expression instead of the original one, so that
            // the location is readable.
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            // A null severity keeps the level already carried by the exception.
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            // This may throw instead of returning, if the chosen severity is at or above the
            // threshold. Worked example: with the default FATAL threshold, ERROR is logged and
            // MissingDatum.VALUE is returned. After setSeverityThreshold(ERROR), the same call
            // throws.
            logException(ex);
            // return a missing value symbol (needed for handling, in this case,
            // the missing branch of conditional expressions)
            return MissingDatum.VALUE;
        }  catch (DSLException e) {
            // set and log exception
            MqlInterpreterException ex = new MqlInterpreterException(
                    e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // Null here means a failed evaluation. Callers cannot tell it apart from an expression
            // that really evaluated to null, except through the execution status.
            return null;
        } finally {
            popExprEvalContext();
        }
        return result;
    }
    
    /**
     * Evaluates the given expression, as a boolean, in the given expression evaluation
     * context.
     * 
     * @param exprNode Expression to be evaluated
     * @param exprEvalContext Expression evaluation context, in which the
     *        given expression is evaluated
     * @return The expression result as a boolean, or false if the expression evaluation
     *         failed
     */
    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext) {
        return evalExprAsBoolean(exprNode, exprEvalContext, SeverityLevel.ERROR);
    }

    /**
     * Evaluates the given expression, as a boolean, in the given expression evaluation
     * context, using the given severity level in case an exception is raised.
     * 
     * @param exprNode Expression to be evaluated
     * @param exprEvalContext Expression evaluation context, in which the
     *        given expression is evaluated
     * @param severityLevel Severity level to use if an exception is raised
     *        during the evaluation process
     * @return The expression result as a boolean, or false if the expression evaluation
     *         failed
     */
    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext,
            SeverityLevel severityLevel) {
        
        // Every failure path returns false, so a condition that cannot be evaluated behaves like a
        // false condition.
        boolean result;
        pushExprEvalContext(exprEvalContext);

        try {
            exprInterpreter.setModel(exprNode);
            // The finally block pops the context on every path, including the early returns in the
            // handlers.
            result = exprInterpreter.evalAsBoolean();
        }  catch (MissingValueException e) {
            // set and log exception
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // return (default value for null)
            return false;
        } catch (DSLException e) {
            // set and log exception
            MqlInterpreterException ex = new MqlInterpreterException(
                    e.getMessage(), e, dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            // return (default value for failed cast)
            return false;
        } finally {
            popExprEvalContext();
        }
        return result;
    }

    @Override
    public String convertToPathIfPossible(ELNode exprNode, MqlDatum datum) {
        
        // This cheap structural test runs first, so that complex expressions are never evaluated
        // just to find out they are not paths.
        if (!canBeConvertedToHPathNode(exprNode)) {
            return null;
        }
        // The converter is created once and reused. Its evaluation context is replaced on every
        // call, so it must not be used by two conversions at the same time.
        if (converter == null) {
            converter = new ELNodeToPathConverter(this, getExprLangContext());
        }
        ExprEvalContext exprEvalCtx = new ExprEvalContext(datum);
        converter.setExprEvalContext(exprEvalCtx);

        pushExprEvalContext(exprEvalCtx);

        // Returns null in three cases: the node is not path-shaped, conversion raised a
        // DSLException (which is not logged), or the result is not an HPathExprValue.
        ExprValue value = null;
        try {
            // try converting to H-Path string
            value = exprNode.accept(converter);
        } catch (DSLException e) {
            return null;
        } finally {
            popExprEvalContext();
        }
        
        return (value instanceof HPathExprValue ? 
                ((HPathExprValue) value).getPath() : null);
    }

    /**
     * Checks whether the expression can be converted to an H-Path node (useful
     * for avoiding to evaluate expressions which can be very complex).
     * 
     * @param node Expression to be tested
     * @return true if the expression can be converted to an H-Path node
     */
    protected boolean canBeConvertedToHPathNode(ELNode node) {
        
        // Only the node shape is checked here. A true result still allows the conversion to fail,
        // and convertToPathIfPossible handles that case.
        switch (node.getType()) {
        case HPATH:
            return true;
        case EXTERNAL:
            // H-Path node with constraint gets converted
            return (node instanceof HPathNodeWithPredicates);
        case ROOT:
            // ROOT node is present when parsing script at expression level
            if (node.hasSingleChild()) {
                return canBeConvertedToHPathNode(node.getFirstChild());
            } else {
                return false;
            }
        case FUNCTION_CALL: {
            // function is defined in user function and result is a H-Path ?
            ExprLangFunction function = getFunction(node.getImage());
            // Only functions declared to return an HPathNode qualify. Undefined functions give
            // null from getFunction and are rejected.
            return (function != null 
                    && HPathNode.class.equals(function.getResultClass())); 
            }
        default:
            // not possible to convert
            return false;
        }
    }

    /**
     * Clears the user variables defined in the MQL interpreter context.
     */
    @Override
    public void clearUserVariables() {
        // Only the schema registrations are dropped. Values already put in the interpreter store
        // stay there.
        userVariables.clear();
    }
    
    /**
     * Gets the index variable manager.
     * 
     * @return The index variable manager
     */
    @Override
    public IndexVariableManager getIndexVariableManager() {
        // Created lazily with a reference back to this context, and then shared by every caller.
        if (indexVariableManager == null) {
            indexVariableManager = new IndexVariableManager(this);
        }
        return indexVariableManager;
    }

    @Override
    public AggregationVariableManager getAggregationVariableManager() {
        if (aggregationVariableManager == null) {
            aggregationVariableManager = new AggregationVariableManager(this);
        }
        return aggregationVariableManager;
    }
    
    /**
     * Stores a value in a global variable.
     * 
     * @param variable Global variable name
     * @param value Value to be stored
     */
    @Override
    public void storeGlobalVariable(String variable, Object value) {
        // InterpreterStore.put throws unless the name is a variable name, that is, it starts with
        // "$" and contains no ".".
        interpreterStore.put(variable, value);
    }

    /**
     * Checks whether the given variable is a global variable, or not.
     * 
     * @param variable Variable to test
     * @return true if the given variable is a global variable, false otherwise
     */
    @Override
    public boolean isGlobalVariable(String variable) {
        // True only when the name has variable syntax and a value was actually put for it. A
        // declared name without a stored value is not global.
        return isVariable(variable) && interpreterStore.getInternalStore().contains(variable);
    }
    
    /**
     * Gets the value stored in a global variable.
     * 
     * @param variable Global variable name
     * @return The global variable value, or null if no value is stored for
     *         the variable
     * @throws MqlInterpreterException if the given name is not a variable name
     */
    @Override
    public Object getGlobalVariableValue(String variable) {
        // A well-formed name with no stored value returns whatever the internal store gives for an
        // absent key. Only a malformed name throws.
        if (isVariable(variable)) {
            return interpreterStore.getInternalStore().get(variable);
        }
        
        throw new MqlInterpreterException(
                Messages.getMessage("MqlInterpreterContext.notGlobalVariable", variable));
    }
    
    /**
     * Registers a user variable.
     * 
     * @param variable User variable name
     * @param elNode Expression node used for computing the schema associated
     *        with the user variable
     * @param mutable Whether the variable can be modified (by default a user
     *        variable cannot be modified once it has been defined)
     */
    @Override
    public void registerUserVariable(String variable, ELNode elNode, boolean mutable) {
        // Redefinition is accepted only when both the existing and the new declaration are
        // mutable. The first registration is kept as it is, including its expression node. Worked
        // example: registering $v as mutable twice succeeds, while registering it mutable and then
        // immutable throws.
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null) {
            if (!mutable || !variableSchema.isMutable()) {
                throw new MqlInterpreterException(
                            Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
            }
        } else {
            variableSchema = new VariableSchema(variable, elNode, mutable);
            userVariables.put(variable, variableSchema);
        }
    }
    
    /**
     * Registers a user variable defined using the dsel:with construct.
     * 
     * @param variable User variable name
     * @param mqlFunction MQL function used for computing the schema associated
     *        with the user variable
     */
    @Override
    public void registerWithVariable(String variable, AbstractMqlFunction mqlFunction) {
        // Variables defined through dsel:with can never be redefined, whatever the mutability of
        // an earlier declaration.
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null) {
            throw new MqlInterpreterException(
                        Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
        }
        variableSchema = new WithVariableSchema(variable, mqlFunction);
        userVariables.put(variable, variableSchema);
    }
    
    /**
     * Gets all the defined user variables.
     * 
     * @return The set of user variables, or an empty set if no user variables
     *         have been defined yet
     */
    @Override
    public Set<String> getUserVariables() {
        // The returned view reflects later registrations but cannot be modified through it.
        return Collections.unmodifiableSet(userVariables.keySet());
    }

    /**
     * Gets the schema associated with a user variable.
     * 
     * @param variable User variable name
     * @param inputSchemaContext Schema context used to compute the variable schema
     * @return The variable schema, or {@link org.talend.maplang.mql.schema.impl.MqlSchemaConstants#UNKNOWN_SCHEMA}
     *         if no variable schema associated to the given name
     */
    @Override
    public MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext) {  
        // Index variables always have integer type and take priority over a user variable of the
        // same name.
        if (getIndexVariableManager().contains(variable)) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        }
        // extract the possible array item path from variable path
        String varName = variable;
        int nextOpeningSqBracketIndex = variable.indexOf("[");
        // Only a bracket after at least one character counts. Worked example: "$arr[1][2]" gives
        // the base name "$arr" (bracket at index 4), whereas a name starting with "[" is looked up
        // unchanged.
        if (nextOpeningSqBracketIndex > 0) {
            varName = variable.substring(0, nextOpeningSqBracketIndex);
        }
        // look for variable schema in cache
        VariableSchema variableSchema = userVariables.get(varName);
        if (variableSchema != null) {
            MqlSchema varSchema = variableSchema.getSchema(inputSchemaContext);
            // An unknown or null schema is returned as it is, without the array check, so indexing
            // into a variable of unknown type is not an error here.
            if (nextOpeningSqBracketIndex > 0
                    && varSchema != null && !MqlSchemaUtils.isUnknown(varSchema)) {
                // Indexing is allowed only when the variable's schema is an array schema. Any
                // other known schema is a schema error.
                if (!(varSchema instanceof ArrayMqlSchema)) {
                    throw new MqlSchemaException(
                            Messages.getMessage("MqlSchema.incompatibleVarPathAndSchema",
                                    varName, MqlSchema.SchemaType.ARRAY));
                }
                // The full path is passed, not the base name, so that every bracket counts as one
                // level.
                varSchema = getItemOrValueSchema(varSchema, variable);
            }
            return varSchema;
        }
        // An unregistered name gives UNKNOWN_SCHEMA, never null.
        return MqlSchemaConstants.UNKNOWN_SCHEMA;
    }
    
    /**
     * Gets the item or value schema (recursively) from array or map schema.
     * 
     * @param arraySchema Array or map schema
     * @param arrayPath Path in the array or map
     * @return The item or value schema (recursively) from the given array or
     *         map schema using the given array or map path
     */
    protected MqlSchema getItemOrValueSchema(MqlSchema arraySchema, String arrayPath) {
        // The schema goes down one item or value level for each "[" found after the first
        // character of the remaining path. Worked example: "$a[1][2]" goes down two levels. The
        // loop stops early and returns null if a level has no item schema.
        MqlSchema schema = arraySchema;
        String path = arrayPath;
        int nextOpeningSqBracketIndex = path.indexOf("[");
        while (nextOpeningSqBracketIndex > 0 && schema != null) {
            schema = MqlSchemaUtils.getItemOrValueSchema(schema);
            path = path.substring(nextOpeningSqBracketIndex+1);
            nextOpeningSqBracketIndex = path.indexOf("[");
        }
        return schema;
    }
    
    /**
     * Gets the function named <code>functionName</code> which has been registered in the expression
     * interpreter context
     * 
     * @param functionName Function name
     * @return The expression language function associated to the given function
     *         name, or null if no function with the given name is defined
     */
    @Override
    public ExprLangFunction getFunction(String functionName) {
        // Returns null for an undefined name instead of raising an error.
        if (functions.isDefinedFunction(functionName)) {
            return functions.getFunction(functionName);
        } else {
            return null;
        }
    }

    /**
     * Checks whether the given function node corresponds to an aggregation
     * function, or not.
     * 
     * @param functionNode Function node
     * @return true if the given function node corresponds to an aggregation 
     *         function, false otherwise
     */
    @Override
    public boolean isAggregationFunction(ELNode functionNode) {
        // The node's children are passed as the call arguments, so the answer can depend on the
        // arguments and not only on the function name.
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                return ((QueryLangFunction) function).isAggregation(
                        argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return false;
    }
    
    /**
     * Gets the function type corresponding to the given function node, or
     * null if the function does not exist.
     * 
     * @param functionNode Function node
     * @return The function type corresponding to the given function node,
     *         or null if the function does not exist
     */
    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode functionNode) {
        // The result is null for an undefined function and STANDARD for any function that is not a
        // QueryLangFunction.
        QueryLangFunction.FunctionType funcType = null;
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            funcType = QueryLangFunction.FunctionType.STANDARD;
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                funcType = ((QueryLangFunction) function).getFunctionType(
                        argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return funcType;
    }

    /**
     * Checks whether the given path corresponds to a variable or not.
     * 
     * @param path Path to test
     * @return true if the given path corresponds to a variable, false otherwise
     */
    private boolean isVariable(String path) {
        // Worked examples: "$x" and "$x[0]" are variables, while "$x.y" and "x" are not. A path
        // that goes into a variable is resolved as a path and not as a variable.
        return (path.startsWith("$") && path.indexOf(".") < 0);
    }
    
    /**
     * Inner class (store) for storing the MQL interpreter context variables.
     */
    public class InterpreterStore implements MqlPathStore {
        
        /** Store used for storing the variables */
        private HPathStore internalStore;

        /** Current expression evaluation context as set by the calling MQL expression interpreter */
        private ExprEvalContext exprEvalContext;

        /**
         * Creates a store delegating the variables storage to the given
         * internal store (a default one is created if null).
         * 
         * @param internalStore Internal store used for storing the contextual 
         *        variables
         */
        public InterpreterStore(HPathStore internalStore) {
            // Every put, get, mark and reset goes through to this internal store. The wrapper only
            // adds the variable-name check and the datum fallback.
            this.internalStore = initInternalStore(internalStore);
        }

        private HPathStore initInternalStore(HPathStore internalStore) {
            return (internalStore == null ? new DselHPathStore() : internalStore);
        }

        /**
         * Sets the given expression evaluation context as the current one.
         * 
         * @param exprEvalContext Expression evaluation context to set as the
         *        current one
         */
        public void setExprEvalContext(ExprEvalContext exprEvalContext) {
            this.exprEvalContext = exprEvalContext;
        }

        /**
         * Puts the given value associated with the given variable path in the
         * store.
         * 
         * @param path Variable path in which the value will be stored
         * @param value Value to store in the given variable
         * @return The value previously associated with the given variable,
         *         or null if no value had been associated with the given
         *         variable yet
         */
        @Override
        public Object put(String path, Object value) {
            // Only variable names may be written. Paths into the datum are read-only through this
            // store.
            if (!isVariable(path)) {
                throw new MqlInterpreterException(
                        Messages.getMessage("MqlInterpreterContext.storeVariable"));
            }
            return internalStore.put(path, value);
        }
        
        /**
         * Gets the internal store.
         * 
         * @return The internal store
         */
        protected HPathStore getInternalStore() {
            // Reads through this store bypass the datum fallback and adaptation applied by get.
            return internalStore;
        }

        /**
         * Gets the internal value associated with the given variable.
         * 
         * @param path Variable path for which the value will be given
         * @return The internal value associated with the given variable, or
         *         null if the given variable does not exist or not value
         *         has been associated yet with the variable
         */
        public Object internalGet(String path) {
            return internalStore.get(path);
        }

        /**
         * Tests whether the store contains the given variable or not.
         * 
         * @param path Store variable for which the check will be done
         * @return true if the given variable exists, false otherwise
         */
        @Override
        public boolean contains(String path) {
            return internalStore.contains(path);
        }

        /**
         * Gets the external value associated with the given variable.
         * 
         * @param path Variable path for which the value will be given
         * @return The external value associated with the given variable, or
         *         null if the given variable does not exist or not value
         *         has been associated yet with the variable
         */
        @Override
        public Object get(String path) {
            return get(path, null);
        }
        
        /**
         * Stored variables win over the datum. Any other path, including a variable name that was
         * never put, is looked up in the current datum and adapted to MQL.
         */
        @Override
        public Object get(String path, MqlSchema mqlSchema) throws HPathStoreException {
            try {
                if (isVariable(path) && internalStore.contains(path)) {
                    return internalStore.get(path);
                }
                
                // Reading a datum path needs a pushed context with a datum. The exception thrown
                // here is caught below and wrapped in an HPathStoreException.
                if (!exprEvalContext.hasDatum()) {
                    throw new MqlInterpreterException(
                            Messages.getMessage(
                                    "MqlInterpreterContext.nullDatum", path));
                }
                Object value = null;
                try {
                    value = exprEvalContext.getDatum().get(
                            path, exprEvalContext.getPathSearchPolicy(),
                            exprEvalContext.getStreamInfo());
                } catch (MissingValueException e) {
                    // return a missing value token
                    return MissingDatum.VALUE;
                }
                // A MissingValueException from the datum is turned into MissingDatum.VALUE. That
                // keeps missing fields apart from present fields that are null.
                return adaptToMql(value, mqlSchema);
                
            } catch (MqlUnknownPathException e) {
                // Unknown paths propagate unchanged so that callers can tell them apart from other
                // store failures.
                throw e;
            } catch (RuntimeException e) {
                // Every other runtime failure reaches the caller as an HPathStoreException.
                throw new HPathStoreException(e.getMessage(), e);
            }
        }
        
        /**
         * Removes the variable corresponding to the given variable.
         * 
         * @param path Variable name
         * @return Non-null if the variable has been removed
         */
        @Override
        public Object remove(String path) {
            return internalStore.remove(path);
        }
        
        /**
         * Removes all the variables within this store.
         */
        @Override
        public void clear() {
            internalStore.clear();
        }

        /**
         * Marks the store (only <code>put</code> methods after this call will
         * be reset upon a call to <code>reset</code>).
         */
        @Override
        public void mark() {
            // Together with reset, this lets scoped variables be undone. Only puts made after the
            // last mark are rolled back.
            internalStore.mark();
        }

        /**
         * Resets all key/value pair corresponding to a <code>put</code> call
         * made after the last call to <code>mark</code>.
         */
        @Override
        public void reset() {
            internalStore.reset();
        }
    }
    
    /**
     * Inner class storing the variables
     */
    private class VariableSchema {
        
        /** Variable name */
        private String variable;
        
        /** Mutable variable flag */
        private boolean mutable;
        
        /** Computed MQL schema */
        private MqlSchema schema;
        
        /** Root node of the sub-model associated with the variable (used to compute its schema) */ 
        private ELNode elNode;
        
        /**
         * Creates a variable schema.
         * 
         * @param variable Variable name
         * @param elNode Root node of the sub-model associated with the variable
         *        (used to compute its schema)
         * @param mutable Mutable variable flag
         */
        public VariableSchema(String variable, ELNode elNode, boolean mutable) {
            this.variable = variable;
            this.elNode = elNode;
            this.mutable = mutable;
        }
        
        /**
         * Only the registration rules in registerUserVariable read this flag. Stored values
         * themselves are not checked against it.
         */
        public boolean isMutable() {
            return mutable;
        }
        
        protected void setMqlSchema(MqlSchema mqlSchema) {
            this.schema = mqlSchema;
        }
        
        protected MqlSchema getMqlSchema() {
            return schema;
        }

        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            // The schema is computed at most once. Later calls return the cached value, even when
            // called with a different input context. With no input context, or no expression, the
            // result is whatever was cached, possibly null.
            if (this.schema == null && inputSchemaContext != null
                    && this.elNode != null) {
                // first check for recursivity
                BaseBooleanExprModelVisitor checkVisitor = new BaseBooleanExprModelVisitor(
                        BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {                   
                    @Override
                    public Boolean visitVariable(ELNode variableNode) {
                        // Only a direct reference to the variable's own name inside its defining
                        // expression is detected. Worked example: a definition of $a whose
                        // expression reads $a is rejected.
                        return variableNode.getImage().equals(VariableSchema.this.variable);
                    };
                };
                // The recursion check must run before the evaluation, or evaluating the schema
                // would recurse through this same definition.
                if (this.elNode.accept(checkVisitor).booleanValue()) {
                    MqlInterpreterException e = new MqlInterpreterException(
                                    Messages.getMessage("MqlInterpreterContext.recursivityInVariableDef", variable));
                    // Recursion is marked fatal, so logging it forces a status item even past the
                    // limit.
                    e.setFatal();
                    throw e;
                }
                // do the evaluation
                MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(
                        BaseMqlInterpreterContext.this, inputSchemaContext);
                // The DSL content is copied so that errors raised during schema evaluation carry
                // the script location.
                evaluator.setDslContent(BaseMqlInterpreterContext.this.dslContent);
                this.schema = this.elNode.accept(evaluator);
            }
            return this.schema;
        }
    }
    
    /**
     * Inner class storing user variables defined using dsel:with
     */
    private class WithVariableSchema extends VariableSchema {

        private AbstractMqlFunction mqlFunction;
        
        public WithVariableSchema(String variable, AbstractMqlFunction mqlFunction) {
            // These variables are never mutable and have no expression node; their schema comes
            // from the function instead.
            super(variable, null, false);
            this.mqlFunction = mqlFunction;
        }

        @Override
        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            MqlSchema mqlSchema = getMqlSchema();
            // The schema is cached through setMqlSchema, so the builder runs at most once per
            // variable.
            if (mqlSchema == null && inputSchemaContext != null && mqlFunction != null) {
                MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(
                        BaseMqlInterpreterContext.this,
                        (org.talend.maplang.mql.interpreter.impl.InputSchemaContext) inputSchemaContext);
                mqlSchema = mqlFunction.accept(builder);
                setMqlSchema(mqlSchema);
            }
            return mqlSchema;
        }
    }
    
    @Override
    public void setGlobalVariable(String varName, Object value) {
        // create a variable schema associated with a literal, if not yet existing
        if (!userVariables.containsKey(varName)) {
            // Registration happens only the first time a name is seen. Later calls skip it and
            // just overwrite the stored value, even though the variable was registered as
            // immutable.
            ELNode elNode = toGlobalVariableLiteral(value);
            // A first value that is neither a String nor an Integer is dropped: it is neither
            // registered nor stored.
            if (elNode == null) {
                // unsupported type
                return;
            }
            // The literal serves only to derive the variable's schema. The value itself is put in
            // the store.
            registerUserVariable(varName, elNode, false);
        }
        // set the value associated with the variable 
        storeGlobalVariable(varName, value);
    }
    
    /**
     * Converts the given object to a literal node, or null if the object value is of an
     * unsupported type.
     * 
     * @param value Object value to be converted
     * @return The converted node, or null if the value cannot be converted to a literal
     */
    private ELNode toGlobalVariableLiteral(Object value) {
        if (value instanceof String) {
            // Escaping keeps quotes inside the value from ending the literal early. Worked
            // example: the value abc becomes the literal 'abc', with the quotes added here.
            String escaped = DslEscapeUtils.escape((String) value);
            return new ELNode(ELNodeType.STRING_LITERAL, "'" + escaped + "'");
        } else if (value instanceof Integer) {
            // Worked example: the Integer 42 becomes an integer literal with the image "42".
            return new ELNode(ELNodeType.INTEGER_LITERAL, Integer.toString(((Integer) value).intValue()));
        } else {
            // not yet supported
            return null;
        }
    }

    /**
     * Builds a new status item and adds it to the execution status object
     * if the execution status limit size has not been reached yet.
     * 
     * @param severityLevel Status item severity level
     * @param message Message describing the status
     * @param range Node containing the script range corresponding to the status
     * @param elementPath Element path corresponding to the element for which the
          logic error has been raised
     * @param exception Logic error at the origin of the status item creation
     * @return true if the item has been added to the execution status
     */
    protected boolean addStatusItem(SeverityLevel severityLevel, String message,
            Range range, String elementPath, DSLException exception) {
        return addStatusItem(severityLevel, message, range, elementPath, exception, false);
    }
    
    /**
     * Builds a new status item and adds it to the execution status object
     * if the execution status limit size has not been reached yet.
     * 
     * @param severityLevel Status item severity level
     * @param message Message describing the status
     * @param range Node containing the script range corresponding to the status
     * @param elementPath Element path corresponding to the element for which the
          logic error has been raised
     * @param exception Logic error at the origin of the status item creation
     * @param force Forces addition of the status to the execution status object
     *        (even if the maximum execution status object size has been reached)
     * @return true if the item has been added to the execution status
     */
    protected boolean addStatusItem(SeverityLevel severityLevel, String message,
            Range range, String elementPath, DSLException exception, boolean force) {
        boolean added = false;
        // A limit of 0 or less means no limit. With the default of 50, items 1 to 50 are added;
        // the 51st is refused unless forced, and the reached flag is set.
        if (force || (execStatusLimitSize <= 0 
                || executionStatus.getSize() < execStatusLimitSize)) {
            executionStatus.addItem(severityLevel, message, range, elementPath, exception);
            added = true;
        }
        // The flag stays set until clearExecutionStatus resets it, even if forced items are added
        // later.
        if (!added) {
            execStatusLimitSizeReached = true;
        }
        return added;
    }

    /**
     * Logs the logic error given as parameter in the execution result object.
     * 
     * @param e Exception to be logged
     */
    @Override
    public void logException(DSLException e) {
        // The element path is recorded on the exception itself as well as on the status item.
        String elementPath = (elementStack.isEmpty() ? null : buildElementPath());
        e.setElementPath(elementPath);
        // Fatal errors are always recorded, even when the status is full.
        addStatusItem(e.getSeverityLevel(), e.getMessage(), e.getRange(),
                elementPath, e, e.getSeverityLevel().isFatal());
        // The thrown exception is a new one wrapping the logged one, and it is raised only after
        // the item has been recorded. With the default FATAL threshold only fatal errors are
        // thrown.
        if (e.getSeverityLevel().isGreaterOrEqualsTo(getSeverityThreshold())) {
            // raise exception
            throw new MqlInterpreterException(
                    e.getMessage(), e, e.getDslContent(), e.getRange());
        }
    }
    
    private String buildElementPath() {
        // Stack iteration runs from the first pushed element to the last. Worked example: output
        // "out" with elements "a" then "b" gives "out.a.b", and without an output name it gives
        // "a.b".
        StringBuilder buf = new StringBuilder();
        Iterator<String> value = elementStack.iterator();
        boolean first = true;
        if (hasOutputName()) {
            buf.append(getOutputName());
            first = false;
        }
        while (value.hasNext()) {
            if (!first) {
                buf.append(".");
            }
            buf.append(value.next());
            first = false;
        }
        return buf.toString();
    }
    
    /**
     * Enters an output element, corresponding to the given element name (used to retrieve
     * the current path in the output being built by the MQL interpreter).
     * 
     * @param elementName Element name
     */
    @Override
    public void enterOutputElement(String elementName) {
        // Each call must be matched by exitOutputElement, or later error paths will include stale
        // elements.
        elementStack.push(elementName);
    }
    
    /**
     * Exits (the last entered) output element. 
     */
    @Override
    public void exitOutputElement() {
        // An exit without a matching enter is fatal rather than ignored.
        if (elementStack.isEmpty()) {
            MqlInterpreterException e = new MqlInterpreterException(
                    Messages.getMessage("MqlInterpreterContext.outputElementStackEmpty"));
            e.setFatal();
            // runtime error
            throw e;
        }
        elementStack.pop();
    }

    @Override
    public MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema) {
        MqlSchema schema = mqlSchema;
        // Only a known-unknown schema is replaced by one derived from the value. A null schema
        // stays null, and a concrete schema is kept even if the value disagrees with it.
        if (schema != null && schema.getSchemaType().isUnknown()) {
            schema = getMqlSchemaForValue(value);
        }
        return schema;
    }

    /**
     * Adapts the given value (expected to be located at the given path in the
     * Datum) to be used by the interpreter.
     * 
     * @param value Object to be adapted (will be set in object instance)
     * @param mqlSchema Associated MQL schema
     * @return The value adapted for the interpreter
     */
    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema) {
        // retrieve the datum adapter
        return getDatumConfig().getDatumAdapter()
                .adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }

    /**
     * Adapts the given value (expected to be located at the given path in the
     * Datum) to be used by the interpreter.
     * 
     * @param value Object to be adapted (will be set in object instance)
     * @param mqlSchema Associated MQL schema
     * @param strict Strict mode, for which the adaptation will be lossless
     * @return The value adapted for the interpreter
     * @see #adaptToMql(Object, MqlSchema)
     */
    @Override
    public Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict) {
        // retrieve the datum adapter
        return getDatumConfig().getDatumAdapter()
                .adaptToMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }

    /**
     * Adapts the given value (expected to be located at the given path in the
     * Datum) from evaluation result to an object compatible with the data
     * model manipulated by the Datum.
     * 
     * @param value Object to be adapted (will be set in instance or sub-object
     *        instance)
     * @param mqlSchema Associated MQL schema
     * @return The value adapted from the interpreter to an object compatible
     *         with the data model manipulated by the Datum
     */
    @Override
    public Object adaptFromMql(Object value, MqlSchema mqlSchema) {
        // retrieve the datum adapter
        return getDatumConfig().getDatumAdapter()
                .adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema));
    }

    /**
     * Adapts the given value (expected to be located at the given path in the
     * Datum) from evaluation result to an object compatible with the data
     * model manipulated by the Datum.
     * 
     * @param value Object to be adapted (will be set in instance or sub-object
     *        instance)
     * @param mqlSchema Associated MQL schema
     * @param strict Strict mode, for which the adaptation will be lossless
     * @return The value adapted from the interpreter to an object compatible
     *         with the data model manipulated by the Datum
     */
    @Override
    public Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict) {
        // retrieve the datum adapter
        return getDatumConfig().getDatumAdapter()
                .adaptFromMql(value, getMqlSchemaForAdapt(value, mqlSchema), strict);
    }

    /**
     * Logs an informative message or string, or forces its logging in execution
     * status (if forced, the status is logged even if the execution status
     * size has been reached).
     * 
     * @param message Informative message or string to be logged
     * @param force Whether the  message will be logged in execution status
     *        even if the execution status size has been reached
     */
    @Override
    public void info(String message, boolean force) {
        // Informational messages have no range or element path and are never thrown, since
        // logException is bypassed.
        addStatusItem(SeverityLevel.INFO, message, null, null, null, force);
    }
    
    /**
     * Logs a warning message or string, or forces its logging in execution status
     * (if forced, the status is logged even if the execution status size has
     * been reached).
     * 
     * @param message Warning message or string to be logged
     * @param range Node containing corresponding script range
     * @param force Whether the  message will be logged in execution status
     *        even if the execution status size has been reached
     */
    @Override
    public void warn(String message, Range range, boolean force) {
        // Warnings skip logException, so the severity threshold never turns them into exceptions.
        addStatusItem(SeverityLevel.WARN, message, range, null, null, force);
    }
    
    /**
     * Logs a (possible or certain) fatal error in the status list, and raises an MQL
     * interpreter exception.
     * 
     * @param exception Fatal logic error (possible or certain)
     */
    @Override
    public void fatal(DSLException exception) {
        // Raising the level to FATAL means logException forces the status item and throws for any
        // threshold up to FATAL.
        exception.updateSeverityLevel(SeverityLevel.FATAL);
        logException(exception);
    }

    /**
     * Sets the progress monitor once the interpreter context has been initialized.
     * 
     * @param pm Progress monitor
     */
    @Override
    public void setProgressMonitor(ProgressMonitor pm) {
        this.progressMonitor = pm;
    }
    
    /**
     * Gets the progress monitor.
     * 
     * @return The progress monitor
     */
    @Override
    public ProgressMonitor getProgressMonitor() {
        return this.progressMonitor;
    }

    /**
     * Sets the severity level threshold at which a logic error is transformed
     * into an exception (once logged in the execution status object).
     * 
     * @param threshold Severity level threshold (DEBUG = everything
     *        is transformed into an exception, FATAL = only fatal errors
     *        are transformed into an exception)
     */
    @Override
    public void setSeverityThreshold(SeverityLevel threshold) {
        // Only logException consults the threshold. Direct info and warn calls are never thrown.
        this.severityThreshold = threshold;
    }

    /**
     * Gets the severity level threshold at which a logic error is transformed
     * into an exception (once logged in the execution status object).
     * 
     * @return Severity level threshold (DEBUG = everything
     *         is transformed into an exception, FATAL = only fatal errors
     *         are transformed into an exception)
     */
    @Override
    public SeverityLevel getSeverityThreshold() {
        return this.severityThreshold;
    }

    /**
     * Sets the size limit of the execution status object. When this limit is
     * reached, no logic error is added to the execution status (except fatal
     * errors). The default value is {@value #DEFAULT_EXEC_STATUS_LIMIT_SIZE}.
     * 
     * @param limit Execution status size limit (positive or null). A 0 or
     *        negative value means size limit is not taken into account
     */
    @Override
    public void setExecutionStatusLimitSize(int limit) {
        // The new limit applies only to later additions. Items already stored are not removed, and
        // the reached flag is not reset.
        execStatusLimitSize = limit;
    }

    /**
     * Gets the size limit of the execution status object. When this limit is
     * reached, no logic error is added to the execution status (except fatal
     * errors). The default value is {@value #DEFAULT_EXEC_STATUS_LIMIT_SIZE}.
     * 
     * @return Execution status size limit (positive or null). A 0 or
     *         negative value means size limit is not taken into account
     */
    @Override
    public int getExecutionStatusLimitSize() {
        return execStatusLimitSize;
    }
    
    /**
     * Checks whether the size limit of the execution status object has been
     * reached or not.
     * 
     * @return true when no logic error is added to the execution status object
     */
    @Override
    public boolean executionStatusLimitSizeHasBeenReached() {
        return execStatusLimitSizeReached;
    }

    /**
     * Gets the execution status object containing the logic errors due to invalid
     * input, output or execution.
     * 
     * @return The execution status object.
     */
    @Override
    public MqlExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * Clears the logic errors stored in the execution status object. 
     */
    @Override
    public void clearExecutionStatus() {
        // Both the items and the reached flag are reset, so the limit starts counting again from
        // zero.
        executionStatus.clear();
        execStatusLimitSizeReached = false;
    }
    
    @Override
    public FastPathCache getFastPathCache() {
        if (fastPathCache == null) {
            // The cache lives as long as this context.
            fastPathCache = new FastPathCache();
        }
        return fastPathCache;
    }
    
    /**
     * Fast path evaluation of H-paths is always on.
     */
    @Override
    public boolean isFastPathEnabled() {
        return true;
    }

    /**
     * Evaluates the MQL schema of an expression in the given input schema context.
     * 
     * @param exprNode Expression
     * @param inputSchemaContext Input schema context
     * @return The MQL schema of the expression
     */
    @Override
    public MqlSchema evalSchemaForExprNode(ELNode exprNode, InputSchemaContext inputSchemaContext) {
        MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(this, inputSchemaContext);
        evaluator.setDslContent(dslContent);
        return exprNode.accept(evaluator);
    }

    @Override
    public MqlFunctionBuilder getMqlFunctionBuilder() {
        return mqlFunctionBuilder;
    }

    @Override
    public void setMqlFunctionBuilder(MqlFunctionBuilder mqlFunctionBuilder) {
        this.mqlFunctionBuilder = mqlFunctionBuilder;
    }

    @Override
    public MqlAdditionalProperties getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Sets the extra properties the functions of a script can read.
     * 
     * @param additionalProperties Extra properties given by the host
     */
    public void setAdditionalProperties(MqlAdditionalProperties additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    protected ParameterizedWith getOrCreateParameterizedWith(String name) {
        if (parameterizedWithCache == null) {
            parameterizedWithCache = new HashMap<String, ParameterizedWith>();
        }
        ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
        if (parameterizedWith == null) {
            parameterizedWith = new ParameterizedWith();
            parameterizedWithCache.put(name, parameterizedWith);
        }
        return parameterizedWith;
    }

    @Override
    public void registerParameterizedWithFunction(String name, MainFunction function) {
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        parameterizedWith.setFunction(function);
    }
    
    @Override
    public void registerParameterizedWithNode(ParameterizedWithNode parameterizedWithNode) {
        String name = parameterizedWithNode.getMethodName();
        ParameterizedWith parameterizedWith = getOrCreateParameterizedWith(name);
        // Each registration reserves a new schema id, so registering the same name twice leaves
        // the earlier id unused.
        parameterizedWith.setup(parameterizedWithNode, getMqlSchemaRegistry().reserveId());
    }

    @Override
    public ConditionalAssignHolder getParameterizedWithContent(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
            // Null covers both an unknown name and a name registered only through
            // registerParameterizedWithFunction.
            return (parameterizedWith != null ? parameterizedWith.getContent() : null);
        }
        return null;
    }
    
    @Override
    public MainFunction getParameterizedWithFunction(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
            return (parameterizedWith != null ? parameterizedWith.getFunction() : null);
        }
        return null;
    }

    @Override
    public String[] getParameterizedWithParameters(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
            return (parameterizedWith != null ? parameterizedWith.getParameters() : null);
        }
        return null;
    }

    @Override
    public Set<String> getParameterizedWithNames() {
        return parameterizedWithCache != null ? parameterizedWithCache.keySet() : Collections.emptySet();
    }

    @Override
    public String getParameterizedWithMqlSchemaId(String name) {
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
            return (parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null);
        }
        return null;
    }

    public MqlSchema getParameterizedWithMqlSchema(String name) {
        // The schema is found through the id reserved at node registration. It is null until a
        // node has been registered for the name, or if the registry holds nothing under that id.
        if (parameterizedWithCache != null) {
            ParameterizedWith parameterizedWith = parameterizedWithCache.get(name);
            String mqlSchemaId = (parameterizedWith != null ? parameterizedWith.getMqlSchemaId() : null);
            if (mqlSchemaId != null) {
                return getMqlSchemaRegistry().get(mqlSchemaId);
            }
        }
        return null;
    }

    private static class ParameterizedWith {
        
        private String[] parameters;
        private ConditionalAssignHolder paramWithContent;
        private MainFunction paramWithFunction;
        private String mqlSchemaId;
        
        public ParameterizedWith() {}
        
        public void setup(ParameterizedWithNode paramWithNode, String mqlSchemaId) {
            // The node itself serves as the content holder, so the content reflects the node's
            // current state.
            paramWithContent = paramWithNode;
            parameters = initParameters(paramWithNode);
            this.mqlSchemaId = mqlSchemaId;
        }
        
        private String[] initParameters(ParameterizedWithNode paramWithNode) {
            // Parameter names are taken from the node images in declaration order. A node without
            // parameters gives an empty array, not null.
            String[] params = new String[paramWithNode.getNbrOfParameters()];
            for (int i = 0; i < params.length; i++) {
                params[i] = paramWithNode.getParameterNode(i).getImage();
            }
            return params;
        }
        
        public String[] getParameters() {
            return parameters;
        }
        
        public MainFunction getFunction() {
            return paramWithFunction;
        }

        public void setFunction(MainFunction paramWithFunction) {
            this.paramWithFunction = paramWithFunction;
        }

        public ConditionalAssignHolder getContent() {
            return paramWithContent;
        }
        
        public String getMqlSchemaId() {
            return mqlSchemaId;
        }
    }

}
