package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the stop lists used by the delimiter element reader to determine what stops are reached by particular elements
 * in the delimiter element hierarchy.
 * <p>
 * The stop lists are used to determine what elements may follow an element so that it knows when to stop parsing. Stop
 * lists are created for each element, both for when the element is initiated and for when it is terminated. Stops can
 * occur in various ways which complicates the process of building stop lists.
 * <ul>
 * <li>Elements may have an initiator string or never initiate.
 * <li>Non-group elements may have a terminator string or never terminate.
 * <li>Elements may initiate/terminate at a fixed column.
 * <li>An element may follow another element.
 * <li>An element may follow the parent element.
 * <li>An element may have hasIsPresent.
 * <li>A group element is terminated when the last child element is terminated.
 * </ul>
 * <p>
 * Terminology:
 * <ul>
 * <li>May Stop - Something may happen after the current delim elem.
 * <li>Required to Stop - Something must happen after the current delim elem.
 * </ul>
 * <p>
 * The results of each element are recorded in the stop list so that elements already looked at are not examined again.
 */
public class StopListBuilder {

	/**
	 * Logger used by this class and its subclasses
	 */
	private static final Logger _log = LoggerFactory.getLogger(StopListBuilder.class);

	/** The config */
	private final FlatConfiguration _config;

	/** List of error messages from the builder */
	private final List<FlatElemBuilderError> _results;

	/**
	 * Passed to the StopList constructor and to checkStopList to pick which of an element's two
	 * lists is meant.
	 */
	public static final boolean INITIATOR = true;
	public static final boolean TERMINATOR = false;

	/**
	 * Constructor.
	 * 
	 * @param config The root config
	 * @param results List to add error messages to
	 */
	public StopListBuilder(final FlatConfiguration config, final List<FlatElemBuilderError> results) {
		_config = config;
		_results = results;
	}

	/**
	 * Build the stop lists
	 */
	public void build() {
		// Every list is built for the whole tree before any is checked. checkStopList then reads
		// only the element's own lists.
		final FlatElemNode rootDelimElem = _config.getRootDelimElem();
		buildStopLists(rootDelimElem);
		checkStopLists(rootDelimElem);
		if (_log.isDebugEnabled()) {
			traceStopLists(rootDelimElem);
		}
	}

	/** Build the initiator and terminator stop lists of delimElem and, recursively, of its children */
	protected FlatElemNode buildStopLists(final FlatElemNode delimElem) {
		if (_log.isDebugEnabled()) {
			_log.debug("***MAKING STOP LIST INIT: " + delimElem.toString().toUpperCase()
					+ "*************************");
		}
		// Each element gets a fresh list, so the seen results recorded in one list never affect
		// another element's list.
		StopList sl = delimElem._stopListInitiator = new StopList(_config.isIgnoreAmbiguousInitTerms(), delimElem,
				INITIATOR);
		findStopElemsInitiator(sl, delimElem, null, 0);
		if (_log.isDebugEnabled()) {
			_log.debug("***MAKING STOP LIST TERM: " + delimElem.toString().toUpperCase()
					+ "*************************");
		}
		sl = delimElem._stopListTerminator = new StopList(_config.isIgnoreAmbiguousInitTerms(), delimElem,
				TERMINATOR);
		// termDepth starts at 0. Each step to a parent in findStopElemsTerminator adds one.
		findStopElemsTerminator(sl, delimElem, 0, 0);
		final int len = delimElem.getChildCount();
		for (int i = 0; i < len; i++) {
			buildStopLists(delimElem.getChildAt(i));
		}
		return delimElem;
	}

	// ---------------------------------------------------------------------------------------
	// Here be code to find the potential ambiguous stop lists
	// ---------------------------------------------------------------------------------------

	/** There are cases where there are two stops with the same string and rules must be followed */
	protected void checkStopLists(final FlatElemNode delimElem) {
		checkStopList(delimElem, INITIATOR);
		checkStopList(delimElem, TERMINATOR);
		final int len = delimElem.getChildCount();
		for (int i = 0; i < len; i++) {
			checkStopLists(delimElem.getChildAt(i));
		}
	}

	/**
	 * Handle stops with the same string: duplicates between an ancestor and a descendant are reduced to one of them. For the
	 * initiator list, duplicates between unrelated elements are reported as ambiguous initiator errors.
	 */
	protected void checkStopList(final FlatElemNode delimElem, final boolean initiator) {
		final List<DupPair> dupPairs = new ArrayList<DupPair>();
		StopList sl;

		if (initiator) {
			sl = delimElem._stopListInitiator;
		} else {
			sl = delimElem._stopListTerminator;
		}
		// An element whose list was never filled has nothing to check.
		if (sl._list == null) {
			return;
		}
		// The list is sorted before the pair scan. Removals go to the copy in outList, so the
		// index loops over sl._list are never disturbed.
		sl.sortList();
		if (_log.isDebugEnabled()) {
			_log.debug("checkStopList: " + sl);
		}
		final List<StopElem> outList = new ArrayList<StopElem>();
		int len = sl._list.size();
		for (int i = 0; i < len; i++) {
			outList.add(sl._list.get(i));
		}

		final int len1 = sl._list.size();
		for (int outerInd = 0; outerInd < len1; outerInd++) {
			final StopElem stopElem = sl._list.get(outerInd);
			final int innerLen = sl._list.size();
			// Starting after outerInd visits each unordered pair once.
			for (int innerInd = outerInd + 1; innerInd < innerLen; innerInd++) {
				final StopElem innerStopElem = sl._list.get(innerInd);
				if (stopElem == innerStopElem) {
					continue;
				}
				if (!stopElem.stopContentEquals(innerStopElem)) {
					continue;
				}
				if (innerStopElem._delimElem.isAncestorOf(stopElem._delimElem)) {
					maybeRemoveDup(sl, outList, innerStopElem, stopElem);
				} else if (stopElem._delimElem.isAncestorOf(innerStopElem._delimElem)) {
					maybeRemoveDup(sl, outList, stopElem, innerStopElem);
				}
			}
		}
		// The reduced list replaces the original only after every pair has been examined.
		sl._list = outList;

		if (!initiator) {
			return;
		}

		// This code looks for duplicate stop strings for different elements that do not have a direct relationship and
		// reports an error.
		final int len2 = sl._list.size();
		for (int outerInd = 0; outerInd < len2; outerInd++) {
			final StopElem stopElem = sl._list.get(outerInd);
			final int innerLen = sl._list.size();
			// Starting at 0 visits both orders of each pair. The order-insensitive DupPair.equals
			// keeps one entry per pair, so each ambiguity is reported once.
			for (int innerInd = 0; innerInd < innerLen; innerInd++) {
				final StopElem innerStopElem = sl._list.get(innerInd);
				if (stopElem == innerStopElem) {
					continue;
				}
				if (!stopElem.stopContentEquals(innerStopElem)) {
					continue;
				}
				// Elements with an isPresent expression are decided by that expression, not by the
				// string, so a shared string is not reported for them.
				if (stopElem._delimElem.hasIsPresentExpr() || innerStopElem._delimElem.hasIsPresentExpr()) {
					continue;
				}
				if (innerStopElem._delimElem.isAncestorOf(stopElem._delimElem)) {
					continue;
				}
				if (stopElem._delimElem.isAncestorOf(innerStopElem._delimElem)) {
					continue;
				}
				final DupPair dupPair = new DupPair(stopElem, innerStopElem);
				final int dpLen = dupPairs.size();
				boolean found = false;
				for (int dp = 0; dp < dpLen; dp++) {
					final DupPair d = dupPairs.get(dp);
					if (d.equals(dupPair)) {
						found = true;
						break;
					}
				}
				if (!found) {
					dupPairs.add(dupPair);
				}
			}
		}

		final int dpLen = dupPairs.size();
		for (int dp = 0; dp < dpLen; dp++) {
			int errorNum = -1;
			if (initiator) {
				errorNum = 805;
			} else {
				errorNum = 806;
			}
			final DupPair d = dupPairs.get(dp);
			if (initiator) {
				_results.add(new FlatElemBuilderError(errorNum, Messages.getMessage(
						"DelimitedElemBuilder_AmbiguousInitiator", delimElem,
						StopListPrintUtils.escapeForPrint(d._one._stopString), d._one._delimElem, d._two._delimElem)));
			}
		}

		if (_log.isDebugEnabled()) {
			_log.debug("checkStopList (after): " + sl);
		}
	}

	/** Record a dup pair */
	protected static class DupPair {
		StopElem _one;
		StopElem _two;

		protected DupPair(final StopElem one, final StopElem two) {
			_one = one;
			_two = two;
		}

		@Override
		public int hashCode() {
			// A sum does not depend on order, which matches equals treating (a, b) and (b, a) as
			// the same pair.
			return _one.hashCode() + _two.hashCode();
		}

		// ordering is not important
		@Override
		public boolean equals(final Object other) {
			final DupPair oDupPair = (DupPair) other;
			if (oDupPair._one == _one && oDupPair._two == _two) {
				return true;
			}
			if (oDupPair._one == _two && oDupPair._two == _one) {
				return true;
			}
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Here be code to remove duplicates
	// ---------------------------------------------------------------------------------------

	/**
	 * Remove either the ancestor or the descendant duplicate from outList. Nothing is removed if both point to the same delim
	 * elem. The ancestor is removed if the descendant follows the stop list's elem or an element between them can iterate,
	 * otherwise the descendant is removed.
	 */
	protected void maybeRemoveDup(final StopList sl, final List<StopElem> outList, final StopElem ancestor,
			final StopElem descendant) {
		// Two stops for the same element are both kept.
		if (ancestor._delimElem == descendant._delimElem) {
			return;
		}
		StopElem toRemove = descendant;
		if (descendant._delimElem.follows(sl._delimElem)) {
			toRemove = ancestor;
		} else {
			FlatElemNode lookElem = descendant._delimElem;
			// Walks up from the descendant and stops before the ancestor. If any element on that
			// path, the descendant included, can iterate, the ancestor's stop is dropped. If the
			// ancestor is never reached, the walk ends at the root.
			while (true) {
				if (lookElem == null) {
					break;
				}
				if (lookElem == ancestor._delimElem) {
					break;
				}
				if (lookElem._canIterNotRoot) {
					toRemove = ancestor;
					break;
				}
				lookElem = lookElem.getParent();
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug(sl._delimElem.toString() + " removing: " + toRemove + " because dup ancestor/descendant: " + ancestor
					+ "/" + descendant);
		}
		// If toRemove was already removed through another pair, List.remove returns false and
		// nothing changes.
		outList.remove(toRemove);
	}

	// ---------------------------------------------------------------------------------------
	// Tracing for debugging
	// ---------------------------------------------------------------------------------------

	/** Do some nice debug tracing */
	protected void traceStopLists(final FlatElemNode delimElem) {
		_log.debug("stop list: " + delimElem.toString());
		StopList sl = delimElem._stopListInitiator;
		_log.debug("init: " + sl);
		sl = delimElem._stopListTerminator;
		_log.debug("term: " + sl);
		final int len = delimElem.getChildCount();
		for (int i = 0; i < len; i++) {
			traceStopLists(delimElem.getChildAt(i));
		}
	}

	/** Put all the stop lists in a string */
	public static void traceStopListsString(final StringBuffer sb, final FlatElemNode delimElem) {
		sb.append(delimElem.toString());
		sb.append("\n");
		StopList sl = delimElem._stopListInitiator;
		if (sl._list != null) {
			sb.append("  initiate\n");
			final int len = sl._list.size();
			for (int i = 0; i < len; i++) {
				sb.append("    ");
				sb.append(sl._list.get(i).toString());
				sb.append("\n");
			}
		}
		sl = delimElem._stopListTerminator;
		if (sl._list != null) {
			sb.append("  terminate\n");
			final int len = sl._list.size();
			for (int i = 0; i < len; i++) {
				sb.append("    ");
				sb.append(sl._list.get(i).toString());
				sb.append("\n");
			}
		}
		sb.append("\n");

		final int len = delimElem.getChildCount();
		for (int i = 0; i < len; i++) {
			traceStopListsString(sb, delimElem.getChildAt(i));
		}
	}

	protected void traceStopElemMessage(final String message, final FlatElemNode delimElem, final int depth) {
		if (_log.isDebugEnabled()) {
			_log.debug(StopListPrintUtils.indent(depth * 2) + message + " " + delimElem);
		}
	}

	protected void traceStopElemMethod(final String message, final StopList sl, final FlatElemNode delimElem,
			final FlatElemNode elemToUse, final int depth) {
		if (_log.isDebugEnabled()) {
			_log.debug(StopListPrintUtils.indent(depth * 2) + message + " " + delimElem + " elemToUse: " + elemToUse);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Here be code to stoplist thangs when initiating.
	// ---------------------------------------------------------------------------------------

	/**
	 * Find the stop elems for this element if it has just been initiated.
	 * 
	 * @param sl The stop list you are building
	 * @param delimElem The elem going to have its stops examined
	 * @param elemToUse The element that should be used in the stop list instead of delimElem, or null to use delimElem.
	 * @param depth A number used to indent debug messages to make reading easier.
	 * 
	 */
	protected int findStopElemsInitiator(final StopList sl, final FlatElemNode delimElem, FlatElemNode elemToUse,
			final int depth) {
		traceStopElemMethod("findStopInit: start ", sl, delimElem, elemToUse, depth);

		// 1. Mark that you processed this element so it doesn't get looked at a million times.
		// (0 selects the initiator results)
		int hasSeenResult = -1;
		// Results are recorded per element and per kind, with 0 for initiator and 1 for
		// terminator.
		if (sl.hasSeen(delimElem, StopList.MAP_INITIATOR)) {
			hasSeenResult = sl.getResult(delimElem, StopList.MAP_INITIATOR);
		}
		traceStopElemMessage("findStopInit: processing ", delimElem, depth);
		// record a provisional result so recursion stops at this element
		if (hasSeenResult == -1) {
			// Provisional result 0 is stored before recursing. A re-entry for this element sees 0
			// and returns it, and the choice and sequence walkers pass a 0 straight up, which cuts
			// off cycles.
			sl.recordResult(delimElem, StopList.MAP_INITIATOR, StopList.RESULT_UNKNOWN, depth);
		}

		// 2. See if you need to stop after the current elem and set a flag.
		int requireStop = StopList.RESULT_MAY_STOP;
		boolean lookAtChildren = true;

		// Stops are recorded under elemToUse when one is given, so the reader sees the element it
		// is really looking for, for example a repeating parent.
		final FlatElemNode recordElem = elemToUse != null ? elemToUse : delimElem;
		// leaving this block early skips straight to recording the result
		lookForStops: {
			// An element never stops itself at depth 0. Only its children are examined.
			if (sl._delimElem == delimElem && depth == 0) {
				// This is the stop list of the elem itself, just look at the kids.
			} else if (delimElem._initiator != null || delimElem._column > 0) {
				sl.add(recordElem, delimElem._initiator, delimElem._origInitiator, delimElem._column,
						delimElem._startOffset, StopElem.SE_ELEM_SPECIFIED, depth);
				// Once an element has added its own stop, later additions are recorded under their
				// own elements.
				elemToUse = null;
				// A required element with an initiator or column must appear, so nothing after it
				// can be reached first.
				if (delimElem._occurMinTimes > 0) {
					requireStop = StopList.RESULT_REQUIRED_TO_STOP;
					break lookForStops;
				} else {
					// An optional initiated element covers its children with its own stop.
					// Elements that follow it are still examined.
					lookAtChildren = false;
				}
			} else if (delimElem._groupContainer) {
				// This is the stop list of the elems who live in the group, just look at the kids.
			} else {
				// if this ain't a container and it has no initiator then nobody stops when it initiates
				sl.add(recordElem, null, null, 0, 0, StopElem.SE_ANY, depth);
				lookAtChildren = false;
				elemToUse = null;
				if (delimElem._occurMinTimes > 0) {
					requireStop = StopList.RESULT_REQUIRED_TO_STOP;
					break lookForStops;
				}
			}

			// delim elems are allowed to be there, but they are not initiators.
			if (delimElem.hasIsPresentExpr() && delimElem != sl._delimElem) {
				sl.add(recordElem, null, null, 0, 0, StopElem.SE_EXPR, depth);
			}

			// An element with a loop count expression is not looked into.
			if (isOdoSubject(delimElem) && delimElem != sl._delimElem) {
				sl.add(recordElem, null, null, 0, 0, StopElem.SE_ELEM_SPECIFIED, depth);
				lookAtChildren = false;
				elemToUse = null;
			}

			// A group whose children all have loop count expressions.
			boolean odoParent = false;
			// A group whose children all have loop count expressions does not count as required at
			// step 4. With no children the flag stays true.
			if (delimElem._groupContainer && delimElem != sl._delimElem) {
				odoParent = true;
				final int len = delimElem.getChildCount();
				for (int i = 0; i < len; i++) {
					final FlatElemNode childElem = delimElem.getChildAt(i);
					if (!isOdoSubject(childElem)) {
						odoParent = false;
						break;
					}
				}
			}

			// 3. Look at the children if you need to.
			if (hasSeenResult >= 0) {
				// an artifact of the depth recursion of this function
				return hasSeenResult;
			}
			if (lookAtChildren) {
				switch (delimElem._groupType) {
					case FlatElemNode.GROUP_SEQUENCE: { // sequence
						final int foundStop = findStopElemsSequenceInitiator(sl, delimElem, null, elemToUse, depth + 1);
						if (foundStop == StopList.RESULT_REQUIRED_TO_STOP) {
							requireStop = StopList.RESULT_REQUIRED_TO_STOP;
							break lookForStops;
						}
					}
						break;
					case FlatElemNode.GROUP_CHOICE: { // choice
						final int foundStop = findStopElemsChoiceInitiator(sl, delimElem, elemToUse, depth + 1);
						if (foundStop == StopList.RESULT_REQUIRED_TO_STOP) {
							requireStop = StopList.RESULT_REQUIRED_TO_STOP;
							break lookForStops;
						}
					}
						break;
				}
			}

			// 4. Look beyond the kids. if !RESULT_REQUIRED_TO_STOP then possibly look beyond the parent and children (using
			// findStopElemsFollowing()).
			if (delimElem._occurMinTimes > 0 && !odoParent) {
				// this elem is required and must have at least one instantiation.
				requireStop = StopList.RESULT_REQUIRED_TO_STOP;
			} else {
				if (!delimElem._groupContainer) {
					// Must stay balanced with the decrement below, because the count lives in the
					// shared list.
					sl._ignoreAnyCount++; // so terminate doesn't mess by looking at the actual terminator for STOP_ANY
				}
				requireStop = findStopElemsFollowing(sl, delimElem, elemToUse, depth + 1);
				if (!delimElem._groupContainer) {
					sl._ignoreAnyCount--;
				}
				if (requireStop != StopList.RESULT_REQUIRED_TO_STOP) {
					// if the elem has a terminator it is required to stop.
					if (delimElem._terminator != null) {
						requireStop = StopList.RESULT_REQUIRED_TO_STOP;
					} else {
						requireStop = StopList.RESULT_MAY_STOP;
					}
				}
			}
		}
		if (requireStop == StopList.RESULT_REQUIRED_TO_STOP) {
			// An optional element that is not an ancestor of the stop list's elem only may stop.
			if (!delimElem.isAncestorOf(sl._delimElem)) {
				if (delimElem._occurMinTimes <= 0) {
					traceStopElemMessage("findStopInit: resetting to RESULT_MAY_STOP ", delimElem, depth);
					requireStop = StopList.RESULT_MAY_STOP;
				}
			}
		}

		// 5. Do the recursion for the parents also if there is no RESULT_REQUIRED_TO_STOP.
		sl.recordResult(delimElem, StopList.MAP_INITIATOR, requireStop, depth);
		// The walk to ancestors happens only for the element the list belongs to, not for elements
		// reached while recursing.
		if (requireStop != StopList.RESULT_REQUIRED_TO_STOP && sl._delimElem == delimElem) {
			findStopElemsInitiatorParent(sl, delimElem, elemToUse, depth + 1);
		}

		// 6. Deal with the root elem. If this is the root elem and nobody has stopped yet then add a stop for the root elem.
		if (delimElem.getParent() == null && requireStop == StopList.RESULT_MAY_STOP) {
			sl.add(delimElem, null, null, 0, 0, StopElem.SE_EOF, depth);
		}

		return requireStop;
	}

	/**
	 * Find the stop elems for the ancestors of this element, walking up until one is required to stop, has already been
	 * seen, or the root is passed. Additions made by an ancestor that cannot iterate are undone.
	 * 
	 * @param sl The stop list you are building
	 * @param delimElem The elem whose ancestors are examined
	 * @param elemToUse The element that should be used in the stop list instead of the examined element, or null.
	 * @param depth A number used to indent debug messages to make reading easier.
	 */
	protected void findStopElemsInitiatorParent(final StopList sl, final FlatElemNode delimElem, final FlatElemNode elemToUse,
			final int depth) {
		traceStopElemMethod("findStopInitParent: ", sl, delimElem, elemToUse, depth);

		FlatElemNode parentElem = delimElem.getParent();
		int result = StopList.RESULT_MAY_STOP;
		while (true) {
			if (result == StopList.RESULT_REQUIRED_TO_STOP) {
				break;
			}
			if (parentElem == null) {
				break;
			}

			// An ancestor already seen, for example through findStopElemsFollowing, has already
			// added its stops.
			if (sl.hasSeen(parentElem, StopList.MAP_INITIATOR)) {
				break;
			}

			if (_log.isDebugEnabled()) {
				_log.debug("findStopInitParent: looking at parent: " + parentElem);
			}

			// The ancestor's result still ends the walk. Its additions are kept only if it can
			// iterate, because only then can a new instance start.
			final StopList saveList = sl.save();
			sl._ignoreAnyCount++; // so terminate doesn't mess by looking at the actual terminator for STOP_ANY
			result = findStopElemsInitiator(sl, parentElem, elemToUse, depth + 1);
			sl._ignoreAnyCount--;
			if (!parentElem._canIterNotRoot) {
				sl.restore(saveList);
			}
			traceStopElemMessage("findStopInitParent: result " + StopList.resultToString(result) + " from parent ", parentElem,
					depth);
			parentElem = parentElem.getParent();
		}
		traceStopElemMessage("findStopInitParent: DONE ", delimElem, depth);
	}

	/** Find the stop elements for the elements that may follow delimElem within and after its parent. */
	protected int findStopElemsFollowing(final StopList sl, final FlatElemNode delimElem, final FlatElemNode elemToUse,
			int depth) {

		// Nothing follows the root.
		if (delimElem.getParent() == null) {
			return StopList.RESULT_MAY_STOP;
		}
		traceStopElemMethod("findStopFollowing: ", sl, delimElem, elemToUse, depth);
		final FlatElemNode parentElem = delimElem.getParent();

		// 1. Look beyond the kids of parent, if there are sequences.
		int localFoundStop = StopList.RESULT_MAY_STOP;
		// In a choice, a sibling cannot follow the chosen child, so only sequences are searched.
		switch (parentElem._groupType) {
			case FlatElemNode.GROUP_SEQUENCE: { // sequence
				// When the parent is a sequence then more children fall beyond the current child elem.
				localFoundStop = findStopElemsSequenceInitiator(sl, parentElem, delimElem, null, depth + 1);
				if (localFoundStop == StopList.RESULT_REQUIRED_TO_STOP) {
					return StopList.RESULT_REQUIRED_TO_STOP;
				}
			}
				break;
		}

		// 2. Look beyond the parent delim elem.
		// If the parent can iterate and has no terminator, a new instance of the parent may follow.
		if (localFoundStop == StopList.RESULT_MAY_STOP && parentElem._canIterNotRoot) {
			if (parentElem._terminator == null) {
				findStopElemsInitiator(sl, parentElem, elemToUse != null ? elemToUse : parentElem, depth + 1);
			}
		}

		// Only the sequence case can return required. Everything else here only may stop.
		return StopList.RESULT_MAY_STOP; // nobody can stop because of this elem's initiation.
	}

	// ---------------------------------------------------------------------------------------
	// Here be code to stoplist thangs when terminating
	// ---------------------------------------------------------------------------------------

	/**
	 * Find the stop elems for this element if it has just been terminated, looking at what follows it and, if needed, at
	 * its parents.
	 * 
	 * @param curDepth A number used to indent debug messages to make reading easier.
	 * @param termDepth How many parents have been walked up from the elem the stop list was started for.
	 */
	protected int findStopElemsTerminator(final StopList sl, final FlatElemNode delimElem, final int curDepth,
			final int termDepth) {
		traceStopElemMethod("findStopTerm: start ", sl, delimElem, null, curDepth);

		// 1 selects the terminator results
		int hasSeenResult = -1;
		if (sl.hasSeen(delimElem, StopList.MAP_TERMINATOR)) {
			hasSeenResult = sl.getResult(delimElem, StopList.MAP_TERMINATOR);
		}
		traceStopElemMessage("findStopTerm: processing ", delimElem, curDepth);
		// record a provisional result so recursion stops at this element
		if (hasSeenResult == -1) {
			sl.recordResult(delimElem, StopList.MAP_TERMINATOR, StopList.RESULT_UNKNOWN, curDepth);
		}

		try {
			if (delimElem._terminator == null) {
				// Matched by the decrement in the finally block, so every return, the early ones
				// included, leaves the count unchanged.
				sl._ignoreAnyCount++;
			}
			// After terminating, an iterating element may start again, so its own initiator and
			// the stops of its initiation are added.
			if (delimElem._canIterNotRoot) {
				// you can initiate without terminating so the beginning of the elem must be added
				sl.add(delimElem, delimElem._initiator, delimElem._origInitiator, delimElem._column, delimElem._startOffset,
						StopElem.SE_ELEM_SPECIFIED, curDepth);
				findStopElemsInitiator(sl, delimElem, null, curDepth + 1);
			}

			if (hasSeenResult >= 0) {
				// an artifact of the depth recursion of this function
				return hasSeenResult;
			}

			// 1. Look at what follows (using findStopElemsFollowing()).
			sl._ignoreAnyCount -= termDepth + 1;
			int foundStop = findStopElemsFollowing(sl, delimElem, null, curDepth + 1);
			sl._ignoreAnyCount += termDepth + 1;
			// findStopElemsFollowing returns required only when a parent exists, so parentElem is
			// not null here. Each match overwrites _earlyTerminator.
			if (foundStop == StopList.RESULT_REQUIRED_TO_STOP && delimElem._mayTerminateEarly) {
				// The parent's terminator may end this elem early.
				final FlatElemNode parentElem = delimElem.getParent();
				sl._earlyTerminator = parentElem._terminator;
				sl.add(parentElem, null, null, 0, 0, StopElem.SE_PARENT_DELEGATE, curDepth + 1);
			}
			if (foundStop == StopList.RESULT_REQUIRED_TO_STOP) {
				return sl.recordResult(delimElem, StopList.MAP_TERMINATOR, foundStop, curDepth);
			}

			// 2. Look at the parents.
			if (delimElem.getParent() == null) {
				// case no parents so an artificial stop is added due to nuthen following
				sl.add(delimElem, null, null, 0, 0, StopElem.SE_EOF, curDepth);
				return sl.recordResult(delimElem, StopList.MAP_TERMINATOR, foundStop, curDepth);
			}
			// So the element may or may not need to stop, look at the parent.
			final FlatElemNode parentElem = delimElem.getParent();
			traceStopElemMessage("findStopTerm: looking at parent ", parentElem, curDepth);
			// Nothing after this element is required, so the parent's termination may come next.
			foundStop = findStopElemsTerminator(sl, parentElem, curDepth + 1, termDepth + 1);
			return sl.recordResult(delimElem, StopList.MAP_TERMINATOR, foundStop, curDepth);
		} finally {
			// ANY return must restore the count
			if (delimElem._terminator == null) {
				sl._ignoreAnyCount--;
			}
		}
	}

	// ------------------------------------------------
	// Misc helper code
	// ------------------------------------------------

	/** A helper function to add the stop elem only if an equal one is not already in the list */
	protected void addToStopListIfNew(final StopList sl, final StopElem stopElem) {
		// Uses StopElem.equals, so an equal but distinct element is also skipped.
		for (Object se : sl._list) {
			if (stopElem.equals(se)) {
				return;
			}
		}
		sl._list.add(stopElem);
	}

	/**
	 * Remove all stop elements of the given type from the stop list and add the new stop element.
	 * 
	 * @param sl The stop list to be replaced
	 * @param stopElem The new stop element to be replaced with
	 * @param type The type of guy whose old stops shall be replaced
	 */
	protected void replaceStopElement(final StopList sl, final StopElem stopElem, final int type) {
		// Removes every stop of this type, possibly none, and then appends the new one at the end.
		Iterator<StopElem> it = sl._list.iterator();
		while (it.hasNext()) {
			StopElem countStop = it.next();
			if (countStop._type == type) {
				it.remove();
			}
		}
		sl._list.add(stopElem);
	}

	
	/** Find the stop elements for the children of a choice. */
	protected int findStopElemsChoiceInitiator(final StopList sl, final FlatElemNode delimElem,
			final FlatElemNode elemToUse, final int depth) {
		traceStopElemMethod("findStopInitChoice: ", sl, delimElem, elemToUse, depth);
		int foundStopCount = 0;

		// 1. If any of the children must stop then the choice must stop.
		final int len = delimElem.getChildCount();
		for (int i = 0; i < len; i++) {
			final FlatElemNode childElem = delimElem.getChildAt(i);
			// Children that can never occur add no stops.
			if (childElem._occurMaxTimes == 0) {
				continue;
			}
			final int result = findStopElemsInitiator(sl, childElem, elemToUse, depth + 1);
			// A provisional result from a cycle is passed up unchanged and stops the scan.
			if (result == StopList.RESULT_UNKNOWN) {
				return StopList.RESULT_UNKNOWN;
			} else if (result == StopList.RESULT_REQUIRED_TO_STOP) {
				foundStopCount++;
			}
		}
		// All alternatives are visited, so every child's stops are added. If any one is required,
		// the choice is required.
		if (foundStopCount > 0) {
			return StopList.RESULT_REQUIRED_TO_STOP;
		}
		return StopList.RESULT_MAY_STOP; // nobody can stop because of this elem's initiation.
	}

	/**
	 * Find the stop elements for the children of a sequence that come after delimElem, until one of them returns a
	 * result other than may stop.
	 * 
	 * @param parentElem The sequence whose children are examined
	 * @param delimElem The child after which to start looking, or null to look at all children
	 * @param elemToUse The elem to use in the stop list. It may be null which means use the examined elem
	 * @param depth A number used to indent debug messages to make reading easier.
	 */
	protected int findStopElemsSequenceInitiator(final StopList sl, final FlatElemNode parentElem, FlatElemNode delimElem,
			final FlatElemNode elemToUse, final int depth) {
		traceStopElemMethod("findStopInitSequence: looking at: ", sl, delimElem, elemToUse, depth);

		// 1. Somebody may stop, must a subsequent child stop?
		boolean foundElem = false;
		// A null delimElem means all children are examined from the first.
		if (delimElem == null) {
			foundElem = true;
		}
		final int len = parentElem.getChildCount();
		for (int i = 0; i < len; i++) {
			final FlatElemNode childElem = parentElem.getChildAt(i);
			if (childElem._occurMaxTimes == 0) {
				continue;
			}
			if (childElem == delimElem) {
				foundElem = true;
			} else if (foundElem) {
				traceStopElemMessage("findStopInitSequence: child: ", childElem, depth);

				final int result = findStopElemsInitiator(sl, childElem, elemToUse, depth + 1);
				switch (result) {
					case StopList.RESULT_UNKNOWN:
					case StopList.RESULT_REQUIRED_TO_STOP:
						// A required child blocks the siblings after it, so the scan ends there. A
						// cycle result 0 is passed up the same way.
						return result;
				}
			}
		}
		return StopList.RESULT_MAY_STOP; // nobody can stop because of this elem's initiation.
	}

	/** Returns true if the element has a loop count expression */
	protected boolean isOdoSubject(final FlatElemNode delimElem) {
		return delimElem.hasLoopCountExpr();
	}
}
