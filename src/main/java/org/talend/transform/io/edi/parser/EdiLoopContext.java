package org.talend.transform.io.edi.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSegmentOrLoop;
import org.talend.transform.io.edi.model.EdiSegmentOrLoop.MatchType;

/**
 * Contains an underlying EDI loop, a map of counts for that loop and the current index within the loop of segments/sub-loops
 *
 */
public class EdiLoopContext {

    private final EdiLoop _loop;

    /**
     * Maps the index within the loop -> to the count of segments/loops matching at that index
     */
    private final Map<Integer, Integer> _counts;

    private int _currentIndex;

    private final EdiErrorHandler _errorHandler;

    /**
     * The parsedSegment argument is not read here.
     */
    public EdiLoopContext(EdiLoop loop, EdiParsedSegment parsedSegment, EdiErrorHandler errorHandler) {
        _loop = loop;
        // -1 means nothing in the loop has matched yet, so indexOf searches from the first entry.
        _currentIndex = -1;
        _counts = new HashMap<>();
        // Every content index starts at zero so atMaxOccurs and setCurrentIndex can unbox the
        // count without a null check.
        for (int i = 0; i < loop.getContent().size(); i++)
            _counts.put(i, 0);
        _errorHandler = errorHandler;
    }

    public int indexOf(EdiParsedSegment parsedSegment) {
        // Searching from the current index, not the one after it, lets the same segment repeat
        // until its max-occurs is used up.
        int start = (_currentIndex == -1 ? 0 : _currentIndex);
        // first check for the 'next' segment in the loop (taking into account its max-occurs)
        int index = indexOfNextMatching(parsedSegment, start, o -> o instanceof EdiSegment);
        if (index > -1)
            return index;

        // handle the situation where (for example) some configuration has changed and expected data came in 'out-of-order'
        // if start is 0 then we don't start looking as 'out of order' segments would not be relevant
        if (start > 0) {
            // Searches backwards from the entry just before the current one; nested loops are only
            // tried after this finds nothing.
            index = indexOfOutOfOrderMatchingSegment(parsedSegment, start - 1);
            if (index > -1)
                return index;
        }

        // this could lead to being '1 level down' in looking for something to match against
        index = indexOfNextMatching(parsedSegment, start, o -> o instanceof EdiLoop);

        return index;

    }

    /**
     * Walks backwards and stops before index 0, so the first entry is never matched out of order.
     * Entries already at max-occurs are skipped without an error.
     */
    private int indexOfOutOfOrderMatchingSegment(EdiParsedSegment parsedSegment, int start) {
        // just find the first 'strong' match and break off there
        for (int i = start; i > 0; i--) {
            EdiSegmentOrLoop segOrLoop = _loop.getContent().get(i);
            if (atMaxOccurs(i, segOrLoop.getMaxOccurs()))
                continue;

            if (segOrLoop instanceof EdiSegment seg) {
                if (matchSegment(parsedSegment, seg, i).isStrong())
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first strong match, else the first weak match still under its max-occurs; e.g.
     * weak at 2 and strong at 4 gives 4. A strong match that is already full ends the search with
     * -1 and drops any earlier weak candidate.
     */
    private int indexOfNextMatching(EdiParsedSegment parsedSegment, int start, Predicate<Object> filter) {

        int index = -1;
        for (int i = start; i < _loop.getContent().size(); i++) {
            EdiSegmentOrLoop segOrLoop = _loop.getContent().get(i);
            if (filter.test(segOrLoop)) {
                MatchType mt = match(parsedSegment, segOrLoop, i);
                if (mt.isStrong()) {
                    if (atMaxOccurs(i, segOrLoop.getMaxOccurs())) {
                        outOfBoundsError(segOrLoop, parsedSegment);
                        return -1; // we may want to keep searching for a better match
                    }
                    return i;
                } else if (mt.isWeak() && !atMaxOccurs(i, segOrLoop.getMaxOccurs())) {
                    index = (index == -1 ? i : index);
                }
            }
        }

        return index;
    }

    private void outOfBoundsError(EdiSegmentOrLoop segOrLoop, EdiParsedSegment parsedSegment) {

        // Full entries that are not repeatable are rejected silently; only repeatable ones report
        // an error.
        if (! segOrLoop.isRepeatable())
            return;

        // segment-tag has reached max-occurs and can't be used...
        String msg = (segOrLoop instanceof EdiSegment ? "EdiParser.SegmentOutOfBounds" : "EdiParser.LoopOutOfBounds");
        _errorHandler.error(Messages.getMessage(msg, segOrLoop.getIdentifyingPath(), segOrLoop.getMaxOccurs()),
                segOrLoop.getIdentifyingPath(), 503, parsedSegment.getStartLocation());
    }

    /**
     * Determines how the parsed segment matches a segment or a nested loop of this loop
     */
    protected MatchType match(EdiParsedSegment parsedSegment, EdiSegmentOrLoop segOrLoop, int index) {
        if (segOrLoop instanceof EdiSegment)
            return matchSegment(parsedSegment, (EdiSegment) segOrLoop, index);

        // Content holds only segments and loops, so anything that is not a segment is cast to a
        // loop.
        return matchNestedLoop(parsedSegment, (EdiLoop) segOrLoop);
    }

    /**
     * Determines how the parsed segment matches the given segment within the current loop
     */
    protected MatchType matchSegment(EdiParsedSegment parsedSegment, EdiSegment segment, int index) {
        return _loop.match(parsedSegment, segment, index);
    }

    protected MatchType matchNestedLoop(EdiParsedSegment parsedSegment, EdiLoop loop) {
        return loop.search(parsedSegment).getType();
    }

    public void setCurrentIndex(int index, EdiParsedSegment parsedSegment) {
        // The index must be a valid content index; any other key has no count, and unboxing null
        // throws.
        _counts.put(index, _counts.get(index) + 1);
        _currentIndex = index;
    }

    private boolean atMaxOccurs(int i, int maxOccurs) {
        // -1 marks an unbounded entry. Otherwise the entry is full once its count reaches the
        // limit, e.g. max 2 with count 2.
        if (maxOccurs == -1)
            return false;

        if (_counts.get(i) >= maxOccurs)
            return true;

        return false;
    }

    public EdiSegmentOrLoop getSegmentOrLoop(int index) {
        return _loop.getContent().get(index);
    }

    public int getCurrentIndex() {
        return _currentIndex;
    }

    public EdiLoop getLoop() {
        return _loop;
    }

    public EdiErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_loop.toString());
        sb.append("[index=");
        sb.append(_currentIndex);
        sb.append("]");
        return sb.toString();
    }
}
