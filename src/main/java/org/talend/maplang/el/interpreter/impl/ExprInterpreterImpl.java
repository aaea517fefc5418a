/*
 * Evaluates an expression-language expression against a shared context. The constructor fills any
 * missing parts of that context: the value store, the class loader, the function table and the
 * value factory. Callers then supply either source text or a prebuilt node tree. Each evaluation
 * parses the text once, walks the tree with a visitor to get an ExprValue, and converts that value
 * to the requested Java type. Stored values live in the context's HPath store, so later
 * evaluations can read them without parsing again.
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
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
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

  /**
   * Cached parse result; null means the current text must be parsed on the next evaluation.
   */
  private ELNode _model = null;

  /**
   * Created on the first evaluation and reused afterwards, even after the expression or model is
   * replaced.
   */
  private ExprEvalVisitor _visitor = null;

  private final ExprLangContext _context;

  public ExprInterpreterImpl(ExprLangContext context) {
    _context = initContext(context);
  }

  /**
   * The error message provider is attached only here, when the visitor is first built, so it is
   * set once per interpreter.
   */
  protected ExprEvalVisitor getExprEvalVisitor() {
    if (_visitor == null) {
      _visitor = createExprEvalVisitor(_context);
      _visitor.setErrorMessageProvider(createErrorMessageProvider(_context));
    }
    return _visitor;
  }

  /**
   * Hook for subclasses that need a different visitor; it is called at most once per instance,
   * through getExprEvalVisitor.
   */
  protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
    return new ExprEvalVisitorImpl(context);
  }

  /**
   * The context argument is unused by this default, but subclass overrides receive it.
   */
  protected InterpreterErrorMessageProvider createErrorMessageProvider(ExprLangContext context) {
    return new DefaultInterpreterErrorMessageProvider();
  }

  @Override
  public ExprInterpreter setExpression(String expression) {
    _input = expression;
    // Clearing the cached tree makes getModel parse the new text on the next evaluation.
    _model = null;
    return this;
  }

  @Override
  public ExprInterpreter setModel(ELNode model) {
    // With the text cleared, calling setModel(null) makes the next evaluation throw the
    // no-expression error from buildModel.
    _input = null;
    _model = model;
    return this;
  }

  @Override
  public ExprInterpreter storeValue(final String key, final Object value) {
    getStore().put(key, value);
    return this;
  }

  @Override
  public ExprInterpreter storeValues(final Map<String, Object> values) {
    for (final Map.Entry<String, Object> entry : values.entrySet()) {
      getStore().put(entry.getKey(), entry.getValue());
    }

    return this;
  }

  @Override
  public Object eval() {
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

  /**
   * Reached only when no tree is cached; it throws when neither text nor a model has been
   * supplied.
   */
  private ELNode buildModel() {
    if (_input == null) {
      throw new ExprInterpreterException(Messages.getMessage("ExprInterpreterImpl.NoExpression"));
    }

    // A fresh parser is built on each parse, and its function and operator lookup are bound to
    // this interpreter's context.
    final ExprParser parser = new ExprParser();
    parser.setDslFunctions(getDslFunctions());
    parser.setCustomOperators(getCustomOperators());

    try {
      return parser.parse(_input);
    } catch (final ExprLangException e) {
      // Transform parsing exception checked into runtime exception
      throw new ExprInterpreterException(e.getMessage(), e);
    }
  }

  private DSLFunctions getDslFunctions() {
    return new ExprLangFunctions(getContext());
  }

  private CustomOperators getCustomOperators() {
    return new CustomOperatorsImpl(getContext());
  }

  private ELNode getModel() {
    if (_model == null) {
      _model = buildModel();
    }
    return _model;
  }

  /**
   * Every evalAs method goes through here, so each conversion uses the same cached tree and the
   * same visitor.
   */
  public ExprValue evalAsExprValue() {

    final ELNode model = getModel();

    // The isTraceEnabled guard avoids building the toString text of the tree and the result when
    // tracing is off.
    if (LOG.isTraceEnabled()) {
      LOG.trace("Evaluate EL expression: " + model.toString());
    }

    final ExprValue result = model.accept(getExprEvalVisitor());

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

  /**
   * Public and static so that other code can prepare a context in the same way. Only null parts
   * are filled, existing ones are kept, and the same context object is changed in place and
   * returned.
   */
  public static ExprLangContext initContext(ExprLangContext context) {
    if (context.getStore() == null) {
      context.setStore(new DselHPathStore());
    }

    if (context.getJavaClassLoader() == null) {
      // Uses the class loader of the thread that constructs the interpreter, not of the thread
      // that later evaluates.
      context.setJavaClassLoader(Thread.currentThread().getContextClassLoader());
    }

    if (context.getFunctions() == null) {
      context.setFunctions(loadFunctions(context));
    }

    if (context.getExprValueFactory() == null) {
      context.setExprValueFactory(new ExprValueFactoryImpl());
    }

    return context;
  }

  private static Map<String, ExprLangFunction> loadFunctions(final ExprLangContext context) {

    // Functions from the interpreter's own class loader are loaded first.
    final Map<String, ExprLangFunction> functions = new ConcurrentHashMap<String, ExprLangFunction>();
    loadFunctions(functions, ExprLangFunction.class.getClassLoader());

    // Extension functions load second, so one whose lowercased name matches a built-in function
    // replaces that built-in entry.
    if (context.getExtensionsClassLoader() != null) {
      loadFunctions(functions, context.getExtensionsClassLoader());
    }

    return functions;

  }

  private static void loadFunctions(final Map<String, ExprLangFunction> functions, final ClassLoader cl) {

    final ServiceLoader<ExprLangFunction> loader = ServiceLoader.load(ExprLangFunction.class,
        cl);
    final Iterator<ExprLangFunction> funcIter = loader.iterator();

    while (funcIter.hasNext()) {
      final ExprLangFunction function = funcIter.next();
      // Keys are lowercased, so names such as "Upper" and "UPPER" share one entry and the function
      // loaded last wins.
      functions.put(function.getName().toLowerCase(), function);
    }

  }

}
