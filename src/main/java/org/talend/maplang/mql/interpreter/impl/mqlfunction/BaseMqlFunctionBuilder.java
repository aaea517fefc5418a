/*
 * Turns a parsed MQL script or query tree into a tree of MQL functions, then checks or derives the
 * output schema for that tree. The visit methods keep a cursor, `currentMqlFunction`, and a stack
 * of its ancestors. `enterMqlFunction` links a new function as a child of the cursor and moves the
 * cursor down; `exitMqlFunction` pops back to the parent. Clauses such as WITH, SET, LET, FROM,
 * WHERE, UNNEST, JOIN, ORDER BY, OFFSET and LIMIT are entered and left open, so each later clause
 * nests inside the earlier one, and callers close them in reverse with counted exits. A second
 * tree of iteration-context nodes runs alongside for FROM, UNNEST and JOIN scopes and supplies
 * each of those functions a `StreamId`. The schema setters must be called before `build`, and
 * `build` resets the cursor, the stack and the iteration tree before each run.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.StreamId;
import org.talend.maplang.mql.interpreter.expr.MqlParameterizedWithCallNode;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.impl.CustomSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilder;
import org.talend.maplang.mql.schema.impl.MqlSchemaPathBuilder;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.schema.SchemaBuilder;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;

/**
 * Generic base MqlFunction builder. Techno independent
 *
 * BaseMqlFunctionBuilder
 *
 * @param <S> the schema type
 */
public class BaseMqlFunctionBuilder<S> implements MqlFunctionBuilder {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(BaseMqlFunctionBuilder.class);

    /**
     * The interpreter context
     */
    private MqlInterpreterContext interpreterContext;

    /**
     * The stack of MQL functions
     */
    private Stack<AbstractMqlFunction> mqlFunctions = new Stack<>();

    /**
     * The current MQL function
     */
    private AbstractMqlFunction currentMqlFunction = null;

    /**
     * The input name (ie data set name)
     */
    private String inputName;

    /**
     * The input schema
     */
    private S inputSchema;

    /**
     * The input MQL schema
     */
    private MqlSchema inputMqlSchema;

    /**
     * The output schema
     */
    private S outputSchema;

    /**
     * The output MQL schema
     */
    private MqlSchema outputMqlSchema;

    /**
     * Ancestors of `currentIterCtxNode` while nested FROM, UNNEST and JOIN scopes are visited.
     * `enterIterCtx` pushes onto it and `exitIterCtx` pops from it; both skip the stack inside a
     * parameterized-with declaration.
     */
    private Stack<IterCtxNode> iterCtxNodeStack = new Stack<>();
    /**
     * Innermost iteration scope. `reset` replaces it with a fresh root whose index is -1, and each
     * scope entered below becomes a child of the node that was current at that moment.
     */
    private IterCtxNode currentIterCtxNode;

    /**
     * Current parameterized with context
     */
    private boolean parameterizedWithContext;

    /**
     * Constructor
     *
     * @param interpreterContext
     */
    public BaseMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        // Every schema builder, the schema cache, the datum builder and the registries used during
        // the visit are read through this context. A null context fails on the first use.
        this.interpreterContext = interpreterContext;
    }

    /**
     * Returns this for chaining. The name is required by script builds, because both
     * `checkOutputSchema` and `buildOutputSchema` pass it to `buildFullPaths` through
     * `getInputName`.
     */
    public MqlFunctionBuilder setInputName(String inputName) {
        this.inputName = inputName;
        return this;
    }

    /**
     * Returns the input name, failing when none was set
     *
     * @return the input name
     */
    protected String getInputName() {
        // Fails as soon as a schema step needs the name, rather than building paths rooted at
        // null.
        if (inputName == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingInputName"));
        }
        return inputName;
    }

    /**
     * {@inheritDoc}
     */
    public MqlFunctionBuilder setInputSchema(S inputSchema) {
        // Used only when no MQL input schema was given; `getInputMqlSchema` converts it lazily.
        this.inputSchema = inputSchema;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public MqlFunctionBuilder setInputMqlSchema(MqlSchema inputMqlSchema) {
        // A given MQL input schema takes priority over `inputSchema` and is used without
        // conversion. `buildFullPaths` still runs on it during the schema step.
        this.inputMqlSchema = inputMqlSchema;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public MqlFunctionBuilder setOutputSchema(S outputSchema) {
        // Setting this or the MQL output schema switches `checkOrBuildOutputSchema` from deriving
        // the output schema to checking the given one.
        this.outputSchema = outputSchema;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MqlFunctionBuilder setOutputMqlSchema(MqlSchema outputMqlSchema) {
        // When set, `checkOutputSchema` uses it directly and ignores `outputSchema`.
        this.outputMqlSchema = outputMqlSchema;
        return this;
    }

    /**
     * Returns the given interpreter context
     *
     * @return the given interpreter context
     */
    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    /**
     * Returns the mql datum builder
     *
     * @return the mql datum builder
     */
    protected MqlDatumBuilder getMqlDatumBuilder() {
        // Read from the datum configuration on each call; `initMqlFunction` hands it to every
        // function it initializes.
        return interpreterContext.getDatumConfig().getMqlDatumBuilder();
    }

    /**
     * Returns the schema builder
     *
     * @return the schema builder
     */
    @SuppressWarnings("unchecked")
    protected SchemaBuilder<S> getSchemaBuilder() {
        // The cast assumes the context's schema builder works on the same schema type S as this
        // builder; a mismatch surfaces later as a ClassCastException at the point of use.
        return (SchemaBuilder<S>) interpreterContext.getSchemaConfig().getSchemaBuilder();
    }

    /**
     * Returns the schema content provider
     *
     * @return the schema content provider
     */
    @SuppressWarnings("unchecked")
    protected SchemaContentProvider<S> getSchemaContentProvider() {
        // Same unchecked assumption as `getSchemaBuilder`: the content provider must read schemas
        // of type S.
        return (SchemaContentProvider<S>) interpreterContext.getSchemaConfig().getSchemaContentProvider();
    }

    /**
     * Resets the builder for the creation of a new MQL function pipeline
     */
    private void reset() {
        // Clears leftovers from an earlier build, including a run that ended by an exception with
        // functions still entered.
        mqlFunctions.clear();
        currentMqlFunction = null;
        iterCtxNodeStack.clear();
        // The new root has index -1, and its children are numbered from 0 by `enterIterCtx`.
        currentIterCtxNode = new IterCtxNode();
    }

    protected boolean isIsoFunction(MainFunction function) {
        // Matches the shape `buildMainFunction` produces for a select-all script: a main function
        // whose only child is an `IsoFunction`.
        return function.hasSingleChild() && function.getSingleChild() instanceof IsoFunction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor) {
        // Two units of work, one for building the function tree and one for the schema step; each
        // later gets a child monitor worth 1.
        monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 2);

        // Must precede the visit so that the function stack and the iteration tree start empty.
        reset();

        MainFunction mainFunction = null;

        // A cancelled monitor yields null before any state in the context is touched.
        if (monitor.isCanceled()) {
            return null;
        }

        try {
            // Set DSL content
            interpreterContext.setDslContent(scriptNode.getDslContent());

            // Resolve parameterized with nodes
            registerParameterizedWithNodes(scriptNode);

            // The index-variable manager is initialized from the whole script before any function
            // is built. The parameterized-with declarations are registered just before this, also
            // ahead of the visit.
            getInterpreterContext().getIndexVariableManager().init(scriptNode);

            // Script -> MQL nodes -> MQL functions
            mainFunction = buildMainFunction(scriptNode, monitor.newChild(1));

            // Cancellation after the visit discards the built tree and returns null.
            if (monitor.isCanceled()) {
                return null;
            }

            // The guard avoids rendering the whole function tree to a string when debug logging is
            // off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Generated MQL function: " + mainFunction);
            }

            // MQL input schema + MQL functions -> MQL output schema
            checkOrBuildOutputSchema(mainFunction, monitor.newChild(1));

            if (monitor.isCanceled()) {
                return null;
            }

            // A select-all pipeline has no expressions, so aggregation lookup is skipped for it.
            if (!isIsoFunction(mainFunction)) {
                // Locate aggregation or group by contexts
                getInterpreterContext().getAggregationVariableManager().init(mainFunction);
            }
        } catch (DSLException e) {
            // A fatal DSLException is recorded once and the partial tree is returned; mainFunction
            // is still null if the failure happened inside `buildMainFunction`. If the status
            // already holds a FATAL entry, the exception is rethrown instead. A non-fatal
            // DSLException is also recorded through `fatal` and the partial tree returned.
            if (e.isFatal()) {
                MqlExecutionStatus executionStatus = interpreterContext.getExecutionStatus();
                if (executionStatus.getHighestSeverityLevel() != SeverityLevel.FATAL) {
                    interpreterContext.fatal(e);
                    return mainFunction;
                } else {
                    throw e;
                }
            } else {
                interpreterContext.fatal(e);
                return mainFunction;
            }
        } finally {
            // Runs on every exit path, including the early returns and a rethrow, so the DSL
            // content never outlives the build.
            interpreterContext.setDslContent(null);
            monitor.done();
        }

        // Reached only when no DSLException occurred.
        return mainFunction;
    }

    /**
     * {@inheritDoc} The query is compiled as a sub-query whose output schema is unknown.
     */
    @Override
    public MqlSingleFunction build(QueryNode queryNode, ProgressMonitor monitor) {
        // A single unit of work. Parameterized-with registration, DSL content and index variables
        // are not set up here, unlike the script build.
        monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 1);
        reset();
        try {
            // The query is wrapped in its own main function marked as a sub-query. Its output
            // schema is always set to unknown, and aggregation contexts are always initialized.
            MainFunction mainFunction = new MainFunction();
            mainFunction.setSubQuery(true);
            initEnterMqlFunction(mainFunction);
            visitQueryNode(queryNode);
            exitMqlFunction();
            setUnknownOutputSchema(mainFunction, monitor);
            getInterpreterContext().getAggregationVariableManager().init(mainFunction);
            return mainFunction;
        } finally {
            monitor.done();
        }
    }

    /**
     * Only the root query's declarations are registered; a script without a query registers
     * nothing.
     */
    protected void registerParameterizedWithNodes(ScriptNode scriptNode) {
        if (scriptNode.hasQueryNode()) {
            QueryNode queryNode = scriptNode.getQueryNode();
            if (queryNode.hasParameterizedWithNodes()) {
                for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
                    interpreterContext.registerParameterizedWithNode(paramWithNode);
                }
            }
        }
    }

    /**
     * Generates the main MQL function from the given script node
     *
     * @param scriptNode the script node
     * @param monitor the progress monitor
     * @return the main MQL function
     */
    protected MainFunction buildMainFunction(ScriptNode scriptNode, ProgressMonitor monitor) {
        // The main function is entered first while the cursor is null. It therefore becomes the
        // root without being pushed, and the final exit below leaves the cursor null again.
        monitor.beginTask(Messages.getMessage("MqlFunction.buildMainFunction"), -1);

        try {
            MainFunction mainFunction = new MainFunction();
            initEnterMqlFunction(mainFunction);
            if (scriptNode.hasQueryNode()) {
                visitQueryNode(scriptNode.getQueryNode());
            } else if (scriptNode.isSelectAll()) {
                IsoFunction isoFunction = new IsoFunction();
                initEnterMqlFunction(isoFunction);
                exitMqlFunction();
            } else {
                // Reached when the script has neither a query nor select-all.
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.emptyScript"));
            }

            exitMqlFunction();

            return mainFunction;
        } finally {
            monitor.done();
        }
    }

    /**
     * Checks the MQL output schema provided by the user or builds it based on the MQL input schema and the MQL
     * functions
     *
     * @param mainFunction the main MQL function
     * @param monitor the progress monitor
     */
    protected void checkOrBuildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        // Either kind of given output schema selects check mode; otherwise the schema is derived,
        // falling back to an unknown schema when derivation fails.
        if (outputSchema != null || outputMqlSchema != null) {
            checkOutputSchema(mainFunction, monitor);
        } else {
            boolean outputSchemaBuilt = buildOutputSchema(mainFunction, monitor);
            if (!outputSchemaBuilt) {
                setUnknownOutputSchema(mainFunction, monitor);
            }
        }
    }

    /**
     * Returns the input MQL schema
     *
     * @return the input MQL schema
     */
    protected MqlSchema getInputMqlSchema() {
        // Lazily converted once and stored in the field. Later calls, including the check step,
        // get the same instance, to which `buildFullPaths` has already been applied.
        if (inputMqlSchema != null) {
            return inputMqlSchema;
        }

        MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(), getSchemaContentProvider(),
                getSchemaCache());
        inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(inputSchema);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Provided MQL input schema:\n" + inputMqlSchema.toString());
        }

        return inputMqlSchema;
    }

    /**
     * Builds the full path on all nodes of the MQL schema
     *
     * @param schema the schema
     * @param name the input name
     */
    protected void buildFullPaths(MqlSchema schema, String name) {
        // A new path builder is created for each call; it sets full paths on the schema's nodes,
        // using the input name as the root.
        MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
        pathBuilder.buildFullPaths(schema, name);
    }

    /**
     * Generates the MQL output schema from the main MQL function and the MQL input schema
     *
     * @param mainFunction the main MQL function
     * @param monitor the progress monitor
     * @return true if the build succeeds false otherwise
     */
    protected boolean buildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        // Two units of work: function-schema inference, then conversion to the custom schema type.
        monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), 2);

        // Derivation needs some input schema, either raw or already in MQL form.
        if (inputSchema == null && inputMqlSchema == null) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.noInputSchema"));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Need to build MQL output schema based on provided MQL input schema");
        }

        // The local variable shadows the field; `getInputMqlSchema` populates the field as a side
        // effect.
        MqlSchema inputMqlSchema = getInputMqlSchema();
        buildFullPaths(inputMqlSchema, getInputName());

        MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(), inputMqlSchema);

        MqlSchema outputMqlSchema = null;
        try {
            // Inference walks the function tree from the input schema.
            outputMqlSchema = builder.buildSchema(mainFunction, monitor.newChild(1));
        } catch (MqlUnknownSchemaException e) {
            // Output schema generation has failed
            monitor.done();
            return false;
        }

        // Converts the inferred MQL schema to type S through the cache. A failure here is
        // swallowed, and the MQL output schema is still attached below.
        CustomSchemaBuilder<S> customSchemaBuilder = new CustomSchemaBuilder<>(getInterpreterContext(), getSchemaBuilder(),
                getSchemaCache());
        try {
            customSchemaBuilder.buildSchema(outputMqlSchema, monitor.newChild(1));
        } catch (MqlUnknownSchemaException e) {
            // Ignored
        }

        // Stored on the main function rather than in the builder's own fields.
        mainFunction.setOutputMqlSchema(outputMqlSchema);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Built MQL output schema:\n" + outputMqlSchema.toString());
        }

        monitor.done();

        return true;
    }

    /**
     * Check the MQL output schema from the MQL input schema and the MQL functions
     *
     * @param mainFunction the main MQL function
     * @param monitor the progress monitor
     */
    protected void checkOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), 2);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Need to check provided MQL output schema");
        }

        // Paths must be built on the input schema before the checker compares expressions against
        // it.
        MqlSchema inputMqlSchema = getInputMqlSchema();
        buildFullPaths(inputMqlSchema, getInputName());

        // A given output MQL schema is used as is; else it is built from the output schema.
        MqlSchema outputMqlSchema = this.outputMqlSchema;
        // Conversion happens only when the caller gave the raw output schema; it uses the first
        // monitor unit.
        if (outputMqlSchema == null) {
            MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(),
                    getSchemaContentProvider(), getSchemaCache());
            outputMqlSchema = mqlSchemaBuilder.buildMqlSchema(outputSchema, monitor.newChild(1));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Provided MQL output schema:\n" + outputMqlSchema.toString());
        }

        // The checker validates the function tree against both schemas using the second unit of
        // work.
        MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(), inputMqlSchema,
                outputMqlSchema);
        checker.checkSchema(mainFunction, monitor.newChild(1));

        monitor.done();
    }

    /**
     * To deal with schemaless mode, this method will set the output schema with unknown element
     *
     * @param mainFunction
     * @param monitor
     */
    protected void setUnknownOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
        // Marks output schema information in the tree as unknown, for runs with no usable schema.
        // The monitor argument is not used.
        MqlFunctionUnknownSchemaSetter setter = new MqlFunctionUnknownSchemaSetter(getInterpreterContext());
        setter.apply(mainFunction);
    }

    /**
     * @return the schema cache of the interpreter context
     */
    @SuppressWarnings("unchecked")
    protected SchemaCache<S> getSchemaCache() {
        // Unchecked cast: the context's cache is assumed to hold schemas of type S.
        return (SchemaCache<S>) getInterpreterContext().getSchemaCache();
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Generates MQL functions pipeline
    //
    ///////////////////////////////////////////////////////////////////

    protected void visitQueryNode(QueryNode queryNode) {
        // Counts the WITH and SET functions opened at this level. Each is left entered, so
        // everything visited after it nests inside it; the count closes them all at once at the
        // end.
        int visitedWithSetNodes = 0;

        // Parameterized with
        if (queryNode.isRoot() && queryNode.hasParameterizedWithNodes()) {
            // While the flag is true, `enterIterCtx` returns null and the stream stack is left
            // alone, so FROM functions inside declarations get no stream id.
            parameterizedWithContext = true;
            for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
                visitParameterizedWithNode(paramWithNode);
            }
            parameterizedWithContext = false;
        }

        if (queryNode.hasWithNodes()) {
            // Each WITH function stays open, so later WITH clauses nest inside earlier ones.
            visitedWithSetNodes = visitWithNodes(queryNode);
        }

        if (queryNode.hasSetNodes()) {
            List<SetNode> setNodes = queryNode.getSetNodes();
            // Query-level SET clauses use the single-value variant (stream false) and also stay
            // open.
            visitSetNodes(setNodes, false);
            visitedWithSetNodes += setNodes.size();
        }

        if (queryNode.hasMultipleSelectNodes()) {
            // Several SELECT branches are gathered under one union function; a single SELECT is
            // attached directly to the current function.
            visitUnionAll(queryNode);
        } else {
            visitSelectNode(queryNode, queryNode.getFirstSelectNode());
        }

        // Example: two WITH clauses and one SET clause give three exits, returning the cursor to
        // the function that was current on entry.
        exitMqlFunction(visitedWithSetNodes);
    }

    protected void visitParameterizedWithNode(ParameterizedWithNode paramWithNode) {
        // Builds a standalone tree. `enterMqlFunction` never attaches a `MainFunction` as a child,
        // but it does push the cursor, so the exit below restores the caller's position.
        MainFunction paramWithFunction = new MainFunction();
        paramWithFunction.setParameterizedWith(true, paramWithNode.getMethodName());
        initEnterMqlFunction(paramWithFunction);
        visitConditionalAssignHolder(paramWithNode);
        exitMqlFunction();
        // Registered by method name; each call site later receives a copy through
        // `visitELNodeForExternalNodes`.
        interpreterContext.registerParameterizedWithFunction(paramWithNode.getMethodName(), paramWithFunction);
    }

    protected int visitWithNodes(QueryNode queryNode) {
        List<WithNode> withNodes = queryNode.getWithNodes();
        int visitedWithNodes = withNodes.size();
        for (WithNode withNode : withNodes) {
            // The WITH body is visited while the WITH function is current, so the body's first
            // function becomes its first child. That child is the one registered for the variable.
            WithFunction withFunc = new WithFunction(withNode.getVariable());
            initEnterMqlFunction(withFunc);
            visitConditionalAssignHolder(withNode);
            // The WITH function is not exited here; the count returned to the caller closes it.
            interpreterContext.registerWithVariable(withNode.getVariable(), withFunc.getFirstChild());
        }
        return visitedWithNodes;
    }

    protected void visitUnionAll(QueryNode queryNode) {
        // Each SELECT branch is visited as a child of the union function, and visiting a branch
        // leaves the cursor back on the union.
        UnionAllFunction unionAllFunc = new UnionAllFunction();
        initEnterMqlFunction(unionAllFunc);
        for (SelectNode selectNode : queryNode.getSelectNodes()) {
            visitSelectNode(queryNode, selectNode);
            unionAllFunc.setMapEntries(selectNode.isMapEntry());
        }
        exitMqlFunction();
    }

    protected void visitSelectNode(QueryNode parentQueryNode, SelectNode selectNode) {
        // A FROM clause opens a new iteration scope whose stream id is given to the FROM function.
        // A SELECT without FROM evaluates its projection directly under the current function.
        if (selectNode.getFromNode() != null) {
            IterCtxNode fromCtxNode = enterIterCtx();
            FromFunction fromFunc = visitFromNode(parentQueryNode, selectNode, selectNode.getFromNode());
            // The scope is null inside a parameterized-with declaration, where stream ids are not
            // assigned.
            if (fromCtxNode != null) {
                fromFunc.setStreamId(fromCtxNode.getStreamId());
            }
            exitIterCtx();
        } else {
            visitSelectWhat(selectNode);
        }
    }

    /**
     * Produces the chain FROM, optional index, LET and SET clauses, WHERE, UNNEST or JOIN, ORDER
     * BY, OFFSET, LIMIT and collect, each nested in the previous one. Closing happens in reverse
     * as the calls return.
     */
    protected FromFunction visitFromNode(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (fromNode.hasExpressionSourceNode()) {
            // Sub-queries and parameterized calls inside an expression source are compiled before
            // the FROM function exists.
            visitELNodeForExternalNodes(fromNode.getSourceNode());
        }

        FromFunction fromFunc = new FromFunction(fromNode.getSourceNode(), fromNode.getSourceHPath(), fromNode.getAlias());
        fromFunc.setSourcePathRange(fromNode.getSourceHPathRange());
        initEnterMqlFunction(fromFunc);

        // The index variable is registered as a user variable with no expression and opened as its
        // own function level.
        if (fromNode.hasIndexVariable()) {
            IndexFunction indexFunc = new IndexFunction(fromNode.getIndexVariable());
            interpreterContext.registerUserVariable(fromNode.getIndexVariable(), null, false);
            initEnterMqlFunction(indexFunc);
        }

        int visitedLetSetNodes = 0;
        if (fromNode.hasLetNodes()) {
            List<LetNode> letNodes = fromNode.getLetNodes();
            // Stream variants are used because these variables are evaluated for each item of the
            // FROM stream.
            visitLetNodes(letNodes, true);
            visitedLetSetNodes = letNodes.size();
        }

        if (fromNode.hasSetNodes()) {
            List<SetNode> setNodes = fromNode.getSetNodes();
            visitSetNodes(setNodes, true);
            visitedLetSetNodes += setNodes.size();
        }

        visitFromWhere(parentQueryNode, parentSelectNode, fromNode);

        // The index function is the innermost of these levels, so it is closed first.
        if (fromNode.hasIndexVariable()) {
            exitMqlFunction();
        }
        // Example: two LET clauses and one SET clause give four exits, three for the variable
        // functions plus one for the FROM function.
        exitMqlFunction(visitedLetSetNodes + 1); // set or let

        return fromFunc;
    }

    /**
     * Leaves the LET function entered; the caller must exit it, either immediately in a block or
     * by count in FROM, UNNEST and JOIN chains.
     */
    protected void visitLetNode(LetNode letNode, boolean stream) {
        visitELNodeForExternalNodes(letNode.getELNode());
        AbstractLetFunction letFunc = createLetFunction(letNode, stream);
        // LET variables are registered with false and SET variables with true.
        interpreterContext.registerUserVariable(letNode.getVariable(), letNode.getELNode(), false);
        initEnterMqlFunction(letFunc);
    }

    protected void visitLetNodes(List<LetNode> letNodes, boolean stream) {
        for (LetNode letNode : letNodes) {
            visitLetNode(letNode, stream);
        }
    }

    /**
     * Stream variants are used inside FROM, UNNEST and JOIN chains; single variants are used for
     * query-level SET clauses and inside record blocks.
     */
    protected AbstractLetFunction createLetFunction(LetNode letNode, boolean stream) {
        String variable = letNode.getVariable();
        ELNode exprNode = letNode.getELNode();
        return stream ? new LetStreamFunction(variable, exprNode) : new LetSingleFunction(variable, exprNode);
    }

    protected void visitSetNode(SetNode setNode, boolean stream) {
        // External nodes are compiled before the SET function is created, as for LET.
        visitELNodeForExternalNodes(setNode.getELNode());
        AbstractSetFunction setFunc = createSetFunction(setNode, stream);
        interpreterContext.registerUserVariable(setNode.getVariable(), setNode.getELNode(), true);
        initEnterMqlFunction(setFunc);
    }

    protected void visitSetNodes(List<SetNode> setNodes, boolean stream) {
        for (SetNode setNode : setNodes) {
            visitSetNode(setNode, stream);
        }
    }

    protected AbstractSetFunction createSetFunction(SetNode setNode, boolean stream) {
        String variable = setNode.getVariable();
        ELNode exprNode = setNode.getELNode();
        return stream ? new SetStreamFunction(variable, exprNode) : new SetSingleFunction(variable, exprNode);
    }

    protected void visitFromWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        // A WHERE clause wraps the rest of the chain, starting with UNNEST or JOIN, and is closed
        // after it.
        WhereNode whereNode = fromNode.getWhereNode();
        if (whereNode != null) {
            visitELNodeForExternalNodes(whereNode.getELNode());
            WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
            initEnterMqlFunction(whereFunc);
        }

        visitUnnest(parentQueryNode, parentSelectNode, fromNode, fromNode.getUnnestNode());

        if (whereNode != null) {
            exitMqlFunction();
        }
    }

    protected void visitUnnest(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
            UnnestNode unnestNode) {
        // Counts the UNNEST clause's LET and SET functions so they can be closed together with the
        // UNNEST function itself.
        int visitedLetSetNodes = 0;
        if (unnestNode != null) {
            // Entered while the FROM scope is still open, so the UNNEST scope is its child.
            // Example: with the root at -1, the FROM gets index 0 and this first UNNEST gets index
            // 0 under it.
            IterCtxNode unnestCtxNode = enterIterCtx();
            if (unnestNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(unnestNode.getSourceNode());
            }
            UnnestFunction unnestFunc = new UnnestFunction(unnestNode.getSourceNode(), unnestNode.getSourceHPath(),
                    unnestNode.getAlias());
            if (unnestCtxNode != null) {
                unnestFunc.setStreamId(unnestCtxNode.getStreamId());
            }
            unnestFunc.setSourcePathRange(unnestNode.getSourceHPathRange());
            initEnterMqlFunction(unnestFunc);

            if (unnestNode.hasIndexVariable()) {
                IndexFunction indexFunc = new IndexFunction(unnestNode.getIndexVariable());
                interpreterContext.registerUserVariable(unnestNode.getIndexVariable(), null, false);
                initEnterMqlFunction(indexFunc);
            }

            if (unnestNode.hasLetNodes()) {
                List<LetNode> letNodes = unnestNode.getLetNodes();
                visitLetNodes(letNodes, true);
                visitedLetSetNodes = letNodes.size();
            }

            if (unnestNode.hasSetNodes()) {
                List<SetNode> setNodes = unnestNode.getSetNodes();
                visitSetNodes(setNodes, true);
                visitedLetSetNodes += setNodes.size();
            }

            visitUnnestWhere(parentQueryNode, parentSelectNode, fromNode, unnestNode);
        } else {
            // The JOIN and ordering stages are reached only after the last nested UNNEST, so they
            // sit innermost in the chain.
            visitJoin(parentQueryNode, parentSelectNode, fromNode);
        }

        // The scope is closed before the functions. Both orderings are independent, because each
        // uses its own stack.
        if (unnestNode != null) {
            exitIterCtx();
            if (unnestNode.hasIndexVariable()) {
                exitMqlFunction();
            }
            exitMqlFunction(visitedLetSetNodes + 1); // set or let
        }
    }

    protected void visitUnnestWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
            UnnestNode unnestNode) {
        WhereNode whereNode = unnestNode.getWhereNode();
        if (whereNode != null) {
            visitELNodeForExternalNodes(whereNode.getELNode());
            WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
            initEnterMqlFunction(whereFunc);
        }

        // Recursion handles chained UNNEST clauses: each inner one nests inside the outer one's
        // optional WHERE.
        visitUnnest(parentQueryNode, parentSelectNode, fromNode, unnestNode.getUnnestNode());

        if (whereNode != null) {
            exitMqlFunction();
        }
    }

    /**
     * Only initialized here. `visitJoin` sets the stream id and the index variable before entering
     * it.
     */
    protected AbstractJoinFunction createJoinFunction(JoinNode joinNode) {
        AbstractJoinFunction joinFunc = null;
        if (joinNode.isLeftOuter()) {
            joinFunc = new LeftOuterJoinFunction(joinNode.getSourceNode(), joinNode.getSourceHPath(), joinNode.getAlias(),
                    joinNode.getJoinConditionNode().getELNode());
        } else {
            joinFunc = new InnerJoinFunction(joinNode.getSourceNode(), joinNode.getSourceHPath(), joinNode.getAlias(),
                    joinNode.getJoinConditionNode().getELNode());
        }
        joinFunc.setSourcePathRange(joinNode.getSourceHPathRange());
        initMqlFunction(joinFunc);

        return joinFunc;
    }

    protected void visitJoin(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        int visitedLetSetNodes = 0;
        if (fromNode.hasJoinNode()) {
            // The JOIN scope is a child of the innermost open scope, either the FROM or the last
            // UNNEST.
            IterCtxNode joinCtxNode = enterIterCtx();
            JoinNode joinNode = fromNode.getJoinNode();
            if (joinNode.hasExpressionSourceNode()) {
                visitELNodeForExternalNodes(joinNode.getSourceNode());
            }

            // The join condition is scanned for sub-queries before the join function captures it.
            visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());

            AbstractJoinFunction joinFunc = createJoinFunction(joinNode);
            if (joinCtxNode != null) {
                joinFunc.setStreamId(joinCtxNode.getStreamId());
            }

            // Unlike FROM and UNNEST, the index variable is stored on the join function itself, so
            // no extra function level is opened or closed.
            if (joinNode.hasIndexVariable()) {
                joinFunc.setIndexVariable(joinNode.getIndexVariable());
                interpreterContext.registerUserVariable(joinNode.getIndexVariable(), null, false);
            }

            enterMqlFunction(joinFunc);

            if (joinNode.hasLetNodes()) {
                List<LetNode> letNodes = joinNode.getLetNodes();
                visitLetNodes(letNodes, true);
                visitedLetSetNodes = letNodes.size();
            }

            if (joinNode.hasSetNodes()) {
                List<SetNode> setNodes = joinNode.getSetNodes();
                visitSetNodes(setNodes, true);
                visitedLetSetNodes += setNodes.size();
            }

            WhereNode whereNode = joinNode.getWhereNode();
            if (whereNode != null) {
                visitELNodeForExternalNodes(whereNode.getELNode());
                WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
                initEnterMqlFunction(whereFunc);
            }
        }

        // Ordering stages are visited whether or not a join exists, so they always follow the
        // innermost iteration stage.
        visitOrderBy(parentQueryNode, parentSelectNode, fromNode);

        if (fromNode.hasJoinNode()) {
            exitIterCtx();
            // The optional WHERE is the innermost JOIN level and is closed first, then the LET and
            // SET functions plus the join function.
            if (fromNode.getJoinNode().getWhereNode() != null) {
                exitMqlFunction();
            }
            exitMqlFunction(visitedLetSetNodes + 1); // set or let
        }
    }

    protected void visitOrderBy(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        // With GROUP BY, ordering is carried by the group collect function (see
        // `handleOutputModifiersOnGroupCollectFunction`) rather than by wrapping functions.
        if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
            LinkedList<OrderByNode> orderByNodes = parentSelectNode.getOrderByNodes();
            // Keys are entered last to first. With ORDER BY a, b, the function for b is outermost
            // and a is innermost, next to offset, limit and collect.
            Iterator<OrderByNode> it = orderByNodes.descendingIterator();
            while (it.hasNext()) {
                OrderByNode orderByNode = it.next();
                visitELNodeForExternalNodes(orderByNode.getELNode());
                OrderByFunction orderByFunc = new OrderByFunction(orderByNode.getELNode(), orderByNode.isReversed());
                initEnterMqlFunction(orderByFunc);
            }
        }

        visitOffset(parentQueryNode, parentSelectNode, fromNode);

        if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
            // One exit per key entered above.
            exitMqlFunction(parentSelectNode.getOrderByNodesSize());
        }
    }

    protected void visitOffset(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
            OffsetNode offsetNode = parentSelectNode.getOffsetNode();
            visitELNodeForExternalNodes(offsetNode.getELNode());
            OffsetFunction offsetFunc = new OffsetFunction(offsetNode.getELNode());
            // Equivalent to `initEnterMqlFunction`: initialize, then enter as the current
            // function.
            initMqlFunction(offsetFunc);
            enterMqlFunction(offsetFunc);
        }

        visitLimit(parentQueryNode, parentSelectNode, fromNode);

        if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
            exitMqlFunction();
        }
    }

    protected void visitLimit(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
            LimitNode limitNode = parentSelectNode.getLimitNode();
            visitELNodeForExternalNodes(limitNode.getELNode());
            LimitFunction limitFunc = new LimitFunction(limitNode.getELNode());
            // LIMIT nests inside OFFSET, which nests inside the ORDER BY levels.
            initEnterMqlFunction(limitFunc);
        }

        collect(parentQueryNode, parentSelectNode, fromNode);

        if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
            exitMqlFunction();
        }
    }

    protected void collect(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
        // GROUP BY replaces the ordinary collect stage.
        if (fromNode.hasGroupByNode()) {
            visitGroupBy(parentQueryNode, parentSelectNode, fromNode.getGroupByNode());
        } else {
            AggregationContext aggregationContext = getAggregationContext(parentSelectNode);
            AbstractCollectFunction collectFunc = null;
            // The aggregation context of the projection picks the collector: NONE maps each item,
            // PARTIAL and FULL aggregate.
            switch (aggregationContext.getType()) {
            case NONE:
                collectFunc = new MapAndCollectFunction();
                break;
            case PARTIAL:
                collectFunc = new PartialAggregationCollectFunction();
                break;
            case FULL:
                collectFunc = new FullAggregationCollectFunction();
                break;
            default:
                // Nothing here
                break;
            }

            initMqlFunction(collectFunc);

            // The array index of the enclosing query is passed on to the collector.
            if (parentQueryNode.hasArrayIndex()) {
                collectFunc.setArrayIndex(parentQueryNode.getArrayIndex());
            }

            collectFunc.setMapEntries(parentSelectNode.isMapEntry());

            // The projection is visited while the collector is current, so its functions become
            // the collector's children.
            enterMqlFunction(collectFunc);
            visitSelectWhat(parentSelectNode);
            exitMqlFunction();
        }
    }

    protected void visitGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        // Build group by MQL functions
        List<GroupByKeyNode> groupByKeys = groupByNode.getGroupByKeys();
        // Every GROUP BY expression is scanned first, so any sub-query functions exist before the
        // group function captures those expressions.
        for (GroupByKeyNode groupByKey : groupByKeys) {
            visitELNodeForExternalNodes(groupByKey.getELNode());
        }

        if (groupByNode.hasLetNodes()) {
            for (LetNode letNode : groupByNode.getLetNodes()) {
                visitELNodeForExternalNodes(letNode.getELNode());
            }
        }

        if (groupByNode.hasSetNodes()) {
            for (SetNode setNode : groupByNode.getSetNodes()) {
                visitELNodeForExternalNodes(setNode.getELNode());
            }
        }

        if (groupByNode.hasHavingNode()) {
            visitELNodeForExternalNodes(groupByNode.getHavingNode().getELNode());
        }

        if (groupByNode.hasGroupAs()) {
            visitGroupByGroupAs(parentQueryNode, parentSelectNode, groupByNode);
        } else {
            visitSimpleGroupBy(parentQueryNode, parentSelectNode, groupByNode);
        }
    }

    /**
     * HAVING, LET and SET are stored as expressions on the group function instead of as nested
     * functions. Their variables are still registered in the context.
     */
    protected void visitHavingLetSet(GroupByNode groupByNode, AbstractGroupByCollectFunction function) {
        if (groupByNode.hasHavingNode()) {
            HavingNode havingNode = groupByNode.getHavingNode();
            function.setHavingExprNode(havingNode.getELNode());
        }

        if (groupByNode.hasLetNodes()) {
            List<LetNode> letNodes = groupByNode.getLetNodes();
            for (LetNode letNode : letNodes) {
                function.addLetExprNode(letNode.getVariable(), letNode.getELNode());
                interpreterContext.registerUserVariable(letNode.getVariable(), letNode.getELNode(), false);
            }
        }

        if (groupByNode.hasSetNodes()) {
            List<SetNode> setNodes = groupByNode.getSetNodes();
            for (SetNode setNode : setNodes) {
                function.addSetExprNode(setNode.getVariable(), setNode.getELNode());
                interpreterContext.registerUserVariable(setNode.getVariable(), setNode.getELNode(), true);
            }
        }
    }

    protected void visitGroupByGroupAs(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        // Built with the group-as name; the projection then becomes its child.
        GroupByGroupAsCollectFunction groupByGroupAsCollectFunc = new GroupByGroupAsCollectFunction(
                groupByNode.getGroupAs());
        groupByGroupAsCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
        initMqlFunction(groupByGroupAsCollectFunc);

        visitHavingLetSet(groupByNode, groupByGroupAsCollectFunc);
        handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByGroupAsCollectFunc);

        enterMqlFunction(groupByGroupAsCollectFunc);
        visitSelectWhat(parentSelectNode);
        exitMqlFunction();
    }

    protected void visitSimpleGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
        GroupByCollectFunction groupByCollectFunc = new GroupByCollectFunction();
        groupByCollectFunc.setGroupByKeys(groupByNode.getGroupByKeys());
        initMqlFunction(groupByCollectFunc);

        visitHavingLetSet(groupByNode, groupByCollectFunc);
        handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode, groupByCollectFunc);

        enterMqlFunction(groupByCollectFunc);
        // A simple GROUP BY wraps the projection in a full-aggregation collector inside the group
        // function, so two levels are closed below.
        FullAggregationCollectFunction fullAggFunc = new FullAggregationCollectFunction();
        initEnterMqlFunction(fullAggFunc);
        visitSelectWhat(parentSelectNode);
        exitMqlFunction(2);
    }

    protected void handleOutputModifiersOnGroupCollectFunction(QueryNode parentQueryNode, SelectNode parentSelectNode,
            AbstractGroupByCollectFunction groupByCollectFunc) {
        // Ordering keys are kept in their written order and handed to the group function. Their
        // expressions are still scanned for sub-queries first.
        if (parentSelectNode.hasOrderByNode()) {
            for (OrderByNode orderByNode : parentSelectNode.getOrderByNodes()) {
                visitELNodeForExternalNodes(orderByNode.getELNode());
            }
            groupByCollectFunc.setOrderByNodes(parentSelectNode.getOrderByNodes());
        }

        if (parentSelectNode.hasOffsetNode()) {
            OffsetNode offsetNode = parentSelectNode.getOffsetNode();
            visitELNodeForExternalNodes(offsetNode.getELNode());
            groupByCollectFunc.setOffsetExprNode(offsetNode.getELNode());
        }

        if (parentSelectNode.hasLimitNode()) {
            LimitNode limitNode = parentSelectNode.getLimitNode();
            visitELNodeForExternalNodes(limitNode.getELNode());
            groupByCollectFunc.setLimitExprNode(limitNode.getELNode());
        }

        if (parentQueryNode.hasArrayIndex()) {
            groupByCollectFunc.setArrayIndex(parentQueryNode.getArrayIndex());
        }

        groupByCollectFunc.setMapEntries(parentSelectNode.isMapEntry());
    }

    protected void visitSelectWhat(SelectNode selectNode) {
        visitConditionalAssignHolder(selectNode);
    }

    protected void visitArrayNode(ArrayNode arrayNode) {
        // The array function is current while the items are visited, so each item's functions
        // become its children in order.
        ArrayFunction arrayFunc = new ArrayFunction(arrayNode.getMergeType());
        initEnterMqlFunction(arrayFunc);

        for (int i = 0; i < arrayNode.getSize(); i++) {
            ArrayItemNode itemNode = arrayNode.getItemNode(i);
            visitConditionalAssignHolder(itemNode);
        }

        exitMqlFunction();
    }

    protected void visitBlockNode(BlockNode blockNode) {
        // The record function is current while the block is visited; its range is copied from the
        // block.
        RecordFunction recordFunc = new RecordFunction();
        recordFunc.setRange(blockNode.getRange());
        initEnterMqlFunction(recordFunc);

        List<MqlNode> mqlNodes = blockNode.getMqlNodes(); // Assign, let and set
        for (MqlNode mqlNode : mqlNodes) {
            if (mqlNode instanceof AssignNode) {
                visitAssignNode((AssignNode) mqlNode);
            } else if (mqlNode instanceof LetNode) {
                // LET and SET functions are closed immediately so they become siblings of the
                // assignments instead of wrapping later members. Any other node type is skipped.
                visitLetNode((LetNode) mqlNode, false);
                exitMqlFunction();
            } else if (mqlNode instanceof SetNode) {
                visitSetNode((SetNode) mqlNode, false);
                exitMqlFunction();
            }
        }

        exitMqlFunction();
    }

    protected void visitAssignNode(AssignNode assignNode) {
        // Copies the full range and the target field range from the node, then makes the
        // assignment the parent of its value's functions.
        AssignFunction assignFunc = new AssignFunction(assignNode.getTargetFieldName());
        assignFunc.setRange(assignNode.getRange());
        assignFunc.setTargetFieldRange(assignNode.getTargetFieldRange());
        initEnterMqlFunction(assignFunc);
        visitAssignWhat(assignNode);
        exitMqlFunction();
    }

    protected void visitAssignWhat(AssignNode assignNode) {
        visitConditionalAssignHolder(assignNode);
    }

    protected void visitConditionalAssignHolder(ConditionalAssignHolder conditionalAssignHolder) {
        ConditionalFunction conditionalFunc = null;
        // Conditional branches are gathered under one conditional function. Condition expressions
        // are added in the same order as the branch children.
        if (conditionalAssignHolder.hasConditionalAssignContentNodes()) {
            conditionalFunc = new ConditionalFunction();
            initEnterMqlFunction(conditionalFunc);
            visitConditionalAssignContentNodes(conditionalAssignHolder.getConditionalAssignContentNodes(), conditionalFunc,
                    conditionalAssignHolder);
        }

        if (conditionalAssignHolder.hasAssignContentNode()) {
            // The unconditional content is visited while the conditional function is still
            // current, so it becomes its last child. Example: if c1 then x, if c2 then y, else z
            // gives children x, y, z and conditions c1, c2.
            visitAssignContentNode(conditionalAssignHolder.getAssignContentNode(), conditionalAssignHolder);
        }

        if (conditionalFunc != null) {
            exitMqlFunction();
        }
    }

    public void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> nodes,
            ConditionalFunction conditionalFunc, ConditionalAssignHolder conditionalAssignHolder) {
        // Each condition is scanned for sub-queries before it is stored, then its branch content
        // is visited.
        for (ConditionalAssignContentNode node : nodes) {
            ELNode conditionNode = node.getConditionNode();
            visitELNodeForExternalNodes(conditionNode);
            conditionalFunc.addConditionNode(conditionNode);
            visitAssignContentNode(node, conditionalAssignHolder);
        }
    }

    protected void visitAssignContentNode(AssignContentNode assignContentNode,
            ConditionalAssignHolder conditionalAssignHolder) {
        // Exactly one content kind is expected. The error message depends on whether the holder is
        // an assignment or a select projection.
        if (assignContentNode.hasExpressionNode()) {
            visitExpressionNode(assignContentNode.getExpressionNode());
        } else if (assignContentNode.hasBlockNode()) {
            visitBlockNode(assignContentNode.getBlockNode());
        } else if (assignContentNode.hasArrayNode()) {
            visitArrayNode(assignContentNode.getArrayNode());
        } else if (assignContentNode.hasSubQueryNode()) {
            // A nested query is visited without a wrapping main function, so its functions attach
            // under the current function.
            visitQueryNode(assignContentNode.getSubQueryNode());
        } else if (assignContentNode.hasMultiConditionAssignContentNode()) {
            visitMultiConditionAssignContentNode(assignContentNode.getMultiCondAssignContentNode(),
                    conditionalAssignHolder);
        } else {
            if (conditionalAssignHolder instanceof AssignNode) {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidAssign"));
            } else {
                throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSelectWhat"));
            }
        }
    }

    /**
     * Nested multi-condition content gets its own conditional function, using the same
     * branch-then-default layout as `visitConditionalAssignHolder`.
     */
    private void visitMultiConditionAssignContentNode(MultiConditionAssignContentNode multiCondAssignContentNode,
            ConditionalAssignHolder conditionalAssignHolder) {
        ConditionalFunction conditionalFunc = null;
        if (multiCondAssignContentNode.hasConditionalAssignContentNodes()) {
            conditionalFunc = new ConditionalFunction();
            initEnterMqlFunction(conditionalFunc);
            visitConditionalAssignContentNodes(multiCondAssignContentNode.getConditionalAssignContentNodes(),
                    conditionalFunc, conditionalAssignHolder);
        }

        if (multiCondAssignContentNode.hasAssignContentNode()) {
            visitAssignContentNode(multiCondAssignContentNode.getAssignContentNode(), conditionalAssignHolder);
        }

        if (conditionalFunc != null) {
            exitMqlFunction();
        }
    }

    protected void visitExpressionNode(ExpressionNode expressionNode) {
        ELNode exprNode = expressionNode.getELNode();
        visitELNodeForExternalNodes(exprNode);

        ExpressionEvalFunction exprEvalFunc = new ExpressionEvalFunction(exprNode);
        // The range is the expression's first valid range.
        exprEvalFunc.setRange(exprNode.getFirstValidRange());

        initMqlFunction(exprEvalFunc);

        // Entered and immediately exited, so the expression becomes a leaf child without ever
        // staying current.
        enterExitMqlFunction(exprEvalFunc);
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Manage the generation of the MQL functions pipeline
    //
    ///////////////////////////////////////////////////////////////////

    protected void enterMqlFunction(AbstractMqlFunction func) {
        // With no current function, the new one becomes the root and nothing is pushed.
        if (currentMqlFunction != null) {
            // A `MainFunction` is never linked as a child. Sub-query and parameterized-with trees
            // stay detached, yet the cursor is pushed so the matching exit restores it.
            if (!(func instanceof MainFunction)) {
                currentMqlFunction.addChild(func);
                func.setParent(currentMqlFunction);
            }
            mqlFunctions.push(currentMqlFunction);
        }
        currentMqlFunction = func;
    }

    protected void exitMqlFunction(int count) {
        // Closes count levels; callers compute count from the clauses they opened.
        for (int i = 0; i < count; i++) {
            exitMqlFunction();
        }
    }

    protected void exitMqlFunction() {
        // Popping an empty stack leaves no current function. This is the state after the root's
        // own exit.
        if (!mqlFunctions.isEmpty()) {
            currentMqlFunction = mqlFunctions.pop();
        } else {
            currentMqlFunction = null;
        }
    }

    protected void enterExitMqlFunction(AbstractMqlFunction func) {
        enterMqlFunction(func);
        exitMqlFunction();
    }

    protected void initMqlFunction(AbstractMqlFunction func) {
        // Every function needs the context and the datum builder. Init is separate from enter
        // where a function must be configured before it becomes current.
        func.setContext(getInterpreterContext());
        func.setOutputDatumBuilder(getMqlDatumBuilder());
    }

    protected void initEnterMqlFunction(AbstractMqlFunction func) {
        initMqlFunction(func);
        enterMqlFunction(func);
    }

    protected void visitELNodeForExternalNodes(ELNode node) {
        // Nodes that carry these tags are not walked, since there is nothing in them to compile.
        if (node.hasTags("noSubQuery", "noArrayPredicate", "noParamWithCall")) {
            return;
        }

        // The ALL policy visits every branch of conditional expressions, so sub-queries in untaken
        // branches are compiled as well.
        BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            @Override
            public Boolean visitExternal(ELNode externalNode) {
                // A sub-query is compiled into a detached main function marked as a sub-query and
                // stored on its EL node. The cursor returns to where it was.
                if (externalNode instanceof SubQueryELNode) {
                    SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
                    QueryNode subQueryNode = subQueryELNode.getQueryNode();
                    MainFunction subQueryMainFunction = new MainFunction();
                    subQueryMainFunction.setSubQuery(true);

                    initEnterMqlFunction(subQueryMainFunction);
                    visitQueryNode(subQueryNode);
                    exitMqlFunction();
                    subQueryELNode.setFunction(subQueryMainFunction);
                } else if (externalNode instanceof HPathNodeWithPredicates) {
                    HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
                    List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
                    // Path predicates are walked with this same visitor, so sub-queries inside
                    // predicates are compiled too.
                    for (ELNode predicate : predicates) {
                        predicate.accept(this);
                    }
                } else if (externalNode instanceof MqlParameterizedWithCallNode) {
                    MqlParameterizedWithCallNode paramWithCallNode = (MqlParameterizedWithCallNode) externalNode;

                    // The arity check runs before the function lookup, so a call with the wrong
                    // number of arguments fails even when the name is registered.
                    checkParameterizedCall(paramWithCallNode);

                    String name = paramWithCallNode.getName();
                    MainFunction function = interpreterContext.getParameterizedWithFunction(name);
                    if (function != null) {
                        // Each call site gets its own copy of the registered tree. An unregistered
                        // name leaves the call without a function.
                        MainFunction func = function.copy();
                        paramWithCallNode.setFunction(func);
                    }
                    ELNode[] paramNodes = paramWithCallNode.getParameterNodes();
                    for (ELNode paramNode : paramNodes) {
                        // Argument expressions are walked with a new visitor, so sub-queries and
                        // nested calls inside them are handled.
                        visitELNodeForExternalNodes(paramNode);
                    }
                }
                // The default traversal of the external node continues after the handling above.
                return super.visitExternal(externalNode);
            }

        };
        node.accept(subQueryVisitor);
    }

    protected void checkParameterizedCall(MqlParameterizedWithCallNode paramWithCallNode) {
        String name = paramWithCallNode.getName();
        String[] parameters = interpreterContext.getParameterizedWithParameters(name);
        // An unknown name counts as zero declared parameters. Example: a declaration with two
        // parameters called with three arguments throws.
        int paramSize = parameters != null ? parameters.length : 0;

        ELNode[] parameterNodes = paramWithCallNode.getParameterNodes();
        int paramNodeSize = parameterNodes.length;
        if (paramSize != paramNodeSize) {
            throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidParameterizedWithCallSize", name));
        }
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Aggregation context related
    //
    ///////////////////////////////////////////////////////////////////

    protected AggregationContext merge(AggregationContext aggCtx1, AggregationContext aggCtx2) {
        // Null-tolerant merge: a null first context yields the second, which may itself be null.
        if (aggCtx1 == null) {
            return aggCtx2;
        } else {
            return aggCtx1.merge(aggCtx2);
        }
    }

    protected AggregationContext getAggregationContext(BlockNode blockNode) {
        AggregationContext aggregationContext = null;

        List<MqlNode> mqlNodes = blockNode.getMqlNodes(); // Assign, let or set nodes
        // Any member that is not an assignment is cast as a LET or SET node and judged by its
        // expression.
        for (MqlNode mqlNode : mqlNodes) {
            AggregationContext aggCtx = null;
            if (mqlNode instanceof AssignNode) {
                aggCtx = getAggregationContext((AssignNode) mqlNode);
            } else {
                aggCtx = getAggregationContext((AbstractVariableNode) mqlNode);
            }
            aggregationContext = merge(aggregationContext, aggCtx);
        }

        // An empty block, or one whose members gave no context, counts as NONE.
        if (aggregationContext == null) {
            return AggregationContext.NONE;
        }
        return aggregationContext;
    }

    protected AggregationContext getAggregationContext(ArrayNode arrayNode) {
        AggregationContext aggregationContext = null;

        for (int i = 0; i < arrayNode.getSize(); i++) {
            ArrayItemNode itemNode = arrayNode.getItemNode(i);
            AggregationContext aggCtx = getAggregationContext(itemNode);
            aggregationContext = merge(aggregationContext, aggCtx);
        }

        // An empty array counts as NONE.
        return aggregationContext == null ? AggregationContext.NONE : aggregationContext;
    }

    protected AggregationContext getAggregationContext(AssignNode assignNode) {
        return getAggregationContext((ConditionalAssignHolder) assignNode);
    }

    /**
     * Returns null when the holder has neither conditional nor plain content, unlike the block and
     * array variants.
     */
    protected AggregationContext getAggregationContext(ConditionalAssignHolder condAssignHolder) {
        AggregationContext aggregationContext = null;

        if (condAssignHolder.hasConditionalAssignContentNodes()) {
            List<ConditionalAssignContentNode> nodes = condAssignHolder.getConditionalAssignContentNodes();
            for (ConditionalAssignContentNode node : nodes) {
                AggregationContext aggCtx = getAggregationContext(node);
                aggregationContext = merge(aggregationContext, aggCtx);
            }
        }

        if (condAssignHolder.hasAssignContentNode()) {
            AggregationContext aggCtx = getAggregationContext(condAssignHolder.getAssignContentNode());
            aggregationContext = merge(aggregationContext, aggCtx);
        }
        return aggregationContext;
    }

    /**
     * Sub-query content falls into the last case, so aggregations inside a sub-query do not mark
     * the enclosing select.
     */
    protected AggregationContext getAggregationContext(AssignContentNode assignContentNode) {
        if (assignContentNode.hasExpressionNode()) {
            return getAggregationContext(assignContentNode.getExpressionNode());
        } else if (assignContentNode.hasBlockNode()) {
            return getAggregationContext(assignContentNode.getBlockNode());
        } else if (assignContentNode.hasArrayNode()) {
            return getAggregationContext(assignContentNode.getArrayNode());
        } else if (assignContentNode.hasMultiConditionAssignContentNode()) {
            return getMultiCondAggregationContext(assignContentNode.getMultiCondAssignContentNode());
        } else {
            // SELECT or NONE
            return AggregationContext.NONE;
        }
    }

    /**
     * Merges the conditional branches and then the default content, as `getAggregationContext`
     * does for a holder, but returns NONE instead of null when nothing was found.
     */
    private AggregationContext getMultiCondAggregationContext(MultiConditionAssignContentNode node) {
        AggregationContext aggregationContext = null;
        if (node.hasConditionalAssignContentNodes()) {
            for (ConditionalAssignContentNode condNode : node.getConditionalAssignContentNodes()) {
                aggregationContext = merge(aggregationContext, getAggregationContext(condNode));
            }
        }
        if (node.hasAssignContentNode()) {
            aggregationContext = merge(aggregationContext, getAggregationContext(node.getAssignContentNode()));
        }
        return aggregationContext == null ? AggregationContext.NONE : aggregationContext;
    }

    protected AggregationContext getAggregationContext(ExpressionNode expressionNode) {
        // These leaf methods only yield FULL or NONE; PARTIAL can arise only through
        // `AggregationContext.merge`.
        return MqlFunctionUtils.isAggregationContext(interpreterContext, expressionNode.getELNode())
                ? AggregationContext.FULL : AggregationContext.NONE;
    }

    protected AggregationContext getAggregationContext(AbstractVariableNode variableNode) {
        return MqlFunctionUtils.isAggregationContext(interpreterContext, variableNode.getELNode())
                ? AggregationContext.FULL : AggregationContext.NONE;
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Iteration context
    //
    ///////////////////////////////////////////////////////////////////

    private IterCtxNode enterIterCtx() {
        // Returns null and pushes nothing while a parameterized-with declaration is being visited;
        // callers check for null before setting a stream id.
        if (parameterizedWithContext) {
            return null;
        }

        // The new node's index is the number of siblings it already has, so sibling scopes are
        // numbered 0, 1, 2 in visit order.
        int size = currentIterCtxNode.getChildrenSize();
        iterCtxNodeStack.push(currentIterCtxNode);
        IterCtxNode iterCtxNode = new IterCtxNode(size);
        currentIterCtxNode.addChild(iterCtxNode);
        iterCtxNode.setParent(currentIterCtxNode);
        currentIterCtxNode = iterCtxNode;

        return iterCtxNode;
    }

    private void exitIterCtx() {
        // Mirrors the flag check in `enterIterCtx`, so the push and pop stay paired.
        if (!parameterizedWithContext) {
            // parent node of pushed one
            currentIterCtxNode = iterCtxNodeStack.pop();
        }
    }

    /**
     * Node in the tree of iteration scopes. Its stream id encodes the path from the root as a
     * chain of child indexes.
     */
    private static class IterCtxNode {
        /**
         * -1 marks the root; every other node receives its index through the constructor from
         * `enterIterCtx`.
         */
        private int index = -1;
        private IterCtxNode parent;
        private List<IterCtxNode> children;
        /**
         * Computed on the first request and cached; it depends only on the index and the parent
         * chain.
         */
        private StreamId streamId;

        public IterCtxNode() {
            // Nothing here
        }

        public IterCtxNode(int index) {
            this.index = index;
        }

        public void setParent(IterCtxNode parent) {
            this.parent = parent;
        }

        /**
         * A node without children reports 0, which becomes the index of its first child.
         */
        public int getChildrenSize() {
            return children != null ? children.size() : 0;
        }

        /**
         * The child list is created lazily on the first child.
         */
        public void addChild(IterCtxNode node) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(node);
        }

        public StreamId getStreamId() {
            // Caching also fixes each parent's id once built, so every child reuses the same
            // parent instance.
            if (streamId == null) {
                streamId = buildStreamId();
            }
            return streamId;
        }

        private StreamId buildStreamId() {
            // Recurses up to the root. Example: the root gives StreamId(-1); its first child gives
            // StreamId(0, root's id); that child's second child gives StreamId(1, the child's id).
            return parent != null ? new StreamId(index, parent.getStreamId()) : new StreamId(index);
        }

    }
}
