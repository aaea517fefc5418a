/*
 * Defines the string keys under which expression properties are stored on a schema element, most
 * of them built as "talend.expr." plus a suffix held by the nested ExpressionProperty enum. Each
 * enum constant pairs that suffix with an optional category and two flags, convertible and
 * cacheable. The static finders filter values() on those fields, and the public EXPRESSION_*
 * constants are read from the enum when the outer class initializes.
 */
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to regroup keys for expression properties of a schema.
 */
public class SchemaExpressionConstants {
    
	/**
	 * A compile-time constant, so the nested enum can append it in getExprPropKey without
	 * depending on the outer class's initialization order.
	 */
	private static final String EXPR_PREFIX = "talend.expr."; //$NON-NLS-1$

    private static final String IO_READ = "io.read."; //$NON-NLS-1$
    /**
     * Also used as a category value: getProperties(IO_READ_URL) returns the four IO_READ_URL_*
     * constants.
     */
    public static final String IO_READ_URL = "io.read.url"; //$NON-NLS-1$

    private static final String IO_WRITE = "io.write."; //$NON-NLS-1$
    /**
     * Category value of the four IO_WRITE_URL_* constants.
     */
    public static final String IO_WRITE_URL = "io.write.url"; //$NON-NLS-1$
    
    /**
     * Category value of the three map-input constants, including IO_READ__MAP_INPUT_REP.
     */
    public static final String IO_READ_MAP_INPUT = "io.read.map.input"; //$NON-NLS-1$
    

    public static final String ELEMENT_PROPERTY_KEY_OFFSET = "talend.element.property.key.offset"; //$NON-NLS-1$

    public static final String ELEMENT_PROPERTY_KEY_LEVEL = "talend.element.property.key.level"; //$NON-NLS-1$

    public static final String ELEMENT_PROPERTY_KEY_NAME = "talend.element.property.key.name"; //$NON-NLS-1$

    // Property keys
    public static final String EXPRESSION_OPERAND = EXPR_PREFIX + "operand"; //$NON-NLS-1$

    /**
     * Resolves to "talend.expr.emit", which is EXPR_PREFIX plus the enum key "emit".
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
    
    /**
     * Resolves to "talend.expr.io.read.map.input.rep"; the enum constant's name has a double
     * underscore, but its key does not.
     */
    public static final String EXPRESSION_IO_READ_MAP_INPUT_REP = ExpressionProperty.IO_READ__MAP_INPUT_REP.getExprPropKey();
    
    public static final String EXPRESSION_IO_READ_MAP_INPUT_START_OFFSET = ExpressionProperty.IO_READ_MAP_INPUT_START_OFFSET.getExprPropKey();
    
    public static final String EXPRESSION_IO_READ_MAP_INPUT_LENGTH = ExpressionProperty.IO_READ_MAP_INPUT_LENGTH.getExprPropKey();

    /**
     * The first eight constants have no category. The remaining eleven carry one of the three IO_*
     * category strings and are never cacheable, because their constructor always passes false for
     * cacheable.
     */
    public static enum ExpressionProperty {
        EMIT("emit", true), //$NON-NLS-1$
        IS_PRESENT("present", true, true), //$NON-NLS-1$
        VALUE("value", true), //$NON-NLS-1$
        UTIL("util", true, true), //$NON-NLS-1$
        LOOP_COUNT("loop.count", true, true), //$NON-NLS-1$
        OFFSET("offset", true, true), //$NON-NLS-1$
        LENGTH("length", true, true), //$NON-NLS-1$
        IO_READ_NESTED("io.read.nested", false), //$NON-NLS-1$
        IO_READ_URL_REP("io.read.url.rep", IO_READ_URL, false), //$NON-NLS-1$
        IO_READ_URL_VALUE_CST("io.read.url.value.cst", IO_READ_URL, false),//$NON-NLS-1$
        IO_READ_URL_START_OFFSET("io.read.url.start.offset", IO_READ_URL, true),//$NON-NLS-1$
        IO_READ_URL_LENGTH("io.read.url.length", IO_READ_URL, true), //$NON-NLS-1$
        IO_READ__MAP_INPUT_REP("io.read.map.input.rep", IO_READ_MAP_INPUT, false), //$NON-NLS-1$
        IO_READ_MAP_INPUT_START_OFFSET("io.read.map.input.start.offset", IO_READ_MAP_INPUT, true),//$NON-NLS-1$
        IO_READ_MAP_INPUT_LENGTH("io.read.map.input.length", IO_READ_MAP_INPUT, true), //$NON-NLS-1$
        IO_WRITE_URL_REP("io.write.url.rep", IO_WRITE_URL, false), //$NON-NLS-1$
        IO_WRITE_URL_VALUE_CST("io.write.url.value.cst", IO_WRITE_URL, false),//$NON-NLS-1$
        IO_WRITE_URL_VALUE_ARG("io.write.url.value.arg", IO_WRITE_URL, true),//$NON-NLS-1$
        IO_WRITE_URL_APPEND("io.write.url.append", IO_WRITE_URL, false); //$NON-NLS-1$

        /**
         * A suffix that may itself contain dots. It is only meaningful after getExprPropKey
         * prepends EXPR_PREFIX.
         */
        private String key;

        /**
         * It is null when the constant is built through a constructor without a category argument,
         * and hasCategory tests exactly that.
         */
        private String category;

        private boolean cacheable;

        private boolean convertible;

        /**
         * Gives no category and sets cacheable to false.
         */
        private ExpressionProperty(String key, boolean convertible) {
            this(key, convertible, false);
        }

        private ExpressionProperty(String key, boolean convertible, boolean cacheable) {
            this(key, null, convertible, cacheable);
        }

        /**
         * The category is passed through as given, and cacheable is fixed to false.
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
         * Builds a new concatenated string on each call. For example, LOOP_COUNT yields
         * "talend.expr.loop.count".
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
        
        /**
         * Any non-null category counts, even an empty string.
         */
        public boolean hasCategory() {
        	if (category != null) {
        		return true;
        	}
            return false;
        }

        /**
         * @return the category
         */
        public String getCategory() {
            return category;
        }

        /**
         * Extract all properties that can be cached.
         */
        public static ExpressionProperty[] getCacheableExpressionProperties() {
            // Scans in declaration order, so the result is IS_PRESENT, UTIL, LOOP_COUNT, OFFSET,
            // LENGTH, five entries in all.
            List<ExpressionProperty> selected = new ArrayList<>();
            for (ExpressionProperty p : values()) {
                if (p.isCacheable()) {
                    selected.add(p);
                }
            }
            // A new array is built on each call, so callers may modify it without affecting later
            // calls.
            return selected.toArray(new ExpressionProperty[selected.size()]);
        }
        
        
        /**
         * Extract all properties that are convertible and have no category.
         */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            // Yields seven entries, EMIT through LENGTH. IO_READ_NESTED has no category but is
            // excluded because it is not convertible, and the convertible IO start-offset, length
            // and write-arg entries are excluded because they have a category.
            List<ExpressionProperty> selected = new ArrayList<>();
            for (ExpressionProperty p : values()) {
                if (p.isConvertible() && !p.hasCategory()) {
                    selected.add(p);
                }
            }
            return selected.toArray(new ExpressionProperty[selected.size()]);
        }
        
        /**
         * This method return a list of properties corresponding to the category
         * @param category
         */
        public static ExpressionProperty[] getProperties(String category) {
        	// category must be non-null, since equals is called on it. A string that matches no
        	// constant yields an empty array rather than null.
        	List<ExpressionProperty> selected = new ArrayList<>();
        	for (ExpressionProperty p : values()) {
        		// Comparing with category.equals on the argument lets the eight constants with a
        		// null category simply fail to match.
        		if (category.equals(p.getCategory())) {
        			selected.add(p);
        		}
        	}
        	return selected.toArray(new ExpressionProperty[selected.size()]);       	
        }
    };

}
