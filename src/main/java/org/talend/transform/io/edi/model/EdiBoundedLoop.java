package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * A loop started by an LS segment and ended by an LE segment (X12).
 */
public class EdiBoundedLoop extends EdiLoopBase {

  public EdiBoundedLoop(String name, int pos, String identifyingPath, int minOccurs, int maxOccurs,
      List<EdiSegmentOrLoop> content) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs, content);
  }
}
