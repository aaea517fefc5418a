package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MqlUtils {
    /**
     * Returns the segment after the last dot, or null when that segment starts with "$". For
     * example, "a.b.c" gives "c" and "a.$v" gives null. A dot at index 0 is not treated as a
     * separator, so ".x" stays ".x".
     */
    public static String getImplicitAlias(String path) {
        int lastDotIndex = path.lastIndexOf('.');
        String proposedAlias = lastDotIndex > 0 ? path.substring(lastDotIndex + 1) : path;
        return proposedAlias.startsWith("$") ? null : proposedAlias;
    }

    public static String getImplicitAliasForArrayItem(String path, String originalAlias, ArrayMqlSchema arraySchema) {
        if (arraySchema == null) {
            return originalAlias;
        }
        // For map entries the value schema decides the alias, not the entry schema.
        MqlSchema schema = arraySchema.isMapEntries() ? arraySchema.getValueSchema() : arraySchema.getItemSchema();
        // Only primitive, array or enum items get an alias derived from the path. Record items, or
        // a null path or schema, keep originalAlias, which may be null.
        String implicitAlias = (originalAlias == null && schema != null && path != null
                && (schema.getSchemaType().isPrimitive() || schema.getSchemaType().isArray() || schema.getSchemaType().isEnum())) ? getImplicitAlias(path)
                        : originalAlias;
        return implicitAlias;
    }

    /**
     * Compares whole dot-separated segments, so "a.bc" does not start with "a.b" but "a.b.c" does.
     */
    public static boolean pathStartsWith(String path1, String path2) {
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
     * Takes the first segment and drops any bracket suffix before comparing. For example,
     * "items[0].x" yields "items".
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
                int altIndex = Integer.parseInt(indexStr);
                return altIndex;
            } catch (NumberFormatException e) {
                throw new MqlInterpreterException(Messages.getMessage("MqlUtils.invalidAlternativeIndex", segment), e);
            }
        }
        return -1;
    }

    public static boolean hasValue(Object value) {
        return !MissingDatum.isMissingValue(value) && ExprValueUtils.hasValue(value);
    }

    public static boolean isNumber(Object value) {
        return hasValue(value) && Number.class.isAssignableFrom(value.getClass());
    }
}
