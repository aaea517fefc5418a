package org.talend.maplang.mql.schema.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.schema.SchemaPath;

/**
 * Full path of a schema node as a sequence of steps; it prints as the step names joined by dots.
 * Paths are compared segment by segment (segments split on the dots outside brackets).
 */
public class SchemaPathImpl implements SchemaPath {

    private SchemaPathStep[] steps;

    public SchemaPathImpl(SchemaPathStep[] steps) {
        this.steps = steps;
    }

    @Override
    public boolean matches(String path) {
        List<String> segments = split(path);
        return segments.size() == steps.length && startsWithSteps(segments);
    }

    @Override
    public boolean isRootOf(String path) {
        List<String> segments = split(path);
        return segments.size() >= steps.length && startsWithSteps(segments);
    }

    /**
     * The part of the path after the segments of this full path, e.g. "c.d" for "in.a.c.d" when
     * this path is "in.a". Call it only when isRootOf is true.
     */
    @Override
    public String getRelativePath(String path) {
        String relativePath = path;
        for (int i = 0; i < steps.length; i++) {
            int dotIndex = HPathUtils.nextDotIndex(relativePath);
            relativePath = dotIndex >= 0 ? relativePath.substring(dotIndex + 1) : "";
        }
        return relativePath;
    }

    private boolean startsWithSteps(List<String> segments) {
        for (int i = 0; i < steps.length; i++) {
            if (!steps[i].matches(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        String rest = path;
        int dotIndex = HPathUtils.nextDotIndex(rest);
        while (dotIndex >= 0) {
            segments.add(rest.substring(0, dotIndex));
            rest = rest.substring(dotIndex + 1);
            dotIndex = HPathUtils.nextDotIndex(rest);
        }
        segments.add(rest);
        return segments;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (SchemaPathStep step : steps) {
            if (buf.length() > 0) {
                buf.append('.');
            }
            buf.append(step.getName());
        }
        return buf.toString();
    }
}
