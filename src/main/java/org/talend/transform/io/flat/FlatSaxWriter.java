package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;

/**
 * Writes flat text from SAX events, following the elements of the configuration (the ones the
 * reader reads with).
 * <p>
 * By default each element is written as the reader expects it: its initiator, its value (padded
 * with spaces to its minimum size, cut to its maximum size with an error), its children, its
 * terminator. Dates and times are written back in their data format. With isPadOccurs, a
 * repeating element with a maximum number of occurrences gets blank occurrences up to it.
 * <p>
 * With isOutputAsDelimited, each row element (or the root when there is none) is written as one
 * line: the values of its primitive elements separated by the output delimiter (padded to their
 * minimum size if isPadOutputAsDelimited), followed by the new line of the configuration; schema
 * initiators and terminators are not written. isOutputDelimitedHeader writes first a line with the
 * names of these values, or their paths below the row element with
 * isOutputDelimitedHeaderUsePathNames.
 */
public class FlatSaxWriter extends AbstractSaxWriter {

    private final FlatConfiguration _config;

    private final Writer _writer;

    private final DateConverter _dateConverter = new DataFormatConverterDate();

    /** Elements started and not yet ended */
    private final Stack<FlatElemNode> _nodes = new Stack<FlatElemNode>();

    /** Occurrences written in each open array */
    private final Stack<int[]> _dimensionCounts = new Stack<int[]>();

    /** Value of the current primitive */
    private final StringBuilder _value = new StringBuilder();

    /** Delimited output: no value written yet on the current line */
    private boolean _firstInRow = true;

    private boolean _headerWritten;

    public FlatSaxWriter(Schema schema, FlatConfiguration config, Writer writer) {
        super(schema, config);
        _config = config;
        _writer = writer;
    }

    @Override
    public void startWriter() {
        _nodes.clear();
        _headerWritten = false;
        _firstInRow = true;
    }

    @Override
    public void endWriter() {
        try {
            _writer.flush();
        } catch (IOException e) {
            throw writeException(e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    @Override
    public void startRecord(Schema schema, ParentInfo parentInfo) {
        FlatElemNode node = enter(parentInfo);
        if (node == null) {
            return;
        }
        if (isDelimited()) {
            if (node == getRowNode(node) && !_headerWritten && _config.isOutputDelimitedHeader()) {
                writeHeader(node);
            }
        } else {
            writeInitiator(node, null);
        }
    }

    @Override
    public void endRecord(Schema schema, ParentInfo parentInfo) {
        FlatElemNode node = leave();
        if (node == null) {
            return;
        }
        if (isDelimited()) {
            if (node == getRowNode(node)) {
                write(_config.getNewLineToUse());
                _firstInRow = true;
            }
        } else {
            writeTerminator(node, null);
        }
    }

    @Override
    public void startPrimitive(Schema schema, ParentInfo parentInfo) {
        _value.setLength(0);
        enter(parentInfo);
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
        _value.append(chars, start, len);
    }

    @Override
    public void endPrimitive(Schema schema, ParentInfo parentInfo) {
        FlatElemNode node = leave();
        if (node == null) {
            return;
        }
        String value = toText(node, _value.toString());
        if (isDelimited()) {
            if (!_firstInRow) {
                write(_config.getOutputDelimiterToUse());
            }
            _firstInRow = false;
            write(_config.isPadOutputAsDelimited() ? pad(node, value) : value);
        } else {
            writeInitiator(node, value);
            write(pad(node, value));
            writeTerminator(node, value);
        }
    }

    @Override
    public void startDimension(Schema schema, ParentInfo parentInfo) {
        _dimensionCounts.push(new int[] { 0 });
    }

    @Override
    public void endDimension(Schema schema, ParentInfo parentInfo) {
        int count = _dimensionCounts.pop()[0];
        if (!_config.isPadOccurs() || isDelimited() || parentInfo == null || parentInfo.getField() == null
                || _nodes.isEmpty()) {
            return;
        }
        FlatElemNode node = findChild(_nodes.peek(), parentInfo.getField());
        if (node != null && node._occurMaxTimes > 0) {
            for (int i = count; i < node._occurMaxTimes; i++) {
                writeBlank(node);
            }
        }
    }

    @Override
    public void startMap(Schema schema, ParentInfo parentInfo) {
        // maps have no flat form
    }

    @Override
    public void endMap(Schema schema, ParentInfo parentInfo) {
        // maps have no flat form
    }

    // ---------------------------------------------------------------------------------------
    // Elements
    // ---------------------------------------------------------------------------------------

    /**
     * Finds and pushes the element of the record or primitive being started; null (and nothing
     * written for it) when the flat elements do not have it.
     */
    private FlatElemNode enter(ParentInfo parentInfo) {
        FlatElemNode node;
        if (_nodes.isEmpty()) {
            node = _config.getRootDelimElem();
        } else {
            FlatElemNode parent = _nodes.peek();
            node = (parent == null || parentInfo == null || parentInfo.getField() == null) ? null
                    : findChild(parent, parentInfo.getField());
        }
        if (node != null && !_dimensionCounts.isEmpty() && node._canIterNotRoot) {
            _dimensionCounts.peek()[0]++;
        }
        _nodes.push(node);
        return node;
    }

    private FlatElemNode leave() {
        return _nodes.pop();
    }

    private static FlatElemNode findChild(FlatElemNode parent, Schema.Field field) {
        String avroLoc = parent._avroLoc + "/" + field.name(); //$NON-NLS-1$
        for (int i = 0, len = parent.getChildCount(); i < len; i++) {
            FlatElemNode child = parent.getChildAt(i);
            if (avroLoc.equals(child._avroLoc)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the row element the element is in; the root when the elements have no row element,
     *         null for an element outside the row elements
     */
    private FlatElemNode getRowNode(FlatElemNode node) {
        for (FlatElemNode n = node; n != null; n = n.getParent()) {
            if (n._rowElem && n._groupContainer) {
                return n;
            }
        }
        return hasRowElem(_config.getRootDelimElem()) ? null : _config.getRootDelimElem();
    }

    private static boolean hasRowElem(FlatElemNode node) {
        if (node._rowElem && node._groupContainer) {
            return true;
        }
        for (int i = 0, len = node.getChildCount(); i < len; i++) {
            if (hasRowElem(node.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isDelimited() {
        return _config.isOutputAsDelimited();
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    /**
     * Writes the initiator, unless the value (of an element including its initiator) already
     * starts with it.
     */
    private void writeInitiator(FlatElemNode node, String value) {
        if (node._origInitiator != null
                && !(node._includeInitiator && value != null && value.startsWith(node._origInitiator))) {
            write(node._origInitiator);
        }
    }

    private void writeTerminator(FlatElemNode node, String value) {
        if (node._origTerminator != null
                && !(node._includeTerminator && value != null && value.endsWith(node._origTerminator))) {
            write(node._origTerminator);
        }
    }

    /**
     * Pads with spaces to the minimum size; a value longer than the maximum size is an error and
     * is cut.
     */
    private String pad(FlatElemNode node, String value) {
        String text = value;
        if (node._maxSize >= 0 && text.length() > node._maxSize) {
            signalError(850, Messages.getMessage("FlatSaxWriter.ValueTooLong", value, node._identifyingPath, //$NON-NLS-1$
                    Integer.toString(node._maxSize)));
            text = text.substring(0, node._maxSize);
        }
        if (node._minSize > text.length()) {
            StringBuilder sb = new StringBuilder(text);
            while (sb.length() < node._minSize) {
                sb.append(' ');
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Dates and times are written in their data format; a value that does not convert is written
     * as it is.
     */
    private String toText(FlatElemNode node, String value) {
        switch (node._dataType) {
        case CommonTypes.DT_DATETIME:
        case CommonTypes.DT_DATE:
        case CommonTypes.DT_TIME:
            char[] chars = value.toCharArray();
            try {
                int len = _dateConverter.convertLenient(false, chars, 0, chars.length, node._minSize, node._maxSize,
                        node._dataType, node._dataFormat, node._elemString, null);
                if (len > 0) {
                    return new String(_dateConverter.getOutputBuffer(), 0, len);
                }
            } catch (ConversionException e) {
                signalWarning(851, e.getMessage(), e);
            }
            return value;
        default:
            return value;
        }
    }

    /**
     * An occurrence without data: initiator, spaces of the minimum size of each primitive,
     * terminator.
     */
    private void writeBlank(FlatElemNode node) {
        writeInitiator(node, null);
        if (node.isLeaf()) {
            write(pad(node, "")); //$NON-NLS-1$
        } else {
            for (int i = 0, len = node.getChildCount(); i < len; i++) {
                FlatElemNode child = node.getChildAt(i);
                int times = child._canIterNotRoot && _config.isPadOccurs() && child._occurMaxTimes > 0
                        ? child._occurMaxTimes : Math.max(child._occurMinTimes, 1);
                for (int t = 0; t < times; t++) {
                    writeBlank(child);
                }
            }
        }
        writeTerminator(node, null);
    }

    private void writeHeader(FlatElemNode row) {
        List<String> names = new ArrayList<String>();
        collectHeader(row, row, names);
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                write(_config.getOutputDelimiterToUse());
            }
            write(names.get(i));
        }
        write(_config.getNewLineToUse());
        _headerWritten = true;
    }

    private void collectHeader(FlatElemNode row, FlatElemNode node, List<String> names) {
        for (int i = 0, len = node.getChildCount(); i < len; i++) {
            FlatElemNode child = node.getChildAt(i);
            if (child.isLeaf()) {
                names.add(_config.isOutputDelimitedHeaderUsePathNames()
                        ? child._identifyingPath.substring(row._identifyingPath.length() + 1)
                        : child._elemLocalName);
            } else {
                collectHeader(row, child, names);
            }
        }
    }

    private void write(String s) {
        if (s == null) {
            return;
        }
        try {
            _writer.write(s);
        } catch (IOException e) {
            throw writeException(e);
        }
    }

    private SaxWriterException writeException(IOException e) {
        return new SaxWriterException(Messages.getMessage("FlatSaxWriter.WriteError", e.getMessage()), this, e); //$NON-NLS-1$
    }
}
