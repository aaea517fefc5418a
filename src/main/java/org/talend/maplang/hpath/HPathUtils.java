package org.talend.maplang.hpath;

/**
 * Helpers on path texts written with the default {@link HPathConfig} delimiters.
 */
public class HPathUtils {

    private static final HPathConfig CONFIG = new HPathConfig();

    private HPathUtils() {
    }

    /**
     * Finds the separator that ends the first step, skipping separators inside brackets and
     * escaped ones: {@code a[x.y].b} gives 6, {@code a\.b.c} gives 4, {@code abc} gives -1.
     *
     * @param path a path text
     * @return the index of the first step separator, or -1 when the path has a single step
     */
    public static int nextDotIndex(String path) {
        boolean dimension = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == CONFIG.getEscapeChar()) {
                i++;
            } else if (c == CONFIG.getDimStartDelim()) {
                dimension = true;
            } else if (c == CONFIG.getDimEndDelim()) {
                dimension = false;
            } else if (c == CONFIG.getStepSeparator() && !dimension) {
                return i;
            }
        }
        return -1;
    }
}
