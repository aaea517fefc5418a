package org.talend.transform.runtime.lib.xquery.saxon;

import net.sf.saxon.Configuration;

/**
 * Licence activation point of the Saxon configuration.
 * <p>
 * The licensed Saxon editions activate their licence on the configuration here. This build runs
 * on Saxon-HE, which needs no licence: activate holds no key, reads none, and turns on nothing
 * that Saxon-HE does not give. Features of the licensed editions only (such as reflexive
 * {@code java:} extension calls from a query) are not available.
 */
public final class ActivateSaxon
{

  private ActivateSaxon()
  {
  }

  /**
   * Does nothing on Saxon-HE (see the class comment).
   *
   * @param config the configuration to activate
   */
  public static void activate(Configuration config)
  {
    // Saxon-HE has no licence to activate.
  }
}
