/*
 * Defines the property keys that schema expressions use, nearly all formed by putting
 * "talend.expr." in front of a short key held in an enum. Each enum constant holds its key, an
 * optional category naming the I/O group it belongs to, and two flags, cacheable and convertible.
 * Static helpers on the enum pick out constants by flag or by category, returning them in
 * declaration order. The public string constants after the enum are computed from it once, when
 * the class initializes, so callers can use plain strings.
 */
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

public class SchemaExpressionConstants {

    // expression properties
    private static final String EXPR_PREFIX = "talend.expr.";

    /**
     * The trailing dot lets a suffix be appended directly, so IO_READ + "nested" gives
     * "io.read.nested".
     */
    private static final String IO_READ = "io.read.";
    /**
     * Used both as a key base and as a category value, so IO_READ_URL_REP gets key
     * "io.read.url.rep" and category "io.read.url".
     */
    public static final String IO_READ_URL = "io.read.url";

    private static final String IO_WRITE = "io.write.";
    public static final String IO_WRITE_URL = "io.write.url";

    public static final String IO_READ_MAP_INPUT = "io.read.map.input";
    
    /**
     * These element keys are complete strings and do not get the expression prefix.
     */
    public static final String ELEMENT_PROPERTY_KEY_OFFSET = "talend.element.property.key.offset";
    public static final String ELEMENT_PROPERTY_KEY_LEVEL = "talend.element.property.key.level";
    public static final String ELEMENT_PROPERTY_KEY_NAME = "talend.element.property.key.name";

    /**
     * Ties each short key to its category and flags; the overloaded constructors default to no
     * category and not cacheable.
     */
    public enum ExpressionProperty {

        /**
         * Constants built with a key and booleans only have a null category; here the second
         * boolean, when given, is the cacheable flag.
         */
        EMIT("emit", true),
        IS_PRESENT("present", true, true),
        VALUE("value", true),
        UTIL("util", true, true),
        LOOP_COUNT("loop.count", true, true),
        OFFSET("offset", true, true),
        LENGTH("length", true, true),

        IO_READ_NESTED(IO_READ + "nested", false),
        /**
         * Constants built with a key, a category and one boolean are convertible per that boolean
         * and never cacheable.
         */
        IO_READ_URL_REP(IO_READ_URL + ".rep", IO_READ_URL, false),
        IO_READ_URL_VALUE_CST(IO_READ_URL + ".value.cst", IO_READ_URL, false),
        IO_READ_URL_START_OFFSET(IO_READ_URL + ".start.offset", IO_READ_URL, true),
        IO_READ_URL_LENGTH(IO_READ_URL + ".length", IO_READ_URL, true),

        IO_READ__MAP_INPUT_REP(IO_READ_MAP_INPUT + ".rep", IO_READ_MAP_INPUT, false),
        IO_READ_MAP_INPUT_START_OFFSET(IO_READ_MAP_INPUT + ".start.offset", IO_READ_MAP_INPUT, true),
        IO_READ_MAP_INPUT_LENGTH(IO_READ_MAP_INPUT + ".length", IO_READ_MAP_INPUT, true),

        IO_WRITE_URL_REP(IO_WRITE_URL + ".rep", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_CST(IO_WRITE_URL + ".value.cst", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_ARG(IO_WRITE_URL + ".value.arg", IO_WRITE_URL, true),
        IO_WRITE_URL_APPEND(IO_WRITE_URL + ".append", IO_WRITE_URL, false)

        ;

        private String key;
        private String category;

        private boolean cacheable;
        private boolean convertible;

        private ExpressionProperty(String pKey, boolean pConvertible) {
            this(pKey, pConvertible, false);
        }

        /**
         * The (String, boolean, boolean) and (String, String, boolean) overloads are told apart by
         * the type of the second argument.
         */
        private ExpressionProperty(String pKey, boolean pConvertible, boolean pCacheable) {
            this(pKey, null, pConvertible, pCacheable);
        }

        private ExpressionProperty(String pKey, String pCategory, boolean pConvertible) {
            this(pKey, pCategory, pConvertible, false);
        }

        private ExpressionProperty(String pKey, String pCategory, boolean pConvertible, boolean pCacheable) {
            key = pKey;
            category = pCategory;
            convertible = pConvertible;
            cacheable = pCacheable;
        }

        /**
         * Builds a new string on each call, for example LOOP_COUNT gives "talend.expr.loop.count".
         */
        public String getExprPropKey() {
            return EXPR_PREFIX + key;
        }

        public boolean isCacheable() {
            return cacheable;
        }

        public boolean isConvertible() {
            return convertible;
        }

        public boolean hasCategory() {
            if (category != null) {
                return true;
            }
            return false;
        }

        public String getCategory() {
            return category;
        }

        /**
         * With the constants as declared this gives IS_PRESENT, UTIL, LOOP_COUNT, OFFSET and
         * LENGTH, since no categorized constant is cacheable.
         */
        public static ExpressionProperty[] getCacheableExpressionProperties() {
            List<ExpressionProperty> selected = new ArrayList<>();
            for (ExpressionProperty pty : values()) {
                if (pty.isCacheable()) {
                    selected.add(pty);
                }
            }
            return selected.toArray(new ExpressionProperty[selected.size()]);
        }

        /**
         * Keeps the seven uncategorized convertible constants from EMIT to LENGTH; IO_READ_NESTED
         * has no category but is excluded because it is not convertible.
         */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            List<ExpressionProperty> selected = new ArrayList<>();

            for (ExpressionProperty pty : values()) {
                if (pty.isConvertible() && !pty.hasCategory()) {
                    selected.add(pty);
                }
            }

            return selected.toArray(new ExpressionProperty[selected.size()]);
        }

        /**
         * Calls equals on the argument, so a null category throws NullPointerException and an
         * unknown one yields an empty array; "io.read.url" yields its four constants.
         */
        public static ExpressionProperty[] getProperties(String category) {
            List<ExpressionProperty> selected = new ArrayList<>();

            for (ExpressionProperty pty : values()) {
                if (category.equals(pty.getCategory())) {
                    selected.add(pty);
                }
            }

            return selected.toArray(new ExpressionProperty[selected.size()]);
        }
    }

    /**
     * The operand key has no enum constant, so none of the enum helpers ever return it.
     */
    public static final String EXPRESSION_OPERAND = EXPR_PREFIX + "operand";
    public static final String EXPRESSION_EMIT = ExpressionProperty.EMIT.getExprPropKey();
    public static final String EXPRESSION_IS_PRESENT = ExpressionProperty.IS_PRESENT.getExprPropKey();
    public static final String EXPRESSION_VALUE = ExpressionProperty.VALUE.getExprPropKey();
    public static final String EXPRESSION_UTIL = ExpressionProperty.UTIL.getExprPropKey();

    public static final String EXPRESSION_SET_LOOP_COUNT = ExpressionProperty.LOOP_COUNT.getExprPropKey();

    public static final String EXPRESSION_SET_OFFSET = ExpressionProperty.OFFSET.getExprPropKey();
    public static final String EXPRESSION_SET_LENGTH = ExpressionProperty.LENGTH.getExprPropKey();

    public static final String EXPRESSION_IO_READ_NESTED = ExpressionProperty.IO_READ_NESTED.getExprPropKey();

    // io.read.url expression properties
    public static final String EXPRESSION_IO_READ_URL_REP = ExpressionProperty.IO_READ_URL_REP.getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_VALUE_CST = ExpressionProperty.IO_READ_URL_VALUE_CST
            .getExprPropKey();

    public static final String EXPRESSION_IO_READ_URL_START_OFFSET = ExpressionProperty.IO_READ_URL_START_OFFSET
            .getExprPropKey();
    public static final String EXPRESSION_IO_READ_URL_LENGTH = ExpressionProperty.IO_READ_URL_LENGTH.getExprPropKey();

    // io.write.url expression properties
    public static final String EXPRESSION_IO_WRITE_URL_REP = ExpressionProperty.IO_WRITE_URL_REP.getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_ARG = ExpressionProperty.IO_WRITE_URL_VALUE_ARG
            .getExprPropKey();
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_CST = ExpressionProperty.IO_WRITE_URL_VALUE_CST
            .getExprPropKey();

    public static final String EXPRESSION_IO_WRITE_URL_APPEND = ExpressionProperty.IO_WRITE_URL_APPEND.getExprPropKey();

    /**
     * Resolves to "talend.expr.io.read.map.input.rep"; the constant name as spelled must be kept
     * for this lookup to compile.
     */
    public static final String EXPRESSION_IO_READ_MAP_INPUT_REP = ExpressionProperty.IO_READ__MAP_INPUT_REP
            .getExprPropKey();

    public static final String EXPRESSION_IO_READ_MAP_INPUT_START_OFFSET = ExpressionProperty.IO_READ_MAP_INPUT_START_OFFSET
            .getExprPropKey();
    public static final String EXPRESSION_IO_READ_MAP_INPUT_LENGTH = ExpressionProperty.IO_READ_MAP_INPUT_LENGTH
            .getExprPropKey();
}
