/*
 * Turns a parsed MQL script tree into a tree of executable MQL functions, then builds or checks
 * the output schema against that tree. The visit methods walk the query clauses in a fixed order.
 * Each clause's function is entered under the current one with enterMqlFunction and left with
 * exitMqlFunction, so later clauses nest inside earlier ones: with/set, from, index, let/set,
 * where, unnest, join, order by, offset, limit, collect, then the select body. Two stacks hold the
 * shared state: one of ancestor functions, and one of iteration contexts whose IterCtxNode tree
 * gives each from, unnest and join its StreamId. Every enter must be matched by exactly one exit.
 * build is the entry point because it resets both stacks first.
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
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.StreamId;
import org.talend.maplang.mql.interpreter.expr.SubQueryELNode;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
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
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;

/**
 * S is the caller's schema type; inputSchema and outputSchema are held in that form and converted
 * to MqlSchema through the context's schema configuration. All build state lives in fields, so an
 * instance can run one build at a time and is reset at the start of each.
 */
public class BaseMqlFunctionBuilder<S> implements MqlFunctionBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(BaseMqlFunctionBuilder.class);

	private MqlInterpreterContext interpreterContext;

	/**
	 * Ancestors of currentMqlFunction, innermost on top; enterMqlFunction pushes the current
	 * function and exitMqlFunction pops it back.
	 */
	private Stack<AbstractMqlFunction> mqlFunctions;

	/**
	 * Function that newly entered functions are attached to as children; null before the root
	 * MainFunction is entered and again after it is left.
	 */
	private AbstractMqlFunction currentMqlFunction;

	/**
	 * Name under which full input schema paths are built; getInputName throws when it was never
	 * set.
	 */
	private String inputName;
	private S inputSchema;
	/**
	 * Cached MQL form of the input schema, either set directly or built lazily from inputSchema by
	 * getInputMqlSchema.
	 */
	private MqlSchema inputMqlSchema;

	/**
	 * When null, build derives the output schema from the function tree; when set, build checks
	 * the tree against it instead.
	 */
	private S outputSchema;

	/**
	 * Saved parents of currentIterCtxNode while a from, unnest or join clause is being visited.
	 */
	private Stack<IterCtxNode> iterCtxNodeStack = new Stack<>();

	/**
	 * Iteration context under which the next from, unnest or join context is created; reset
	 * creates the root, so this stays null until build runs.
	 */
	private IterCtxNode currentIterCtxNode;

	public BaseMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
		this.mqlFunctions = new Stack<>();
		this.currentMqlFunction = null;
		this.interpreterContext = interpreterContext;
	}

	public MqlFunctionBuilder setInputName(String inputName) {
		this.inputName = inputName;
		return this;
	}

	/**
	 * Fails with MqlFunctionException rather than letting schema paths be built under a null name.
	 */
	protected String getInputName() {
		if (inputName == null) {
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingInputName"));
		}
		return inputName;
	}

	public MqlFunctionBuilder setInputSchema(S inputSchema) {
		this.inputSchema = inputSchema;
		return this;
	}

	public MqlFunctionBuilder setInputMqlSchema(MqlSchema inputMqlSchema) {
		this.inputMqlSchema = inputMqlSchema;
		return this;
	}

	public MqlFunctionBuilder setOutputSchema(S outputSchema) {
		this.outputSchema = outputSchema;
		return this;
	}

	protected MqlInterpreterContext getInterpreterContext() {
		return this.interpreterContext;
	}

	protected MqlDatumBuilder getMqlDatumBuilder() {
		return this.interpreterContext.getDatumConfig().getMqlDatumBuilder();
	}

	protected SchemaBuilder<?> getSchemaBuilder() {
		return this.interpreterContext.getSchemaConfig().getSchemaBuilder();
	}

	protected SchemaContentProvider<?> getSchemaContentProvider() {
		return this.interpreterContext.getSchemaConfig().getSchemaContentProvider();
	}

	/**
	 * Clears whatever a previous or failed build left, including a stack left unbalanced by an
	 * exception, and starts a fresh root iteration context with index -1.
	 */
	private void reset() {
		mqlFunctions.clear();
		currentMqlFunction = null;
		iterCtxNodeStack.clear();
		currentIterCtxNode = new IterCtxNode();
	}

	/**
	 * True only when the main function has exactly one child and that child is an IsoFunction,
	 * such as the one buildMainFunction creates for a select-all script without a query.
	 */
	protected boolean isIsoFunction(MainFunction function) {
		return function.hasSingleChild() && function.getSingleChild() instanceof IsoFunction;
	}

	@Override
	public MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.buildFunctionsPipeline"), 2);
		reset();
		MainFunction mainFunction = null;
		if (monitor.isCanceled()) {
			return null;
		}
		try {
			// The DSL content is visible to the context only during the build; the finally block
			// clears it whatever the outcome.
			this.interpreterContext.setDslContent(scriptNode.getDslContent());
			// Index variables are initialised from the whole script before any function is built.
			getInterpreterContext().getIndexVariableManager().init(scriptNode);
			mainFunction = buildMainFunction(scriptNode, monitor.newChild(1));
			if (monitor.isCanceled()) {
				return null;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Generated MQL function: " + mainFunction);
			}
			checkOrBuildOutputSchema(mainFunction, monitor.newChild(1));
			if (monitor.isCanceled()) {
				return null;
			}
			if (!isIsoFunction(mainFunction)) {
				getInterpreterContext().getAggregationVariableManager().init(mainFunction);
			}
		} catch (DSLException e) {
			if (e.isFatal()) {
				MqlExecutionStatus executionStatus = this.interpreterContext.getExecutionStatus();
				if (executionStatus.getHighestSeverityLevel() != SeverityLevel.FATAL) {
					this.interpreterContext.fatal(e);
				} else {
					throw e;
				}
			} else {
				this.interpreterContext.fatal(e);
			}
		} finally {
			this.interpreterContext.setDslContent(null);
			monitor.done();
		}
		return mainFunction;
	}

	/**
	 * Enters the MainFunction as the root; the stack is empty, so it gets no parent. A script
	 * without a query but with select-all gets a single IsoFunction leaf, and any other empty
	 * script throws. The final exit pops the stack back to empty, leaving currentMqlFunction null.
	 */
	protected MainFunction buildMainFunction(ScriptNode scriptNode, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.buildMainFunction"), -1);
		try {
			MainFunction mainFunction = new MainFunction();
			initEnterMqlFunction(mainFunction);
			if (scriptNode.hasQueryNode()) {
				visitQueryNode(scriptNode.getQueryNode());
			} else {
				if (scriptNode.isSelectAll()) {
					IsoFunction isoFunction = new IsoFunction();
					initEnterMqlFunction(isoFunction);
					exitMqlFunction();
				} else {
					throw new MqlFunctionException(Messages.getMessage("MqlFunction.emptyScript"));
				}
			}
			exitMqlFunction();
			return mainFunction;
		} finally {
			monitor.done();
		}
	}

	protected void checkOrBuildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		if (outputSchema == null) {
			buildOutputSchema(mainFunction, monitor);
		} else {
			checkOutputSchema(mainFunction, monitor);
		}
	}

	/**
	 * Converts inputSchema with an IN-kind MqlSchemaBuilder on first call and caches the result,
	 * so a schema given through setInputMqlSchema is used as is and never rebuilt.
	 */
	protected MqlSchema getInputMqlSchema() {
		if (this.inputMqlSchema != null) {
			return this.inputMqlSchema;
		}
		MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(),
				getSchemaContentProvider(), MqlSchemaKind.IN, getSchemaCache());
		this.inputMqlSchema = mqlSchemaBuilder.buildMqlSchema(inputSchema);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Provided MQL input schema:\n" + this.inputMqlSchema.toString());
		}
		return this.inputMqlSchema;
	}

	protected void buildFullPaths(MqlSchema schema, String name) {
		MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
		pathBuilder.buildFullPaths(schema, name);
	}

	/**
	 * Requires an input schema in either form. Full paths are built on the input MQL schema under
	 * the input name. The function tree is then walked to derive the output MqlSchema, which
	 * CustomSchemaBuilder converts to the caller's schema type, and the result is stored on the
	 * main function.
	 */
	protected void buildOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.buildOutputSchema"), 2);
		if (inputSchema == null && inputMqlSchema == null) {
			throw new MqlFunctionException(Messages.getMessage("MqlFunction.noInputSchema"));
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Need to build MQL output schema based on provided MQL input schema");
		}
		MqlSchema inputMqlSchema = getInputMqlSchema();
		buildFullPaths(inputMqlSchema, getInputName());
		MqlFunctionSchemaBuilder builder = new MqlFunctionSchemaBuilder(getInterpreterContext(),
				inputMqlSchema, getInputName());
		MqlSchema outputMqlSchema = builder.buildSchema(mainFunction, monitor.newChild(1));
		CustomSchemaBuilder<S> customSchemaBuilder = new CustomSchemaBuilder<>(getSchemaBuilder());
		customSchemaBuilder.buildSchema(outputMqlSchema, monitor.newChild(1));
		mainFunction.setOutputMqlSchema(outputMqlSchema);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Built MQL output schema:\n" + outputMqlSchema.toString());
		}
		monitor.done();
	}

	/**
	 * Builds input paths as buildOutputSchema does, converts the supplied output schema with an
	 * OUT-kind builder, then lets MqlFunctionSchemaChecker check the function tree against both.
	 * Unlike buildOutputSchema, it stores no schema on the main function.
	 */
	protected void checkOutputSchema(MainFunction mainFunction, ProgressMonitor monitor) {
		monitor.beginTask(Messages.getMessage("MqlFunction.checkOutputSchema"), 2);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Need to check provided MQL output schema");
		}
		MqlSchema inputMqlSchema = getInputMqlSchema();
		buildFullPaths(inputMqlSchema, getInputName());
		MqlSchemaBuilder mqlSchemaBuilder = new MqlSchemaBuilder<>(getInterpreterContext(),
				getSchemaContentProvider(), MqlSchemaKind.OUT, getSchemaCache());
		MqlSchema outputMqlSchema = mqlSchemaBuilder.buildMqlSchema(outputSchema, monitor.newChild(1));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Provided MQL output schema:\n" + outputMqlSchema.toString());
		}
		MqlFunctionSchemaChecker checker = new MqlFunctionSchemaChecker(getInterpreterContext(),
				inputMqlSchema, outputMqlSchema, getInputName());
		checker.checkSchema(mainFunction, monitor.newChild(1));
		monitor.done();
	}

	/**
	 * Precondition: the interpreter context must implement SchemaCache, otherwise this cast fails
	 * with ClassCastException.
	 */
	protected SchemaCache<S> getSchemaCache() {
		return (SchemaCache<S>) getInterpreterContext();
	}

	/**
	 * WITH functions and query-level SET functions are entered one inside another before the
	 * select, so they wrap it. Their count is summed so that one call unwinds them all after the
	 * select is built. Example: two WITH and one SET give three nested functions and
	 * exitMqlFunction(3). Several select nodes go under a UnionAllFunction.
	 */
	protected void visitQueryNode(QueryNode queryNode) {
		int visitedWithSetNodes = 0;
		if (queryNode.hasWithNodes()) {
			visitedWithSetNodes = visitWithNodes(queryNode);
		}
		if (queryNode.hasSetNodes()) {
			List<SetNode> setNodes = queryNode.getSetNodes();
			visitSetNodes(setNodes, false);
			visitedWithSetNodes += setNodes.size();
		}
		if (queryNode.hasMultipleSelectNodes()) {
			visitUnionAll(queryNode);
		} else {
			visitSelectNode(queryNode, queryNode.getFirstSelectNode());
		}
		exitMqlFunction(visitedWithSetNodes);
	}

	/**
	 * Each WITH is scanned for sub-queries, registered as a user variable and entered, then left
	 * open; the caller must exit as many functions as the returned count.
	 */
	protected int visitWithNodes(QueryNode queryNode) {
		List<WithNode> withNodes = queryNode.getWithNodes();
		int visitedWithNodes = withNodes.size();
		for (WithNode withNode : withNodes) {
			visitELNodeForExternalNodes(withNode.getELNode());
			WithFunction withFunc = new WithFunction(withNode.getVariable(), withNode.getELNode());
			this.interpreterContext.registerUserVariable(withNode.getVariable(), withNode.getELNode(), false);
			initEnterMqlFunction(withFunc);
		}
		return visitedWithNodes;
	}

	/**
	 * Each select becomes a child of the UnionAllFunction. setMapEntries is called once per
	 * select, so the value left is that of the last select.
	 */
	protected void visitUnionAll(QueryNode queryNode) {
		UnionAllFunction unionAllFunc = new UnionAllFunction();
		initEnterMqlFunction(unionAllFunc);
		for (SelectNode selectNode : queryNode.getSelectNodes()) {
			visitSelectNode(queryNode, selectNode);
			unionAllFunc.setMapEntries(selectNode.isMapEntry());
		}
		exitMqlFunction();
	}

	/**
	 * A select with a from clause gets its own iteration context. The from function takes that
	 * context's StreamId after its whole sub-tree is built, and the context is left afterwards.
	 * Without a from, the select body is built directly under the current function.
	 */
	protected void visitSelectNode(QueryNode parentQueryNode, SelectNode selectNode) {
		if (selectNode.getFromNode() != null) {
			IterCtxNode fromCtxNode = this.enterIterCtx();
			FromFunction fromFunc = visitFromNode(parentQueryNode, selectNode, selectNode.getFromNode());
			fromFunc.setStreamId(fromCtxNode.getStreamId());
			this.exitIterCtx();
		} else {
			visitSelectWhat(selectNode);
		}
	}

	/**
	 * Opens the from function, an optional IndexFunction and the stream let/set functions, each
	 * nested in the previous, then hands off to the where/unnest/join chain. The closing exits pop
	 * as many levels as were entered. Example: an index variable with one LET and one SET enters
	 * four functions; one exit plus exitMqlFunction(3) unwinds all four.
	 */
	protected FromFunction visitFromNode(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (fromNode.hasExpressionSourceNode()) {
			visitELNodeForExternalNodes(fromNode.getSourceNode());
		}
		FromFunction fromFunc = new FromFunction(fromNode.getSourceNode(),
				fromNode.getSourceHPath(), fromNode.getAlias());
		fromFunc.setSourcePathRange(fromNode.getSourceHPathRange());
		initEnterMqlFunction(fromFunc);
		if(fromNode.hasIndexVariable()) {
			IndexFunction indexFunc = new IndexFunction(fromNode.getIndexVariable());
			this.interpreterContext.registerUserVariable(fromNode.getIndexVariable(), null, false);
			initEnterMqlFunction(indexFunc);
		}
		int visitedLetSetNodes = 0;
		if (fromNode.hasLetNodes()) {
			List<LetNode> letNodes = fromNode.getLetNodes();
			visitLetNodes(letNodes, true);
			visitedLetSetNodes = letNodes.size();
		}
		if (fromNode.hasSetNodes()) {
			List<SetNode> setNodes = fromNode.getSetNodes();
			visitSetNodes(setNodes, true);
			visitedLetSetNodes += setNodes.size();
		}
		visitFromWhere(parentQueryNode, parentSelectNode, fromNode);
		if(fromNode.hasIndexVariable()) {
			exitMqlFunction();
		}
		exitMqlFunction(visitedLetSetNodes + 1);
		return fromFunc;
	}

	/**
	 * Scans the expression for sub-queries, registers the variable with the flag false and leaves
	 * the let function entered; the caller owns the matching exit.
	 */
	protected void visitLetNode(LetNode letNode, boolean stream) {
		visitELNodeForExternalNodes(letNode.getELNode());
		AbstractLetFunction letFunc = createLetFunction(letNode, stream);
		this.interpreterContext.registerUserVariable(letNode.getVariable(), letNode.getELNode(), false);
		initEnterMqlFunction(letFunc);
	}

	protected void visitLetNodes(List<LetNode> letNodes, boolean stream) {
		for (LetNode letNode : letNodes) {
			visitLetNode(letNode, stream);
		}
	}

	/**
	 * stream is true for let clauses inside from, unnest and join, which get LetStreamFunction,
	 * and false for let nodes inside a block, which get LetSingleFunction.
	 */
	protected AbstractLetFunction createLetFunction(LetNode letNode, boolean stream) {
		String variable = letNode.getVariable();
		ELNode exprNode = letNode.getELNode();
		return stream ? new LetStreamFunction(variable, exprNode)
				: new LetSingleFunction(variable, exprNode);
	}

	/**
	 * Same steps as visitLetNode, except the variable is registered with the third argument true,
	 * where let, with and index variables pass false.
	 */
	protected void visitSetNode(SetNode setNode, boolean stream) {
		visitELNodeForExternalNodes(setNode.getELNode());
		AbstractSetFunction setFunc = createSetFunction(setNode, stream);
		this.interpreterContext.registerUserVariable(setNode.getVariable(), setNode.getELNode(), true);
		initEnterMqlFunction(setFunc);
	}

	protected void visitSetNodes(List<SetNode> setNodes, boolean stream) {
		for (SetNode setNode : setNodes) {
			visitSetNode(setNode, stream);
		}
	}

	/**
	 * stream is false for query-level set nodes and for set nodes inside a block, and true inside
	 * from, unnest and join.
	 */
	protected AbstractSetFunction createSetFunction(SetNode setNode, boolean stream) {
		String variable = setNode.getVariable();
		ELNode exprNode = setNode.getELNode();
		return stream ? new SetStreamFunction(variable, exprNode) : new SetSingleFunction(variable, exprNode);
	}

	/**
	 * An optional where function wraps everything built after it, including unnest, join and the
	 * output pipeline, and is left only once they are done.
	 */
	protected void visitFromWhere(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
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

	/**
	 * Each unnest enters a child of the current iteration context, so nested unnests get StreamIds
	 * chained through their parents. Its function, optional IndexFunction and let/set functions
	 * nest like those of a from clause. Recursion through visitUnnestWhere handles the next
	 * unnest, and when none is left the chain continues with the join. The iteration context is
	 * left only after the whole nested chain is built.
	 */
	protected void visitUnnest(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode,
			                   UnnestNode unnestNode) {
		int visitedLetSetNodes = 0;
		if (unnestNode != null) {
			IterCtxNode unnestCtxNode = this.enterIterCtx();
			if (unnestNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(unnestNode.getSourceNode());
			}
			UnnestFunction unnestFunc = new UnnestFunction(unnestNode.getSourceNode(),
					unnestNode.getSourceHPath(), unnestNode.getAlias());
			unnestFunc.setStreamId(unnestCtxNode.getStreamId());
			unnestFunc.setSourcePathRange(unnestNode.getSourceHPathRange());
			initEnterMqlFunction(unnestFunc);
			if(unnestNode.hasIndexVariable()) {
				IndexFunction indexFunc = new IndexFunction(unnestNode.getIndexVariable());
				this.interpreterContext.registerUserVariable(unnestNode.getIndexVariable(), null, false);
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
			visitJoin(parentQueryNode, parentSelectNode, fromNode);
		}
		if (unnestNode != null) {
			this.exitIterCtx();
			if(unnestNode.hasIndexVariable()) {
				exitMqlFunction();
			}
			exitMqlFunction(visitedLetSetNodes + 1);
		}
	}

	/**
	 * Works like visitFromWhere but for the where of an unnest. It recurses into the next unnest,
	 * so a chain of unnests builds as a chain of nested functions.
	 */
	protected void visitUnnestWhere(QueryNode parentQueryNode, SelectNode parentSelectNode,
									FromNode fromNode, UnnestNode unnestNode) {
		WhereNode whereNode = unnestNode.getWhereNode();
		if (whereNode != null) {
			visitELNodeForExternalNodes(whereNode.getELNode());
			WhereFunction whereFunc = new WhereFunction(whereNode.getELNode());
			initEnterMqlFunction(whereFunc);
		}
		visitUnnest(parentQueryNode, parentSelectNode, fromNode, unnestNode.getUnnestNode());
		if (whereNode != null) {
			exitMqlFunction();
		}
	}

	/**
	 * Picks left outer or inner from the join node and initialises the function without entering
	 * it, so the caller can set the stream id and index variable first.
	 */
	protected AbstractJoinFunction createJoinFunction(JoinNode joinNode) {
		AbstractJoinFunction joinFunc = null;
		if (joinNode.isLeftOuter()) {
			joinFunc = new LeftOuterJoinFunction(joinNode.getSourceNode(), joinNode.getSourceHPath(),
					joinNode.getAlias(), joinNode.getJoinConditionNode().getELNode());
		} else {
			joinFunc = new InnerJoinFunction(joinNode.getSourceNode(), joinNode.getSourceHPath(),
					joinNode.getAlias(), joinNode.getJoinConditionNode().getELNode());
		}
		joinFunc.setSourcePathRange(joinNode.getSourceHPathRange());
		initMqlFunction(joinFunc);
		return joinFunc;
	}

	/**
	 * The join gets its own iteration context under the innermost from or unnest context. Its
	 * index variable is stored on the join function itself rather than as a separate
	 * IndexFunction. The final exit count is therefore the let/set count plus one, with no extra
	 * index exit. The source and the join condition are both scanned for sub-queries before the
	 * function is created. Without a join, the order-by pipeline is built directly.
	 */
	protected void visitJoin(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		int visitedLetSetNodes = 0;
		if (fromNode.hasJoinNode()) {
			IterCtxNode joinCtxNode = this.enterIterCtx();
			JoinNode joinNode = fromNode.getJoinNode();
			if (joinNode.hasExpressionSourceNode()) {
				visitELNodeForExternalNodes(joinNode.getSourceNode());
			}
			visitELNodeForExternalNodes(joinNode.getJoinConditionNode().getELNode());
			AbstractJoinFunction joinFunc = createJoinFunction(joinNode);
			joinFunc.setStreamId(joinCtxNode.getStreamId());
			if(joinNode.hasIndexVariable()) {
				joinFunc.setIndexVariable(joinNode.getIndexVariable());
				this.interpreterContext.registerUserVariable(joinNode.getIndexVariable(), null, false);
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
		visitOrderBy(parentQueryNode, parentSelectNode, fromNode);
		if (fromNode.hasJoinNode()) {
			this.exitIterCtx();
			if (fromNode.getJoinNode().getWhereNode() != null) {
				exitMqlFunction();
			}
			exitMqlFunction(visitedLetSetNodes + 1);
		}
	}

	/**
	 * Order-by functions are entered from the last key to the first through a descending iterator.
	 * For ORDER BY a, b the function for b is the outer one, and the one for a sits directly above
	 * offset, limit and collect. When a group by is present these clauses are skipped here and
	 * passed to the group function instead.
	 */
	protected void visitOrderBy(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode){
		if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
			LinkedList<OrderByNode> orderByNodes = parentSelectNode.getOrderByNodes();
			Iterator<OrderByNode> it = orderByNodes.descendingIterator();
			while (it.hasNext()) {
				OrderByNode orderByNode = it.next();
				visitELNodeForExternalNodes(orderByNode.getELNode());
				OrderByFunction orderByFunc = new OrderByFunction(orderByNode.getELNode(),
						orderByNode.isReversed());
				initEnterMqlFunction(orderByFunc);
			}
		}
		visitOffset(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasOrderByNode() && !fromNode.hasGroupByNode()) {
			exitMqlFunction(parentSelectNode.getOrderByNodesSize());
		}
	}

	/**
	 * Offset is entered above limit and collect. The same group-by test runs before and after the
	 * nested visit, so the exit happens only when the enter did.
	 */
	protected void visitOffset(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode){
		if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
			OffsetNode offsetNode = parentSelectNode.getOffsetNode();
			visitELNodeForExternalNodes(offsetNode.getELNode());
			OffsetFunction offsetFunc = new OffsetFunction(offsetNode.getELNode());
			initMqlFunction(offsetFunc);
			enterMqlFunction(offsetFunc);
		}
		visitLimit(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasOffsetNode() && !fromNode.hasGroupByNode()) {
			exitMqlFunction();
		}
	}

	/**
	 * Limit sits directly above the collect function and is skipped under a group by, matching
	 * visitOrderBy and visitOffset.
	 */
	protected void visitLimit(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode){
		if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
			LimitNode limitNode = parentSelectNode.getLimitNode();
			visitELNodeForExternalNodes(limitNode.getELNode());
			LimitFunction limitFunc = new LimitFunction(limitNode.getELNode());
			initEnterMqlFunction(limitFunc);
		}
		collect(parentQueryNode, parentSelectNode, fromNode);
		if (parentSelectNode.hasLimitNode() && !fromNode.hasGroupByNode()) {
			exitMqlFunction();
		}
	}

	/**
	 * Without group by, the collect function is chosen from the aggregation context of the select
	 * body: NONE gives MapAndCollectFunction, PARTIAL gives PartialAggregationCollectFunction and
	 * FULL gives FullAggregationCollectFunction. It receives the query's array index when present
	 * and the select's map-entry flag, and the select body is built as its child.
	 */
	protected void collect(QueryNode parentQueryNode, SelectNode parentSelectNode, FromNode fromNode) {
		if (fromNode.hasGroupByNode()) {
			visitGroupBy(parentQueryNode, parentSelectNode, fromNode.getGroupByNode());
		} else {
			AggregationContext aggregationContext = getAggregationContext(parentSelectNode);
			AbstractCollectFunction collectFunc = null;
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
				break;
			}
			initMqlFunction(collectFunc);
			if (parentQueryNode.hasArrayIndex()) {
				collectFunc.setArrayIndex(parentQueryNode.getArrayIndex());
			}
			collectFunc.setMapEntries(parentSelectNode.isMapEntry());
			enterMqlFunction(collectFunc);
			visitSelectWhat(parentSelectNode);
			exitMqlFunction();
		}
	}

	/**
	 * Scans the group key, group let and set expressions and having for sub-queries before
	 * building the group function. A group by with a group-as name uses
	 * GroupByGroupAsCollectFunction; otherwise GroupByCollectFunction is used.
	 */
	protected void visitGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode, GroupByNode groupByNode) {
		visitELNodeForExternalNodes(groupByNode.getELNode());
		if(groupByNode.hasLetNodes()) {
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
	 * Group-level having, let and set are not entered as functions. Their expressions are stored
	 * on the group function, and let and set variables are registered with false and true as
	 * elsewhere.
	 */
	protected void visitHavingLetSet(GroupByNode groupByNode, AbstractGroupByCollectFunction function) {
		if (groupByNode.hasHavingNode()) {
			HavingNode havingNode = groupByNode.getHavingNode();
			function.setHavingExprNode(havingNode.getELNode());
		}
		if(groupByNode.hasLetNodes()) {
			List<LetNode> letNodes = groupByNode.getLetNodes();
			for(LetNode letNode : letNodes) {
				function.addLetExprNode(letNode.getVariable(), letNode.getELNode());
				this.interpreterContext.registerUserVariable(letNode.getVariable(), letNode.getELNode(), false);
			}
		}
		if (groupByNode.hasSetNodes()) {
			List<SetNode> setNodes = groupByNode.getSetNodes();
			for (SetNode setNode : setNodes) {
				function.addSetExprNode(setNode.getVariable(), setNode.getELNode());
				this.interpreterContext.registerUserVariable(setNode.getVariable(), setNode.getELNode(), true);
			}
		}
	}

	/**
	 * The select body becomes the direct child of the group-as function, with no aggregation
	 * function between them.
	 */
	protected void visitGroupByGroupAs(QueryNode parentQueryNode, SelectNode parentSelectNode,
			GroupByNode groupByNode) {
		GroupByGroupAsCollectFunction groupByGroupAsCollectFunc = new GroupByGroupAsCollectFunction(
				groupByNode.getELNode(), groupByNode.getAlias(), groupByNode.getGroupAs());
		initMqlFunction(groupByGroupAsCollectFunc);
		visitHavingLetSet(groupByNode, groupByGroupAsCollectFunc);
		handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode,
				groupByGroupAsCollectFunc);
		enterMqlFunction(groupByGroupAsCollectFunc);
		visitSelectWhat(parentSelectNode);
		exitMqlFunction();
	}

	/**
	 * The select body is built under a FullAggregationCollectFunction that is itself the child of
	 * the group function, so two levels are open when the body is visited.
	 */
	protected void visitSimpleGroupBy(QueryNode parentQueryNode, SelectNode parentSelectNode,
			GroupByNode groupByNode) {
		GroupByCollectFunction groupByCollectFunc = new GroupByCollectFunction(
				groupByNode.getELNode(), groupByNode.getAlias());
		initMqlFunction(groupByCollectFunc);
		visitHavingLetSet(groupByNode, groupByCollectFunc);
		handleOutputModifiersOnGroupCollectFunction(parentQueryNode, parentSelectNode,
				groupByCollectFunc);
		enterMqlFunction(groupByCollectFunc);
		FullAggregationCollectFunction fullAggFunc = new FullAggregationCollectFunction();
		initEnterMqlFunction(fullAggFunc);
		visitSelectWhat(parentSelectNode);
		// leaves both the full aggregation and the group by functions
		exitMqlFunction(2);
	}

	/**
	 * Order by, offset, limit, array index and map-entry flag are stored on the group function,
	 * because visitOrderBy, visitOffset and visitLimit skip them when a group by exists.
	 */
	protected void handleOutputModifiersOnGroupCollectFunction(QueryNode parentQueryNode, SelectNode parentSelectNode,
			AbstractGroupByCollectFunction groupByCollectFunc) {
		if (parentSelectNode.hasOrderByNode()) {
			groupByCollectFunc.setOrderByNodes(parentSelectNode.getOrderByNodes());
		}
		if (parentSelectNode.hasOffsetNode()) {
			OffsetNode offsetNode = parentSelectNode.getOffsetNode();
			groupByCollectFunc.setOffsetExprNode(offsetNode.getELNode());
		}
		if (parentSelectNode.hasLimitNode()) {
			LimitNode limitNode = parentSelectNode.getLimitNode();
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

	/**
	 * Builds a RecordFunction whose children follow the block order. Let and set nodes in a block
	 * use the non-stream variants and are exited at once. They become leaf siblings of the assign
	 * functions instead of wrapping the rest of the block, as clause-level let and set do. Nodes
	 * of any other type are ignored.
	 */
	protected void visitBlockNode(BlockNode blockNode) {
		RecordFunction recordFunc = new RecordFunction();
		recordFunc.setRange(blockNode.getRange());
		initEnterMqlFunction(recordFunc);
		List<MqlNode> mqlNodes = blockNode.getMqlNodes();
		for (MqlNode mqlNode : mqlNodes) {
			if (mqlNode instanceof AssignNode) {
				visitAssignNode((AssignNode) mqlNode);
			} else if (mqlNode instanceof LetNode) {
				visitLetNode((LetNode) mqlNode, false);
				exitMqlFunction();
			} else if (mqlNode instanceof SetNode) {
				visitSetNode((SetNode) mqlNode, false);
				exitMqlFunction();
			}
		}
		exitMqlFunction();
	}

	/**
	 * The assigned value is built as the child of the AssignFunction, which carries the target
	 * field name and source ranges.
	 */
	protected void visitAssignNode(AssignNode assignNode) {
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

	/**
	 * When conditional branches exist, they are grouped under one ConditionalFunction. Each
	 * condition node is added to it in order, and the branch it guards is built as its next child;
	 * the unconditional content, if any, is built last. Example: two conditions and a default give
	 * two condition nodes and three children. Without branches, the content is built directly
	 * under the current function.
	 */
	protected void visitConditionalAssignHolder(ConditionalAssignHolder conditionalAssignHolder) {
		ConditionalFunction conditionalFunc = null;
		if (conditionalAssignHolder.hasConditionalAssignContentNodes()) {
			conditionalFunc = new ConditionalFunction();
			initEnterMqlFunction(conditionalFunc);
			visitConditionalAssignContentNodes(conditionalAssignHolder.getConditionalAssignContentNodes(),
					                           conditionalFunc, conditionalAssignHolder);
		}
		if (conditionalAssignHolder.hasAssignContentNode()) {
			visitAssignContentNode(conditionalAssignHolder.getAssignContentNode(), conditionalAssignHolder);
		}
		if (conditionalFunc != null) {
			exitMqlFunction();
		}
	}

	/**
	 * Each condition is scanned for sub-queries before it is added, so condition node order
	 * matches child order.
	 */
	public void visitConditionalAssignContentNodes(List<ConditionalAssignContentNode> nodes,
												   ConditionalFunction conditionalFunc,
												   ConditionalAssignHolder conditionalAssignHolder) {
		for (ConditionalAssignContentNode node : nodes) {
			ELNode conditionNode = node.getConditionNode();
			visitELNodeForExternalNodes(conditionNode);
			conditionalFunc.addConditionNode(conditionNode);
			visitAssignContentNode(node, conditionalAssignHolder);
		}
	}

	/**
	 * Exactly one kind of content is built, tested in this order: expression, block, sub-query,
	 * multi-condition. A sub-query here is visited in place, without a wrapping MainFunction,
	 * unlike a sub-query inside an expression. Content of none of these kinds throws, with a
	 * message chosen by whether the holder is an assign or a select.
	 */
	protected void visitAssignContentNode(AssignContentNode assignContentNode,
										  ConditionalAssignHolder conditionalAssignHolder) {
		if (assignContentNode.hasExpressionNode()) {
			visitExpressionNode(assignContentNode.getExpressionNode());
		} else if (assignContentNode.hasBlockNode()) {
			visitBlockNode(assignContentNode.getBlockNode());
		} else if (assignContentNode.hasSubQueryNode()) {
			visitQueryNode(assignContentNode.getSubQueryNode());
		} else  if (assignContentNode.hasMultiConditionAssignContentNode()) {
			visitMultiConditionAssignContentNode(assignContentNode.getMultiCondAssignContentNode(), conditionalAssignHolder);
		} else {
			if (conditionalAssignHolder instanceof AssignNode) {
				throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidAssign"));
			} else {
				throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidSelectWhat"));
			}
		}
	}

	/**
	 * Mirrors visitConditionalAssignHolder for a nested group of conditions, so conditions can
	 * nest to any depth, each level with its own ConditionalFunction.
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

	/**
	 * Expression functions are leaves: entered and exited at once, so they get a parent but never
	 * children. Sub-queries inside the expression are built first.
	 */
	protected void visitExpressionNode(ExpressionNode expressionNode) {
		ELNode exprNode = expressionNode.getELNode();
		visitELNodeForExternalNodes(exprNode);
		ExpressionEvalFunction exprEvalFunc = new ExpressionEvalFunction(exprNode);
		exprEvalFunc.setRange(exprNode.getFirstValidRange());
		initMqlFunction(exprEvalFunc);
		enterExitMqlFunction(exprEvalFunc);
	}

	/**
	 * Attaches func as a child of the current function and pushes the current one. A MainFunction
	 * is never attached, so sub-query main functions stay out of the parent tree. The current
	 * function is still pushed, so the next exit restores it. With no current function nothing is
	 * pushed, which is how the root MainFunction starts.
	 */
	protected void enterMqlFunction(AbstractMqlFunction func) {
		if (currentMqlFunction != null) {
			if (!(func instanceof MainFunction)) {
				currentMqlFunction.addChild(func);
				func.setParent(currentMqlFunction);
			}
			mqlFunctions.push(currentMqlFunction);
		}
		currentMqlFunction = func;
	}

	/**
	 * Pops count levels; each visit method computes count to equal the number of functions it
	 * entered.
	 */
	protected void exitMqlFunction(int count) {
		for (int i = 0; i < count; ++i) {
			exitMqlFunction();
		}
	}

	/**
	 * Leaving the root finds an empty stack, so currentMqlFunction becomes null instead of a pop
	 * throwing.
	 */
	protected void exitMqlFunction() {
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

	/**
	 * Every function gets the interpreter context and datum builder before it is entered or
	 * stored.
	 */
	protected void initMqlFunction(AbstractMqlFunction func) {
		func.setContext(getInterpreterContext());
		func.setOutputDatumBuilder(getMqlDatumBuilder());
	}

	protected void initEnterMqlFunction(AbstractMqlFunction func) {
		initMqlFunction(func);
		enterMqlFunction(func);
	}

	// Builds the functions of sub-queries and visits array path predicates found in the expression
	protected void visitELNodeForExternalNodes(ELNode node) {
		// The visit is skipped when hasTags reports the noSubQuery and noArrayPredicate tags on
		// the node.
		if (node.hasTags("noSubQuery", "noArrayPredicate")) {
			return;
		}
		// The ALL policy visits every branch of conditional expressions, so sub-queries in each
		// branch are built.
		BaseBooleanExprModelVisitor subQueryVisitor = new BaseBooleanExprModelVisitor(
				BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
			@Override
			public Boolean visitExternal(ELNode externalNode) {
				// A sub-query gets its own MainFunction flagged as sub-query. Because
				// enterMqlFunction never attaches a MainFunction, the sub-query is reachable only
				// through setFunction on the EL node, while the exit still restores the builder
				// stacks.
				if (externalNode instanceof SubQueryELNode) {
					SubQueryELNode subQueryELNode = (SubQueryELNode) externalNode;
					QueryNode subQueryNode = subQueryELNode.getQueryNode();
					MainFunction subQueryMainFunction = new MainFunction();
					subQueryMainFunction.setSubQuery(true);
					BaseMqlFunctionBuilder.this.initEnterMqlFunction(subQueryMainFunction);
					BaseMqlFunctionBuilder.this.visitQueryNode(subQueryNode);
					BaseMqlFunctionBuilder.this.exitMqlFunction();
					subQueryELNode.setFunction(subQueryMainFunction);
				} else if (externalNode instanceof HPathNodeWithPredicates) {
					HPathNodeWithPredicates hPathNodeWithPredicates = (HPathNodeWithPredicates) externalNode;
					List<ELNode> predicates = hPathNodeWithPredicates.getPredicates();
					for (ELNode predicate : predicates) {
						predicate.accept(this);
					}
				}
				return super.visitExternal(externalNode);
			}
		};
		node.accept(subQueryVisitor);
	}

	/**
	 * A null first context means nothing has been merged yet, so the second is returned as is;
	 * otherwise combining is left to AggregationContext.merge.
	 */
	protected AggregationContext merge(AggregationContext aggCtx1, AggregationContext aggCtx2) {
		if(aggCtx1 == null) {
			return aggCtx2;
		}
		return aggCtx1.merge(aggCtx2);
	}

	/**
	 * Merges the contexts of all assign, let and set nodes in the block; an empty block yields
	 * NONE rather than null. Any node that is not an assign is cast to a variable node.
	 */
	protected AggregationContext getAggregationContext(BlockNode blockNode) {
		AggregationContext aggregationContext = null;
		List<MqlNode> mqlNodes = blockNode.getMqlNodes();
		for (MqlNode mqlNode : mqlNodes) {
			AggregationContext aggCtx = null;
			if (mqlNode instanceof AssignNode) {
				aggCtx = getAggregationContext((AssignNode) mqlNode);
			} else {
				aggCtx = getAggregationContext((AbstractVariableNode) mqlNode);
			}
			aggregationContext = merge(aggregationContext, aggCtx);
		}
		if (aggregationContext == null) {
			return AggregationContext.NONE;
		}
		return aggregationContext;
	}

	/**
	 * Merges the contexts of every conditional branch and of the unconditional content; returns
	 * null when the holder has neither.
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
	 * Only expressions and blocks are inspected; sub-query and multi-condition content count as
	 * NONE.
	 */
	protected AggregationContext getAggregationContext(AssignContentNode assignContentNode) {
		if (assignContentNode.hasExpressionNode()) {
			return getAggregationContext(assignContentNode.getExpressionNode());
		} else if (assignContentNode.hasBlockNode()) {
			return getAggregationContext(assignContentNode.getBlockNode());
		} else {
			return AggregationContext.NONE;
		}
	}

	/**
	 * An expression yields only FULL or NONE, never PARTIAL, as decided by
	 * MqlFunctionUtils.isAggregationContext.
	 */
	protected AggregationContext getAggregationContext(ExpressionNode expressionNode) {
		return MqlFunctionUtils.isAggregationContext(this.interpreterContext,
				expressionNode.getELNode()) ? AggregationContext.FULL : AggregationContext.NONE;
	}

	protected AggregationContext getAggregationContext(AbstractVariableNode variableNode) {
		return MqlFunctionUtils.isAggregationContext(this.interpreterContext,
				variableNode.getELNode()) ? AggregationContext.FULL : AggregationContext.NONE;
	}

	/**
	 * Creates a child context whose index is the number of children the current context already
	 * has, so sibling from, unnest and join clauses get 0, 1, 2 in visit order. Example: the two
	 * selects of a union each open a from context under the root, with indexes 0 and 1.
	 */
	private IterCtxNode enterIterCtx() {
		int size = currentIterCtxNode.getChildrenSize();
		iterCtxNodeStack.push(currentIterCtxNode);
		IterCtxNode iterCtxNode = new IterCtxNode(size);
		currentIterCtxNode.addChild(iterCtxNode);
		iterCtxNode.setParent(currentIterCtxNode);
		currentIterCtxNode = iterCtxNode;
		return iterCtxNode;
	}

	/**
	 * Restores the parent context; every call must pair with an earlier enterIterCtx.
	 */
	private void exitIterCtx() {
		currentIterCtxNode = iterCtxNodeStack.pop();
	}

	/**
	 * Node in the tree of iteration contexts that follows the nesting of from, unnest and join
	 * clauses; the root made by reset has index -1.
	 */
	private static class IterCtxNode {
		private int index;
		private IterCtxNode parent;
		private List<IterCtxNode> children;
		private StreamId streamId;

		public IterCtxNode() {
			this.index = -1;
		}

		public IterCtxNode(int index) {
			this.index = index;
		}

		public void setParent(IterCtxNode parent) {
			this.parent = parent;
		}

		public int getChildrenSize() {
			return children != null ? this.children.size() : 0;
		}

		public void addChild(IterCtxNode node) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.add(node);
		}

		/**
		 * Computed on first request and cached. It chains this node's index with the parent's
		 * StreamId, so a from context at index 0 under the root is built from 0 and the root's id
		 * built from -1.
		 */
		public StreamId getStreamId() {
			if (streamId == null) {
				streamId = buildStreamId();
			}
			return streamId;
		}

		private StreamId buildStreamId() {
			return parent != null ? new StreamId(index, parent.getStreamId())
					: new StreamId(index);
		}
	}
}
