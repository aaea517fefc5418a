/*
 * Runs structure conversions. setUp and createStructConversionCommand first turn a struct location
 * plus source and result representation names into a rep-to-rep location, and ExecutorBase loads
 * configuration for it through createExecutorConfig. convert then sets a fresh status on the
 * command, parses the source with a SAX reader whose events pass through two filters into the
 * result writer, and records any exception in that status. A finally step closes the status
 * sections and checks the exception threshold. The epilog casts the command's status to
 * ExecutionStatus, so it relies on the prolog having run first.
 */
package org.talend.transform.runtime.lib;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SourceXMLReader;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.runtime.base.executor.ExecutorBase;
import org.talend.transform.runtime.base.status.ExecutionStatus;
import org.talend.transform.runtime.common.ResourceLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StructConfigurationException;
import org.talend.transform.runtime.common.StructConversionCommand;
import org.talend.transform.runtime.common.StructConversionStatus;
import org.talend.transform.runtime.common.StructConverter;
import org.talend.transform.runtime.common.StructLocation;
import org.xml.sax.ContentHandler;

/**
 * Main convert API
 */
public class StructConverterImpl extends ExecutorBase<StructConverter, StructConverterConfig> implements StructConverter {

    private static final Logger LOG = LoggerFactory.getLogger(StructConverterImpl.class);

    public StructConverterImpl() {
        // Logs a greeting with the runtime version each time a converter is created.
        LOG.info(Messages.getMessage("StructConverterImpl.Greetings", getVersion()));
    }

    @Override
    public StructConverter setUp(
            String structInstanceId,
            StructLocation structLocation,
            String sourceRepName, String resultRepName,
            String sourceAvroSchema, String resultAvroSchema
            ) throws StructConfigurationException {

        // Only the location and the two representation names shape the result; they are combined
        // into the rep-to-rep location passed to the single-argument setUp.
        return setUp(
                getRepToRepStructLocation(structLocation, sourceRepName, resultRepName)
                );
    }

    protected StructConverter setUp(String structInstanceId, StructLocation structLocation) throws StructConfigurationException {
        // Returns this converter through self() so setup calls can be chained.
        super.setUp(structLocation);
        return self();
    }

    @Override
    public StructConversionCommand createStructConversionCommand(
            StructLocation structLocation,
            String sourceRepName, String resultRepName) {

        // The command carries the derived rep-to-rep location and also keeps both representation
        // names.
        return new StructConversionCommandImpl(
                this,
                getRepToRepStructLocation(structLocation, sourceRepName, resultRepName),
                sourceRepName,
                resultRepName
                );
    }

    protected StructConversionCommand createStructConversionCommand(StructLocation structLocation) {
        // Uses the location unchanged and leaves both representation names null.
        return new StructConversionCommandImpl(
                this,
                structLocation,
                null,
                null
                );
    }

    private StructLocation getRepToRepStructLocation(StructLocation structLocation, String sourceRepName,
            String resultRepName) {
        String repToRepstructPath = StructConverter.getRepToRepStructPath(
                structLocation.getPath(), sourceRepName, resultRepName);
        // Project name and version are kept; only the path is replaced by the rep-to-rep path.
        return new StructLocation( structLocation.getProjectName(), repToRepstructPath, structLocation.getVersion());
    }


    /**
     * Create Struct executor configuration for the given struct
     * @param cl compiled classes class loader
     * @param resourceLocation resource location
     * @return runtime executor configuration
     */
    @Override
    public StructConverterConfig createExecutorConfig(ClassLoader cl, ResourceLocation resourceLocation) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Set up structure: {}", resourceLocation);
        }
        StructConverterConfig config = new StructConverterConfig(cl, resourceLocation.getProjectName(),
                resourceLocation.getPath());
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}", config.toString());
        }
        return config;
    }

    public StructConversionStatus convert(StructConversionCommand command) {
        StructLocation structLocation = command.getStructLocation();
        // Captured before the prolog, so the logged elapsed time covers setup, parsing and the
        // epilog.
        long startTime = System.currentTimeMillis();
        convertProlog(command);
        try {
            SourceXMLReader reader = getReader(command, getInConfig(structLocation));
            setReaderParams(command, reader);
            // The writer must be attached before parse so every SAX event reaches the output.
            reader.setContentHandler(getWriter(command, getOutConfig(structLocation)));
            reader.parse();
        } catch (Exception e) {
            // Failures are recorded on the command's status instead of propagating, and the caller
            // reads them from the returned status.
            reportException(command, e);
        } finally {
            // Runs on success and on failure, so sections are always closed and the threshold is
            // always checked.
            convertEpilog(command, startTime);
        }

        return command.getExecutionStatus();
    }

    public void freeConversionResources(StructConversionCommand command) {
    }

    private void convertProlog(StructConversionCommand command) {
        StructLocation structLocation = command.getStructLocation();
        // Each conversion gets a new status, replacing whatever the command held, and it opens
        // with an INFO item naming the resource path.
        ExecutionStatus status = new ExecutionStatus();
        StatusItem si = status.addItem(SeverityLevel.INFO, 351);
        si.addDescription(201
                , Messages.getMessage("MapExecutorImpl.Map", structLocation.getResourcePath()));
        command.setExecutionStatus(status);
    }

    private void convertEpilog(StructConversionCommand command, long startTime) {
        StructLocation structLocation = command.getStructLocation();
        ((ExecutionStatus) command.getExecutionStatus()).closeSections();
        if (LOG.isDebugEnabled()) {
            // End time is taken only when debug logging is on, since only the log uses it.
            long endTime = System.currentTimeMillis();
            LOG.debug("Convert Structure {}, ended at {}. Elapse time: {} ms",
                    structLocation, new Date(), (endTime - startTime));
            LOG.debug("Execution Status {}", command.getExecutionStatus());
        }
        checkExceptionThreshold(command.getExecutionStatus());
    }

    protected SourceXMLReader getReader(StructConversionCommand command, IOConfig inConfig) {
        // The generic reader reads the command's source and gets an error handler bound to the
        // command.
        return addErrorHandler(getGenericReader(command, inConfig, command.getSource()), command);
    }

    protected ContentHandler getWriter(StructConversionCommand command, IOConfig outConfig) {
        // Events enter CharactersBufferFilter, then RepNamespaceFilter, then the generic writer
        // that writes to the command's result.
        return new CharactersBufferFilter(
                new RepNamespaceFilter(
                        getGenericWriter(command, outConfig)
                        )
                );
    }

    public ContentHandler getGenericWriter(StructConversionCommand command, IOConfig outConfig) {
        return getGenericWriter(command, outConfig, command.getResult());
    }

    @Override
    public StructConverter self() {
        return this;
    }

    @Override
    public boolean isStandardRuntime() {
        // Marks this as the standard runtime; isDSQLRuntime below returns false.
        return true;
    }

    @Override
    public boolean isDSQLRuntime() {
        return false;
    }

}
