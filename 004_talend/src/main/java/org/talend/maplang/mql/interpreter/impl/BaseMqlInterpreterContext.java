/*
 * Provides the shared core of an MQL interpreter context: it owns an expression interpreter whose
 * store is an InterpreterStore, which reads "$name" variables from an internal HPathStore and
 * reads every other path from the datum on top of a stack. evalExpr and evalExprAsBoolean push the
 * datum, evaluate, turn failures into status items through logException, and pop the datum in a
 * finally block. Native schemas of type S are mapped to MqlSchema in both directions. User
 * variables hold a defining expression whose schema is computed when first needed. Status items
 * are capped by a size limit, and logException throws once an item's severity reaches the
 * threshold.
 */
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
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodePrinter;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.hpath.HPathStore;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.FastPathCache;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlUnknownPathException;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactoryImpl;
import org.talend.maplang.mql.interpreter.expr.MqlPathStore;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;

/**
 * S is the native schema type that subclasses work with. Subclasses supply the datum and schema
 * configs, which are built on first use rather than in the constructor.
 */
public abstract class BaseMqlInterpreterContext<S> implements MqlInterpreterContext, SchemaCache<S> {

    /**
     * Built in the constructor; its context's store is the interpreterStore below, so variable and
     * datum lookups during evaluation go through this class.
     */
    private MqlExprInterpreterImpl exprInterpreter;

    /**
     * Assigned as a side effect of createInternalExprLangContext during construction, so it is
     * non-null once the constructor returns.
     */
    private InterpreterStore interpreterStore;

    /**
     * Built over the interpreter's context and used for every function lookup and aggregation or
     * type check below.
     */
    private ExprLangFunctions functions;

    private IndexVariableManager indexVariableManager;

    private AggregationVariableManager aggregationVariableManager;

    /**
     * Keyed by the bare variable name; getVariableSchema strips any "[...]" suffix before looking
     * a name up here.
     */
    private Map<String, VariableSchema> userVariables = new HashMap<String, VariableSchema>();

    private DatumConfig datumConfig;

    private SchemaConfig<S> schemaConfig;

    /**
     * Both maps stay null until the first register call, and the lookup methods return null until
     * then.
     */
    private Map<S, MqlSchema> schemaToMqlSchemaCache;

    private Map<MqlSchema, S> mqlSchemaToSchemaCache;

    private DslContent dslContent;

    /**
     * Supports nested evaluations: the top entry is the datum currently visible to the store and
     * the interpreter.
     */
    private Stack<MqlDatum> datumStack = new Stack<>();

    private ProgressMonitor progressMonitor;

    /**
     * With FATAL as the default, logException only rethrows items at or above FATAL; lower items
     * are recorded and evaluation continues.
     */
    private SeverityLevel severityThreshold = SeverityLevel.FATAL;

    private static final int DEFAULT_EXEC_STATUS_LIMIT_SIZE = 50;

    /**
     * Starts at 50; a value of zero or less removes the cap in addStatusItem.
     */
    private int execStatusLimitSize = DEFAULT_EXEC_STATUS_LIMIT_SIZE;

    /**
     * Set when addStatusItem drops an item and cleared again only by clearExecutionStatus.
     */
    private boolean execStatusLimitSizeReached = false;

    private MqlExecutionStatusImpl executionStatus;

    private ELNodePrinter elNodePrinter;

    private String outputName;

    /**
     * Names of the output elements currently entered, joined by buildElementPath into the path
     * attached to logged exceptions.
     */
    private Stack<String> elementStack = new Stack<>();

    private FastPathCache fastPathCache;

    protected BaseMqlInterpreterContext() {
        // Passing null makes createExprInterpreter start from a fresh default ExprLangContext.
        this(null);
    }

    protected BaseMqlInterpreterContext(ExprLangContext exprLangContext) {
        // The interpreter must exist first, because the function table is built from its context.
        // The call also passes this object out while a subclass constructor has not yet run.
        exprInterpreter = createExprInterpreter(exprLangContext);
        functions = new ExprLangFunctions(exprInterpreter.getContext());
        executionStatus = new MqlExecutionStatusImpl();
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

    @Override
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    @Override
    public DslContent getDslContent() {
        return this.dslContent;
    }

    @Override
    public DatumConfig getDatumConfig() {
        // Created on the first call and then reused.
        if (datumConfig == null) {
            datumConfig = createDatumConfig();
        }
        return datumConfig;
    }

    protected abstract DatumConfig createDatumConfig();

    @Override
    public SchemaConfig<S> getSchemaConfig() {
        if (schemaConfig == null) {
            schemaConfig = createSchemaConfig();
        }
        return schemaConfig;
    }

    protected abstract SchemaConfig<S> createSchemaConfig();

    @Override
    public void register(S schema, MqlSchema mqlSchema) {
        if (schemaToMqlSchemaCache == null) {
            schemaToMqlSchemaCache = new HashMap<>();
        }
        schemaToMqlSchemaCache.put(schema, mqlSchema);
        if (mqlSchemaToSchemaCache == null) {
            mqlSchemaToSchemaCache = new HashMap<>();
        }
        mqlSchemaToSchemaCache.put(mqlSchema, schema);
    }

    @Override
    public MqlSchema getMqlSchema(S schema) {
        // Returns null both before any register call and for a schema that was never registered.
        return schemaToMqlSchemaCache != null ? schemaToMqlSchemaCache.get(schema) : null;
    }

    @Override
    public S getSchema(MqlSchema mqlSchema) {
        return mqlSchemaToSchemaCache != null ? mqlSchemaToSchemaCache.get(mqlSchema) : null;
    }

    @Override
    public void clearSchemaCache() {
        // Empties the maps but keeps them allocated; afterwards both lookups return null until a
        // schema is registered again.
        if (schemaToMqlSchemaCache != null) {
            schemaToMqlSchemaCache.clear();
        }
        if (mqlSchemaToSchemaCache != null) {
            mqlSchemaToSchemaCache.clear();
        }
    }

    private ExprLangContext createInternalExprLangContext(ExprLangContext ctx) {
        // Copies only the Java-call flag, class loaders and functions from the caller's context.
        // It installs a value factory bound to this context when none is given, and wraps the
        // caller's store in an InterpreterStore.
        ExprLangContext exprLangCtx = new ExprLangContext();
        exprLangCtx.setJavaCallAllowed(ctx.isJavaCallAllowed());
        exprLangCtx.setExtensionsClassLoader(ctx.getExtensionsClassLoader());
        exprLangCtx.setFunctions(ctx.getFunctions());
        exprLangCtx.setJavaClassLoader(ctx.getJavaClassLoader());
        ExprValueFactory exprValueFactory = ctx.getExprValueFactory();
        if (exprValueFactory == null) {
            exprValueFactory = new MqlExprValueFactoryImpl(this);
        }
        exprLangCtx.setExprValueFactory(exprValueFactory);
        // Side effect: this is where the interpreterStore field gets its value, which
        // setDatumForEval and the global variable methods depend on.
        interpreterStore = new InterpreterStore(ctx.getStore());
        exprLangCtx.setStore(interpreterStore);
        return exprLangCtx;
    }

    private MqlExprInterpreterImpl createExprInterpreter(ExprLangContext exprLangContext) {
        // A null argument is replaced with a default ExprLangContext before its settings are
        // copied.
        ExprLangContext exprLangCtx = exprLangContext == null ? new ExprLangContext() : exprLangContext;
        ExprLangContext internalExprLangCtx = createInternalExprLangContext(exprLangCtx);
        return new MqlExprInterpreterImpl(this, internalExprLangCtx);
    }

    @Override
    public ExprLangContext getExprLangContext() {
        return exprInterpreter.getContext();
    }

    @Override
    public MqlExprValueFactory getMqlExprValueFactory() {
        ExprLangContext context = exprInterpreter.getContext();
        ExprValueFactory exprValueFactory = context.getExprValueFactory();
        // When the context's factory is not an MqlExprValueFactory, every call returns a new
        // wrapper around it instead of a cached one.
        return exprValueFactory instanceof MqlExprValueFactory ? (MqlExprValueFactory) exprValueFactory
                : new MqlExprValueFactoryImpl(this, exprValueFactory);
    }

    @Override
    public MqlSchema getMqlSchemaForValue(Object value, MqlSchemaKind kind) {
        // The schema is resolved in this order: one the adapter already attaches to the value,
        // then the registered mapping of the value's native schema, then a freshly built one. The
        // result is null when the value has neither kind of schema.
        MqlSchema mqlSchema = null;
        DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();
        if (datumAdapter.hasMqlSchema(value)) {
            return datumAdapter.getMqlSchema(value);
        }
        if (datumAdapter.hasSchema(value)) {
            S schema = datumAdapter.getSchema(value, getSchemaConfig().getSchemaClass());
            mqlSchema = getMqlSchema(schema);
            if (mqlSchema == null) {
                // Used only on a cache miss; the built schema is returned directly from here.
                MqlSchemaBuilder<S> mqlSchemaBuilder = new MqlSchemaBuilder<S>(this,
                        getSchemaConfig().getSchemaContentProvider(),
                        kind, this);
                mqlSchema = mqlSchemaBuilder.buildMqlSchema(schema);
            }
        }
        return mqlSchema;
    }

    protected void pushDatumForEval(MqlDatum datum) {
        // Must be paired with popDatumAfterEval; the evaluation methods guarantee this through
        // their finally blocks.
        datumStack.push(datum);
        setDatumForEval(datum);
    }

    protected void setDatumForEval(MqlDatum datum) {
        // The store and the interpreter both keep a datum reference, so they are always updated
        // together.
        interpreterStore.setDatum(datum);
        exprInterpreter.setDatum(datum);
    }

    protected void popDatumAfterEval() {
        // Restores the datum of the enclosing evaluation, so a nested evalExpr does not leave the
        // outer one reading the inner datum. When the stack empties, both references become null.
        datumStack.pop();
        if (!datumStack.isEmpty()) {
            MqlDatum datum = datumStack.peek();
            setDatumForEval(datum);
        } else {
            setDatumForEval(null);
        }
    }

    @Override
    public Object evalExpr(ELNode exprNode, MqlDatum datum) {
        // Uses ERROR as the severity for failures.
        return evalExpr(exprNode, datum, SeverityLevel.ERROR);
    }

    protected ELNodePrinter getELNodePrinter() {
        if (elNodePrinter == null) {
            // Built on first use, with a two-space indent; it renders the failing expression as
            // text for missing-value messages.
            elNodePrinter = new ELNodePrinter(new MqlScriptExporter.DsqlExternalNodePrinter("  "), "  ", false);
            elNodePrinter.setCustomOperators(new CustomOperatorsImpl(getExprLangContext()));
        }
        return elNodePrinter;
    }

    @Override
    public Object evalExpr(ELNode exprNode, MqlDatum datum, SeverityLevel severityLevel) {
        Object result = null;
        pushDatumForEval(datum);
        try {
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.eval();
        } catch (MissingValueException e) {
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, this.dslContent, exprNode.getRange());
            // A null severity keeps whatever level the exception already had.
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return MissingDatum.VALUE;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, this.dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return null;
        } finally {
            popDatumAfterEval();
        }
        return result;
    }

    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, MqlDatum datum) {
        return evalExprAsBoolean(exprNode, datum, SeverityLevel.ERROR);
    }

    @Override
    public boolean evalExprAsBoolean(ELNode exprNode, MqlDatum datum, SeverityLevel severityLevel) {
        pushDatumForEval(datum);
        boolean result;
        try {
            exprInterpreter.setModel(exprNode);
            result = exprInterpreter.evalAsBoolean();
        } catch (MissingValueException e) {
            String expr = getELNodePrinter().prettyPrint(exprNode);
            String errorMsg = Messages.getMessage("MqlInterpreterContext.missingValueInEvalExpr", expr);
            MissingValueException ex = new MissingValueException(errorMsg, e, this.dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return false;
        } catch (DSLException e) {
            MqlInterpreterException ex = new MqlInterpreterException(e.getMessage(), e, this.dslContent, exprNode.getRange());
            if (severityLevel != null) {
                ex.updateSeverityLevel(severityLevel);
            }
            logException(ex);
            return false;
        } finally {
            popDatumAfterEval();
        }
        return result;
    }

    @Override
    public void clearUserVariables() {
        // Removes only the definitions; values already stored in interpreterStore remain readable.
        userVariables.clear();
    }

    @Override
    public IndexVariableManager getIndexVariableManager() {
        // Created on the first call and then reused.
        if (indexVariableManager == null) {
            indexVariableManager = new IndexVariableManager();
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

    @Override
    public void storeGlobalVariable(String variable, Object value) {
        // The store rejects any name that is not a variable, that is, one without a leading "$" or
        // one containing a dot.
        interpreterStore.put(variable, value);
    }

    @Override
    public boolean isGlobalVariable(String variable) {
        // Requires variable syntax and presence in the internal store, so a path that only
        // resolves against the datum never counts as global.
        return isVariable(variable) && interpreterStore.getInternalStore().contains(variable);
    }

    @Override
    public Object getGlobalVariableValue(String variable) {
        // Only the syntax is checked here; what a stored-but-absent name returns is left to the
        // internal store's get.
        if (isVariable(variable)) {
            return interpreterStore.getInternalStore().get(variable);
        } else {
            throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.notGlobalVariable", variable));
        }
    }

    @Override
    public void registerUserVariable(String variable, ELNode elNode, boolean mutable) {
        VariableSchema variableSchema = userVariables.get(variable);
        if (variableSchema != null) {
            // redefining a mutable variable as mutable is accepted and keeps the existing definition
            if (!mutable || !variableSchema.isMutable()) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.variableAlreadyDefined", variable));
            }
        } else {
            variableSchema = new VariableSchema(variable, elNode, mutable);
            userVariables.put(variable, variableSchema);
        }
    }

    /**
     * Holds a variable's defining expression and computes its schema only when it is first asked
     * for.
     */
    private class VariableSchema {

        private String variable;

        private boolean mutable;

        private MqlSchema schema;

        private ELNode elNode;

        public VariableSchema(String variable, ELNode elNode, boolean mutable) {
            this.variable = variable;
            this.elNode = elNode;
            this.mutable = mutable;
        }

        public boolean isMutable() {
            return mutable;
        }

        /**
         * Computes the schema once and then caches it. A null context or a null expression returns
         * the current value, which is null if nothing was computed, without evaluating anything. A
         * null evaluation result is tried again on the next call.
         */
        public MqlSchema getSchema(InputSchemaContext inputSchemaContext) {
            if (schema == null && inputSchemaContext != null && elNode != null) {
                // Flags any variable node in the definition that carries this variable's own name;
                // a definition such as "$x" defined as "$x + 1" then fails with a fatal exception
                // before any evaluation takes place.
                BaseBooleanExprModelVisitor checkVisitor = new BaseBooleanExprModelVisitor(
                        BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {
                    @Override
                    public Boolean visitVariable(ELNode variableNode) {
                        return variableNode.getImage().equals(VariableSchema.this.variable);
                    }
                };
                if (elNode.accept(checkVisitor)) {
                    MqlInterpreterException e = new MqlInterpreterException(
                            Messages.getMessage("MqlInterpreterContext.recursivityInVariableDef", variable));
                    e.setFatal();
                    throw e;
                }
                MqlSchemaExpressionEvaluator evaluator = new MqlSchemaExpressionEvaluator(BaseMqlInterpreterContext.this,
                        inputSchemaContext);
                evaluator.setDslContent(dslContent);
                schema = elNode.accept(evaluator);
            }
            return schema;
        }
    }

    @Override
    public Set<String> getUserVariables() {
        // A read-only view, so it also reflects variables registered later.
        return Collections.unmodifiableSet(this.userVariables.keySet());
    }

    @Override
    public MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext) {
        // Index variables always have the integer schema, and they take precedence over user
        // variables with the same name.
        if (getIndexVariableManager().contains(variable)) {
            return MqlSchemaConstants.INTEGER_SCHEMA;
        }
        String varName = variable;
        int nextOpeningSqBracketIndex = variable.indexOf("[");
        // Requiring a position greater than zero means a leading "[" is not treated as a
        // subscript.
        if (nextOpeningSqBracketIndex > 0) {
            varName = variable.substring(0, nextOpeningSqBracketIndex);
        }
        VariableSchema variableSchema = userVariables.get(varName);
        if (variableSchema != null) {
            MqlSchema varSchema = variableSchema.getSchema(inputSchemaContext);
            // A subscripted use requires an array schema. For "$arr[0][1]", "$arr" must resolve to
            // an array, and then it is descended twice.
            if (nextOpeningSqBracketIndex > 0) {
                // variable is used as a potential array ?
                if (!(varSchema instanceof ArrayMqlSchema)) {
                    throw new MqlSchemaException(
                            Messages.getMessage("MqlSchema.incompatibleVarPathAndSchema",
                                    varName, MqlSchema.SchemaType.ARRAY));
                }
                varSchema = getItemOrValueSchema(varSchema, variable);
            }
            return varSchema;
        }
        // Unknown names fall back to a choice of the base primitive types instead of raising an
        // error.
        return MqlSchemaConstants.CHOICE_OF_BASE_PRIMITIVES;
    }

    protected MqlSchema getItemOrValueSchema(MqlSchema arraySchema, String arrayPath) {
        MqlSchema schema = arraySchema;
        String path = arrayPath;
        // Descends one item or value level for each "[" found, cutting the path after it. For
        // "$a[0][1]": the "[" at index 2 gives the first descent and leaves "0][1]"; the "[" at
        // index 2 again gives the second descent and leaves "1]"; with no "[" left, the loop
        // stops. It also stops early once the schema becomes null.
        for (int nextOpeningSqBracketIndex = path
                .indexOf("["); nextOpeningSqBracketIndex > 0
                        && schema != null; nextOpeningSqBracketIndex = path.indexOf("[")) {
            schema = MqlSchemaUtils.getItemOrValueSchema(schema);
            path = path.substring(nextOpeningSqBracketIndex + 1);
        }
        return schema;
    }

    @Override
    public ExprLangFunction getFunction(String functionName) {
        // Returns null for a name the function table does not define.
        if (functions.isDefinedFunction(functionName)) {
            return functions.getFunction(functionName);
        } else {
            return null;
        }
    }

    @Override
    public boolean isAggregationFunction(ELNode functionNode) {
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                return ((QueryLangFunction) function).isAggregation(argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return false;
    }

    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode functionNode) {
        QueryLangFunction.FunctionType funcType = null;
        String functionName = functionNode.getImage();
        if (functions.isDefinedFunction(functionName)) {
            funcType = QueryLangFunction.FunctionType.STANDARD;
            ExprLangFunction function = functions.getFunction(functionName);
            if (function instanceof QueryLangFunction) {
                List<ELNode> argNodes = functionNode.getChildren();
                funcType = ((QueryLangFunction) function).getFunctionType(argNodes.toArray(new ELNode[argNodes.size()]));
            }
        }
        return funcType;
    }

    private boolean isVariable(String path) {
        // "$total" is a variable; "$rec.total" and "total" are not.
        return path.startsWith("$") && path.indexOf(".") < 0;
    }

    /**
     * The path store the expression interpreter reads from: variables come from the internal
     * store, and every other path comes from the current datum.
     */
    public class InterpreterStore implements MqlPathStore {

        private HPathStore internalStore;

        /**
         * Updated only through setDatumForEval, so it always follows the top of datumStack.
         */
        private MqlDatum datum;

        public InterpreterStore(HPathStore internalStore) {
            this.internalStore = initInternalStore(internalStore);
        }

        private HPathStore initInternalStore(HPathStore internalStore) {
            // A null store is replaced by a DselHPathStore, so internalStore is never null.
            return internalStore == null ? new DselHPathStore() : internalStore;
        }

        public void setDatum(MqlDatum datum) {
            this.datum = datum;
        }

        @Override
        public Object put(String path, Object value) {
            // Only variable names can be written; datum paths are read-only through this store.
            if (!isVariable(path)) {
                throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.storeVariable"));
            }
            return internalStore.put(path, value);
        }

        protected HPathStore getInternalStore() {
            return internalStore;
        }

        /**
         * Reads the internal store directly and skips the datum lookup.
         */
        public Object internalGet(String path) {
            return internalStore.get(path);
        }

        @Override
        public boolean contains(String path) {
            return internalStore.contains(path);
        }

        @Override
        public Object get(String path) {
            return get(path, null);
        }

        @Override
        public Object get(String path, MqlSchema schema) throws HPathStoreException {
            try {
                if (isVariable(path) && internalStore.contains(path)) {
                    return internalStore.get(path);
                }
                if (datum != null) {
                    Object value = null;
                    try {
                        value = datum.get(path);
                    } catch (MissingValueException e) {
                        // a missing field is reported as the missing datum marker
                        return MissingDatum.VALUE;
                    }
                    return getDatumConfig().getDatumAdapter().adaptToMql(value, schema);
                } else {
                    throw new MqlInterpreterException(Messages.getMessage("MqlInterpreterContext.nullDatum", path));
                }
            } catch (MqlUnknownPathException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new HPathStoreException(e.getMessage(), e);
            }
        }

        @Override
        public Object remove(String key) {
            return internalStore.remove(key);
        }

        @Override
        public void clear() {
            internalStore.clear();
        }

        @Override
        public void mark() {
            // Marking and resetting act on the internal store only, which means on variables and
            // never on the datum.
            internalStore.mark();
        }

        @Override
        public void reset() {
            internalStore.reset();
        }
    }

    @Override
    public void setGlobalVariable(String varName, Object value) {
        // No schema provided so create a variable schema based on the java type
        if (!userVariables.containsKey(varName)) {
            ELNode elNode = toGlobalVariableLiteral(value);
            if (elNode == null) {
                return;
            }
            registerUserVariable(varName, elNode, false);
        }
        storeGlobalVariable(varName, value);
    }

    private ELNode toGlobalVariableLiteral(Object value) {
        // A String is escaped and wrapped in single quotes, and an Integer becomes an integer
        // literal. Every other type, including Long and Double, yields null.
        if (value instanceof String) {
            String escaped = DslEscapeUtils.escape((String) value);
            return new ELNode(ELNodeType.STRING_LITERAL, "'" + escaped + "'");
        }
        if (value instanceof Integer) {
            return new ELNode(ELNodeType.INTEGER_LITERAL, Integer.toString((Integer) value));
        }
        return null;
    }

    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception) {
        return addStatusItem(severityLevel, message, range, elementPath, exception, false);
    }

    protected boolean addStatusItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
            DSLException exception, boolean force) {
        boolean added = false;
        // Adds the item when forced, when the limit is zero or less, or while the status holds
        // fewer items than the limit. With a limit of 50 and 50 items already present, an unforced
        // item is dropped and the reached flag is set.
        if (force || execStatusLimitSize <= 0 || executionStatus.getSize() < execStatusLimitSize) {
            executionStatus.addItem(severityLevel, message, range, elementPath, exception);
            added = true;
        }
        if (!added) {
            execStatusLimitSizeReached = true;
        }
        return added;
    }

    @Override
    public void logException(DSLException e) {
        String elementPath = elementStack.isEmpty() ? null : buildElementPath();
        e.setElementPath(elementPath);
        // Fatal items are forced past the cap, so they are always recorded before the threshold
        // check.
        addStatusItem(e.getSeverityLevel(), e.getMessage(), e.getRange(), elementPath, e, e.getSeverityLevel().isFatal());
        // Rethrows as MqlInterpreterException when the severity is at or above the threshold, so
        // evalExpr callers see the exception instead of a fallback value.
        if (e.getSeverityLevel().isGreaterOrEqualsTo(getSeverityThreshold())) {
            throw new MqlInterpreterException(e.getMessage(), e, e.getDslContent(), e.getRange());
        }
    }

    private String buildElementPath() {
        // With outputName "out" and the elements "customer" then "address" entered, the result is
        // "out.customer.address"; Stack iterates from bottom to top, so the names keep their entry
        // order.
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

    @Override
    public void enterOutputElement(String elementName) {
        // Each call must be balanced by exitOutputElement, otherwise later element paths keep the
        // stale name.
        elementStack.push(elementName);
    }

    @Override
    public void exitOutputElement() {
        // Exiting with no element entered is treated as fatal, because it means enter and exit
        // calls are unbalanced.
        if (elementStack.isEmpty()) {
            MqlInterpreterException e = new MqlInterpreterException(
                    Messages.getMessage("MqlInterpreterContext.outputElementStackEmpty"));
            e.setFatal();
            throw e;
        }
        elementStack.pop();
    }

    @Override
    public void info(String message, boolean force) {
        // Informational and warning items respect the cap unless forced, carry no element path and
        // never trigger the threshold check.
        addStatusItem(SeverityLevel.INFO, message, null, null, null, force);
    }

    @Override
    public void warn(String message, Range range, boolean force) {
        addStatusItem(SeverityLevel.WARN, message, range, null, null, force);
    }

    @Override
    public void fatal(DSLException exception) {
        // Raising the level to FATAL makes the item bypass the cap, and with the default threshold
        // logException then throws.
        exception.updateSeverityLevel(SeverityLevel.FATAL);
        logException(exception);
    }

    @Override
    public void setProgressMonitor(ProgressMonitor pm) {
        progressMonitor = pm;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    @Override
    public void setSeverityThreshold(SeverityLevel threshold) {
        severityThreshold = threshold;
    }

    @Override
    public SeverityLevel getSeverityThreshold() {
        return severityThreshold;
    }

    @Override
    public void setExecutionStatusLimitSize(int limit) {
        execStatusLimitSize = limit;
    }

    @Override
    public int getExecutionStatusLimitSize() {
        return execStatusLimitSize;
    }

    @Override
    public boolean executionStatusLimitSizeHasBeenReached() {
        return execStatusLimitSizeReached;
    }

    @Override
    public MqlExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    @Override
    public void clearExecutionStatus() {
        // Also resets the reached flag, so the cap starts counting again from an empty status.
        executionStatus.clear();
        execStatusLimitSizeReached = false;
    }

    @Override
    public FastPathCache getFastPathCache() {
        // Created on the first call and reused for the lifetime of this context.
        if(fastPathCache == null) {
            this.fastPathCache = new FastPathCache();
        }
        return fastPathCache;
    }

}
