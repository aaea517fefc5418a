package org.talend.transform.io.edi.model;

/**
 * A date element (Avro logical type date), read and written as an ISO date.
 */
public class EdiDateElement extends EdiSimpleElement {

  /**
   * EDI date layouts, told apart by their length.
   */
  public enum DateFormat {
    CCYYMMDD(8), YYMMDD(6);

    private final int _length;

    DateFormat(int length) {
      _length = length;
    }

    public int getLength() {
      return _length;
    }

    /**
     * The layout of the given length; throws IllegalArgumentException for any other length.
     */
    public static DateFormat from(int length) {
      for (DateFormat f : values()) {
        if (f._length == length) {
          return f;
        }
      }
      throw new IllegalArgumentException("No date format of length " + length); //$NON-NLS-1$
    }

    public static DateFormat getDefault() {
      return CCYYMMDD;
    }
  }

  public EdiDateElement(String name, int pos, String identifyingPath, int sequenceId, int minOccurs, int maxOccurs) {
    super(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
  }
}
