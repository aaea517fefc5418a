package org.talend.transform.runtime.lib.xquery;

/**
 * Thrown when a compiled XQuery cannot be run: the input cannot be read or the query fails.
 */
public class XQueryRunException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public XQueryRunException(String message)
  {
    super(message);
  }

  public XQueryRunException(Throwable cause)
  {
    super(cause);
  }
}
