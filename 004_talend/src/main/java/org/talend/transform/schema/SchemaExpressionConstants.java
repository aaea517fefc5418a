/*
 * Builds the configuration keys used by user defined formulas, each formed by putting
 * "talend.expr." before a short suffix. ExpressionProperty holds each suffix with an optional
 * category and two flags, convertible and cacheable. getExprPropKey joins the prefix and suffix,
 * and the public EXPRESSION_* constants are computed from it when the outer class initializes.
 * Three static helpers scan values() in declaration order and return arrays filtered by flag or by
 * category. EXPRESSION_OPERAND is the only EXPRESSION_* key written directly rather than taken
 * from the enum.
 */
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration keys associated with user defined formula
 * 
 */
public class SchemaExpressionConstants {

    // prefix
    private static final String EXPR_PREFIX = "talend.expr.";
    
    // for IO_READ and IO_WRITE
    
    private static final String IO_READ = "io.read.";
    
    /**
     * Gives "io.read.url", with no "talend.expr." prefix. It is the category of the four
     * IO_READ_URL_* properties, so passing it to getProperties returns them.
     */
    public static final String IO_READ_URL = IO_READ + "url";
    
    private static final String IO_WRITE = "io.write.";
    
    /**
     * Category of the four IO_WRITE_URL_* properties, used the same way as IO_READ_URL.
     */
    public static final String IO_WRITE_URL = IO_WRITE + "url";
    
    // configuration specific to an expression
    public static final String EXPRESSION_OPERAND = EXPR_PREFIX + "operand";

    /**
     * Evaluating this calls into the enum, so EMIT gives "talend.expr.emit". The enum constructors
     * read IO_READ and IO_READ_URL, which are compile-time constants, so they already hold their
     * values while the outer class is still initializing.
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
    
    public static final String EXPRESSION_IO_WRITE_URL_REP = ExpressionProperty.IO_WRITE_URL_REP.getExprPropKey();
    
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_ARG = ExpressionProperty.IO_WRITE_URL_VALUE_ARG.getExprPropKey();
    
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_CST = ExpressionProperty.IO_WRITE_URL_VALUE_CST.getExprPropKey();
    
    public static final String EXPRESSION_IO_WRITE_URL_APPEND = ExpressionProperty.IO_WRITE_URL_APPEND.getExprPropKey();

    public enum ExpressionProperty {
        /**
         * The two-argument constructor leaves cacheable false, so EMIT and VALUE are convertible
         * but not cacheable.
         */
        EMIT("emit", true),
        IS_PRESENT("present", true, true),
        VALUE("value", true),
        UTIL("util", true, true),
        LOOP_COUNT("loop.count", true, true),
        OFFSET("offset", true, true),
        LENGTH("length", true, true),
        /**
         * Neither convertible nor in a category, so none of the three static helpers returns it.
         */
        IO_READ_NESTED("io.read.nested", false),
        /**
         * The suffix "io.read.url.rep" gives the key "talend.expr.io.read.url.rep". The
         * three-argument category constructor leaves cacheable false.
         */
        IO_READ_URL_REP(IO_READ + "url.rep", IO_READ_URL, false),
        IO_READ_URL_VALUE_CST(IO_READ + "url.value.cst", IO_READ_URL, false),
        /**
         * Convertible, yet its category keeps it out of getSingleConvertibleProperties.
         */
        IO_READ_URL_START_OFFSET(IO_READ + "url.start.offset", IO_READ_URL, true),
        IO_READ_URL_LENGTH(IO_READ + "url.length", IO_READ_URL, true),
        IO_WRITE_URL_REP(IO_WRITE + "url.rep", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_CST(IO_WRITE + "url.value.cst", IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_ARG(IO_WRITE + "url.value.arg", IO_WRITE_URL, true),
        IO_WRITE_URL_APPEND(IO_WRITE + "url.append", IO_WRITE_URL, false)
        ;

        private String key;

        private String category;
        
        private boolean cacheable;

        private boolean convertible;

        private ExpressionProperty(String key, boolean convertible) {
            this(key, convertible, false);
        }

        private ExpressionProperty(String key, boolean convertible, boolean cacheable) {
            this(key, null, convertible, cacheable);
        }

        /**
         * Overload resolution picks this over the (String, boolean, boolean) form because the
         * second argument is a String. Every categorized constant uses it, so none of them is
         * cacheable.
         */
        private ExpressionProperty(String key, String category, boolean convertible) {
            this(key, category, convertible, false);
        }

        private ExpressionProperty(String key, String category, boolean convertible, boolean cacheable) {
            this.key = key;
            this.category = category;
            this.convertible = convertible;
            this.cacheable = cacheable;
        }

        /**
         * Builds a new String on each call, so results for one constant are equal but not
         * necessarily the same object.
         */
        public String getExprPropKey() {
            return new StringBuilder(EXPR_PREFIX).append(this.key).toString();
        }

        public boolean isCacheable() {
            return this.cacheable;
        }

        public boolean isConvertible() {
            return this.convertible;
        }

        public boolean hasCategory() {
            return this.category != null ? true : false;
        }

        public String getCategory() {
            return this.category;
        }

        /**
         * Keeps the cacheable members in declaration order: IS_PRESENT, UTIL, LOOP_COUNT, OFFSET
         * and LENGTH.
         */
        public static ExpressionProperty[] getCacheableExpressionProperties() {
            List<ExpressionProperty> pties = new ArrayList<ExpressionProperty>();
            for (ExpressionProperty key : values()) {
                if (key.isCacheable()) {
                    pties.add(key);
                }
            }
            return pties.toArray(new ExpressionProperty[pties.size()]);
        }

        /**
         * Keeps convertible members that have no category: EMIT, IS_PRESENT, VALUE, UTIL,
         * LOOP_COUNT, OFFSET and LENGTH.
         */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            List<ExpressionProperty> pties = new ArrayList<ExpressionProperty>();
            for (ExpressionProperty pty : values()) {
                if (pty.isConvertible() && !pty.hasCategory()) {
                    pties.add(pty);
                }
            }
            return pties.toArray(new ExpressionProperty[pties.size()]);
        }

        /**
         * Calls equals on the argument, so a null category throws NullPointerException, and an
         * unknown category yields an empty array. Passing IO_READ_URL returns REP, VALUE_CST,
         * START_OFFSET and LENGTH, in that order.
         */
        public static ExpressionProperty[] getProperties(String category) {
            List<ExpressionProperty> pties = new ArrayList<ExpressionProperty>();
            for (ExpressionProperty pty : values()) {
                if (category.equals(pty.getCategory())) {
                    pties.add(pty);
                }
            }
            return pties.toArray(new ExpressionProperty[pties.size()]);
        }

    }
}
