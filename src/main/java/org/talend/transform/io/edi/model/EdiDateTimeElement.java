package org.talend.transform.io.edi.model;

/**
 * A date-time element (Avro logical type timestamp-millis).
 */
public class EdiDateTimeElement extends EdiSimpleElement {

  /**
   * EDI date-time layouts, told apart by their length.
   */
  public enum DateTimeFormat {
    CCYYMMDDHHMM(12), CCYYMMDDHHMMSS(14);

    private final int _length;

    DateTimeFormat(int length) {
      _length = length;
    }

    public int getLength() {
      return _length;
    }

    /**
     * The layout of the given length; throws IllegalArgumentException for any other length.
     */
    public static DateTimeFormat from(int length) {
      for (DateTimeFormat f : values()) {
        if (f._length == length) {
          return f;
        }
      }
      throw new IllegalArgumentException("No date-time format of length " + length); //$NON-NLS-1$
    }

    public static DateTimeFormat getDefault() {
      return CCYYMMDDHHMM;
    }
  }

  public EdiDateTimeElement(String name, int pos, String identifyingPath, int sequenceId, int minOccurs,
      int maxOccurs) {
    super(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
  }
}
