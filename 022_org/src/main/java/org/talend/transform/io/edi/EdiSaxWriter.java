package org.talend.transform.io.edi;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.edi.states.EdiStateWriters;

/**
 * EDI SAX writer. The writer provides higher level functions to the
 * {@link EdiStateWriters}. Lower level EdiWriters are called through it.
 */
public class EdiSaxWriter extends AbstractSaxWriter {

    /** The writers state machine. */
    private EdiStateWriters _statesWriter;

    /** The writer configuration. */
    private EdiConfiguration _configuration;

    /** The writer result. */
    private EdiResultHandler _resultHandler;

    /**
     * Constructor.
     * 
     * @param schema
     *            the Avro schema
     * @param configuration
     *            the writer configuration
     */
    private EdiSaxWriter(Schema schema, EdiConfiguration configuration) {
        // The result handler and the state machine are built from the same configuration. The
        // factory yields null for configuration types other than Edifact and X12.
        super(schema);
        // save it for future use in writers (linear and state).
        _configuration = configuration;
        _resultHandler = new EdiResultHandler(_configuration);
        _statesWriter = EdiStateWritersFactory.create(_configuration);
    }

    /**
     * Constructor - Custom Writer
     * 
     * @param schema
     *            the Avro schema
     * @param configuration
     *            the writer configuration
     * @param writer
     *            the writer to use
     */
    public EdiSaxWriter(Schema schema, EdiConfiguration configuration, Writer writer) {
        this(schema, configuration);
        // The two public constructors differ only in whether output goes to a Writer or an
        // OutputStream.
        _resultHandler.setWriter(writer);
    }

    /**
     * Used by the user to explicitly require the creation of new line in the output for all created segments.
     * 
     * @param add
     *            whether a new line is added after each segment
     */
    public void addNewLineForSegment(boolean add) {
        _resultHandler.addNewLineForSegment(add);
    }

    /**
     * Constructor - Custom OutputStream
     * 
     * @param schema
     *            the Avro schema
     * @param configuration
     *            the writer configuration
     * @param outputStream
     *            the OutputStream to populate
     */
    public EdiSaxWriter(Schema schema, EdiConfiguration configuration, OutputStream outputStream) {
        this(schema, configuration);
        _resultHandler.setOutputStream(outputStream);
    }

    @Override
    public void startWriter() {
        // The state machine receives the configuration and result handler at writer start, not at
        // construction.
        _statesWriter.initialize(_configuration, _resultHandler);
    }

    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            // A null parentInfo, as for the root record, is passed on as a null field.
            _statesWriter.startState(schema, parentInfo == null ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startRec_err"), this, e); //$NON-NLS-1$
        }
    }

    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.endState(schema, parentInfo == null ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endRec_err"), this, e); //$NON-NLS-1$
        }
    }

    /**
     * Map boundaries produce no output.
     */
    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // Maps are not supported in EDI
    }

    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // Maps are not supported in EDI
    }

    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.startState(schema, parentInfo == null ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startPrimitive_err"), this, e); //$NON-NLS-1$
        }
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            _statesWriter.endState(schema, parentInfo == null ? null : parentInfo.getField());
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endPrimitive_err"), this, e); //$NON-NLS-1$
        }
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo) {
        try {
            // Possibly inefficient.
            _statesWriter.writeValue(new String(chars, start, len));
        } catch (Exception e) {
            throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.writePrimitive_err"), this, e); //$NON-NLS-1$
        }
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // ! EDI unsupported feature - keep the header.
    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
        // ! EDI unsupported feature - keep the header.
    }

    @Override
    public void endWriter() {
        try {
            // terminate runs first, so anything it emits reaches the result handler before the
            // handler is closed.
            _statesWriter.terminate();
            _resultHandler.close();
        } catch (Exception e) {
            String msg = Messages.getMessage("EdiSaxWriter.endWriter_err");//$NON-NLS-1$
            throw new SaxWriterException(msg, this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        // The 'flat' EDI loops definition imposes the order of loops, and
        // forbids the interleaving of elements destined to other loops.
        return false;
    }
}
