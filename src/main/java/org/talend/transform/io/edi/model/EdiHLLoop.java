package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * A loop whose first segment is HL (X12 hierarchical level).
 */
public class EdiHLLoop extends EdiLoopBase {

  public EdiHLLoop(String name, int pos, String identifyingPath, int minOccurs, int maxOccurs,
      List<EdiSegmentOrLoop> content) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs, content);
  }
}
