package org.talend.transform.io.edi.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * A segment as read by a lexer: its tag, its elements in order and the position where it starts.
 */
public class EdiParsedSegment {

    private final String _name;

    private final EdiLocator _startLocation;

    private final List<EdiParsedEntity> _elements = new ArrayList<>();

    private IntUnaryOperator _sequenceIdToIndex = s -> s - 1;

    public EdiParsedSegment(String name, EdiLocator startLocation) {
        _name = name;
        _startLocation = startLocation;
    }

    public String getName() {
        return _name;
    }

    public List<EdiParsedEntity> getElements() {
        return _elements;
    }

    public EdiLocator getStartLocation() {
        return _startLocation;
    }

    void setSequenceIdToIndex(IntUnaryOperator sequenceIdToIndex) {
        _sequenceIdToIndex = sequenceIdToIndex;
    }

    /**
     * The element position of a model element: from its sequence id when it has one, else its
     * position in the model segment.
     */
    public int indexOf(int sequenceId, int position) {
        return sequenceId == -1 ? position : _sequenceIdToIndex.applyAsInt(sequenceId);
    }

    /**
     * The parsed element for a model element (see {@link #indexOf(int, int)}), null if absent.
     */
    public EdiParsedEntity getElement(int sequenceId, int position) {
        int index = indexOf(sequenceId, position);
        return (index < 0 || index >= _elements.size()) ? null : _elements.get(index);
    }

    @Override
    public String toString() {
        return _name + _elements;
    }

    /**
     * An element with one value.
     */
    public static class EdiParsedSimpleElement extends EdiParsedEntity {

        private final String _value;

        public EdiParsedSimpleElement(String value) {
            _value = value;
        }

        public String getValue() {
            return _value;
        }

        @Override
        public boolean isEmpty() {
            return _value == null || _value.isEmpty();
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * An element split into components by the component separator.
     */
    public static class EdiParsedCompositeElement extends EdiParsedEntity {

        private final List<EdiParsedEntity> _components = new ArrayList<>();

        public List<EdiParsedEntity> getComponents() {
            return _components;
        }

        @Override
        public boolean isEmpty() {
            for (EdiParsedEntity component : _components) {
                if (!component.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return _components.toString();
        }
    }
}
