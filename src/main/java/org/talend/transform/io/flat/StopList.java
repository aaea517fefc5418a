/*
 * Builds and queries the list of candidate stop elements, either initiators or terminators, for
 * one flat element node, and at parse time decides which element, if any, starts or ends at the
 * scanner's current position. add turns each candidate node into a StopElem whose stop string
 * carries column and offset markers and, for terminator lists, the terminators of enclosing nodes,
 * merging duplicates. sortList orders the entries so that checkForStop can try them in priority
 * order: first loop counts and literal look-ahead, then presence expressions, possibly handing the
 * decision to another node's terminator list. Two per-node result caches record earlier decisions,
 * and save and restore snapshot the list and caches so a caller can roll back a trial.
 */
package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.CharStreamException;

public class StopList {

    private static final Logger _log = LoggerFactory.getLogger(StopList.class);
    /**
     * Result codes stored in the looked-at caches; resultToString names each one and throws for
     * any other value.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_MUST_STOP = 1;
    public static final int RESULT_MAY_STOP = 2;
    /** The element must stop (same as RESULT_MUST_STOP). */
    public static final int RESULT_REQUIRED_TO_STOP = RESULT_MUST_STOP;

    /**
     * Stop elements in insertion order until sortList is called; null until the first add, in
     * which case length() reports 0 and checkForStop returns null.
     */
    List<StopElem> _list;
    boolean _listSorted;
    /**
     * Two result caches indexed by MAP_INITIATOR and MAP_TERMINATOR, each created lazily by
     * recordResult and mapping a node to a RESULT_ code.
     */
    Map<FlatElemNode, Integer>[] _lookedAtMap;
    /**
     * While above zero, add discards SE_ANY entries.
     */
    int _ignoreAnyCount;
    /**
     * The node that owns this list: the start of the terminator prefix walk in add, the stopping
     * point in evalParentUtilExpressions, and the node whose operand value checkForStop records.
     */
    FlatElemNode _delimElem;
    /**
     * When true, add refuses an entry whose stop content equals an existing entry's, even one for
     * another node, unless either node has a presence expression.
     */
    boolean _isIgnoreAmbiguousInitTerms;
    /**
     * True for an initiator list; selects the cache index, and disables terminator prefixing in
     * add and parent delegation in checkForStop.
     */
    boolean _initiator;
    boolean _hasExpr;
    String _earlyTerminator;

    /**
     * MAP_LAST is the inclusive upper bound used when looping over both caches.
     */
    static final int MAP_INITIATOR = 0;
    static final int MAP_TERMINATOR = 1;
    static final int MAP_LAST = MAP_TERMINATOR;

    public static final String SPACE = " ";

    private static final boolean MAY_DELEGATE_TO_PARENT = true;
    private static final boolean MAY_NOT_DELEGATE_TO_PARENT = false;

    /**
     * Bit flags for checkForStop: IGNORE_ANY skips SE_ANY entries, and IN_TEXT is passed on to the
     * scanner look-ahead and limits when presence expressions are evaluated.
     */
    protected static final int IGNORE_ANY = 1;
    protected static final int IN_TEXT = 2;

    protected StopList(boolean isIgnoreAmbiguousInitTerms, FlatElemNode delimElem, boolean initiator) {
        _delimElem = delimElem;
        _initiator = initiator;
        _isIgnoreAmbiguousInitTerms = isIgnoreAmbiguousInitTerms;
        // Both caches start null and are only created by recordResult.
        _lookedAtMap = new Map[2];
    }

    int getMapNum() {
        if (_initiator) {
            return MAP_INITIATOR;
        }
        return MAP_TERMINATOR;
    }

    /**
     * The copy gets a new list and new maps, but the StopElem objects and node keys are shared, so
     * field changes that add makes to an existing StopElem, such as merged counts or type, remain
     * visible after restore.
     */
    StopList save() {
        StopList saveList = new StopList(_isIgnoreAmbiguousInitTerms, _delimElem, _initiator);
        if (_log.isDebugEnabled()) {
            _log.debug("stop list save: " + this);
        }
        if (_list != null) {
            saveList._list = new ArrayList<StopElem>();
            for (int i = 0, len = _list.size(); i < len; i++) {
                saveList._list.add(_list.get(i));
            }
        }
        for (int i = 0; i <= MAP_LAST; i++) {
            if (_lookedAtMap[i] != null) {
                saveList._lookedAtMap[i] = new HashMap<FlatElemNode, Integer>();
                for (Iterator<FlatElemNode> it = _lookedAtMap[i].keySet().iterator(); it.hasNext();) {
                    FlatElemNode key = it.next();
                    saveList._lookedAtMap[i].put(key, _lookedAtMap[i].get(key));
                }
            }
        }
        return saveList;
    }

    /**
     * Adopts the saved containers directly rather than copying them, so later adds or recorded
     * results also change saveList's list and maps.
     */
    void restore(StopList saveList) {
        _list = saveList._list;
        _lookedAtMap = saveList._lookedAtMap;
        if (_log.isDebugEnabled()) {
            _log.debug("stop list after restore: " + this);
        }
    }

    /**
     * The first known result for a node wins: recording MAY_STOP and then MUST_STOP returns and
     * keeps MAY_STOP, while a stored UNKNOWN is replaced by the new value. The return value is
     * whatever the cache holds afterwards.
     */
    int recordResult(FlatElemNode delimElem, int mapNum, int result, int depth) {
        if (_lookedAtMap[mapNum] == null) {
            _lookedAtMap[mapNum] = new HashMap<FlatElemNode, Integer>();
        }
        Integer foundResult = _lookedAtMap[mapNum].get(delimElem);
        if (foundResult != null) {
            if (foundResult != RESULT_UNKNOWN) {
                _log.debug(StopListPrintUtils.indent(depth * 2) + "recordResult: " + mapNum + delimElem + " result: " + resultToString(result) +
                    " not overwriting previous result: " + resultToString(foundResult));
                return foundResult;
            } else {
                _lookedAtMap[mapNum].remove(delimElem);
            }
        }
        _lookedAtMap[mapNum].put(delimElem, result);

        if (_log.isDebugEnabled() && result != RESULT_UNKNOWN) {
            _log.debug(StopListPrintUtils.indent(depth * 2) + "recordResult: " + mapNum + delimElem + " result: " + resultToString(result));
        }
        return getResult(delimElem, mapNum);
    }

    /**
     * Unlike getResult, this is true even when the stored result is UNKNOWN, so it separates
     * "looked at but undecided" from "never looked at".
     */
    boolean hasSeen(FlatElemNode delimElem, int mapNum) {
        if (_lookedAtMap[mapNum] != null && _lookedAtMap[mapNum].get(delimElem) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns UNKNOWN both when the cache or the node entry is absent and when UNKNOWN was stored.
     */
    int getResult(FlatElemNode delimElem, int mapNum) {
        int intResult = RESULT_UNKNOWN;
        if (_lookedAtMap[mapNum] == null) {
            return intResult;
        }
        Integer result = _lookedAtMap[mapNum].get(delimElem);
        if (result != null) {
            intResult = result.intValue();
        }
        return intResult;
    }

    int length() {
        if (_list == null) {
            return 0;
        }
        return _list.size();
    }

    /**
     * Returns null when nothing is worth matching, the existing entry when one already covers this
     * node, or else a newly built element, which is returned even when the merge loop decides not
     * to append it.
     */
    StopElem add(FlatElemNode delimElem, String initTerm, String origInitTerm, int delimColumn, int startOffset, int type,
        int depth) {

        String startCol = null;
        // Only positive values produce markers; for column 5, offset 2 and term "," the stop
        // string becomes "\c{5}\s{2},".
        if (delimColumn > 0) {
            startCol = "\\c{" + delimColumn + "}";
        }
        if (startOffset > 0) {
            String s = "\\s{" + startOffset + "}";
            if (startCol != null) {
                startCol = startCol + s;
            } else {
                startCol = s;
            }
        }
        if (startCol != null) {
            if (initTerm != null) {
                initTerm = startCol + initTerm;
            } else {
                initTerm = startCol;
            }
        }

        // In a terminator list, the terminators of this list's node and its enclosing nodes are
        // prepended to the term.
        String prefix = null;
        if (!_initiator && delimElem != null) {
            FlatElemNode lookNode = _delimElem;
            // When delimElem encloses this list's node, terminators are collected from this node
            // up to and including delimElem; a node ending in ";" inside a delimElem ending in "+"
            // gives the prefix ";+".
            if (delimElem.isAncestorOf(_delimElem)) {
                do {
                    if (lookNode._terminator != null) {
                        if (prefix == null) {
                            prefix = lookNode._terminator;
                        } else {
                            prefix = prefix + lookNode._terminator;
                        }
                    }
                    if (lookNode == delimElem) {
                        break;
                    }
                } while ((lookNode = lookNode.getParent()) != null);

            } else {
                // Otherwise the walk stops below the shared ancestor and leaves out its
                // terminator, except when this list's node is itself that ancestor, in which case
                // only its own terminator is taken.
                FlatElemNode sharedAnc = _delimElem.getSharedAncestor(delimElem);
                lookNode = _delimElem;
                do {
                    if (lookNode._terminator != null) {
                        if (prefix == null) {
                            prefix = lookNode._terminator;
                        } else {
                            prefix = prefix + lookNode._terminator;
                        }
                    }
                    if (lookNode != sharedAnc) {
                        lookNode = lookNode.getParent();
                    }
                } while (lookNode != sharedAnc && lookNode != null);
            }
            // Expression entries are decided by evaluation, so they never get the prefix.
            if (type != StopElem.SE_EXPR && prefix != null) {
                if (initTerm != null) {
                    initTerm = prefix + initTerm;
                } else {
                    initTerm = prefix;
                }
            }
        }

        // Occurrence counts are used only for a specified element without any stop string; min
        // counts are taken only when positive. If neither count is set, nothing can be matched and
        // no entry is made.
        int delimMinCount = -1;
        int delimMaxCount = -1;
        if (initTerm == null && delimElem != null && type == StopElem.SE_ELEM_SPECIFIED) {
            if (delimElem._occurMinTimes > 0) {
                delimMinCount = delimElem._occurMinTimes;
            }
            delimMaxCount = delimElem._occurMaxTimes;
        }
        boolean hasCounts = delimMinCount != -1 || delimMaxCount != -1;
        if (!hasCounts && initTerm == null && type == StopElem.SE_ELEM_SPECIFIED) {
            return null;
        }
        // An "any" entry that has a stop string is treated as a specified one.
        if (initTerm != null && type == StopElem.SE_ANY) {
            type = StopElem.SE_ELEM_SPECIFIED;
        }

        if (_ignoreAnyCount > 0 && type == StopElem.SE_ANY) {
            return null;
        }
        // A second "any" entry is never added; an existing entry for the same node with identical
        // type, string and counts is reused unchanged.
        StopElem stopElem = getStopElem(initTerm, delimMinCount, delimMaxCount, type);
        if (type == StopElem.SE_ANY && stopElem != null) {
            return null;
        }
        if (stopElem != null && stopElem._delimElem == delimElem) {
            return stopElem;
        }

        // an element with a presence expression is always checked by expression
        if (delimElem._isPresentExprAsText != null) {
            type = StopElem.SE_EXPR;
        }
        if (type == StopElem.SE_EXPR) {
            _hasExpr = true;
        }
        if (_list == null) {
            _list = new ArrayList<StopElem>();
        }
        stopElem = new StopElem(this, delimElem, initTerm, origInitTerm, type);
        stopElem._minCount = delimMinCount;
        stopElem._maxCount = delimMaxCount;
        // The compare length leaves out the column and offset markers, so "\c{5}," has compare
        // length 1 and sorting ranks entries by the text actually matched.
        if (initTerm != null) {
            stopElem._stopStringCompareLength = initTerm.length();
            if (startCol != null) {
                stopElem._stopStringCompareLength -= startCol.length();
            }
        }
        // For the same node, an entry with equal content ignoring counts, or an "any" entry
        // superseded by one with counts or a new expression, absorbs the new one. It takes the new
        // counts if it had none and becomes SE_EXPR with the new expression, or otherwise
        // SE_ELEM_SPECIFIED.
        boolean doAdd = true;
        for (int i = 0, len = _list.size(); i < len; i++) {
            StopElem lookStopElem = _list.get(i);
            if (lookStopElem._delimElem == stopElem._delimElem) {
                if (lookStopElem.stopContentEqualsNoCounts(stopElem) && lookStopElem._delimElem._isPresentExprAsText == null &&
                    stopElem._delimElem._isPresentExprAsText == null) {
                    doAdd = false;
                }
                if ((stopElem.hasCounts() || (lookStopElem._delimElem._isPresentExprAsText == null &&
                    stopElem._delimElem._isPresentExprAsText != null)) && lookStopElem._type == StopElem.SE_ANY) {
                    doAdd = false;
                }
                if (!doAdd) {
                    if (!lookStopElem.hasCounts()) {
                        lookStopElem._minCount = stopElem._minCount;
                        lookStopElem._maxCount = stopElem._maxCount;
                    }
                    if (stopElem._delimElem._isPresentExprAsText != null) {
                        lookStopElem._delimElem._isPresentExprAsText = stopElem._delimElem._isPresentExprAsText;
                        lookStopElem._type = StopElem.SE_EXPR;
                        break;
                    }
                    lookStopElem._type = StopElem.SE_ELEM_SPECIFIED;
                    break;
                }
            }
            if (_isIgnoreAmbiguousInitTerms) {
                if (stopElem.stopContentEqualsNoCounts(lookStopElem) && stopElem._delimElem._isPresentExprAsText == null &&
                    lookStopElem._delimElem._isPresentExprAsText == null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("add: not adding elem: " + stopElem + " because of existing dup elem: " + lookStopElem);
                    }
                    doAdd = false;
                    break;
                }
            }
        }
        if (doAdd) {
            _list.add(stopElem);
        }

        if (_log.isDebugEnabled()) {
            _log.debug(StopListPrintUtils.indent(depth * 2) + "added " + (_initiator ? "init " : "term ") + stopElem + " prefix: " + prefix);
        }
        return stopElem;
    }

    /**
     * Sorts in place; _list must already exist.
     */
    void sortList() {
        Collections.sort(_list, new ListComparator());
    }

    /**
     * Lower type codes sort first. Within one type, entries with longer compare length come first,
     * so ",," is tried before ","; on equal compare length, the shorter full string comes first.
     * Collections.sort is stable, so all other ties keep insertion order.
     */
    static class ListComparator implements Comparator<StopElem> {
        @Override
        public int compare(StopElem o1, StopElem o2) {
            if (o1 == o2) {
                return 0;
            }
            StopElem e1 = o1;
            StopElem e2 = o2;
            if (e1._type != e2._type) {
                if (e1._type < e2._type) {
                    return -1;
                }
                return 1;
            }

            if (e1._stopString != null && e2._stopString != null) {
                if (e1._stopStringCompareLength > e2._stopStringCompareLength) {
                    return -1;
                } else if (e1._stopStringCompareLength < e2._stopStringCompareLength) {
                    return 1;
                }
                if (e1._stopString.length() > e2._stopString.length()) {
                    return 1;
                } else if (e1._stopString.length() < e2._stopString.length()) {
                    return -1;
                }
            }

            return 0;
        }
    }

    /**
     * The first pass walks non-expression entries in list order, and the second evaluates presence
     * expressions. A returned element means the matching element stops or continues here; null
     * means no stop.
     */
    public StopElem checkForStop(FlatElemContext context, int flags, CharScanner scanner, FlatExprInterpreter interpreter)
        throws CharStreamException, FlatSaxReaderException {

        if (_list == null) {
            return null;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkForStop:  " + ((flags & IN_TEXT) != 0 ? "IN_TEXT " : "") +
                ((flags & IGNORE_ANY) != 0 ? "IGNORE_ANY " : "") + this);
        }

        boolean delegateTerminationToParent = MAY_NOT_DELEGATE_TO_PARENT;
        StopElem returnElem = null;
        for (int i = 0, len = _list.size(); i < len; i++) {
            StopElem stopElem = _list.get(i);
            if (stopElem._type == StopElem.SE_EXPR) {
                continue;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("checkForStop:  looking at: " + stopElem);
            }

            FlatElemNodeExecutionTime dex = context.getExecutionTimeElem(stopElem._delimElem);
            // Counted entries return at once while the loop must go on: with minCount 2 and loop
            // count 1 the entry is returned; with maxCount 3 and no override, count 2 returns it,
            // while count 3 falls through to the next entry.
            if (stopElem._minCount > 0 || stopElem._maxCount >= 0) {
                if (stopElem._minCount > 0 && dex._currentLoopCount < stopElem._minCount) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("checkForStop - continuing min loop: " + dex._currentLoopCount + ": " + stopElem);
                    }
                    return stopElem;
                }
                if (stopElem._maxCount >= 0) {
                    // The loop count expression is evaluated once, near the start of the loop, and
                    // only when the maximum is not 1; its result replaces the maximum unless it is
                    // -1.
                    if (stopElem._maxCount != 1 && dex._currentLoopCount <= 1 &&
                        stopElem._delimElem._loopCountExprAsText != null) {
                        dex._overrideLoopCount = interpreter.evalLoopCount(stopElem._delimElem);
                    }
                    if (dex._overrideLoopCount == -1 && dex._currentLoopCount < stopElem._maxCount) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("checkForStop - continuing max loop: " + dex._currentLoopCount + ": " +
                                stopElem);
                        }
                        return stopElem;
                    }
                    if (dex._currentLoopCount < dex._overrideLoopCount) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("checkForStop - continuing override loop: " + dex._overrideLoopCount +
                                " loop count: " + dex._currentLoopCount + ": " + stopElem);
                        }
                        return stopElem;
                    }
                    returnElem = null;
                }
            } else {
                if ((flags & IGNORE_ANY) != 0 && stopElem._type == StopElem.SE_ANY) {
                    continue;
                }
                // The first entry that matches ends the pass and becomes the result; a matching
                // parent-delegate entry in a terminator list also marks the result for delegation.
                if (lookAheadMatch(flags, scanner, stopElem)) {
                    if (returnElem == null && !_initiator && stopElem._type == StopElem.SE_PARENT_DELEGATE) {
                        delegateTerminationToParent = MAY_DELEGATE_TO_PARENT;
                        returnElem = stopElem;
                    }
                    if (returnElem != null && stopElem._type != StopElem.SE_EOF) {
                        break;
                    }
                    returnElem = stopElem;
                    break;
                }
            }
        }
        // On delegation, the answer comes from the terminator list of the matched element's node.
        if (returnElem != null && delegateTerminationToParent) {
            StopList sl = returnElem._delimElem._stopListTerminator;
            return sl.checkForStop(context, flags, scanner, interpreter);
        }

        // The scanned buffer becomes the operand node's value, which later expressions can use.
        if (returnElem != null && _delimElem._isOperand) {
            interpreter.recordValue(_delimElem, scanner.getBuffer(), 0, scanner.getBufferLength());
        }

        StopElem exprFailStopElem = null;
        // Expressions are checked for initiator lists, outside text, or when a literal match was
        // already found. The first passing expression becomes the result, and the last failing one
        // is remembered.
        if (_initiator || (flags & IN_TEXT) == 0 || returnElem != null) {
            for (int i = 0, len = _list.size(); i < len; i++) {
                StopElem stopElem = _list.get(i);
                if (stopElem._type != StopElem.SE_EXPR) {
                    continue;
                }
                if (_log.isDebugEnabled()) {
                    _log.debug("checkForStop:  looking at expr: " + stopElem);
                }

                boolean result = false;
                String expr = stopElem._delimElem._isPresentExprAsText;
                if (expr != null) {
                    result = evalIsPresent(stopElem._delimElem, interpreter);
                    if (result) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("checkForStop:  expr passed");
                        }
                        returnElem = stopElem;
                        break;
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("checkForStop:  expr failed");
                        }
                        exprFailStopElem = stopElem;
                    }
                }
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug("checkForStop:  prelim return: " + returnElem + " fail: " + exprFailStopElem);
        }
        // A literal match inside a node whose presence expression failed is dropped.
        if (exprFailStopElem != null && returnElem != null &&
            exprFailStopElem._delimElem.isAncestorOf(returnElem._delimElem)) {
            returnElem = null;
            _log.debug("checkForStop:  fail becomes return");
        }
        // With no match but a failed expression, the decision moves to the failing node's
        // terminator list, with all flags cleared.
        if (returnElem == null && exprFailStopElem != null) {
            _log.debug("checkForStop:  expr fail returning: " + exprFailStopElem);
            StopList sl = exprFailStopElem._delimElem._stopListTerminator;
            return sl.checkForStop(context, 0, scanner, interpreter);
        }

        if (returnElem != null && _log.isDebugEnabled()) {
            _log.debug("checkForStop:  returning: " + returnElem);
        }
        return returnElem;
    }

    /**
     * Variables are copied into a new map before the utility and presence expressions run, then
     * put back, so assignments made during this check do not survive it; the values themselves are
     * not copied.
     */
    private boolean evalIsPresent(FlatElemNode targetElem, FlatExprInterpreter interpreter) throws FlatSaxReaderException {

        Map<String, Object> variablesBefore = interpreter.getVariableValues()
            .entrySet().stream()
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

        evalParentUtilExpressions(targetElem, interpreter);

        boolean res = interpreter.evalIsPresent(targetElem);

        interpreter.setVariableValues(variablesBefore);

        return res;
    }

    private void evalParentUtilExpressions(FlatElemNode targetElem, FlatExprInterpreter interpreter)
        throws FlatSaxReaderException {

        // The stack reverses the upward walk so that evaluation runs from the outermost node below
        // this list's node down to the target: for owner A, child B and target C under B, it
        // evaluates B and then C. The owner itself is never evaluated, and if it is not above the
        // target the walk goes up to the root.
        Stack<FlatElemNode> hierarchy = new Stack<>();
        FlatElemNode current = targetElem;
        while (current != null && !current.equals(_delimElem)) {
            hierarchy.push(current);
            current = current.getParent();
        }

        while (!hierarchy.isEmpty()) {
            FlatElemNode currentUtilNode = hierarchy.pop();
            interpreter.evalUtilExpression(currentUtilNode);
        }
    }

    /**
     * "Any" entries and specified entries without a node match unconditionally; all others ask the
     * scanner, passing the node's release value, whether the entry is an EOF entry, and whether
     * the scan is outside text.
     */
    private boolean lookAheadMatch(int flags, CharScanner scanner, StopElem stopElem) throws CharStreamException {
        if ((stopElem._delimElem == null && stopElem._type == StopElem.SE_ELEM_SPECIFIED) || stopElem._type == StopElem.SE_ANY) {
            return true;
        }
        return scanner.lookAheadMatch(stopElem._stopString,
            stopElem._delimElem != null ? stopElem._delimElem._release : null, stopElem._type == StopElem.SE_EOF,
            (flags & IN_TEXT) == 0);
    }

    /**
     * Returns the first entry of the given type; for specified entries, the stop string and both
     * counts must also match.
     */
    private StopElem getStopElem(String value, int minCount, int maxCount, int type) {
        if (_list == null) {
            return null;
        }
        for (int i = 0, len = _list.size(); i < len; i++) {
            StopElem stopElem = _list.get(i);
            if (stopElem._type != type) {
                continue;
            }
            if (stopElem._type == StopElem.SE_ELEM_SPECIFIED && (!StopElem.stringEquals(stopElem._stopString, value)
                || minCount != stopElem._minCount || maxCount != stopElem._maxCount)) {
                continue;
            }
            return stopElem;
        }
        return null;
    }

    @Override
    public String toString() {
        // Shows the owner node, whether the list is an initiator or terminator list, and its
        // entries.
        String ret = _delimElem + (_initiator ? " " + Messages.getMessage("StopList_init")
            : " " + Messages.getMessage("StopList_term"));
        ret += StopListPrintUtils.listToString(_list);
        ret += "]";
        return ret;
    }

    public static String resultToString(int result) {
        switch (result) {
        case StopList.RESULT_UNKNOWN:
            return "UNKNOWN";
        case StopList.RESULT_MUST_STOP:
            return "MUST_STOP";
        case StopList.RESULT_MAY_STOP:
            return "MAY_STOP";
        default:
            throw new RuntimeException("Unsupported result value " + result);
        }
    }
}
