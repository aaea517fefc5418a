package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * The HL segment of X12 hierarchical loops; its qualifier is the hierarchical level code (HL03).
 */
public class EdiHLSegment extends EdiSegment {

  public EdiHLSegment(String name,
      int pos,
      String identifyingPath,
      int minOccurs,
      int maxOccurs,
      List<EdiElement> elements) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs, elements);
  }
}
