package org.talend.transform.runtime.common;

/**
 * Interface describing conversion engine working on common structures.
 * Implementations of this interface are specialized for loading and
 * working with objects specific to individual data transformations
 * and computer environments (e.g., <code>local</code> vs. CI).
 * <p>
 * Implementations of this interface create a {@link StructConversionCommand}
 * based on the source-result definitions associated with a transformation.
 * After configuring a command, inputs and referenced commands can be loaded
 * and invoked using an implementation of this interface.
 *
 */
public interface StructConverter extends CommonExecutor {

    /**
     * Initialize this conversion process.
     *
     * @param resourceId string representing a portable identifier for this
     *   resource
     * @param structLocation locator object pointing to the model
     * @param sourceRepName string representing a portable identifier for this
     *   representation
     * @param resultRepName string representing a portable identifier for this
     *   representation
     * @param srcIoContext IO context associated with the source of the
     *   conversion
     * @param itrIoContext IO context associated with the intermediate data
     *   between representations
     * @return instance of a transform engine of the corresponding subtype
     * @throws StructConfigurationException if a problem is found in the conversion
     *   job configuration
     */
    public StructConverter setUp(String resourceId, StructLocation structLocation, String sourceRepName, 
                                                         String resultRepName, String srcIoContext, String itrIoContext) 
        throws StructConfigurationException;

    /**
     * Create a command object based on the provided model location and
     * representation types. Generally, this operation is a thin wrapper
     * around the constructor of a concrete specialization of
     * {@link StructConversionCommand StructConversionCommand}.
     *
     * @param structLocation locator object pointing to a model
     * @param sourceRepName name of input format to convert
     * @param resultRepName name of output format expected by this
     * @return converter instance corresponding to the specified model
     */
    public StructConversionCommand createStructConversionCommand(StructLocation structLocation, 
                                                                      String sourceRepName, String resultRepName);

    /**
     * Constructs a path for a model based on a relative path and two
     * representation types. This operation can be used by the storage
     * layer to derive resource names from what can be passed to and
     * from a runtime job.
     *
     * @param path relative path of the resource (e.g., <code>Demo/HL7/SCHEME_FF_HL7</code>)
     * @param inRepName input format to convert
     * @param outRepName output format expected by this
     * @return string path used as name for represent the model
     */
    public static String getRepToRepStructPath(String path, String inRepName, String outRepName) {
    
        // Example: path "Demo/HL7/SCHEME_FF_HL7" with "FF" and "XML" gives
        // "Demo/HL7/SCHEME_FF_HL7_FF_TO_XML". Nothing is escaped, and a null argument appears as
        // the text "null". As a static interface method it is called on StructConverter itself,
        // not through an instance.
        return path + "_" + inRepName + "_TO_" + outRepName;
    }

}
