package org.talend.transform.io.flat.antlr;

import java.io.IOException;

/**
 * Anything that goes wrong while reading the character stream of a scanner.
 */
public class CharStreamException extends IOException {

  private static final long serialVersionUID = 1L;

  public CharStreamException(String s) {
    super(s);
  }

  public CharStreamException(Throwable cause) {
    super(cause);
  }
}
