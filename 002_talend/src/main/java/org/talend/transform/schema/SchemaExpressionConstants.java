/*
 * Gathers the string keys used for expression and element properties as public constants. Most
 * expression keys come from the nested enum, where each member pairs a key suffix with an optional
 * category and two flags, and the full key is built by putting "talend.expr." in front of the
 * suffix. Static lookups on the enum filter its members in declaration order, by flag or by
 * category, and return a fresh array on each call.
 */
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaExpressionConstants {

    /**
     * Prefix for every key built by getExprPropKey and for EXPRESSION_OPERAND; the
     * ELEMENT_PROPERTY keys below do not use it.
     */
    private static final String EXPR_PREFIX = "talend.expr.";

    private static final String IO_READ = "io.read.";
    /**
     * Resolves to "io.read.url"; its pieces are constant expressions, so it is a compile-time
     * constant and the enum members can use it as their category.
     */
    public static final String IO_READ_URL = IO_READ + "url";

    private static final String IO_WRITE = "io.write.";
    public static final String IO_WRITE_URL = IO_WRITE + "url";

    /**
     * Resolves to "io.read.map.input", the category shared by the three map-input members of the
     * enum.
     */
    public static final String IO_READ_MAP_INPUT = IO_READ + "map.input";

    public static final String ELEMENT_PROPERTY_KEY_OFFSET = "talend.element.property.key.offset";
    public static final String ELEMENT_PROPERTY_KEY_LEVEL = "talend.element.property.key.level";
    public static final String ELEMENT_PROPERTY_KEY_NAME = "talend.element.property.key.name";

    /**
     * The only expression key here that is built directly from the prefix rather than taken from
     * an enum member.
     */
    public static final String EXPRESSION_OPERAND = EXPR_PREFIX + "operand";
    /**
     * Each of these equals "talend.expr." plus the member's key suffix, e.g.
     * EXPRESSION_SET_LOOP_COUNT is "talend.expr.loop.count".
     */
    public static final String EXPRESSION_EMIT = ExpressionProperty.EMIT.getExprPropKey();
    public static final String EXPRESSION_IS_PRESENT = ExpressionProperty.IS_PRESENT.getExprPropKey();
    public static final String EXPRESSION_VALUE = ExpressionProperty.VALUE.getExprPropKey();
    public static final String EXPRESSION_UTIL = ExpressionProperty.UTIL.getExprPropKey();
    public static final String EXPRESSION_SET_LOOP_COUNT = ExpressionProperty.LOOP_COUNT.getExprPropKey();
    public static final String EXPRESSION_SET_OFFSET = ExpressionProperty.OFFSET.getExprPropKey();
    public static final String EXPRESSION_SET_LENGTH = ExpressionProperty.LENGTH.getExprPropKey();
    public static final String EXPRESSION_IO_READ_NESTED = ExpressionProperty.IO_READ_NESTED.getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_REP = ExpressionProperty.IO_READ_URL_REP.getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_VALUE_CST = ExpressionProperty.IO_READ_URL_VALUE_CST.getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_START_OFFSET = ExpressionProperty.IO_READ_URL_START_OFFSET.getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_LENGTH = ExpressionProperty.IO_READ_URL_LENGTH.getExprPropKey();
    public static final String EXPRESSION_IO_READ_MAP_INPUT = ExpressionProperty.IO_READ_NESTED.getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_REP = ExpressionProperty.IO_WRITE_URL_REP.getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_ARG = ExpressionProperty.IO_WRITE_URL_VALUE_ARG.getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_CST = ExpressionProperty.IO_WRITE_URL_VALUE_CST.getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_APPEND = ExpressionProperty.IO_WRITE_URL_APPEND.getExprPropKey();
    public static final String EXPRESSION_IO_READ_MAP_INPUT_REP = ExpressionProperty.IO_READ__MAP_INPUT_REP.getExprPropKey();
    public static final String EXPRESSION_IO_READ_MAP_INPUT_START_OFFSET = ExpressionProperty.IO_READ_MAP_INPUT_START_OFFSET
            .getExprPropKey();
    public static final String EXPRESSION_IO_READ_MAP_INPUT_LENGTH = ExpressionProperty.IO_READ_MAP_INPUT_LENGTH.getExprPropKey();

    /**
     * Each member carries a key suffix, an optional category, and flags for conversion and
     * caching; the shorter constructors pass null for category and false for cacheable when those
     * are left out.
     */
    public enum ExpressionProperty {

        EMIT("emit", true),
        IS_PRESENT("present", true, true),
        VALUE("value", true),
        UTIL("util", true, true),
        LOOP_COUNT("loop.count", true, true),
        OFFSET("offset", true, true),
        LENGTH("length", true, true),
        IO_READ_NESTED("io.read.nested", false),
        IO_READ_URL_REP("io.read.url.rep", IO_READ_URL, false),

        IO_READ_URL_VALUE_CST("io.read.url.value.cst", IO_READ_URL, false),
        IO_READ_URL_START_OFFSET("io.read.url.start.offset", IO_READ_URL, true),
        IO_READ_URL_LENGTH("io.read.url.length", IO_READ_URL, true),
        IO_READ__MAP_INPUT_REP("io.read.map.input.rep", IO_READ_MAP_INPUT, false),
        IO_READ_MAP_INPUT_START_OFFSET("io.read.map.input.start.offset", IO_READ_MAP_INPUT, true),
        IO_READ_MAP_INPUT_LENGTH("io.read.map.input.length", IO_READ_MAP_INPUT, true),

        IO_WRITE_URL_REP("io.write.url.rep", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_CST("io.write.url.value.cst", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_ARG("io.write.url.value.arg", IO_WRITE_URL, true),
        IO_WRITE_URL_APPEND("io.write.url.append", IO_WRITE_URL, false);

        /**
         * Suffix only; getExprPropKey adds the prefix.
         */
        private String key;
        private String category;
        private boolean cacheable;
        private boolean convertible;

        ExpressionProperty(String key, boolean convertible) {
            this(key, convertible, false);
        }

        ExpressionProperty(String key, boolean convertible, boolean cacheable) {
            this(key, null, convertible, cacheable);
        }

        ExpressionProperty(String key, String category, boolean convertible) {
            this(key, category, convertible, false);
        }

        ExpressionProperty(String key, String category, boolean convertible, boolean cacheable) {
            this.key = key;
            this.category = category;
            this.convertible = convertible;
            this.cacheable = cacheable;
        }

        /**
         * Builds a new string on each call, e.g. OFFSET gives "talend.expr.offset".
         */
        public String getExprPropKey() {
            return new StringBuilder(EXPR_PREFIX).append(key).toString();
        }

        public boolean isCacheable() {
            return cacheable;
        }

        public boolean isConvertible() {
            return convertible;
        }

        /**
         * True exactly when a category was given to a constructor, which holds only for members
         * built with IO_READ_URL, IO_READ_MAP_INPUT or IO_WRITE_URL.
         */
        public boolean hasCategory() {
            if (category != null) {
                return true;
            } else {
                return false;
            }
        }

        public String getCategory() {
            return category;
        }

        /**
         * Scans values() in declaration order; with the current members the result is IS_PRESENT,
         * UTIL, LOOP_COUNT, OFFSET and LENGTH, since no member that has a category is cacheable.
         */
        public static ExpressionProperty[] getCacheableExpressionProperties() {
            List<ExpressionProperty> result = new ArrayList<ExpressionProperty>();

            for (ExpressionProperty key : values()) {
                if (key.isCacheable()) {
                    result.add(key);
                }
            }
            return result.toArray(new ExpressionProperty[result.size()]);
        }

        /**
         * Keeps members that are convertible and have no category: EMIT, IS_PRESENT, VALUE, UTIL,
         * LOOP_COUNT, OFFSET and LENGTH. Convertible members that have a category, such as
         * IO_READ_URL_START_OFFSET, are skipped, and IO_READ_NESTED fails the convertible test.
         */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            List<ExpressionProperty> result = new ArrayList<ExpressionProperty>();

            for (ExpressionProperty pty : values()) {
                if (pty.isConvertible()) {
                    if (pty.hasCategory()) {
                        continue;
                    } else {
                        result.add(pty);
                    }
                }
            }
            return result.toArray(new ExpressionProperty[result.size()]);
        }

        /**
         * Matches with equals on the given string, so a null argument throws NullPointerException
         * and members without a category never match. For example, getProperties(IO_WRITE_URL)
         * returns IO_WRITE_URL_REP, IO_WRITE_URL_VALUE_CST, IO_WRITE_URL_VALUE_ARG and
         * IO_WRITE_URL_APPEND, and an unknown category gives an empty array.
         */
        public static ExpressionProperty[] getProperties(String category) {
            List<ExpressionProperty> result = new ArrayList<ExpressionProperty>();

            for (ExpressionProperty pty : values()) {
                if ((category.equals(pty.getCategory()))) {
                    result.add(pty);
                }
            }
            return result.toArray(new ExpressionProperty[result.size()]);
        }
    }

}
