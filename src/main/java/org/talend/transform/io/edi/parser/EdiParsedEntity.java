package org.talend.transform.io.edi.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * An element (simple or composite) of a parsed segment. The further repetitions of an element
 * (values split by the repetition separator) hang on its first occurrence.
 */
public abstract class EdiParsedEntity {

    private List<EdiParsedEntity> _repetitions;

    /**
     * The occurrences after this one, empty if the element is not repeated.
     */
    public List<EdiParsedEntity> getRepetitions() {
        return _repetitions == null ? new ArrayList<>() : _repetitions;
    }

    void addRepetition(EdiParsedEntity repetition) {
        if (_repetitions == null) {
            _repetitions = new ArrayList<>();
        }
        _repetitions.add(repetition);
    }

    /**
     * True when the occurrence holds no value at all.
     */
    public abstract boolean isEmpty();
}
