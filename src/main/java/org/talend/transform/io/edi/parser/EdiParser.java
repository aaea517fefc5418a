/*
 * Drives a lexer segment by segment and places each segment in a stack of open loop contexts,
 * searching from the innermost loop outwards. Finding a member closes deeper loops, opens any
 * loops needed to reach the segment, and then reports the segment's elements and repetitions to
 * the handler. Unknown segments, out-of-order segments, unused non-empty elements and surplus
 * components go to the error handler with numbers 501, 502, 504 and 505. The locator methods
 * forward to the lexer's current read position.
 */
package org.talend.transform.io.edi.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Stack;

import org.talend.transform.io.edi.EdiSaxReader;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSegmentOrLoop;
import org.talend.transform.io.edi.model.EdiSimpleElement;

/**
 * Matches the segments read by a lexer against the loop model and reports the loops, segments and
 * elements found to an {@link EdiSaxReader}. A segment is looked for in the innermost open loop
 * first, then in the enclosing ones (closing the inner loops); a segment that fits nowhere is
 * reported as unknown and skipped, a segment found before the current position of its loop as out
 * of order. The parser is also the locator of the current position.
 */
public abstract class EdiParser implements EdiLocator {

    private final EdiLoop _mainLoop;

    private final EdiLexerBase _lexer;

    /**
     * Open loops: the main loop is at the bottom and the innermost open loop is on top.
     */
    private final Stack<EdiLoopContext> _contexts = new Stack<>();

    /**
     * Segment currently being placed; surplus-component errors use its start position.
     */
    private EdiParsedSegment _parsedSegment;

    private EdiSaxReader _handler;

    private EdiErrorHandler _errorHandler;

    public EdiParser(EdiLoop mainLoop, EdiLexerBase lexer) {
        _mainLoop = mainLoop;
        _lexer = lexer;
    }

    /**
     * The element position (0 for the first element after the tag) of the given sequence number.
     */
    public abstract int sequenceIdToIndex(int sequenceId);

    /**
     * The segment being reported.
     */
    public EdiParsedSegment getParsedSegment() {
        return _parsedSegment;
    }

    public void parse(Reader reader, EdiSaxReader handler, EdiErrorHandler errorHandler) throws IOException {
        _handler = handler;
        _errorHandler = errorHandler;
        _lexer.prepareEnvelope();
        EdiParsedSegment segment;
        while ((segment = _lexer.nextSegment(reader)) != null) {
            // Makes the segment's indexOf use this parser's numbering; in EDIFACT, sequence id 10
            // maps to index 0 and 20 to index 1.
            segment.setSequenceIdToIndex(this::sequenceIdToIndex);
            _parsedSegment = segment;
            // The main loop is opened on the first segment only, so input with no segments reports
            // no loops at all.
            if (_contexts.isEmpty()) {
                _handler.startLoop(_mainLoop);
                _contexts.push(new EdiLoopContext(_mainLoop, segment, _errorHandler));
            }
            place(segment);
            // Checked after placing each segment, so the lexer is reset before the first segment
            // of the next envelope.
            if (_lexer.endOfEnvelope()) {
                _lexer.prepareEnvelope();
            }
        }
        // Closes the loops still open at end of input, innermost first.
        while (!_contexts.isEmpty()) {
            _handler.endLoop(_contexts.pop().getLoop());
        }
    }

    private void place(EdiParsedSegment segment) {
        // Searches the innermost loop first. A match at a lower depth closes every loop above it:
        // with the stack [main, A, B] and a segment found in A, B is ended before the segment is
        // entered in A.
        for (int depth = _contexts.size() - 1; depth >= 0; depth--) {
            EdiLoopContext context = _contexts.get(depth);
            int index = context.indexOf(segment);
            if (index == -1) {
                continue;
            }
            while (_contexts.size() - 1 > depth) {
                _handler.endLoop(_contexts.pop().getLoop());
            }
            enter(context, index, segment);
            return;
        }
        // No open loop has a member for the segment. The path is built from the innermost loop,
        // and the segment is skipped without changing the stack.
        String path = _contexts.peek().getLoop().getIdentifyingPath() + "/" + segment.getName(); //$NON-NLS-1$
        _errorHandler.error(Messages.getMessage("EdiParser.UnknownSegment", segment.getName(), path), path, 501, //$NON-NLS-1$
                segment.getStartLocation());
    }

    private void enter(EdiLoopContext context, int index, EdiParsedSegment segment) {
        EdiSegmentOrLoop member = context.getSegmentOrLoop(index);
        // Only segments are flagged as out of order. The index is compared with the context's
        // position before setCurrentIndex moves it.
        if (member instanceof EdiSegment && index < context.getCurrentIndex()) {
            _errorHandler.error(Messages.getMessage("EdiParser.SegmentOutOfOrder", member.getIdentifyingPath()), //$NON-NLS-1$
                    member.getIdentifyingPath(), 502, segment.getStartLocation());
        }
        // The position moves even when the segment was out of order, so later segments are judged
        // against this one.
        context.setCurrentIndex(index, segment);
        if (member instanceof EdiSegment) {
            emitSegment((EdiSegment) member, segment);
            return;
        }
        // Any member that is not a segment is handled as a loop.
        EdiLoop loop = (EdiLoop) member;
        _handler.startLoop(loop);
        // The new loop is searched again for the member the segment starts. The recursion descends
        // through nested loops until it reaches a segment.
        EdiLoopContext inner = new EdiLoopContext(loop, segment, _errorHandler);
        _contexts.push(inner);
        int innerIndex = inner.indexOf(segment);
        if (innerIndex == -1) {
            // the loop matched through a member that is full: nothing more to report
            return;
        }
        enter(inner, innerIndex, segment);
    }

    private void emitSegment(EdiSegment segment, EdiParsedSegment parsed) {
        _handler.startSegment(segment);
        List<EdiElement> elements = segment.getElements();
        List<EdiParsedEntity> parsedElements = parsed.getElements();
        // Marks parsed elements already reported, so that two model elements resolving to the same
        // index report it only once.
        boolean[] used = new boolean[parsedElements.size()];
        for (int i = 0; i < elements.size(); i++) {
            EdiElement element = elements.get(i);
            // Uses the sequence id when the model element has one, otherwise the model position i.
            int index = parsed.indexOf(element.getSequenceId(), i);
            if (index < 0 || index >= parsedElements.size() || used[index]) {
                continue;
            }
            used[index] = true;
            EdiParsedEntity entity = parsedElements.get(index);
            emitElement(element, entity);
            // Repetitions are reported as further occurrences of the same model element.
            for (EdiParsedEntity repetition : entity.getRepetitions()) {
                emitElement(element, repetition);
            }
        }
        // Any non-empty parsed element not claimed by the model is an error, numbered from 1. With
        // five parsed elements and the model using indexes 0 to 3, a non-empty fifth element is
        // reported as element 5.
        for (int i = 0; i < used.length; i++) {
            if (!used[i] && !parsedElements.get(i).isEmpty()) {
                String path = segment.getIdentifyingPath();
                _errorHandler.error(Messages.getMessage("EdiParser.UnknownElement", i + 1, path), path, 504, //$NON-NLS-1$
                        parsed.getStartLocation());
            }
        }
        // Ended only after the unknown-element errors, so those errors fall inside the segment's
        // report.
        _handler.endSegment(segment);
    }

    private void emitElement(EdiElement element, EdiParsedEntity entity) {
        // An empty occurrence produces no events at all, not even start and end.
        if (entity.isEmpty()) {
            return;
        }
        if (element instanceof EdiCompositeElement) {
            EdiCompositeElement composite = (EdiCompositeElement) element;
            // A parsed simple value matched to a composite model is treated as a composite with
            // one component.
            List<EdiParsedEntity> components = (entity instanceof EdiParsedSegment.EdiParsedCompositeElement)
                    ? ((EdiParsedSegment.EdiParsedCompositeElement) entity).getComponents()
                    : List.of(entity);
            _handler.startCompositeElement(composite);
            List<EdiSimpleElement> modelComponents = composite.getComponents();
            for (int i = 0; i < components.size(); i++) {
                EdiParsedEntity component = components.get(i);
                // Skipping empty components keeps positions intact: for A, empty, C, the value C
                // still goes to model component 2.
                if (component.isEmpty()) {
                    continue;
                }
                // Components beyond the model's list are reported and dropped; they are located at
                // the segment start.
                if (i >= modelComponents.size()) {
                    _errorHandler.error(Messages.getMessage("EdiParser.UnknownComponent", i + 1, composite.getIdentifyingPath()), //$NON-NLS-1$
                            composite.getIdentifyingPath(), 505, _parsedSegment.getStartLocation());
                    continue;
                }
                emitSimple(modelComponents.get(i), valueOf(component));
            }
            _handler.endCompositeElement(composite);
        } else {
            // A parsed composite matched to a simple model element becomes a single value, through
            // valueOf.
            emitSimple((EdiSimpleElement) element, valueOf(entity));
        }
    }

    /**
     * Each simple value is reported as start, value and end, in that order.
     */
    private void emitSimple(EdiSimpleElement element, String value) {
        _handler.startSimpleElement(element);
        _handler.setSimpleElementValue(element, value);
        _handler.endSimpleElement(element);
    }

    /**
     * The value of a simple occurrence, or the components of a composite one joined with the
     * component separator.
     */
    private String valueOf(EdiParsedEntity entity) {
        if (entity instanceof EdiParsedSegment.EdiParsedSimpleElement) {
            return ((EdiParsedSegment.EdiParsedSimpleElement) entity).getValue();
        }
        StringBuilder sb = new StringBuilder();
        for (EdiParsedEntity component : ((EdiParsedSegment.EdiParsedCompositeElement) entity).getComponents()) {
            // The separator goes only between components: components A and B with ':' as separator
            // give "A:B".
            if (sb.length() > 0) {
                sb.append(_lexer.getDelimiters().getComponentSeparator());
            }
            sb.append(valueOf(component));
        }
        return sb.toString();
    }

    // /////////////////////////////////////////////////////
    // / Location: the lexer's current position
    // /////////////////////////////////////////////////////

    @Override
    public String getPublicId() {
        // The locator forwards to the lexer's position, which lies after the last character read
        // and may be past the segment being reported; errors therefore use segment start positions
        // instead.
        return _lexer.getLocation().getPublicId();
    }

    @Override
    public String getSystemId() {
        return _lexer.getLocation().getSystemId();
    }

    @Override
    public int getLineNumber() {
        return _lexer.getLocation().getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return _lexer.getLocation().getColumnNumber();
    }

    @Override
    public long getLongLine() {
        return _lexer.getLocation().getLongLine();
    }

    @Override
    public long getLongColumn() {
        return _lexer.getLocation().getLongColumn();
    }

    @Override
    public void setLongLine(long line) {
        // The setters move the lexer's own position and affect later positions it reports.
        _lexer.getLocation().setLongLine(line);
    }

    @Override
    public void setLongColumn(long column) {
        _lexer.getLocation().setLongColumn(column);
    }

    @Override
    public long getOffset() {
        return _lexer.getLocation().getOffset();
    }

    @Override
    public void setOffset(long offset) {
        _lexer.getLocation().setOffset(offset);
    }

    @Override
    public void setSystemId(String systemId) {
        _lexer.getLocation().setSystemId(systemId);
    }

    @Override
    public void setPublicId(String publicId) {
        _lexer.getLocation().setPublicId(publicId);
    }

    @Override
    public String asString() {
        return _lexer.getLocation().asString();
    }
}
