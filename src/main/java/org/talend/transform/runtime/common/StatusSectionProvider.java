package org.talend.transform.runtime.common;

/**
 * Callback interface used to provide information for determining major
 * and minor sections in an execution flow. The exact mapping between
 * types, positions, and sections is determined by the processing pipeline
 * when assigning elements to sections and to the parent sections back
 * to the top. This implementation method should provide a simple 
 * mapping of structure types to section types and not attempt any 
 * higher-level omission of intermediate sections.
 * <p>
 * These type-position combinations are somewhat generic, assuming
 * that hierarchies of sections can be defined (e.g., groups and
 * messages in a FF context). An implementation of this interface
 * may choose to collapse 'empty' minor sections or aggregate
 * them into a shared minor section instead of using their 
 * unique positions (e.g., MANIFEST sections, group headers).
 *
 */
public interface StatusSectionProvider {

    /**
     * Add information from a record or field triggering a status
     * item response.
     *
     * @param statusItem status item to be associated with section
     * @return type and position associated with that item, relative
     *   to the current position in the conversion hierarchy
     */
    public TypePosition addItemToSection(StatusItem statusItem);

    /**
     *
     * Provide any post-processing on sections as needed. Processing
     * on ERROR-level status items is done before this method runs because
     * such items stop processing and so cannot be predicted by the end. 
     */
    public void postProcessSections();

    /**
     * Get the main section provider should support.
     * 
     * @return main section
     */
    public StatusSection getMainSection();

    /**
     * Nested streamlined interface that wraps up pairs of types and
     * positions in a mutually exclusive way. This interface is used for
     * iterators and assuring that types and positions are searchable in
     * pairs in a hash-type object.
     *
     */
    public interface TypePosition {

        /**
         * Type of entity within the section. An object of type
         * {@link StatusTextItemType#FIELD FIELD} is contained within 
         * an object of type {@link StatusTextItemType#RECORD RECORD}.
         *
         * @return type of section  
         */
        public int getType();

        /**
         * Position of this particular section within the hierarchy. Format
         * is a decimal list of zero-relative indices indicating the 
         * entity's position within its parent.
         *
         * @return index of section within containing section
         */
        public String getPosition();

        /**
         * Get the containing type position pair. 
         *
         * @return enclosing type-position pair
         */
        public TypePosition getParentTypePosition();

    }
}
