package org.talend.transform.io.edi.model;

import java.util.List;

import org.talend.transform.io.edi.parser.EdiParsedSegment;

/**
 * Provides static type-safe nested structure of EDI model entities.
 */
public abstract class EdiLoopBase extends EdiModelBase implements EdiLoop {
  private final List<EdiSegmentOrLoop> _content;

  public EdiLoopBase(String name, 
      int pos,
      String identifyingPath, 
      int minOccurs, 
      int maxOccurs, 
                     List<EdiSegmentOrLoop> content) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs);
    this._content = content;
  }

  @Override
  public EdiLoop.SearchResult search(EdiParsedSegment parsedSegment) {
    for (int i = 0; i < getContent().size(); i++) {
      EdiSegmentOrLoop segOrLoop = getContent().get(i);

      EdiSegmentOrLoop.MatchType mt = null;
      //check for explicit match of segment
      if (segOrLoop instanceof EdiSegment) {
        EdiSegment segment = (EdiSegment)segOrLoop;
        mt = match(parsedSegment, segment, i);
        if (mt.isMatch()) {
          return new EdiLoop.SearchResult(mt, i);
        }
      } else {
        //check for nested loop member match
        EdiLoop nestedLoop = (EdiLoop) segOrLoop;
        mt = nestedLoop.search(parsedSegment).getType();
        // A strong match inside a nested loop is taken at once, whatever the loop's name.
        if (mt.isStrong()) {
          return new EdiLoop.SearchResult(mt, i);
        }
        //a weak match is accepted when the loop's name ends with the parsed segment name
        if (mt.isWeak() && nestedLoop.getName().endsWith(parsedSegment.getName())) {
          return new EdiLoop.SearchResult(mt, i);
        }
      }
      if (segOrLoop.isMandatory()) { //not optional segment or loop, no match
        break;
      }
    }
    // Also reached when the loop has no content.
    return new EdiLoop.SearchResult(EdiSegmentOrLoop.MatchType.NOT);
  }

  @Override
  public EdiSegmentOrLoop.MatchType match(EdiParsedSegment parsedSegment, EdiSegment segment, int index) {
    return segment.match(parsedSegment, mustMatchQualifier(segment, index));
  }

  /**
   * Checks whether the segment's qualifier must be matched against the parsed segment.
   * @param segment
   */
  private boolean mustMatchQualifier(EdiSegment segment, int index) {
    // Only the loop's first member inherits the loop's qualifier. An index of 0 counts as set and
    // -1 as none.
    if (index == 0 && getQualifierIndex() > -1) {
      //first segment in a loop must match parent loop's qualifier if parent loop has it
      return true;
    }
    if (segment.getQualifierIndex() > -1) {
      //segment's qualifier is entitled to match parsed segment
      return true;
    }
    return false;
  }

  @Override
  public String contentAsXml(){
    StringBuilder sb = new StringBuilder();
    for(EdiSegmentOrLoop segOrLoop : _content){
      sb.append(segOrLoop.asXml());
    }
    return sb.toString();
  }

  @Override
  public List<EdiSegmentOrLoop> getContent() {
    return _content;
  }
}
