package org.talend.transform.runtime.lib.xquery;

/**
 * Thrown when an XQuery does not compile.
 */
public class XQueryCompileException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public XQueryCompileException(String message)
  {
    super(message);
  }

  public XQueryCompileException(Throwable cause)
  {
    super(cause);
  }
}
