package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.expr.ReaderExprException;
import org.talend.transform.io.flat.antlr.CharStreamException;
import org.talend.transform.io.flat.antlr.MismatchedCharException;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Because this class needs to handle a large number of interrelated features, many of the fields in this class have
 * javadoc.
 */
public class FlatSaxReader extends AbstractExprSaxReader implements SaxMultiLevelEvents,
        FlatElemContext, FlatExprInterpreter, Locator, ExprReaderContext {
    
    private static final Logger _log = LoggerFactory.getLogger(FlatSaxReader.class);

    /**
     * The schema used for parsing. Some elements of this schema are stored in {@link _config}
     */
    private final Schema _avroSchema;

    /**
     * The configuration for this class, specified upon construction of the class.
     */
    private final FlatConfiguration _config;

    /** Scanner over the input, created when parsing starts */
    private FlatSaxScanner _scanner;

    /**
     * Handles nested element start, end and exception generation
     */
    private SaxMultiLevelDelegate _multiLevelDelegate;

    /**
     * A map from avro location to the current value. This contains operands mentioned in JSON expressions. Exposed to
     * JSON expressions through the avro location.
     */
    private final Map<String, Object> _operandValues = new LinkedHashMap<String, Object>();

    /**
     * A map from avro location to offset of a values. This contains operands mentioned in JSON expressions. Exposed to
     * JSON expressions through the avro location.
     */
    private final Map<String, Object> _operandOffsets = new LinkedHashMap<String, Object>();

    /** Execution (i.e. parse) time members of elements. */
    private final Map<FlatElemNode, FlatElemNodeExecutionTime> _executionElemMap 
    = new HashMap<FlatElemNode, FlatElemNodeExecutionTime>();

    /**
     * Set if skipping a row
     */
    private boolean _skippingRow;

    /** Date converter to convert between binary and text. */
    private final DateConverter _dateConverter = new DataFormatConverterDate();

    /** Binary converter to convert between binary and text. */
    private final BinaryConverter _binaryConverter = new DataFormatConverterBinary();

    /** Remember the last element to allow duplicates to just startElement without evaluating loop counts. */
    protected FlatElemNode _prevCurrentElem;

    public FlatSaxReader(Schema avroSchema, FlatConfiguration config) {
        super(avroSchema, config);
        _avroSchema = avroSchema;
        _config = config;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws FlatSaxReaderException
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        _log.debug("Parsing " + _avroSchema.getName() + " started");
        long startTime = System.currentTimeMillis();
        // startDocument and endDocument bracket the parse even when the prolog reports nothing to
        // do. endDocument is also where the scanner is closed.
        startDocument();
        FlatElemNode rootDelimElem = _config.getRootDelimElem();
        boolean completed = false;
        try {
            boolean success = parseProlog(input, rootDelimElem);
            if (success) {
                parse(rootDelimElem);
            }
            completed = true;
        }
        finally {
            if (!completed && (_scanner != null)) {
                try {
                    _scanner.close();
                }
                catch (IOException e) {
                    _log.debug("Closing the scanner after a failed parse failed", e);
                }
            }
        }
        endDocument();
        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + _avroSchema.getName() + " ended. Duration " + (endTime - startTime) + "ms");
    }

    /**
     * @param input
     * @param rootDelimElem
     * @return false if there is nothing to do (e.g. no stop list or empty input)
     * @throws IOException
     * @throws SAXException
     */
    private boolean parseProlog(Source input, FlatElemNode rootDelimElem) throws IOException, SAXException {
        // Returning here leaves _scanner null, so endDocument skips closing it and the Locator
        // methods return null or -1.
        if (rootDelimElem == null || rootDelimElem._stopListInitiator == null) {
            // Weird case, but valid
            return false;
        }

        // Init to parse
        _scanner = new FlatSaxScanner(input, _config);
        _multiLevelDelegate = new SaxMultiLevelDelegate(this);

        // The prolog matches the next n characters to read against the initiator of the root element or root container
        if ((rootDelimElem._initiator != null) && !lookAheadMatchInitiator(rootDelimElem)) {
            throw readException("FlatSaxReader.InitiatorNotMatched", //$NON-NLS-1$
                    rootDelimElem._identifyingPath, 800,
                    rootDelimElem._initiator);
        }
        // The prolog checks the stop-list for initiator (only if root is a container) and if EOF is encountered, there
        // is nothing to do.
        StopList sl = rootDelimElem._stopListInitiator;
        // Only the first stop entry with no element and type 2 triggers the end-of-input check,
        // and the loop breaks after it whether or not input is empty.
        for (int i = 0, len = sl.length(); i < len; i++) {
            StopElem stoppedElem = sl._list.get(i);
            if ((stoppedElem._delimElem == null) && (stoppedElem._type == StopElem.SE_EOF)) {
                if (_scanner.checkEof()) {
                    // Do the start and end container -- Special case for empty file
                    _multiLevelDelegate.startAndPush(rootDelimElem);
                    _multiLevelDelegate.endAndPop(rootDelimElem);
                    return false;
                }
                break;
            }
        }

        // Success
        return true;
    }

    /**
     * @param rootDelimElem
     * @throws IOException
     * @throws SAXException
     * @throws FlatSaxReaderException
     */
    private void parse(FlatElemNode rootDelimElem) throws IOException, SAXException {
        FlatElemNode targetElem = rootDelimElem; // Elem we expect to read text to
        StopElem stoppedElem = null;
        for (;;) {
            _multiLevelDelegate.startAndPush(targetElem);
            StopList sl = targetElem._stopListInitiator;
            if (sl.length() > 0) {
                stoppedElem = sl.checkForStop(this, 0, _scanner.get(), this);
                // A group container requires one of its initiators to match, otherwise error 800
                // is thrown listing the stop list.
                if ((stoppedElem == null) && targetElem._groupContainer) {
                    throw readException("FlatSaxReader.InitiatorNotMatched",
                            targetElem._identifyingPath,
                            800, sl.toString());
                    // This is the block test for a container, which does not have maxLength stuff
                }
                // The stop that matched belongs to a different element than the target. The
                // target's text is read first, then the stopped element is ended and popped unless
                // the target is a group container, and the loop restarts with the stopped element
                // as the new target.
                if ((stoppedElem != null) && (targetElem != stoppedElem._delimElem)) {
                    // An unusual case
                    getElemText(targetElem); // Will match initiator
                    if (!targetElem._groupContainer) {
                        _multiLevelDelegate.endAndPop(stoppedElem._delimElem);
                    }
                    targetElem = stoppedElem._delimElem;
                    continue;
                }
            }
            // If I get to do this, all initiators have been matched
            stoppedElem = getElemText(targetElem);
            // A null stop means no terminator was satisfied after the text, which is error 817
            // listing the terminator stop list.
            if (stoppedElem == null) {
                throw readException("FlatSaxReader.TermNothingSatisfies",
                        targetElem._identifyingPath, 817,
                        mismatchErrorString(targetElem._stopListTerminator));
            }
            sl = targetElem._stopListTerminator;
            targetElem = stoppedElem._delimElem;
            // The loop ends once the delegate stack has been popped empty.
            _multiLevelDelegate.endAndPop(targetElem); // Will return immediately if staying in same container.
            if (_multiLevelDelegate.isStackEmpty())
                break;
        }
    }

    /**
     * Make sure the scanner is closed.
     */
    @Override
    public void endDocument() throws SAXException {
        // The scanner is null if parsing stopped before it was created. A close failure is
        // rethrown as a SAXException before the superclass is notified.
        if (_scanner != null) {
            try {
                _scanner.close();
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        }
        super.endDocument();
    }

    private StopElem getElemText(FlatElemNode delimElem) throws CharStreamException, SAXException {
        if (_log.isDebugEnabled()) {
            _log.debug("getElemText: " + delimElem.toString());
        }

        StopList sl = delimElem._stopListTerminator;
        FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
        int stopListFlags = 0;

        // Saved so that a move caused by the offset expression can be detected below.
        long saveOffset = getLongOffset(); // If offset is specified, will be different. Add offset.

        // Jump to the offset
        if (delimElem._offsetExprAsText != null) {
            // An offset expression repositions the stream before any text is read.
            _scanner.get().setOffset(evalOffset(delimElem));
        }

        int maxLength = delimElem._maxSize;
        if (maxLength != -1) {
            // The remaining length is the element's maxSize minus what has already been counted
            // for it. For example, maxSize 10 with 4 already counted leaves 6. A negative result
            // is clamped to 0, which skips reading text unless the element reads a nested other
            // representation. A value of -1 means no limit.
            maxLength -= dex._currentSize;
            if (maxLength < 0) {
                // Lengths were invalid, so don't use them
                maxLength = 0;
            }
        }

        // A length expression overrides the computed length
        if (delimElem._lengthExprAsText != null) {
            // A length expression replaces the computed remaining length entirely, including any
            // -1 or 0 result.
            maxLength = evalLength(delimElem);
        }

        // Text is read only when a nonzero length remains and the element has a data type, or when
        // it reads a nested other representation. Otherwise no data is consumed and only the
        // terminator stop list is checked.
        if (((maxLength != 0) && (delimElem._dataType != CommonTypes.DT_NONE)) || delimElem._readNestedOtherRep) { // It is
                                                                                                                // possible
            // to encounter a
            // non-leaf node
            // here if that
            // non-leaf node
            // is a forward
            // reference to
            // the other flat
            // schema

            int startLine = getLineNumber(); // Line number, col number, and offset at first eof error
            int startCol = getColumnNumber();
            long startOffset = getLongOffset();
            // The operand offset is recorded here only when an offset expression moved the
            // position. Otherwise doStartElem has already recorded it.
            if ((startOffset != saveOffset) && delimElem._isOperand) {
                _operandOffsets.put(delimElem._avroLoc, startOffset); // But do not get the offset of operands gotten
                                                                      // from "" operands
            }

            boolean reportElem = reportElem(delimElem, dex);
            int minElemSize = delimElem._minSize;
            if (reportElem && isBinary()) {
                // In binary encoding, a type with a fixed byte count forces the minimum size to
                // that count. If no maximum was set it also becomes the maximum, so exactly that
                // many characters are read.
                int checkSize = CommonTypes.getByteCount(delimElem._dataType);
                if (checkSize != -1) {
                    minElemSize = checkSize;
                    if (maxLength == -1) {
                        maxLength = minElemSize; // Not sure about this, but maxSize is not required.
                    }
                }
            }
            boolean mayTerminateEarly = delimElem._mayTerminateEarly;
            StopElem stoppedElem = null;
            _scanner.get().resetText();
            int begin = _scanner.getLength(); // Usually zero, unless offset advanced
            // The loop runs until maxLength characters are buffered, or forever when maxLength is
            // -1. It leaves only through a matching stop or through the exception thrown at end of
            // input.
            while ((_scanner.getLength() < maxLength) || (maxLength == -1)) {
                boolean lookForStop = true;
                // While fewer than minElemSize characters are buffered, stops are not checked
                // unless the element may terminate early. For example, with a minimum of 5 and 3
                // read, the next 2 characters are taken as data without testing stops.
                if ((minElemSize > 0) && ((minElemSize - _scanner.getLength()) > 0)) {
                    if (mayTerminateEarly) {
                        lookForStop = _scanner.shouldLookForStop(sl._earlyTerminator);
                    }
                    else {
                        lookForStop = false; // We must read at least n characters without attempting to match any stop
                        // strings
                    }
                }
                if (lookForStop) {
                    // Following attempts to match the initiator if no data read yet.
                    stoppedElem = sl.checkForStop(this, stopListFlags | StopList.IGNORE_ANY | StopList.IN_TEXT, _scanner
                            .get(), this);
                    if (stoppedElem != null) {
                        break; // The element is done
                    }

                    // Check that we haven't read past any terminator
                    if ((delimElem._terminator != null)
                        && _scanner.lookAheadMatch(delimElem._terminator, delimElem._release,
                                StopElem.SE_ELEM_SPECIFIED, 0)) {
                        throw readException("FlatSaxReader.NoMatchPastTerminator", delimElem._identifyingPath, 
                                815);
                    }
                }
                try {
                    // Each pass consumes one character into the buffer. End of input goes to
                    // eofMismatchError, which always throws.
                    _scanner.matchNotEof(delimElem); // Match one data character,
                    // recording it in the buffer
                }
                catch (MismatchedCharException e) {
                    eofMismatchError(e, startLine, startCol, startOffset, delimElem); // Always throws exception
                }
            }
            // Only reported elements are converted and sent as characters. Skipped rows still
            // consume their characters and still add to ancestor sizes. Operand values are stored
            // in converted form.
            if (reportElem) {
                int len = _scanner.getLength();
                String saxValue = convert(delimElem, _scanner.getBuffer(), begin, len);
                begin = 0;
                _contentHandler.characters(saxValue.toCharArray(), 0, saxValue.length());
                _log.debug("characters: [" + saxValue + "], length=" + saxValue.length());
                if (delimElem._isOperand) {
                    _operandValues.put(delimElem._avroLoc, saxValue);
                }
            }
            // When the loop ended on length rather than on a stop, the stop list is checked once
            // more with no extra flags. The result can still be null, and parse reports that as
            // error 817.
            if ((maxLength != -1) && (stoppedElem == null)) {
                stoppedElem = sl.checkForStop(this, stopListFlags, _scanner.get(), this);
            }
            updateAncestorActualSize(_scanner.getLength());
            return stoppedElem;
        }
        // termString, ignoring text
        return sl.checkForStop(this, 0, _scanner.get(), this);
    }

    /**
     * Adds the size to every element currently on the delegate stack, so enclosing elements
     * accumulate the size of their nested content. getElemText subtracts this accumulated size
     * from maxSize.
     */
    private void updateAncestorActualSize(int size) {
        Stack<FlatElemNode> stack = _multiLevelDelegate.getStack();
        for (int i = 0, len = stack.size(); i < len; i++) {
            FlatElemNode delimElem = stack.get(i);
            FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
            dex._currentSize += size;
        }
    }

    /**
     * @param delimElem
     * @param dex
     * @return
     */
    private boolean reportElem(FlatElemNode delimElem, FlatElemNodeExecutionTime dex) {
        if (_skippingRow) {
            // Walking past elements in a row that is being skipped.
            return false;
        }
        if (!delimElem._reportElem) {
            return false;
        }
        // Row elements are suppressed for their first NumRowsSkip iterations. With a skip of 2,
        // iterations 1 and 2 are not reported and iteration 3 onward is.
        if (delimElem._rowElem && (_config.getNumRowsSkip() > 0)
                && (dex._currentLoopCount <= _config.getNumRowsSkip())) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping row: " + dex._currentLoopCount);
            }
            return false;
        }
        return true;
    }

    /**
     * @param delimElem
     * @return
     * @throws FlatSaxReaderException 
     */
    @SuppressWarnings("deprecation") //$NON-NLS-1$
    private boolean lookAheadMatchInitiator(FlatElemNode delimElem) throws SAXException {
        boolean result;
        try {
            result = _scanner.lookAheadMatch(delimElem._initiator, delimElem._release,
                    StopElem.SE_ELEM_SPECIFIED, 0);
        }
        catch (CharStreamException e) {
            throw readException("FlatSaxReader.InitiatorNotMatched", delimElem._identifyingPath, 
                    810, e, delimElem._initiator);
        }
        return result;
    }

    public boolean isBigEndian() {
        return _config.getByteOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * {@inheritDoc} For this function, an exception is the same as setting the stop list to EOF. Not much point in
     * continuing.
     * 
     * @throws FlatSaxReaderException
     */
    @Override
    public void doStartElem(FlatElemNode delimElem) throws IOException, SAXException {
        // The order is: util expression, column, start offset, loop counters, max-occurs check,
        // SAX start, operand offset, then consuming the initiator.
        FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
        @SuppressWarnings("deprecation") //$NON-NLS-1$
        int startLine = getLineNumber(); // Location info saved so can point to the first char that causes EOF error
        @SuppressWarnings("deprecation") //$NON-NLS-1$
        int startCol = getColumnNumber();
        long startOffset = getLongOffset();

        // evaluate the util function before trying to evaluate the offset or length functions.
        evalUtilExpression(delimElem);

        // move to the column, if specified
        if (delimElem._column > 0) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("doStartElem: consuming until column: " + delimElem._column);
                }
                // A stream error while moving to the column is reported as error 814.
                _scanner.consumeUntilColumn(delimElem._column);
            }
            catch (CharStreamException e) {
                throw readException("FlatSaxReader.ColumnNotFound", delimElem._identifyingPath, 814);
            }
        }

        // consume any offset characters
        if (delimElem._startOffset > 0) {
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: consuming start offset: " + delimElem._startOffset);
            }
            // Start-offset characters are consumed one at a time, and end of input throws.
            for (int i = 0; i < delimElem._startOffset; i++) {
                try {
                    _scanner.matchNotEof(delimElem); // Match one data character, recording it in the buffer
                }
                catch (MismatchedCharException e) {
                    // need to know where the start element occurred so can get line number, offset, etc.
                    eofMismatchError(e, startLine, startCol, startOffset, delimElem);
                }
            }
        }

        // Set the loop counters.
        if (_prevCurrentElem == delimElem) {
            // The loop count continues only when this same element was the last one ended and
            // nothing was started in between, because _prevCurrentElem is cleared at the end of
            // doStartElem. Three back-to-back occurrences give counts 1, 2 and 3, while any other
            // start resets the count to 1.
            ++dex._currentLoopCount;
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: loop continuing: " + dex._currentLoopCount);
            }
        }
        else {
            dex._currentLoopCount = 1;
        }
        // The size is counted afresh for each occurrence.
        dex._currentSize = 0;

        // Evaluated after the loop count is set, so row skipping sees the current iteration.
        boolean reportElem = reportElem(delimElem, dex);
        if (delimElem._occurMaxTimes != -1) {
            // Going past the maximum is fatal. With _occurMaxTimes 3, the fourth consecutive
            // occurrence throws error 811.
            if (dex._currentLoopCount > delimElem._occurMaxTimes) {
                if (_log.isDebugEnabled()) {
                    _log.debug("doStartElem: " + delimElem.toString() + " loop stopped hit max occurs: " + delimElem._occurMaxTimes); //$NON-NLS-1$
                }
                // Note that a fatal error is thrown here, just in case this function is caught and it continues on.
                throw readException("FlatSaxReader.MaxOccursExceeded",
                        delimElem._identifyingPath, 811,
                        Integer.toString(dex._currentLoopCount),
                        Integer.toString(delimElem._occurMaxTimes));
            }
        }
        // An unreported row element switches on skipping mode, which suppresses every element
        // until that row's doEndElem clears it.
        if (reportElem) {
            if (delimElem._namespaceUri == null) {
                startElement(delimElem._elemLocalName, delimElem._qualifierIndex, delimElem._positionWithinParent);
            }
            else {
                startElement(delimElem._namespaceUri, delimElem._elemLocalName, delimElem._qName, EMPTY_ATTR,
                        delimElem._qualifierIndex, delimElem._positionWithinParent);
            }
            _log.debug("startElement: " + delimElem); //$NON-NLS-1$
            // Included initiator text is emitted as characters and counted toward the size of the
            // stacked elements and of this element.
            if ((delimElem._initiator != null) && delimElem._includeInitiator) {
                char[] init = delimElem._origInitiator.toCharArray(); // XXX - Speed this up
                _contentHandler.characters(init, 0, init.length);
                updateAncestorActualSize(init.length);
                dex._currentSize += init.length;
            }

        } else if (delimElem._rowElem) {
            // Starting a row that is not really being reported (i.e. it is being skipped).
            _skippingRow = true;
        }
        
        // If an operand should be recorded where it started.
        if (delimElem._isOperand && delimElem._includeInitiator) {
            // With an included initiator, the operand offset is taken before the initiator is
            // consumed. Otherwise it is taken after, at the later put.
            _operandOffsets.put(delimElem._avroLoc, getLongOffset());
        }        
        

        // This code consumes the initiator if initiator specified and an exception is triggered if it is not found.
        if (delimElem._initiator != null) {
            try {
                // A mismatch always throws error 800 through addMismatchError.
                _scanner.match(delimElem, delimElem._initiator);
            }
            catch (MismatchedCharException e) {
                addMismatchError(delimElem, e, true);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("doStartElem: match (consume) init: " + delimElem.toString() + ": '" + delimElem._initiator //$NON-NLS-1$
                        + "'");
            }

        }

        // If an operand should be recorded where it started. Note that this does not do any matching.
        if (delimElem._isOperand && !delimElem._includeInitiator) {
            _operandOffsets.put(delimElem._avroLoc, getLongOffset());
        }
        
        
        // Cleared so that any start nested under this element breaks the repeat chain for the
        // element ended before it.
        _prevCurrentElem = null;

    }

    /**
     * FOr this function, an exception is the same as setting the stop list to EOF. Not much point in continuing.
     * 
     * @throws FlatSaxReaderException
     */
    @Override
    public void doEndElem(FlatElemNode delimElem) throws IOException, SAXException {
        FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);

        // Evaluated once, before the terminator is consumed and before skipping mode may be
        // cleared below.
        boolean reportElem = reportElem(delimElem, dex);
        if (delimElem._terminator != null) {
            try {
                // A mismatch always throws error 801 through addMismatchError.
                _scanner.match(delimElem, delimElem._terminator);
            }
            catch (MismatchedCharException e) {
                addMismatchError(delimElem, e, false);
            }

            // Included terminator text is counted toward sizes the same way as an included
            // initiator.
            if (reportElem && delimElem._includeTerminator) {
                // TODO: Consolidate code to write initiator or terminator strings
                char[] term = delimElem._origTerminator.toCharArray();
                _contentHandler.characters(term, 0, term.length);
                updateAncestorActualSize(term.length);
                dex._currentSize += term.length;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("doEndElem: match (consume) term: " + delimElem.toString() + ": '" //$NON-NLS-1$
                        + StopListPrintUtils.escapeForPrint(delimElem._terminator) + "'");
            }

        }

        if (reportElem) {
            if (delimElem._namespaceUri == null) {
                endElement(delimElem._elemLocalName);
            }
            else {
                endElement(delimElem._namespaceUri, delimElem._elemLocalName, delimElem._qName);
            }
            _log.debug("endElement: " + delimElem); //$NON-NLS-1$
        } else if (delimElem._rowElem) {
            // Quick look for ending of a row that was never started (it was skipped)
            _skippingRow = false;
        }
        // Once the overriding loop count is reached, the count returns to 0 and the override is
        // cleared, so the next consecutive start counts from 1.
        if ((dex._overrideLoopCount != -1) && dex._currentLoopCount >= dex._overrideLoopCount) {
            dex._currentLoopCount = 0;
            dex._overrideLoopCount = -1;
        }
        // Remembered so that an immediately repeated start of the same element continues its loop
        // count.
        _prevCurrentElem = delimElem; // Remember for duplicates
    }

    /**
     * @param delimElem
     */
    @Override
    public FlatElemNodeExecutionTime getExecutionTimeElem(FlatElemNode delimElem) {
        // Per-element parse state is created on first use and kept for the life of this reader.
        FlatElemNodeExecutionTime de = _executionElemMap.get(delimElem);
        if (de == null) {
            de = new FlatElemNodeExecutionTime();
            _executionElemMap.put(delimElem, de);
        }
        return de;
    }

    /**
     * @param delimElem
     * @param inchars
     * @param begin
     * @param len
     * @return
     * @throws FlatSaxReaderException
     */
    private String convert(FlatElemNode delimElem, char[] inchars, int begin, int len) throws FlatSaxReaderException {
        String saxValue = null;
        // Binary encoding always takes the binary path, and data types 22 and 3 take it in any
        // encoding.
        if (isBinary() || (delimElem._dataType == CommonTypes.DT_DECIMAL) || (delimElem._dataType == CommonTypes.DT_BINARY)) {
            saxValue = binaryConvert(delimElem, inchars, len);
        }
        else {
            saxValue = charConvert(delimElem, inchars, begin, len);
        }
        return saxValue;
    }

    private String binaryConvert(FlatElemNode delimElem, char[] inchars, int inlen) throws FlatSaxReaderException {
        int outlen = -1;
        char[] outChars = null;
        // Data types 23, 30, 31 and 32 go to the date converter, all others to the binary
        // converter.
        switch (delimElem._dataType) {
            case CommonTypes.DT_DURATION:
            case CommonTypes.DT_DATETIME:
            case CommonTypes.DT_DATE:
            case CommonTypes.DT_TIME:
                try {
                    outlen = _dateConverter.convert(
                            true, // doText true -- from binary to text
                            inchars, 
                            0, 
                            inlen, 
                            delimElem._minSize, 
                            delimElem._maxSize, 
                            delimElem._dataType, 
                            delimElem._dataFormat, 
                            delimElem._elemString, 
                            _config.getEncodingOrDefault()); 
                }
                catch (ConversionException e) {
                    throw readException("FlatSaxReader.FieldConversionError", delimElem._identifyingPath, e.getErrorCode(), e.getValue(), Integer.toString(e.getDataType()), Integer.toString(e.getDataFormat())); 
                }
                outChars = _dateConverter.getOutputBuffer();
                break;

            default:
                try {
                    outlen = _binaryConverter.convert(
                            true, // doText true -- from binary to text
                            inchars, 
                            0, 
                            inlen, 
                            delimElem._minSize, 
                            delimElem._dataType, 
                            delimElem._dataFormat, 
                            delimElem._elemString, 
                            _config.getEncodingOrDefault(), 
                            isBigEndian(),
                            !isBinary(), // doByte,
                            !_config.isBinaryEncodeDecimals(),  // keepAscii
                            delimElem._decimalPositions); 
                    outChars = _binaryConverter.getOutputBuffer();
                }
                catch (ConversionException e) {
                    throw readException("FlatSaxReader.FieldConversionError", delimElem._identifyingPath, e.getErrorCode(), e.getValue(), Integer.toString(e.getDataType()), Integer.toString(e.getDataFormat())); 
                }

                break;
        }
        // The converter reuses its output buffer, so the value is copied into a new String here.
        return new String(outChars, 0, outlen);
    }

    private String charConvert(FlatElemNode delimElem, char[] inchars, int begin, int len)
            throws FlatSaxReaderException {
        // Only the date types are converted. The original text is kept on a conversion failure or
        // a non-positive result length.
        int outlen = len;
        char[] outChars = inchars;
        // Only date and time types are converted; if the lenient conversion fails, the original text is kept.
        switch (delimElem._dataType) {
            case CommonTypes.DT_DURATION:
            case CommonTypes.DT_DATETIME:
            case CommonTypes.DT_DATE:
            case CommonTypes.DT_TIME:
                try {
                    outlen = _dateConverter.convertLenient(
                            true, // doText true -- from binary to text
                            inchars, 
                            begin, 
                            len, 
                            delimElem._minSize, 
                            delimElem._maxSize, 
                            delimElem._dataType, 
                            delimElem._dataFormat, 
                            delimElem._elemString, 
                            _config.getEncodingOrDefault()); 
                }
                catch (ConversionException e) {
                    // Do not convert -- perserve the original string value
                    outlen = -1;
                }
                if (outlen > 0) {
                    outChars = _dateConverter.getOutputBuffer();
                }
                else {
                    // Covers both a failure, signalled as -1, and a zero-length result.
                    outlen = len;
                }
                break;
                
            default:
                break;
        }
        return new String(outChars, 0, outlen);
    }

    public boolean isBinary() {
        return _config.isBinaryPhysicalEncoding();
    }

    @SuppressWarnings("deprecation") //$NON-NLS-1$
    private String mismatchErrorString(StopList stopList) {
        try {
            // Peeks at the next character without consuming it and reports it both escaped and in
            // hex. For example, 0x41 is shown as 41.
            char found = _scanner.get().LARaw(1);
            String foundData = StopListPrintUtils.escapeForPrint(new String(new byte[] { (byte) found },
                    _config.getEncodingOrDefault()));
            String listStr = StopListPrintUtils.listToString(stopList._list);
            String foundStr = Integer.toString(found, 16);
            // The wording of the message depends on whether the list has more than one entry.
            return ((stopList.length() > 1) ? Messages.getMessage("FlatSaxReader_MismatchErrorMulti", //$NON-NLS-1$
                    foundData, foundStr, listStr) : Messages.getMessage(
                    "FlatSaxReader_MismatchErrorSingle", foundData, foundStr, listStr)); //$NON-NLS-1$
        }
        catch (CharStreamException e) {
            // Stream and encoding failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unused") //$NON-NLS-1$
    private void eofMismatchError(MismatchedCharException e, int startLine, int startCol, long startOffset,
            FlatElemNode delimElem) throws FlatSaxReaderException {
        // Always throws error 802.
        throw readException("FlatSaxReader.UnexpectedEndOfFile", delimElem._identifyingPath, 
                802);
    }

    protected void addMismatchError(FlatElemNode delimElem, MismatchedCharException e, boolean initiator)
            throws FlatSaxReaderException {
        // Always throws: error 800 for an initiator, 801 for a terminator.
        if (initiator) {
            throw readException("FlatSaxReader.InitiatorNotMatching", delimElem._identifyingPath, 
                    800, delimElem._initiator);
        }
        throw readException("FlatSaxReader.TerminatorNotMatching", delimElem._identifyingPath, 
                801, delimElem._terminator);
    }

    /**
     * Convenience method to create an exception.
     * 
     * @param msgID
     * @param jsonPath
     * @param errorCode
     * @param args
     * @return
     */
    private FlatSaxReaderException readException(String msgID, String jsonPath, int errorCode, String... args) {
        // Returns the exception rather than throwing it, so every caller must throw the result.
        return new FlatSaxReaderException(msgID, this, jsonPath, errorCode, args);
    }
    
    /**
     * Convenience method to create an exception.
     * 
     * @param msgID
     * @param jsonPath
     * @param errorCode
     * @param e start with a related exception
     * @param args
     * @return
     */
    private FlatSaxReaderException readException(String msgID, String jsonPath, int errorCode, Exception e, String... args) {
        return new FlatSaxReaderException(msgID, this, e, jsonPath, errorCode, args);
    }

    /* Implement FlatExprInterpreter */

    /**
     * @throws FlatSaxReaderException
     * 
     */
    @Override
    public int evalLoopCount(FlatElemNode delimElem) throws FlatSaxReaderException {
        try {
            // Any evaluation failure becomes error 820, carrying the expression text and the
            // cause's message.
            return evaluateAsInteger(
                this,
                delimElem._avroLoc, // context
                delimElem._loopCountExprAsText,
                SchemaExpressionConstants.ExpressionProperty.LOOP_COUNT);
        }
        catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidLoopCountExprValue", delimElem._identifyingPath,
                820, e,
                    delimElem._loopCountExprAsText, e.getMessage());
        }
    }

    /**
     * @throws FlatSaxReaderException
     * 
     */
    @Override
    public int evalOffset(FlatElemNode delimElem) throws FlatSaxReaderException {
        try {
            return evaluateAsInteger(
                this,
                delimElem._avroLoc, // context
                delimElem._offsetExprAsText,
                SchemaExpressionConstants.ExpressionProperty.OFFSET);
        }
        catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidOffsetExprValue", delimElem._identifyingPath, 
                    820, e,
                    delimElem._offsetExprAsText, e.getMessage());
        }
    }

    /**
     * @param delimElem
     * @return
     * @throws FlatSaxReaderException
     */
    @Override
    public int evalLength(FlatElemNode delimElem) throws FlatSaxReaderException {
        try {
            return evaluateAsInteger(
                this,
                delimElem._avroLoc, // context
                delimElem._lengthExprAsText,
                SchemaExpressionConstants.ExpressionProperty.LENGTH);
        }
        catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidLengthExprValue", delimElem._identifyingPath,
                    820, e,
                delimElem._lengthExprAsText, e.getMessage());
        }
    }

    /**
     * Evaluate isPresent as expressed by elem. Throws an exception if not a boolean value.
     * 
     * @param delimElem for which the isPresent expression is being evaluated
     * @throws FlatSaxReaderException 
     */
    @Override
    public boolean evalIsPresent(FlatElemNode delimElem) throws FlatSaxReaderException {
        try {
            // An evaluation failure becomes error 819.
            return evaluateAsBoolean(
                this,
                delimElem._avroLoc, // context
                delimElem._isPresentExprAsText,
                SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
        }
        catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidIsPresentExprValue", delimElem._identifyingPath, 
                    819, e,
                    delimElem._isPresentExprAsText, e.getMessage());
        }
    }

    /**
     * Evaluate util as expressed by elem, if any.
     * @throws FlatSaxReaderException 
     */
    @Override
    public void evalUtilExpression(FlatElemNode delimElem) throws FlatSaxReaderException {
        // Without a util expression this does nothing. When there is one, the result of evaluating
        // it is discarded.
        if (delimElem._utilExprAsText == null) {
            return;
        }
        try {
            evaluate(
                this,
                delimElem._avroLoc, // context
                delimElem._utilExprAsText,
                SchemaExpressionConstants.ExpressionProperty.UTIL);
        }
        catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidUtilExprValue", delimElem._identifyingPath, 
                    820, e,
                    delimElem._utilExprAsText, e.getMessage());
        }
    }

    /**
     * @return the variable values for this expression interpreter. Combination of the variables in the schema as well as
     *         variable values passed into this reader.
     */
    @Override
    public Map<String, Object> getVariableValues() {
        // Delegates to the expression interpreter owned by the superclass.
        return getExprInterpreter().getVariableValues();
    }

    /**
     * Set the variable values for this expression interpreter that were passed into this reader.
     * 
     * @param variables the map of variable name to value.
     */
    @Override
    public void setVariableValues(Map<String, Object> variables) {
        getExprInterpreter().setVariableValues(variables);
    }

    /**
     * @return the values for operands found during parsing
     */
    @Override
    public Map<String, Object> getOperandValues() {
        // Returns the live map that parsing keeps filling.
        return _operandValues;
    }

    /**
     * @return the offset for operands found during parsing
     */
    @Override
    public Map<String, Object> getOperandOffsets() {
        return _operandOffsets;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.transform.io.flat.FlatExprInterpreter#recordValue(org.talend.transform.io.flat.FlatElemNode, char[],
     * int, int)
     */
    @Override
    public void recordValue(FlatElemNode delimElem, char[] text, int start, int length) throws FlatSaxReaderException {
        // If the operand is a string, this value was already recorded when the text was
        // found. However, if recordValue is called, it is a not a recording of what was
        // found, but what is being used
        String saxValue = convert(delimElem, text, start, length);
        // Overwrites any value that getElemText stored for the same location.
        _operandValues.put(delimElem._avroLoc, saxValue);
    }

    @Override
    public String getPublicId() {
        // Before parsing creates the scanner, the Locator methods return null or -1.
        return _scanner == null ? null : _scanner.getPublicId();
    }

    @Override
    public String getSystemId() {
        return _scanner == null ? null : _scanner.getSystemId();
    }

    @Override
    public int getLineNumber() {
        return _scanner == null ? -1 : _scanner.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return _scanner == null ? -1 : _scanner.getColumnNumber();
    }

    public long getLongOffset() {
        return _scanner == null ? -1 : _scanner.getOffset();
    }
}
