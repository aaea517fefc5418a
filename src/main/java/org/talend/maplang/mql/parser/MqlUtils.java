/*
 * Static helpers that work on the text of dot-separated paths: splitting off segments, comparing
 * prefixes and reading "@n" alternative segments.
 */
package org.talend.maplang.mql.parser;

import org.talend.maplang.hpath.HPathUtils;

/**
 * Helpers on DSQL path texts.
 */
public class MqlUtils {
    public static String getImplicitAlias(String path) {
        // The implicit alias is the last segment: "a.b.c" gives "c", "name" gives "name", while
        // "a.$v" gives null because "$" segments name variables.
        int lastDotIndex = path.lastIndexOf('.');
        // A dot at position 0 is not a split point, so ".x" is returned whole.
        String proposedAlias = lastDotIndex > 0 ? path.substring(lastDotIndex + 1) : path;
        return proposedAlias.startsWith("$") ? null : proposedAlias;
    }

    public static boolean pathStartsWith(String path1, String path2) {
        // Comparison is by whole segments: "a.bc" starts with "a" but not with "a.b". Splitting is
        // on every dot, without bracket or quote handling.
        String[] segments1 = path1.split("\\.");
        String[] segments2 = path2.split("\\.");
        if (segments1.length < segments2.length) {
            return false;
        }
        for (int i = 0; i < segments2.length; i++) {
            if (!segments1[i].equals(segments2[i])) {
                return false;
            }
        }
        return true;

    }

    /**
     * The first segment is cut at the first dot and then at any "[", so "items[0].x" matches
     * "items".
     */
    public static boolean isFirstSegmentOf(String segment, String path) {
        String p = path;
        int dotIndex = p.indexOf(".");
        if (dotIndex > 0) {
            p = p.substring(0, dotIndex);
        }
        int bracketIndex = p.indexOf("[");
        if (bracketIndex > 0) {
            p = p.substring(0, bracketIndex);
        }
        return segment.equals(p);
    }

    public static boolean isAlternative(String segment) {
        if (segment.startsWith("@")) {
            String indexStr = segment.substring(1);
            try {
                int altIndex = Integer.parseInt(indexStr);
                return altIndex >= 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static int getAlternativeIndex(String segment) {
        if (segment.startsWith("@")) {
            String indexStr = segment.substring(1);
            try {
                return Integer.parseInt(indexStr);
            } catch (NumberFormatException e) {
                throw new MqlParserException(Messages.getMessage("MqlUtils.invalidAlternativeIndex", segment), e, null, null);
            }
        }
        return -1;
    }

    /**
     * Removes the output path prefix, that is the first segment (the output name), from an output
     * path: "out.a.b" gives "a.b". A path of one segment is returned as it is.
     */
    public static String removeOutputPathPrefix(String outputPath) {
        int dotIndex = HPathUtils.nextDotIndex(outputPath);
        return dotIndex > 0 ? outputPath.substring(dotIndex + 1) : outputPath;
    }
}
