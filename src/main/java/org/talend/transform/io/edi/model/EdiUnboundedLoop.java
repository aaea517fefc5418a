package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * A plain loop of segments and nested loops.
 */
public class EdiUnboundedLoop extends EdiLoopBase {

  public EdiUnboundedLoop(String name, int pos, String identifyingPath, int minOccurs, int maxOccurs,
      List<EdiSegmentOrLoop> content) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs, content);
  }
}
