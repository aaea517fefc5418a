package org.talend.transform.io.flat.antlr;

/**
 * A growable character buffer holding the text matched by a scanner. Unlike StringBuffer, the
 * underlying array is handed out by {@link #getBuffer()}.
 */
public class ANTLRStringBuffer {

  protected char[] buffer = new char[50];

  protected int length = 0;

  public final void append(char c) {
    if (length >= buffer.length) {
      char[] newBuffer = new char[buffer.length * 2];
      System.arraycopy(buffer, 0, newBuffer, 0, length);
      buffer = newBuffer;
    }
    buffer[length++] = c;
  }

  public final void append(String s) {
    for (int i = 0; i < s.length(); i++) {
      append(s.charAt(i));
    }
  }

  public final char charAt(int index) {
    return buffer[index];
  }

  /**
   * The underlying array; only the first {@link #length()} characters are text.
   */
  public final char[] getBuffer() {
    return buffer;
  }

  public final int length() {
    return length;
  }

  /**
   * Only shortening is supported; a larger value leaves the length unchanged.
   */
  public final void setLength(int newLength) {
    if (newLength < length) {
      length = newLength;
    }
  }

  @Override
  public String toString() {
    return new String(buffer, 0, length);
  }
}
