package org.talend.transform.io.edi.model;

/**
 * A named entity of the EDI runtime model (loop, segment, element), built from the Avro schema.
 */
public interface EdiModel {

  String getName();

  int getMinOccurs();

  /**
   * -1 means unbounded.
   */
  int getMaxOccurs();

  boolean isRepeatable();

  boolean isMandatory();

  /**
   * Position of the field within its parent record.
   */
  int getPositionWithinParent();

  /**
   * Path of the entity from the root, e.g. "/X12_850/Loop-N1/N1".
   */
  String getIdentifyingPath();

  /**
   * Index of the entity in a chain of qualified same-name siblings, -1 if none.
   */
  int getQualifierIndex();

  void setQualifierIndex(int qualifierIndex);

  String asXml();
}
