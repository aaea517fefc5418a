package org.talend.transform.runtime.lib.xquery.saxon;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.tiny.TinyBuilder;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * SAX handler that runs a loaded query on the document it receives.
 * <p>
 * The SAX events of the input are built into a Saxon tree. At the end of the document the tree
 * becomes the context item of the query (so the query reaches the input as "." or "/"), and the
 * query result is sent as SAX events to the content handler.
 */
public class StreamingHandler extends ReceivingContentHandler
{

  private final TinyBuilder _builder;
  private final XQueryEvaluator _evaluator;
  private final ContentHandler _contentHandler;

  /**
   * Constructor.
   *
   * @param pipe the pipeline configuration of the processor that compiled the query
   * @param evaluator the loaded query
   * @param contentHandler receives the query result
   */
  public StreamingHandler(PipelineConfiguration pipe, XQueryEvaluator evaluator, ContentHandler contentHandler)
  {
    _builder = new TinyBuilder(pipe);
    _evaluator = evaluator;
    _contentHandler = contentHandler;
    setPipelineConfiguration(pipe);
    setReceiver(_builder);
  }

  /**
   * Ends the input tree, then evaluates the query on it into the content handler.
   */
  @Override
  public void endDocument() throws SAXException
  {
    super.endDocument();
    try
    {
      _evaluator.setContextItem(new XdmNode(_builder.getCurrentRoot()));
      _evaluator.run(new SAXDestination(_contentHandler));
    }
    catch(SaxonApiException e)
    {
      throw new SAXException(e);
    }
  }
}
