package org.talend.maplang.mql.datum.impl;

/**
 * Matching result.
 */
public enum MatchingResult {
    NO_MATCH, PARTIAL_MATCH, WEAK_MATCH, EXACT_MATCH;

    /**
     * Return true if matching result is exact.
     * 
     * @return true if matching result is exact
     */
    public boolean matchesExactly() {
        return this.equals(EXACT_MATCH);
    }
    
    /**
     * Return true if matching result is weak.
     * 
     * @return true if matching result is weak
     */
    public boolean matchesWeakly() {
        return this.equals(WEAK_MATCH);
    }

    /**
     * Return true if matching result is partial.
     * 
     * @return true if matching result is partial
     */
    public boolean matchesPartially() {
        return this.equals(PARTIAL_MATCH);
    }

    /**
     * Return last matching result updated with result of the current matching process.
     * 
     * @param last last matching result
     * @param result matching result of currently processed object
     * @return last matching result updated with result of the current matching process
     */
    public static MatchingResult updateResult(MatchingResult last, MatchingResult result) {
        // NO_MATCH is sticky: once any item fails, every later update returns NO_MATCH.
        if (NO_MATCH.equals(result)) {
            return result;
        }
        if (EXACT_MATCH.equals(result)) {
            // An exact item keeps the previous result. For example, updateResult(EXACT_MATCH,
            // WEAK_MATCH) gives WEAK_MATCH, and then updateResult(WEAK_MATCH, EXACT_MATCH) still
            // gives WEAK_MATCH.
            return last;
        }
        if (WEAK_MATCH.equals(result)) {
            // A weak result replaces any result except NO_MATCH and PARTIAL_MATCH, and a partial
            // result replaces any result except NO_MATCH, so the worse of the two wins.
            return NO_MATCH.equals(last) || PARTIAL_MATCH.equals(last) ? last : result;
        }
        if (PARTIAL_MATCH.equals(result)) {
            return NO_MATCH.equals(last) ? last : result;
        }
        // Reached only for a null result, which leaves last unchanged.
        return last;
    }
}
