package org.talend.transform.runtime.common;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Abstract base class for {@link StructConversionCommand} providing basic functionality and implementing common
 * logic. Like the interface, this class is typed on {@link StructConversionCommand} and 
 * {@link StructConversionStatus} for correctness and to support method-chaining.
 * </p>
 * The <code>convert</code> method is left the responsibility of subclasses.
 *
 */
public abstract class StructConversionCommandBase extends ResourceExecutionCommandBase<StructConversionCommand,StructConversionStatus> 
    implements StructConversionCommand {

    /**
     * Location and format names are fixed at construction. Source, result and status stay null
     * until their setters run.
     */
    private final StructLocation _structLocation;
    private final String _sourceRepName;
    private final String _resultRepName;
    private Source _source;
    private Result _result;
    private StructConversionStatus _executionStatus;

    public StructConversionCommandBase(StructLocation structLocation, String sourceRepName, String resultRepName) {

        _structLocation = structLocation;
        _sourceRepName = sourceRepName;
        _resultRepName = resultRepName;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public StructLocation getStructLocation() {

        return _structLocation;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public String getSourceRepName() {

        return _sourceRepName;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public String getResultRepName() {

        return _resultRepName;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public Source getSource() {

        return _source;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public StructConversionCommand setSource(Source source) {

        _source = source;
        // Setters return self() so calls can be chained. Subclasses implement self() and must
        // return this same instance, as the interface promises "this object".
        return self();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public Result getResult() {

        return _result;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public StructConversionCommand setResult(Result result) {

        _result = result;
        return self();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public StructConversionStatus getExecutionStatus() {

        return _executionStatus;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public StructConversionCommand setExecutionStatus(StructConversionStatus executionStatus) {

        _executionStatus = executionStatus;
        return self();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public ResourceLocation getResourceLocation() {

        // The resource location is the struct location itself, so both getters return the same
        // object.
        return _structLocation;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public abstract StructConversionCommand self();

}
