/*
 * Immutable-by-default set of flags that tells path resolution where to look and how to react when
 * nothing is found. Five shared presets cover the usual combinations. isFull and searchInParents
 * are derived from the two scope flags rather than stored. copy gives a separate instance, so a
 * caller can change noExceptionIfNotFound without altering a shared preset.
 */
package org.talend.maplang.mql.datum;

public class PathSearchPolicy {

  public static final PathSearchPolicy FULL = new PathSearchPolicy(false, false, false, false, false);
  public static final PathSearchPolicy ONLY_IN_CURRENT_STREAM = new PathSearchPolicy(true, false, false, true, false);
  public static final PathSearchPolicy ONLY_IN_CURRENT_DATUM = new PathSearchPolicy(false, true, false, true, false);
  /**
   * Limits the search to the current datum and suppresses the not-found exception, but keeps the
   * fast path enabled.
   */
  public static final PathSearchPolicy LINKED_DATUM = new PathSearchPolicy(false, true, true, false, false);
  public static final PathSearchPolicy RECURSIVE_PATH = new PathSearchPolicy(false, true, true, true, true);
  
  private boolean onlyInCurrentStream;
  private boolean onlyInCurrentDatum;
  private boolean noExceptionIfNotFound;
  private boolean fastPathDisabled;
  private boolean recursivePath;
  
  public PathSearchPolicy(boolean onlyInCurrentStream, boolean onlyInCurrentDatum,
      boolean noExceptionIfNotFound, boolean fastPathDisabled, boolean recursivePath) {
    this.onlyInCurrentStream = onlyInCurrentStream;
    this.onlyInCurrentDatum = onlyInCurrentDatum;
    this.noExceptionIfNotFound = noExceptionIfNotFound;
    this.fastPathDisabled = fastPathDisabled;
    this.recursivePath = recursivePath;
  }

  public boolean noExceptionIfNotFound() {
    return noExceptionIfNotFound;
  }
  
  /**
   * The only mutator; use it on a copy(), since the preset constants are shared instances.
   */
  public void setNoExceptionIfNotFound(boolean noExceptionIfNotFound) {
    this.noExceptionIfNotFound = noExceptionIfNotFound;
  }
  
  /**
   * True only when neither scope flag is set, for example FULL; LINKED_DATUM sets
   * onlyInCurrentDatum, so it is not full.
   */
  public boolean isFull() {
    return !isOnlyInCurrentDatum() && !isOnlyInCurrentStream();
  }
  
  public boolean isOnlyInCurrentStream() {
    return onlyInCurrentStream;
  }

  public boolean isOnlyInCurrentDatum() {
    return onlyInCurrentDatum;
  }
  
  /**
   * ONLY_IN_CURRENT_STREAM is not full but still returns true here, while ONLY_IN_CURRENT_DATUM,
   * LINKED_DATUM and RECURSIVE_PATH return false. If both scope flags are set, the result is still
   * true.
   */
  public boolean searchInParents() {
    return isFull() || isOnlyInCurrentStream();
  }

  public boolean isFastPathDisabled() {
    return fastPathDisabled;
  }
  
  public boolean isRecursivePath() {
    return recursivePath;
  }

  public PathSearchPolicy copy() {
    return new PathSearchPolicy(onlyInCurrentStream, onlyInCurrentDatum,
        noExceptionIfNotFound, fastPathDisabled, recursivePath);
  }
}
