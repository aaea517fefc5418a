/*
 * Turns an HL7 v2 ER7 text stream into SAX events in a fixed namespace, laid out as loops,
 * segments, fields, components and subcomponents. parse opens the reader, and parseSource hands
 * the ER7 parser an inner handler whose callbacks map each parsed item onto the configured element
 * tree. Segment names are resolved through a SegmentLookup, and a stack of open loops is popped
 * and pushed so the loop elements around each segment stay nested correctly. Every element event
 * passes through a segment-order handler that either reorders or discards out-of-order segments.
 * Problems are kept as status messages and forwarded to any SAX ErrorHandler.
 */
package org.talend.transform.io.hl7v2;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.hl7v2.parser.Hl7v2Parser;
import org.talend.transform.io.hl7v2.parser.Hl7v2ParserHandler;
import org.talend.transform.io.hl7v2.parser.er7.Hl7v2Er7Parser;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Hl7v2SaxReader extends AbstractSaxCharacterReader {

    private static final Logger _log = LoggerFactory.getLogger(Hl7v2SaxReader.class);

    public static final String REP_NAMESPACE_HL7V2 = "urn:valtano:rep:hl7v2";

    private final Hl7v2ElemNode _rootElem;

    protected String _namespacePrefix;

    private final Hl7v2Parser _parser;
    private long _offset;
    /**
     * Stream position where the current segment began; field columns are measured from it.
     */
    private long _currentSegmentOffset = 0;
    /**
     * Loops whose start events have been emitted and whose end events have not, innermost on top;
     * changed only through pushLoop and popLoop so the stack and the events stay paired.
     */
    private Stack<Loop> _loopStack;
    private SegmentLookup _segLookup;
    /**
     * Last segment that was started; it is null until the first known segment and is unchanged by
     * ignored or unknown segments.
     */
    private Segment _curSeg;
    private SegmentOrderHandler _orderHandler;
    /**
     * Batch and file header and trailer segments; they are dropped, and so are their fields,
     * because no node state is pushed for them.
     */
    private List<String> _ignoredSegments = Arrays.asList(new String[] { "FHS", "BHS", "BTS", "FTS" });
    /**
     * Nodes already warned about, so each out-of-order or excess-child warning is reported once
     * per node for a whole parse.
     */
    private Set<Hl7v2ElemNode> _warningNodes;
    private Schema _avroSchema;
    private Hl7v2RepConfiguration _config;
    /**
     * Line and column handed to the order handler; the line goes up by one for each segment, and
     * the column is rebuilt from stream offsets.
     */
    private int _currentLine, _currentCol;
    private Hl7v2SaxLocator _locator;
    /**
     * Keyed by the type of the parent whose children ran out, giving the message for an extra
     * child one level below it.
     */
    private static Map<Hl7v2ElementType, String> EXHAUSTED_MSGS;
    private static Map<Hl7v2ElementType, String> OUTOFORDER_MSGS;

    static {
        EXHAUSTED_MSGS = new HashMap<>();
        EXHAUSTED_MSGS.put(Hl7v2ElementType.SEGMENT, "Hl7v2SaxReader.Hl7v2Reader_excessField");
        EXHAUSTED_MSGS.put(Hl7v2ElementType.FIELD, "Hl7v2SaxReader.Hl7v2Reader_excessComponent");
        EXHAUSTED_MSGS.put(Hl7v2ElementType.COMPONENT, "Hl7v2SaxReader.Hl7v2Reader_excessSubComponent");
        OUTOFORDER_MSGS = new HashMap<>();
        OUTOFORDER_MSGS.put(Hl7v2ElementType.SEGMENT, "Hl7v2SaxReader.Hl7v2Reader_outOfOrderSegment");
    }

    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    /**
     * Grows for the whole life of the reader, because prolog does not clear it.
     */
    List<Hl7v2StatusMsg> _statusMsgs = new LinkedList<>();

    public Hl7v2SaxReader(
            Schema avroSchema,
            Hl7v2RepConfiguration config) {
        _avroSchema = avroSchema;
        _config = config;
        _parser = new Hl7v2Er7Parser();
        _rootElem = config.getRootElem();
        _namespacePrefix = "";
    }

    public Hl7v2SaxReader(
            Schema avroSchema,
            Hl7v2RepConfiguration config,
            String namespacePrefix) {
        this(avroSchema, config);
        _namespacePrefix = namespacePrefix;
    }

    public void setLocator(Hl7v2SaxLocator locator) {
        _locator = locator;
    }

    /**
     * The calls must stay in this order so the document and parent elements enclose everything
     * parseSource emits; the reader is closed even if parsing throws.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        _log.debug("Parsing " + _avroSchema.getName() + "records started");
        long startTime = System.currentTimeMillis();
        
        try (Reader reader = getReader(input, _config.getEncoding())) {
            startDocument();
            startParentElements();
            parseSource(reader);
            endParentElements();
            endDocument();
        }
        
        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + _avroSchema.getName() + "records end. Duration " + (endTime - startTime) + "ms");
    }

    private void parseSource(Reader reader) throws IOException, SAXException {
        prolog();
        _parser.read(reader, new Hl7v2ParserHandlerImpl());
        epilog();
    }

    /**
     * Resets all per-parse state so the same reader can parse again; the order handler wraps the
     * content handler, so it must exist before any element event.
     */
    private void prolog() throws SAXException {
        _segLookup = new SegmentLookup(_rootElem);
        _loopStack = new Stack<>();
        _warningNodes = new HashSet<>();
        if (_locator == null) {
            _locator = new Hl7v2SaxLocator() {};
        }
        // The reorder handler buffers segments so they can be written in schema order, and the
        // discard handler drops out-of-order ones; both are fed the same calls.
        _orderHandler = _config.isReorderOutOfOrderSegments()
                ? new SegmentOrderReorderHandler(_contentHandler, _locator)
                : new SegmentOrderDiscardHandler(_contentHandler, _locator);

        _contentHandler.startPrefixMapping(_namespacePrefix, REP_NAMESPACE_HL7V2);
    }

    /**
     * Closes loops still open when input ends, and then flushes the last message's buffered events
     * before the prefix mapping ends.
     */
    private void epilog() throws SAXException {
        while (_loopStack.size() > 0) {
            popLoop();
        }
        if (_orderHandler.isInFlight()) {
            _orderHandler.commit();
        }
        _contentHandler.endPrefixMapping(_namespacePrefix);
    }

    /**
     * Moves the loop stack from the current segment's position to the one for newSeg and returns
     * false when newSeg is reported as out of order. A repeat of the same segment only starts a
     * new iteration. Otherwise the loops on the current path below the common ancestor are closed
     * and those on the new path are opened. A segment that sorts earlier is reported if it has
     * never occurred or sits directly in the root loop; otherwise the paths are widened to a
     * repeating ancestor, so its loop repeats.
     */
    private boolean setParentLoop(Segment curSeg, Segment newSeg) {
        boolean inOrder = true;
        if (!curSeg.equals(newSeg)) {
            Stack<Loop> pathCur = new Stack<>();
            Stack<Loop> pathNew = new Stack<>();
            Loop common = curSeg.getParent().findCommonAncestor(newSeg.getParent(), pathCur, pathNew);
            if (newSeg.getOrder() < curSeg.getOrder()) { // out of order segment
                if (newSeg.getOccurs() == 0 || newSeg.getParent().equals(_segLookup.getRootLoop())) {
                    if (!_warningNodes.contains(newSeg.getElemNode())) {
                        reportWarning(newSeg.getElemNode(),
                                getErrorMsg(
                                        OUTOFORDER_MSGS.get(Hl7v2ElementType.SEGMENT),
                                        newSeg.toString(),
                                        curSeg.toString()));
                        _warningNodes.add(newSeg.getElemNode());
                    }
                    inOrder = false;
                } else {
                    common.findCommonRepeatingAncestor(pathCur, pathNew);
                }
            }
            while (!pathCur.isEmpty()) {
                popLoop();
                pathCur.pop();
            }
            while (!pathNew.isEmpty()) {
                pushLoop(pathNew.pop());
            }
        } else {
            setNextIteration(curSeg);
        }
        return inOrder;
    }

    /**
     * Climbs from seg while the element cannot repeat, popping one open loop for each level
     * climbed, and then pushes them back outermost first. Re-pushing emits new start events and
     * raises each loop's occurs count, so a segment that cannot repeat by itself gets a fresh
     * iteration of the nearest repeating loop.
     */
    private void setNextIteration(SegmentOrLoop seg) {
        Stack<Loop> path = new Stack<>();
        SegmentOrLoop parent = seg;
        while (!parent.canIter()) {
            if ((parent = parent.getParent()) == null) {
                break;
            }
            path.push(popLoop());
        }
        while (!path.isEmpty()) {
            pushLoop(path.pop());
        }
    }

    /**
     * Leaves exactly the root loop open, for a new message.
     */
    private void initLoopStack() {
        while (_loopStack.size() > 0) {
            popLoop();
        }
        pushLoop(_segLookup.getRootLoop());
    }

    /**
     * Runs on each MSH: any buffered previous message is committed first, and the saved line and
     * column make begin receive the MSH position. SAXException is wrapped because the parser
     * callbacks that reach this cannot throw it, and the same holds for the event helpers below.
     */
    private void initOrderHandler() {
        try {
            int saveLine = _currentLine;
            int saveCol = _currentCol;
            if (_orderHandler.isInFlight()) {
                _orderHandler.commit();
            }
            _currentLine = saveLine;
            _currentCol = saveCol;
            _orderHandler.begin(_currentLine);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void pushLoop(Loop loop) {
        _loopStack.push(loop);
        startLoop(loop);
    }

    private Loop popLoop() {
        Loop loop = _loopStack.pop();
        endLoop(loop);
        return loop;
    }

    /**
     * Raising occurs here is what makes the never-occurred check in setParentLoop work.
     */
    private void startLoop(SegmentOrLoop loop) {
        try {
            loop.setOccurs(loop.getOccurs() + 1);
            _orderHandler.startLoop(
                    getURI(),
                    loop.getName(),
                    getQName(loop.getName()),
                    getAttrs(),
                    _currentLine,
                    _currentCol,
                    loop.getStartOrderPath());
            if (_log.isDebugEnabled() && _log.isDebugEnabled()) {
                _log.debug("Started loop " + loop.toString() + ". At offset=" + _offset);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The segment count is raised before the start event, and the order path lets the order
     * handler place the segment.
     */
    private void startSegment(SegmentOrLoop segment) {
        try {
            segment.setOccurs(segment.getOccurs() + 1);
            String localName = segment.getElemNode().getName();
            _orderHandler.startSegment(
                    getURI(),
                    localName,
                    getQName(localName),
                    getAttrs(),
                    _currentLine,
                    _currentCol,
                    segment.getStartOrderPath());
            if (_log.isDebugEnabled()) {
                _log.debug("Started segment " + segment.toString() + ". At offset=" + _offset);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void startInfraSegment(String localname) {
        try {
            _orderHandler.startInfraSegment(getURI(), localname, getQName(localname), getAttrs(), _currentLine, _currentCol);
            if (_log.isDebugEnabled()) {
                _log.debug("Started " + localname + ". At offset=" + _offset);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void charsInfraSegment(char[] ch, int start, int length, String localname) {
        try {
            _orderHandler.charsInfraSegment(ch, start, length, _currentLine, _currentCol);
            if (_log.isDebugEnabled()) {
                _log.debug("        " + localname + " value=" + new String(ch, start, length));
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void endLoop(SegmentOrLoop loop) {
        try {
            _orderHandler.endLoop(getURI(), loop.getName(), getQName(loop.getName()), loop.getEndOrderPath());
            if (_log.isDebugEnabled()) {
                _log.debug("Ended loop " + loop.toString());
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void endSegment(SegmentOrLoop segment) {
        try {
            _orderHandler.endSegment(getURI(), segment.getName(), getQName(segment.getName()), segment.getEndOrderPath());
            if (_log.isDebugEnabled()) {
                _log.debug("Ended segment " + segment.toString());
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    private void endInfraSegment(String localname) {
        try {
            _orderHandler.endInfraSegment(getURI(), localname, getQName(localname));
            if (_log.isDebugEnabled()) {
                _log.debug("Ended " + localname);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With an empty prefix this yields ":NAME", since the colon is always added.
     */
    private String getQName(String localname) {
        return _namespacePrefix + ":" + localname;
    }

    private String getURI() {
        return REP_NAMESPACE_HL7V2;
    }

    private Attributes getAttrs() {
        return EMPTY_ATTR;
    }

    public List<Hl7v2StatusMsg> getParseStatus() {
        return _statusMsgs;
    }

    private String getErrorMsg(String msgId, Object... objects) {
        StringBuilder sb = new StringBuilder();
        sb.append(Messages.getString(msgId, objects)).append(" (").append(_locator.getLineNumber()).append(", ")
                .append(_locator.getColumnNumber()).append(")");
        return sb.toString();
    }

    private void reportWarning(Hl7v2ElemNode pElem, String message) {
        reportError(pElem, SeverityLevel.WARN, message, null);
    }

    /**
     * The message is always recorded; WARN and ERROR go to the error handler when one is set, and
     * other levels are only recorded. If the handler throws, the unchecked Hl7v2SaxReaderException
     * is thrown instead and ends the parse.
     */
    private void reportError(Hl7v2ElemNode pElem, SeverityLevel severity, String message, Throwable cause) {

        _statusMsgs.add(new Hl7v2StatusMsg(pElem.getName(), message, severity, cause));

        ErrorHandler eh = getErrorHandler();
        if (eh == null) {
            return;
        }

        Hl7v2SaxReaderException sre = new Hl7v2SaxReaderException(message, _locator, pElem);
        SaxParseReaderException spre = new SaxParseReaderException(sre);
        try {
            switch (severity) {
            case WARN:
                eh.warning(spre);
                break;
            case ERROR:
                eh.error(spre);
                break;
            default:
                break;
            }
        } catch (SAXException ex) {
            // an exception from the error handler is rethrown as Hl7v2SaxReaderException
            throw sre;
        }
    }

    /**
     * Walks a node's children in order, for segments and containers; the index starts at -1, so
     * the first getNextChild returns child 0.
     */
    private class ParentNodeState extends ElemNodeState {
        final List<Hl7v2ElemNode> children;

        int currentChildIndex;

        boolean exhausted;

        public ParentNodeState(Hl7v2ElemNode elemNode, Hl7v2ElementType hl7v2Type) {
            super(elemNode, hl7v2Type);
            children = elemNode.getChildren();
            currentChildIndex = -1;
            exhausted = false;
        }

        /**
         * With three children the fourth call sets exhausted and returns null, and every later
         * call returns null without moving the index.
         */
        public Hl7v2ElemNode getNextChild() {
            if (exhausted) {
                return null;
            }
            currentChildIndex++;
            if (currentChildIndex >= children.size()) {
                exhausted = true;
                return null;
            }
            return children.get(currentChildIndex);
        }

        /**
         * Requires a prior getNextChild that was not past the end; callers reach it only after
         * ignoreChildrenEvents has ruled out an exhausted parent.
         */
        public Hl7v2ElemNode getCurrentChild() {
            return children.get(currentChildIndex);
        }

        public boolean isExhausted() {
            return exhausted;
        }
    }

    /**
     * State for a node with no child cursor, used for leaf fields, components and subcomponents.
     */
    private class ElemNodeState {
        final Hl7v2ElemNode elemNode;
        final Hl7v2ElementType hl7v2Type;

        public ElemNodeState(Hl7v2ElemNode elemNode, Hl7v2ElementType hl7v2Type) {
            this.elemNode = elemNode;
            this.hl7v2Type = hl7v2Type;
        }

        public String getName() {
            return elemNode.getName();
        }

        public Hl7v2ElementType getHl7v2Type() {
            return hl7v2Type;
        }
    }

    public enum Hl7v2ElementType {
        SEGMENT,
        FIELD,
        COMPONENT,
        SUBCOMPONENT
    }

    /**
     * Severity is kept as the numeric value of the SeverityLevel.
     */
    public class Hl7v2StatusMsg {

        public String _elemName;
        public String _message;
        public int _severity;
        public Throwable _exception;

        public Hl7v2StatusMsg(String elemName, String message, SeverityLevel severity, Throwable exception) {
            super();
            _elemName = elemName;
            _message = message;
            _severity = severity.getNumValue();
            _exception = exception;
        }
    }

    /**
     * Maps ER7 parser callbacks onto the element tree. Each started node is pushed and then popped
     * by the matching end callback, so the stack top is always the node that receives characters
     * and the next child.
     */
    private class Hl7v2ParserHandlerImpl implements Hl7v2ParserHandler {

        Stack<ElemNodeState> _startedSegmentNodes = new Stack<>();

        public Hl7v2ParserHandlerImpl() {}

        /**
         * The segment start position is the base for the column of every field in that segment.
         */
        @Override
        public void startSegment(String segmentName, long pos) {
            _offset = pos;
            _currentSegmentOffset = _offset;
            startSegmentNode(segmentName);
        }

        @Override
        public void startField(long pos, boolean repeatsLast) {
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.FIELD, repeatsLast);
        }

        @Override
        public void startComponent(long pos) {
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.COMPONENT, false);
        }

        @Override
        public void startSubComponent(long pos) {
            _offset = pos;
            startInfraSegmentNode(Hl7v2ElementType.SUBCOMPONENT, false);
        }

        @Override
        public void characters(char[] ch, int start, int length, int parsedLength) {
            if (ignoreChildrenEvents()) {
                return;
            }
            charsToNode(ch, start, length, parsedLength, getCurrentNode());
        }

        @Override
        public void endSubComponent() {
            endStartedNode(Hl7v2ElementType.SUBCOMPONENT);
        }

        @Override
        public void endComponent() {
            endStartedNode(Hl7v2ElementType.COMPONENT);
        }

        @Override
        public void endField() {
            endStartedNode(Hl7v2ElementType.FIELD);
        }

        @Override
        public void endSegment() {
            endStartedNode(Hl7v2ElementType.SEGMENT);
        }

        /**
         * Each segment counts as a new line. Missing mandatory segments are checked against the
         * incoming name before anything is emitted. MSH closes all loops, commits the previous
         * message and restarts from the root loop, so each MSH begins a new message. Ignored and
         * unknown segments push no state, so their fields and end event find the stack empty and
         * are skipped.
         */
        private void startSegmentNode(String segmentName) {
            _currentLine++;
            _currentCol = 1;
            String[] missingSegments = _segLookup.getMissingMandatorySegments(_segLookup.getRootLoop(), _curSeg, segmentName);
            if (missingSegments.length > 0) {
                reportWarning(
                        _rootElem,
                        getErrorMsg(
                                missingSegments.length == 1 ? "Hl7v2SaxReader.Hl7v2Reader_missingMandatorySegment"
                                        : "Hl7v2SaxReader.Hl7v2Reader_missingMandatorySegments",
                                String.join(", ", missingSegments),
                                segmentName));
            }
            if ("MSH".equals(segmentName)) {
                while (_loopStack.size() > 0) {
                    popLoop();
                }
                initOrderHandler();
                initLoopStack();
                startSegmentNode(_segLookup.findFirst("MSH"));
            } else if (!_ignoredSegments.contains(segmentName)) {
                Segment newSeg = _segLookup.lookup(segmentName, _curSeg);
                if (newSeg == null) {
                    reportWarning(
                            _rootElem,
                            getErrorMsg("Hl7v2SaxReader.Hl7v2Reader_unknownSegment", segmentName, _rootElem.getName()));
                } else {
                    // The order result is not used here; whether the segment is dropped or moved
                    // is left to the order handler.
                    setParentLoop(_curSeg, newSeg);
                    startSegmentNode(newSeg);
                }
            }
        }

        /**
         * _curSeg is set after the start event, so the lookup for the next segment starts from
         * this one.
         */
        private void startSegmentNode(Segment segment) {
            ElemNodeState elemNodeState = new ParentNodeState(segment.getElemNode(), Hl7v2ElementType.SEGMENT);
            _startedSegmentNodes.push(elemNodeState);
            Hl7v2SaxReader.this.startSegment(segment);
            _curSeg = segment;
        }

        /**
         * A repeated field reuses the current child, while other items advance the parent's
         * cursor. No state is pushed when the parent is a leaf or its children ran out. Its
         * characters then go to the enclosing node, and its end event is skipped because the type
         * on top differs. For example, a segment at offset 100 with a field at 104 gives column 5.
         */
        private void startInfraSegmentNode(Hl7v2ElementType type, boolean repeatsLast) {
            if (ignoreChildrenEvents()) {
                return;
            }
            Hl7v2ElemNode elemNode = repeatsLast ? getCurrentChildNode() : getNextChildNode();
            if (elemNode == null) {
                return;
            }
            _currentCol = (int) (_offset - _currentSegmentOffset) + 1;
            ElemNodeState elemNodeState = elemNode.isGroupContainer() ? new ParentNodeState(elemNode, type)
                    : new ElemNodeState(elemNode, type);
            _startedSegmentNodes.push(elemNodeState);
            Hl7v2SaxReader.this.startInfraSegment(elemNode.getLocalName());
        }

        /**
         * Text landing on a container without its own value is wrapped in the first child, going
         * down as many levels as needed. For example, a field with components that receives plain
         * text writes it into its first component.
         */
        private void charsToNode(char[] ch, int start, int length, int parsedLength, Hl7v2ElemNode currentNode) {
            if (currentNode.isGroupContainer() && !currentNode.containsValues()) {
                Hl7v2ElemNode innerNode = currentNode.getChildAt(0);
                Hl7v2SaxReader.this.startInfraSegment(innerNode.getLocalName());
                charsToNode(ch, start, length, parsedLength, innerNode);
                Hl7v2SaxReader.this.endInfraSegment(innerNode.getLocalName());
            } else {
                // The column moves by the characters consumed in the input, which may differ from
                // the length of the value passed on.
                _currentCol += parsedLength;
                Hl7v2SaxReader.this.charsInfraSegment(ch, start, length, currentNode.getLocalName());
            }
        }

        private Hl7v2ElemNode getNextChildNode() {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            if (elemNodeState instanceof ParentNodeState) {
                return ((ParentNodeState) elemNodeState).getNextChild();
            }
            return null;
        }

        private Hl7v2ElemNode getCurrentChildNode() {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            if (elemNodeState instanceof ParentNodeState) {
                return ((ParentNodeState) elemNodeState).getCurrentChild();
            }
            return null;
        }

        private Hl7v2ElemNode getCurrentNode() {
            ElemNodeState elemNodeState = _startedSegmentNodes.peek();
            return elemNodeState.elemNode;
        }

        /**
         * Ends are matched by type, so an end whose start pushed nothing is ignored. A segment end
         * must name _curSeg, or the state is treated as broken.
         */
        private void endStartedNode(Hl7v2ElementType type) {
            if (_startedSegmentNodes.isEmpty()) {
                return;
            }
            ElemNodeState lastStartedNode = _startedSegmentNodes.peek();
            if (lastStartedNode.getHl7v2Type() == type) {
                _startedSegmentNodes.pop();
                String name = lastStartedNode.getName();
                if (type == Hl7v2ElementType.SEGMENT) {
                    if (_curSeg == null || !_curSeg.getElemNode().getName().equals(name)) {
                        throw new IllegalStateException();
                    }
                    Hl7v2SaxReader.this.endSegment(_curSeg);
                } else {
                    Hl7v2SaxReader.this.endInfraSegment(name);
                }
            }
        }

        /**
         * Returns true when nothing is started or the top node has run out of children. The first
         * time a node runs out, a warning is given with the overflowing child index; for example,
         * a fourth field in a segment with three defined fields reports index 3.
         */
        private boolean ignoreChildrenEvents() {
            if (_startedSegmentNodes.isEmpty()) {
                return true;
            }
            ElemNodeState lastStartedParent = _startedSegmentNodes.peek();
            if (lastStartedParent instanceof ParentNodeState) {
                ParentNodeState state = (ParentNodeState) lastStartedParent;
                if (state.isExhausted()) {
                    if (!_warningNodes.contains(state.elemNode)) {
                        reportWarning(state.elemNode,
                                getErrorMsg(EXHAUSTED_MSGS.get(state.getHl7v2Type()), state.currentChildIndex, state.getName()));
                        _warningNodes.add(state.elemNode);
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
