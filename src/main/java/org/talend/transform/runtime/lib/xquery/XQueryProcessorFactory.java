package org.talend.transform.runtime.lib.xquery;

/**
 * Creates XQueryProcessor instances. Implementations are found by XQueryProcessorProvider through
 * java.util.ServiceLoader (META-INF/services/org.talend.transform.runtime.lib.xquery.XQueryProcessorFactory).
 */
public interface XQueryProcessorFactory
{
  /**
   * Create a new processor.
   *
   * @return a new XQueryProcessor
   */
  XQueryProcessor create();
}
