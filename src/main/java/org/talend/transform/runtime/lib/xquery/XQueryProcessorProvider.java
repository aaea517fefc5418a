package org.talend.transform.runtime.lib.xquery;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Provides access to available XQueryProcessor implementations.
 */
public class XQueryProcessorProvider
{
  /**
   * Singleton instance.
   */
  private static XQueryProcessorProvider _service = null;

  /**
   * XQueryProcessorFactory service loader.
   */
  private final ServiceLoader<XQueryProcessorFactory> _loader = ServiceLoader.load(XQueryProcessorFactory.class, XQueryProcessorProvider.class.getClassLoader());

  /**
   * Get the first available XQueryProcessorFactory.
   *
   * @return the first available XQueryProcessorFactory.
   */
  private static synchronized XQueryProcessorFactory getFactory ()
  {
    // The provider is created lazily on first use; the class-level lock of this synchronized
    // method keeps it to one instance.
    if (_service == null)
    {
      _service = new XQueryProcessorProvider();
    }
    // The loader caches factories it has already found, so later calls reuse them and return the
    // same first factory.
    Iterator<XQueryProcessorFactory> processorFactories = _service._loader.iterator();
    // Only the first factory in class path order is used, and this throws NoSuchElementException
    // when no factory is registered.
    return processorFactories.next();
  }

  /**
   * Create an instance of the XQueryProcessor implementation
   *
   * @return an instance of the XQueryProcessor implementation
   */
  public static synchronized XQueryProcessor create()
  {
    return getFactory().create();
  }

  private XQueryProcessorProvider() {}
}
