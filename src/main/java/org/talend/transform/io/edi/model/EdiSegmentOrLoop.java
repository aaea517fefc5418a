package org.talend.transform.io.edi.model;

/**
 * A member of a loop: a segment or a nested loop.
 */
public interface EdiSegmentOrLoop extends EdiModel {

  /**
   * How a parsed segment matches a model segment or loop. STRONG: same name and qualifier (when
   * one must match); WEAK: same name but a qualifier that does not match; NOT: no match.
   */
  enum MatchType {
    STRONG, WEAK, NOT;

    public boolean isStrong() {
      return this == STRONG;
    }

    public boolean isWeak() {
      return this == WEAK;
    }

    public boolean isMatch() {
      return this != NOT;
    }
  }
}
