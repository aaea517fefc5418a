package org.talend.transform.runtime.lib;

import org.talend.transform.runtime.common.StructConfigurationException;
import org.talend.transform.runtime.common.StructConversionCommand;
import org.talend.transform.runtime.common.StructConversionCommandBase;
import org.talend.transform.runtime.common.StructConversionException;
import org.talend.transform.runtime.common.StructConversionStatus;
import org.talend.transform.runtime.common.StructLocation;

/**
 * Structure conversion command (see {@link StructConversionCommand}); the converter that created it
 * runs the conversion.
 */
public class StructConversionCommandImpl extends StructConversionCommandBase {

    private final StructConverterImpl _converter;

    /**
     * @param converter the converter running this command
     * @param structLocation location of the structure folder (already suffixed with
     *            "_&lt;SRC&gt;_TO_&lt;RES&gt;" when the representations are given)
     * @param sourceRepName input representation name
     * @param resultRepName output representation name
     */
    public StructConversionCommandImpl(StructConverterImpl converter, StructLocation structLocation,
            String sourceRepName, String resultRepName) {
        super(structLocation, sourceRepName, resultRepName);
        _converter = converter;
    }

    @Override
    public StructConversionStatus convert() throws StructConfigurationException, StructConversionException {
        return _converter.convert(this);
    }

    @Override
    public StructConversionCommand freeConversionResources() {
        _converter.freeConversionResources(this);
        return this;
    }

    @Override
    public StructConversionCommand self() {
        return this;
    }

}
