package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avro.Schema;

/**
 * One element of a flat schema: a record (a group of elements read in sequence), a choice or a
 * primitive field, with what is needed to find it in the text (initiator, terminator, column,
 * offset, sizes, occurrences, expressions) and the stop lists computed from the whole tree.
 * Nodes are built once per configuration by {@link FlatElemBuilder} and only read while parsing.
 */
public class FlatElemNode {

    /** Group types */
    public static final int GROUP_NONE = 0;
    public static final int GROUP_SEQUENCE = 1;
    public static final int GROUP_CHOICE = 2;

    private FlatElemNode _parent;

    private final List<FlatElemNode> _children = new ArrayList<FlatElemNode>();

    /** The schema of the element (the item schema for an array) */
    public Schema _schema;

    /** Local name of the SAX element */
    public String _elemLocalName;

    /** Namespace of the SAX element, null for the reader's own */
    public String _namespaceUri;

    /** Qualified name of the SAX element when a namespace is given */
    public String _qName;

    /** Names from the root, separated by '/' */
    public String _identifyingPath;

    /** Avro location (names from the root, separated by '/') used for expression operands */
    public String _avroLoc;

    /** Element name used in conversion errors */
    public String _elemString;

    /** False for elements whose start and end are not reported */
    public boolean _visible = true;

    /** False for elements that are read but not reported */
    public boolean _reportElem = true;

    /** GROUP_NONE, GROUP_SEQUENCE or GROUP_CHOICE */
    public int _groupType;

    /** True for records and choices */
    public boolean _groupContainer;

    /** Initiator as the scanner matches it (backslashes doubled), or null */
    public String _initiator;

    /** Initiator as in the schema */
    public String _origInitiator;

    /** Terminator as the scanner matches it (backslashes doubled), or null */
    public String _terminator;

    /** Terminator as in the schema */
    public String _origTerminator;

    /** Release (escape) character that makes the next initiator or terminator character data */
    public String _release;

    public boolean _includeInitiator;

    public boolean _includeTerminator;

    /** Column (from 1) the element starts at, 0 if none */
    public int _column;

    /** Number of characters skipped before the element, 0 if none */
    public int _startOffset;

    /** Minimum and maximum number of characters, -1 if not set */
    public int _minSize = -1;
    public int _maxSize = -1;

    /** Occurrences; _occurMaxTimes -1 means unbounded */
    public int _occurMinTimes = 1;
    public int _occurMaxTimes = 1;

    /** True if the element may occur more than once and is not the root */
    public boolean _canIterNotRoot;

    /** True if the parent terminator may end the element before its minimum size */
    public boolean _mayTerminateEarly;

    /** True for row elements (those skipped by numRowsSkip) */
    public boolean _rowElem;

    /** True if the text is read with another representation */
    public boolean _readNestedOtherRep;

    /** CommonTypes data type, 0 for groups */
    public int _dataType;

    /** CommonDataFormats data format */
    public int _dataFormat;

    /** Implied decimal positions of encoded numbers */
    public int _decimalPositions;

    /** Qualifier attributes, -1 for none */
    public int _qualifierIndex = -1;
    public int _positionWithinParent;

    /** True if an expression uses the value of the element */
    public boolean _isOperand;

    public String _isPresentExprAsText;
    public String _utilExprAsText;
    public String _loopCountExprAsText;
    public String _offsetExprAsText;
    public String _lengthExprAsText;

    public StopList _stopListInitiator;
    public StopList _stopListTerminator;

    // ---------------------------------------------------------------------------------------
    // Tree
    // ---------------------------------------------------------------------------------------

    public FlatElemNode getParent() {
        return _parent;
    }

    public void add(FlatElemNode child) {
        child._parent = this;
        _children.add(child);
    }

    public int getChildCount() {
        return _children.size();
    }

    public FlatElemNode getChildAt(int index) {
        return _children.get(index);
    }

    /**
     * @return the index of the child, -1 if it is not a child
     */
    public int getIndex(FlatElemNode child) {
        return _children.indexOf(child);
    }

    public boolean isLeaf() {
        return _children.isEmpty();
    }

    /**
     * @return true if this element is other or one of its ancestors
     */
    public boolean isAncestorOf(FlatElemNode other) {
        for (FlatElemNode n = other; n != null; n = n._parent) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the nearest element that is an ancestor of both (an element is its own ancestor)
     */
    public FlatElemNode getSharedAncestor(FlatElemNode other) {
        for (FlatElemNode n = this; n != null; n = n._parent) {
            if (n.isAncestorOf(other)) {
                return n;
            }
        }
        return null;
    }

    /**
     * @return true if this element comes after other in the document and is not inside it
     */
    public boolean follows(FlatElemNode other) {
        if (other == null || other.isAncestorOf(this) || isAncestorOf(other)) {
            return false;
        }
        FlatElemNode shared = getSharedAncestor(other);
        return shared.getIndex(childOnPath(shared, this)) > shared.getIndex(childOnPath(shared, other));
    }

    private static FlatElemNode childOnPath(FlatElemNode ancestor, FlatElemNode node) {
        FlatElemNode n = node;
        while (n._parent != ancestor) {
            n = n._parent;
        }
        return n;
    }

    public boolean isVisible() {
        return _visible;
    }

    /**
     * @return the elements from the root down to this one
     */
    public TreePath getTreePathToRoot() {
        List<FlatElemNode> path = new ArrayList<FlatElemNode>();
        for (FlatElemNode n = this; n != null; n = n._parent) {
            path.add(n);
        }
        Collections.reverse(path);
        return new TreePath(path);
    }

    /**
     * @return the visible elements from the root down to this one
     */
    public TreePath getVisibleTreePathToRoot() {
        List<FlatElemNode> path = new ArrayList<FlatElemNode>();
        for (FlatElemNode n = this; n != null; n = n._parent) {
            if (n._visible) {
                path.add(n);
            }
        }
        Collections.reverse(path);
        return new TreePath(path);
    }

    // ---------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------

    public boolean hasIsPresentExpr() {
        return _isPresentExprAsText != null;
    }

    public boolean hasLoopCountExpr() {
        return _loopCountExprAsText != null;
    }

    /**
     * @return the stop lists of this element and the elements below it, as text
     */
    public String getRecordStopLists() {
        StringBuffer sb = new StringBuffer();
        StopListBuilder.traceStopListsString(sb, this);
        return sb.toString();
    }

    @Override
    public String toString() {
        return "<" + _identifyingPath + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
