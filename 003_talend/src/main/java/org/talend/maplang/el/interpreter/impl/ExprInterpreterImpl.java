/*
 * Evaluates an expression-language string, or an ELNode tree given directly, against an
 * ExprLangContext. The constructor first fills in whatever the context lacks: a store, a class
 * loader and a function map. It then takes the visitor and the error message provider from the
 * configuration, falling back to the default implementations when the configuration supplies none.
 * The string is parsed lazily on the first evaluation and the tree is cached, so repeated
 * evaluations reuse one parse. Every eval method walks the tree with the same visitor and converts
 * the resulting ExprValue. Stored variables live in the context's store and persist between
 * evaluations.
 */
package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterConfiguration;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathStore;

public class ExprInterpreterImpl implements ExprInterpreter {

    private static final Logger LOG = LoggerFactory.getLogger(ExprInterpreterImpl.class);

    private String _input;

    private ELNode _model = null;

    private ExprEvalVisitor _visitor = null;

    private final ExprLangContext _context;

    public ExprInterpreterImpl(ExprLangContext context) {
        this(context, null);
    }

    public ExprInterpreterImpl(ExprLangContext context, ExprInterpreterConfiguration configuration) {
        // Runs before the visitor is built; initContext fills and returns the very object it is
        // given, so the visitor, built from the parameter, shares the filled context.
        _context = initContext(context);
        _visitor = initVisitor(context, configuration);
        _visitor.setErrorMessageProvider(initErrorMessageProvider(context, configuration));
    }

    private ExprEvalVisitor initVisitor(final ExprLangContext context, final ExprInterpreterConfiguration configuration) {
        ExprEvalVisitor visitor = null;
        if (configuration != null) {
            visitor = configuration.getVisitor(context);
        }
        if (visitor == null) {
            visitor = new ExprEvalVisitorImpl(context);
        }
        return visitor;
    }

    private InterpreterErrorMessageProvider initErrorMessageProvider(final ExprLangContext context,
            final ExprInterpreterConfiguration configuration) {
        InterpreterErrorMessageProvider errorMessageProvider = null;
        if (configuration != null) {
            errorMessageProvider = configuration.getErrorMessageProvider(context);
        }
        if (errorMessageProvider == null) {
            errorMessageProvider = new DefaultInterpreterErrorMessageProvider();
        }
        return errorMessageProvider;
    }

    @Override
    public ExprInterpreter setExpression(final String expression) {
        // Clearing the cached tree makes the next evaluation parse the new string instead of
        // reusing the previous expression's tree.
        _input = expression;
        _model = null;
        return this;
    }

    @Override
    public ExprInterpreter setModel(final ELNode model) {
        // With the string dropped, setModel(null) leaves nothing to parse, so the next evaluation
        // throws the NoExpression error.
        _input = null;
        _model = model;
        return this;
    }

    @Override
    public ExprInterpreter storeValue(final String key, final Object value) {
        // Values go into the context's store, which is shared with anything else holding the same
        // context, and stay there until removeValue.
        getStore().put(key, value);
        return this;
    }

    @Override
    public ExprInterpreter storeValues(final Map<String, Object> values) {
        // Entries are put one at a time, so a failure on one entry leaves the earlier ones stored.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            getStore().put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    @Override
    public Object eval() {
        // Returns the raw value; each typed variant below differs only in the conversion it calls
        // on the same ExprValue.
        return evalAsExprValue().getValue();
    }

    @Override
    public Boolean evalAsBoolean() {
        return evalAsExprValue().booleanValue();
    }

    @Override
    public Integer evalAsInteger() {
        return evalAsExprValue().intValue();
    }

    @Override
    public Double evalAsDouble() {
        return evalAsExprValue().doubleValue();
    }

    @Override
    public Float evalAsFloat() {
        return evalAsExprValue().floatValue();
    }

    @Override
    public Long evalAsLong() {
        return evalAsExprValue().longValue();
    }

    @Override
    public String evalAsString() {
        return evalAsExprValue().stringValue();
    }

    @Override
    public BigDecimal evalAsBigDecimal() {
        return evalAsExprValue().bigDecimalValue();
    }

    @Override
    public byte[] evalAsBytes() {
        return evalAsExprValue().bytesValue();
    }

    @Override
    public OffsetDateTime evalAsDateTime() {
        return evalAsExprValue().dateTimeValue();
    }

    @Override
    public LocalDate evalAsDate() {
        return evalAsExprValue().dateValue();
    }

    @Override
    public LocalTime evalAsTime() {
        return evalAsExprValue().timeValue();
    }

    private ELNode buildModel() {
        if (_input == null) {
            throw new ExprInterpreterException(Messages.getMessage("ExprInterpreterImpl.NoExpression"));
        }
        ExprParser parser = new ExprParser();
        // A fresh function table and operator set are built on the context for each parse, so they
        // read the context's function map as it is at parse time.
        parser.setDslFunctions(getDslFunctions());
        parser.setCustomOperators(getCustomOperators());
        try {
            return parser.parse(_input);
        } catch (ExprLangException e) {
            // Parse errors are rethrown as the interpreter's exception type, carrying only the
            // parser's message.
            throw new ExprInterpreterException(e.getMessage());
        }
    }

    private DSLFunctions getDslFunctions() {
        return new ExprLangFunctions(getContext());
    }

    private CustomOperators getCustomOperators() {
        return new CustomOperatorsImpl(getContext());
    }

    private ELNode getModel() {
        // The tree is built once and reused by every later evaluation until setExpression or
        // setModel resets it.
        if (_model == null) {
            _model = buildModel();
        }
        return _model;
    }

    public ExprValue evalAsExprValue() {
        ELNode model = getModel();

        // The guard avoids building the toString text of the tree and of the result when tracing
        // is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Evaluate EL expression: " + model.toString());
        }

        // The same visitor instance, with the error message provider set in the constructor,
        // serves every evaluation.
        ExprValue result = model.accept(_visitor);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Evaluation result: " + result.toString());
        }

        return result;
    }

    @Override
    public ExprInterpreter removeValue(final String key) {
        getStore().remove(key);
        return this;
    }

    @Override
    public ExprLangContext getContext() {
        return _context;
    }

    private HPathStore getStore() {
        return _context.getStore();
    }

    public static ExprLangContext initContext(final ExprLangContext context) {
        // Only missing pieces are filled in, so a store, class loader or function map already set
        // on the context is kept.
        if (context.getStore() == null) {
            context.setStore(new DselHPathStore());
        }
        if (context.getJavaClassLoader() == null) {
            // Uses the calling thread's context class loader at the time of construction.
            context.setJavaClassLoader(Thread.currentThread().getContextClassLoader());
        }
        if (context.getFunctions() == null) {
            context.setFunctions(loadFunctions(context));
        }
        return context;
    }

    private static Map<String, ExprLangFunction> loadFunctions(final ExprLangContext context) {
        // Keys are lower-cased names, and ExprLangFunctions lower-cases names before looking them
        // up, which makes function names case-insensitive.
        Map<String, ExprLangFunction> functions = new ConcurrentHashMap<>();
        // Built-in services load first and extension services afterwards, so an extension function
        // whose lower-cased name matches a built-in one replaces it.
        loadFunctions(functions, ExprLangFunction.class.getClassLoader());
        if (context.getExtensionsClassLoader() != null) {
            loadFunctions(functions, context.getExtensionsClassLoader());
        }
        return functions;
    }

    private static void loadFunctions(final Map<String, ExprLangFunction> functions, final ClassLoader cl) {
        ServiceLoader<ExprLangFunction> loader = ServiceLoader.load(ExprLangFunction.class, cl);
        Iterator<ExprLangFunction> funcIter = loader.iterator();
        while (funcIter.hasNext()) {
            ExprLangFunction function = funcIter.next();
            // Within one class loader, a later provider with the same lower-cased name overwrites
            // an earlier one.
            functions.put(function.getName().toLowerCase(), function);
        }
    }

}
