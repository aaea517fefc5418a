package org.talend.transform.runtime.common;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Describes an object that controls a single execution of a data conversion. 
 * These commands generally specialized for specific contexts (e.g., local 
 * vs. CI). Also specific subtypes for data formats like FlatFile, XML,
 * and HL7 have specific implementations of this interface. The purpose of
 * these command objects is to isolate contextual and format dependencies
 * of conversionss.
 * <p>
 * Implementations of this interface are generally affiliated with an
 * <code>StructConverter</code> and an <code>StructLocation</code> from which
 * this command object is generated.
 *
 */
public interface StructConversionCommand extends ResourceExecutionCommand<StructConversionCommand,StructConversionStatus> {

    /**
     * Get the location of the model within a resource repository
     * from which the conversion is being performed.
     *
     * @return locator for where model is stored within a model store
     */
    public StructLocation getStructLocation();

    /**
     * Get the name of the input format to convert.
     *
     * @return input format name
     */
    public String getSourceRepName();

    /**
     * Get the name of the output format expected by this conversion.
     *
     * @return output format name
     */
    public String getResultRepName();

    /**
     * Get the source input for the conversion.
     *
     * @return source object streamed for processing
     */
    public Source getSource();

    /**
     * Initialize the source input for the conversion. If
     * provided an <code>IoContext</code> was previously 
     * set, it will be reset to <code>null</code> by this
     * operation. This <code>null</code> value will
     * be set during the conversion process.
     *
     * @param source source object streamed for processing
     * @return this object
     */
    public StructConversionCommand setSource(Source source);

    /**
     * Get the result object for the conversion. This value will
     * be <code>null</code> if a value was never set but a 
     * source <code>IoContext</code> was associated.
     *
     * @return result object streamed for output
     */
    public Result getResult();

    /**
     * Provide the result object for the conversion.
     *
     * @param result result object streamed for output
     * @return this object
     */
    public StructConversionCommand setResult(Result result);

    /**
     * Convert the object of the current source to the output object 
     * of the current object. If no result object has been specified
     * object, an {@link IoContext} will be provided to hold the
     * results of the conversion. The exact type of that object
     * varies with the type of result of the conversion.
     *
     * @return status of the conversion
     * @throws StructConfigurationException if a problem is found in the conversion job
     * @throws StructConversionException if any other problem
     */
    public StructConversionStatus convert() throws StructConfigurationException, StructConversionException;

    /**
     * Release the instance's conversion resources, if any.
     *
     * @return this object
     */
    public StructConversionCommand freeConversionResources();

}
