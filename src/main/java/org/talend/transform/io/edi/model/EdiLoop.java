package org.talend.transform.io.edi.model;

import java.util.List;

import org.talend.transform.io.edi.parser.EdiParsedSegment;

/**
 * A loop: an ordered list of segments and nested loops.
 */
public interface EdiLoop extends EdiSegmentOrLoop {

  List<EdiSegmentOrLoop> getContent();

  /**
   * Looks for the member that the parsed segment can start.
   */
  SearchResult search(EdiParsedSegment parsedSegment);

  MatchType match(EdiParsedSegment parsedSegment, EdiSegment segment, int index);

  /**
   * Result of a search: the match type and the index of the member found (-1 if none).
   */
  class SearchResult {
    private final MatchType _type;
    private final int _index;

    public SearchResult(MatchType type) {
      this(type, -1);
    }

    public SearchResult(MatchType type, int index) {
      _type = type;
      _index = index;
    }

    public MatchType getType() {
      return _type;
    }

    public int getIndex() {
      return _index;
    }
  }
}
