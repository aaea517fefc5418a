/*
 * Gives XQueryProcessorProvider, through the service registration, a new SaxonProcessor for each
 * create call.
 */
package org.talend.transform.runtime.lib.xquery.saxon;

import org.talend.transform.runtime.lib.xquery.XQueryProcessor;
import org.talend.transform.runtime.lib.xquery.XQueryProcessorFactory;

/**
 * Creates Saxon XQuery processors. Registered in
 * META-INF/services/org.talend.transform.runtime.lib.xquery.XQueryProcessorFactory.
 */
public class SaxonProcessorFactory implements XQueryProcessorFactory
{
  /**
   * {@inheritDoc}
   */
  @Override
  public XQueryProcessor create()
  {
    // A new instance every time, so a compiled query stays with the executor that compiled it.
    return new SaxonProcessor();
  }
}
