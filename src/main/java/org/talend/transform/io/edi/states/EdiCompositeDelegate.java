/*
 * Collects the parts of one EDI composite as a tree of components, then writes them out as one
 * delimited string. Each startState call adds a record, array item or simple field beneath the
 * root or beneath the latest record component, and writeValue stores text on the component added
 * last. getCompositeValue walks the tree in insertion order, pads gaps in sequence numbers with
 * delimiters, puts the repetition separator between repeats, takes leaf text from the subclass and
 * then drops the tree. Because of that drop, initialize must run again before another composite is
 * built.
 */
package org.talend.transform.io.edi.states;

import java.util.LinkedList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.states.EdiStates.SegmentState;

public abstract class EdiCompositeDelegate extends EdiStateWriter {

    /**
     * Root of the tree, with no element and sequence number -1; getCompositeValue sets it to null,
     * which is what isActivated tests.
     */
    protected EdiComponent _topComposite;

    /**
     * Record component added most recently; simple fields started outside the ELEMENT state attach
     * beneath it.
     */
    protected EdiComponent _topRecordComposite;

    /**
     * Component added by the latest startState; writeValue writes into it, so a value can only be
     * written after startState.
     */
    protected EdiComponent _currentComponent;

    /**
     * Tree node: leaves carry a value, while record nodes keep their children in _composites in
     * the order they were added.
     */
    protected class EdiComponent {
        public EdiSimpleElement _element;

        public String _value;

        public Schema _schema;

        public int _sequenceNo;

        public List<EdiComponent> _composites;

        public EdiComponent _parent;

        public EdiComponent(EdiSimpleElement element, int sequenceNo) {
            _element = element;
            _sequenceNo = sequenceNo;
            _composites = new LinkedList<EdiComponent>();
        }

        /**
         * Two components count as repeats when their sequence numbers are equal and their element
         * names match, or, if either has no element, both have schemas with the same name; a
         * repeat is written after the repetition separator instead of padding delimiters.
         */
        boolean isRepeated(EdiComponent component) {
            if (_sequenceNo != component._sequenceNo) {
                return false;
            }

            if (component._element != null && _element != null) {
                return _element.getName().equals(component._element.getName());
            }

            return _schema == null || component._schema == null ? false
                    : _schema.getName().equals(component._schema.getName());
        }

        @Override
        public String toString() {
            String originalName = AvroSchemaUtils.getOriginalName(_schema);
            return "[" + _sequenceNo + "]" + (originalName != null ? originalName : _schema.getName());
        }
    }

    public EdiCompositeDelegate(EdiConfiguration config, MutableEdiDelimiters<?> delimiters, EdiResultHandler resultHandler) {
        super(config, delimiters, resultHandler);
        initialize();
    }

    @Override
    public void initialize() {
        _topComposite = new EdiComponent(null, -1);
        _topComposite._composites = new LinkedList<EdiComponent>();
    }

    public boolean isActivated() {
        if (_topComposite != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the appropriate component (composite or simple) for the given field.
     */
    @Override
    public void startState(Field field, SegmentState state, int sequenceNo) {
        // Records, including optional ones, are checked before arrays; a null field falls through
        // to a simple component with no element.
        if (field != null && AvroSchemaUtils.isRecord((field.schema()), true)) {
            addComposite(AvroSchemaUtils.getMandatorySchema(field.schema()), state, sequenceNo);
        } else if (field != null && AvroSchemaUtils.isArrayOrOptionalArray(field.schema())) {
            addArray(field, state, sequenceNo);
        } else {
            addSimple(field, state, sequenceNo);
        }
    }

    private void addArray(Field field, SegmentState state, int sequenceNo) {
        // An array of records becomes a composite for its item record; an array of anything else
        // is handled as a simple field.
        Schema schema = AvroSchemaUtils.getSchemaOfArrayElement(field.schema());
        if (AvroSchemaUtils.isRecord(schema)) {
            addComposite(schema, state, sequenceNo);
        } else {
            addSimple(field, state, sequenceNo);
        }
    }

    private void addSimple(Field field, SegmentState state, int sequenceNo) {
        EdiComponent component = null;
        if (field != null) {
            Schema primitiveSchema = AvroSchemaUtils.getInnerSchema(field.schema());
            int minOccurs = AvroSchemaUtils.getMinOccurs(primitiveSchema);
            int maxOccurs = AvroSchemaUtils.getMaxOccurs(primitiveSchema);
            // The element takes the field's name and position plus the occurs bounds read from the
            // unwrapped primitive schema.
            EdiSimpleElement element = EdiSchemaToModel.asSimpleElement(field.name(), field.pos(), null, primitiveSchema,
                    sequenceNo, minOccurs, maxOccurs);

            element.setRef(EdiSchemaToModel.getEDIElemRef(primitiveSchema));
            component = new EdiComponent(element, sequenceNo);
            component._schema = primitiveSchema;
        } else {
            component = new EdiComponent(null, sequenceNo);
        }
        addSimple(component, state);
    }

    private void addComposite(Schema schema, SegmentState state, int sequenceNo) {
        EdiComponent component = new EdiComponent(null, sequenceNo);
        component._schema = AvroSchemaUtils.getMandatorySchema(schema);
        addComposite(component, state);
        _topRecordComposite = component;
    }

    private void addComposite(EdiComponent component, SegmentState state) {
        _currentComponent = component;
        // In the ELEMENT state the composite hangs off the root; otherwise it hangs off the last
        // root child, so the root must already have a child.
        if (SegmentState.ELEMENT.equals(state)) {
            component._parent = _topComposite;
        } else {
            component._parent = _topComposite._composites.get(_topComposite._composites.size() - 1);
        }

        if (component._parent == null) {
            return;
        }

        component._parent._composites.add(component);
    }

    private void addSimple(EdiComponent component, SegmentState state) {
        _currentComponent = component;
        // Outside the ELEMENT state a simple field joins the latest record composite, so a record
        // must have been started first.
        if (SegmentState.ELEMENT.equals(state)) {
            component._parent = _topComposite;
        } else {
            component._parent = _topRecordComposite;
        }
        component._parent._composites.add(component);
    }

    /**
     * Intentionally empty: the tree shape comes only from the order and state of startState calls.
     */
    @Override
    public void endState(Field field, SegmentState state, int sequenceNo) {
    }

    @Override
    public void writeValue(String value) {
        _currentComponent._value = value;
    }

    /**
     * Returns null when the tree was already written or holds no components.
     */
    public String getCompositeValue() {
        if (_topComposite == null) {
            return null;
        }
        return getCompositeValue(_topComposite._composites, SegmentState.ELEMENT, false);
    }

    private String getCompositeValue(List<EdiComponent> composites, SegmentState state, boolean isInnerComposite) {
        if (composites == null || composites.isEmpty()) {
            return null;
        }
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < composites.size(); i++) {
            EdiComponent component = composites.get(i);
            int componentSeqId = component._sequenceNo;

            boolean isRepeating = isRepeating(composites, i);
            if (!isRepeating) {
                char delimiter = getDelimiter(state);

                // Worked example: children with sequence numbers 1 and 3 give previous 1 and next
                // 3 at the second child, asking for 2 delimiters so that slot 2 stays empty; a
                // first child at 3 compares against 1 and gets 2 leading delimiters.
                int previousSequenceId = i > 0 ? composites.get(i - 1)._sequenceNo : 1;
                // To fill empty elements in composite if seq number is missed
                int actualNextSequenceId = i > 0 && (previousSequenceId == componentSeqId || componentSeqId == -1)
                        ? previousSequenceId + 1
                        : componentSeqId;

                String value = getValuesForEmptySequence(delimiter, previousSequenceId, actualNextSequenceId);
                // Padding is left out when the nested level uses the same state as its parent.
                if (value != null && !isInnerComposite) {
                    strBuffer.append(value);
                }
            } else {
                strBuffer.append(getRepetitionSeparator());
            }

            if (!component._composites.isEmpty()) {
                SegmentState innerState = SegmentState.getInnerState(state);
                // Nested children use the inner state's delimiter; isInnerComposite is true when
                // getInnerState returns the same state.
                String compositeValue = getCompositeValue(component._composites, innerState, innerState.equals(state));
                if (compositeValue != null) {
                    strBuffer.append(compositeValue);
                }
            } else {
                String componentValue = getComponentValue(composites, i);
                if (componentValue != null) {
                    strBuffer.append(componentValue);

                    // The subclass can end the walk after any leaf it produced, skipping the
                    // remaining siblings.
                    if (areCompositesValueCreated()) {
                        break;
                    }
                }
            }
        }
        // Nested calls also clear the root, but each call iterates its own list, so the outer walk
        // still finishes.
        _topComposite = null;
        return strBuffer.toString();
    }

    private static boolean isRepeating(List<EdiComponent> composites, int currentIndex) {
        if (currentIndex == 0) {
            return false;
        }

        EdiComponent previousComponent = composites.get(currentIndex - 1);
        EdiComponent currentComponent = composites.get(currentIndex);

        return previousComponent.isRepeated(currentComponent);
    }

    protected abstract String getComponentValue(List<EdiComponent> composites, int index);

    protected abstract boolean areCompositesValueCreated();

    /**
     * The number of delimiters is the gap between the two sequence numbers, e.g. previous 1 and
     * current 3 give 2.
     */
    protected String getValuesForEmptySequence(char delimiter, int previousSequenceId, int currentSequenceId) {
        return createDelimiters(delimiter, currentSequenceId - previousSequenceId);
    }

}
