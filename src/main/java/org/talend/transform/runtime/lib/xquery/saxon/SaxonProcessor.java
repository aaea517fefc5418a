/*
 * Wraps a Saxon s9api Processor so that an XQuery is compiled once and then evaluated over SAX
 * events from a SourceXMLReader, with results streamed to a caller's ContentHandler. The
 * constructor builds the processor through createProcessor and createConfig. compile stores the
 * executable in _exec, and run requires it, throwing if none exists. Each run loads a fresh
 * evaluator and feeds it through a StreamingHandler. sequenceToList and valueToString turn Saxon
 * result values into plain Java lists and strings.
 */
package org.talend.transform.runtime.lib.xquery.saxon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.trace.TimingTraceListener;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.runtime.lib.xquery.XQueryCompileException;
import org.talend.transform.runtime.lib.xquery.XQueryProcessor;
import org.talend.transform.runtime.lib.xquery.XQueryRunException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Saxon XQuery implementation.
 */
public class SaxonProcessor implements XQueryProcessor
{

  /**
   * Shared by every compile and run on this instance; run also takes its pipeline configuration
   * from this processor's configuration.
   */
  private final Processor _proc;
  /**
   * Null until a compile succeeds, and replaced by each later compile, so run always evaluates the
   * most recently compiled query.
   */
  private XQueryExecutable _exec;

  /**
   * Constructor.
   */
  public SaxonProcessor()
  {
    // create the Saxon processor
    _proc = createProcessor();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void compile(String xquery) throws XQueryCompileException
  {
    // A null listener keeps the compiler's default error reporting.
    compile(xquery, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void compile(String xquery, ErrorListener listener) throws XQueryCompileException
  {
    // compile the query
    _exec = compile(_proc, xquery, listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void run(SourceXMLReader reader, ContentHandler contentHandler) throws XQueryRunException
  {
    // Guards against run being called before any successful compile.
    if (_exec == null)
    {
      throw new XQueryRunException("You must compile an XQuery before you can invoke this method");
    }
    try
    {
      // evaluate the query and stream the results to the handler
      XQueryEvaluator qe = _exec.load();

      // The pipeline comes from the same configuration that compiled the query, so both share its
      // name pool and settings.
      PipelineConfiguration pipe = _proc.getUnderlyingConfiguration().makePipelineConfiguration();
      StreamingHandler streamingHandler = new StreamingHandler(pipe, qe, contentHandler);
      // The handler must be installed before parse, because parsing produces the SAX events that
      // drive the evaluator.
      reader.setContentHandler(streamingHandler);
      reader.parse();
    }
    catch(SAXException | IOException e)
    {
      // Parser and I/O failures both surface as a single XQueryRunException.
      throw new XQueryRunException(e);
    }
  }

  /**
   * Create the Saxon processor.
   *
   * @return the Saxon processor
   */
  public static Processor createProcessor()
  {
    Configuration config = createConfig();
    return new Processor(config);
  }

  /**
   * Create the processor configuration.
   *
   * @return the processor configuration
   */
  private static Configuration createConfig()
  {
    Configuration config = new Configuration();
    // Line numbering lets compile and runtime errors report source positions; each configuration
    // gets its own NamePool.
    ActivateSaxon.activate(config);
    config.setLineNumbering(true);
    config.setNamePool(new NamePool());
    // Only applied when the property is set; Boolean.valueOf treats any value other than "true",
    // in any case, as false.
    if(System.getProperty("TDM_XQUERY_EAGER_EVALUATION") != null) {
      config.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation", Boolean.valueOf(System.getProperty("TDM_XQUERY_EAGER_EVALUATION")));
    }
    // Only the presence of the property matters here, not its value.
    if(System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
      config.setConfigurationProperty("http://saxon.sf.net/feature/traceListener", new TimingTraceListener());
    }
    // The loader ignores the ClassLoader argument. It tries the loader that loaded this class
    // first, then the thread context loader, and returns null if neither finds the class.
    config.setDynamicLoader(new DynamicLoader()
    {
      @Override
      public Class<?> getClass(String className, Logger logger, ClassLoader loader) throws XPathException
      {
        // First load can come from the core component
        Class<?> clazz = SaxonProcessor.loadClass(className, getClass().getClassLoader());
        if(clazz == null) {
          // Second load can come from the user jar file
          clazz = SaxonProcessor.loadClass(className, Thread.currentThread().getContextClassLoader());
        }
        return clazz;
      }
    });
    return config;
  }

  /**
   * Compile the query.
   * @param proc Saxon processor
   * @param xquery the XQuery
   * @param listener the error listener
   * @return the executable form of the query
   */
  public static XQueryExecutable compile(Processor proc, String xquery, ErrorListener listener)
  {
    try
    {
      // compile the query
      XQueryCompiler comp = proc.newXQueryCompiler();
      // Without a listener, the compiler keeps its default error handling.
      if(listener != null)
      {
        comp.setErrorListener(listener);
      }
      return comp.compile(xquery);
    }
    catch(SaxonApiException e)
    {
      // The method declares no checked exceptions, so compile errors propagate as the unchecked
      // XQueryCompileException.
      throw new XQueryCompileException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Object> sequenceToList(Object sequenceOfValues)
  {
    List<Object> arrayList = new ArrayList<>();

    try {
      SequenceIterator it = null;
      // A single Item is iterated as a one-item sequence; any other type is rejected.
      if (sequenceOfValues instanceof Item) {
        it = ((Item) sequenceOfValues).iterate();
      } else if (sequenceOfValues instanceof Sequence) {
        it = ((Sequence) sequenceOfValues).iterate();
      } else {
        throw new XQueryRunException("Unexpected object in sequenceToList: "+sequenceOfValues);
      }

      Object value;
      // The iterator returns null when the sequence is exhausted, so an empty sequence yields an
      // empty list.
      while ((value = it.next()) != null)
      {
        arrayList.add(value);
      }
    } catch (UncheckedXPathException ex) {
      throw new XQueryRunException(ex);
    }

    return arrayList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String valueToString(Object obj)
  {
    // A node yields its string value, meaning its text content, rather than toString; null yields
    // the literal text "null".
    if (obj instanceof NodeInfo)
    {
      return ((NodeInfo)obj).getStringValue();
    }
    else if (obj != null)
    {
      return obj.toString();
    }
    return "null";
  }

  /**
   * Returns null instead of throwing, so the dynamic loader can fall back to a second class
   * loader.
   */
  private static Class<?> loadClass(String clazz, ClassLoader loader)
  {
    try
    {
      return loader.loadClass(clazz);
    }
    catch(ClassNotFoundException e)
    {
      return null;
    }
  }
}
