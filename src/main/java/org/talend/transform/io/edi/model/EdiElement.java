package org.talend.transform.io.edi.model;

/**
 * A simple or composite element of a segment.
 */
public interface EdiElement extends EdiModel {

  /**
   * The sequence number of the element ("talend.field.seqno"), -1 if none.
   */
  int getSequenceId();

  /**
   * The EDI data element reference ("talend.edi.element.ref"), e.g. "1250", or null.
   */
  String getRef();

  void setRef(String ref);
}
