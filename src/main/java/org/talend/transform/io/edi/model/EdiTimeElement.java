package org.talend.transform.io.edi.model;

/**
 * A time element (Avro logical type time-millis).
 */
public class EdiTimeElement extends EdiSimpleElement {

  /**
   * EDI time layouts, told apart by their length.
   */
  public enum TimeFormat {
    HHMM(4), HHMMSS(6), HHMMSSDD(8);

    private final int _length;

    TimeFormat(int length) {
      _length = length;
    }

    public int getLength() {
      return _length;
    }

    /**
     * The layout of the given length: up to 4 characters HHMM, 5 or 6 HHMMSS, more HHMMSSDD.
     */
    public static TimeFormat from(int length) {
      if (length <= 4) {
        return HHMM;
      }
      if (length <= 6) {
        return HHMMSS;
      }
      return HHMMSSDD;
    }

    public static TimeFormat getDefault() {
      return HHMM;
    }
  }

  public EdiTimeElement(String name, int pos, String identifyingPath, int sequenceId, int minOccurs, int maxOccurs) {
    super(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
  }
}
