/*
 * Builds a tree of EdiComponent nodes as element states start, stores each written value on the
 * node added last, and then turns the tree into one delimited string. startState picks the node
 * kind from the field's schema. A record, or an array of records, becomes a composite node.
 * Anything else becomes a simple node. ELEMENT-level nodes hang off a root node with sequence -1.
 * Deeper composites hang off the root's last child, and deeper simple nodes hang off the last
 * composite. getCompositeValue walks the tree and then nulls the root, so initialize must run
 * before the next build; subclasses supply each leaf's text and when to stop.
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

public abstract class EdiCompositeDelegate extends EdiStateWriter  {

	/**
	 * Root of the tree, with no element and sequence -1; set to null by getCompositeValue, after
	 * which isActivated returns false.
	 */
	protected EdiComponent _topComposite;
	/**
	 * Last composite made by addComposite; simple components started in a non-ELEMENT state are
	 * attached under it.
	 */
	protected EdiComponent _topRecordComposite;
	/**
	 * Node that writeValue fills; every addSimple or addComposite call moves it to the new node.
	 */
	protected EdiComponent _currentComponent;

	public class EdiComponent {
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
		
		//Rules for repeating fields -> 2 components with the same sequence number are considered the same if they have the same name in respective elements or in their schemas.
		boolean isRepeated(EdiComponent comp) { 
			if(this._sequenceNo != comp._sequenceNo) {
				return false;
			}
			
			if(comp._element != null && this._element != null) {
				return this._element.getName().equals(comp._element.getName());
			}
			
			// When either side lacks an element, schema names decide; a component without a schema
			// of its own never counts as a repeat.
			return _schema == null ? false : _schema.getName().equals(comp._schema.getName());
		} 
		
		@Override
		public String toString() {
			// The original name from the schema is preferred when present, giving text such as
			// "[3]NAME".
			String originalName = AvroSchemaUtils.getOriginalName(_schema);
			return new StringBuilder("[").append(_sequenceNo).append("]").append(originalName != null ? originalName : _schema.getName()).toString();
		}
		
	}

	public EdiCompositeDelegate(EdiConfiguration config, MutableEdiDelimiters<?> ediDelimiters, EdiResultHandler resultHandler) {
		super(config,ediDelimiters,resultHandler);
		// The root must exist before any startState call, because both add methods attach children
		// to it.
		initialize();
	}

	public void initialize() {
		_topComposite = new EdiComponent(null,-1);
		_topComposite._composites = new LinkedList<EdiComponent>(); 
	}

	public boolean isActivated() {
		if (_topComposite != null) {
			return true;
		}
		return false;
	}

	@Override
	public void startState(Field field, SegmentState state, int sequenceNo) {
		// Record fields become composites; array fields are split by item type in addArray; all
		// else, including a null field, becomes a simple component.
		if(field != null && AvroSchemaUtils.isRecord(field.schema(), true)) {
			addComposite(AvroSchemaUtils.getMandatorySchema(field.schema()), state, sequenceNo);
		} 
		else if(field != null && AvroSchemaUtils.isArrayOrOptionalArray(field.schema())) { 
			addArray(field, state, sequenceNo);
		}
		else {
			addSimple(field, state, sequenceNo);	
		}
	}

    private void addArray(Field field, SegmentState state, int sequenceNo) {
	    Schema schemaOfArrayElements = AvroSchemaUtils.getSchemaOfArrayElement(field.schema());
	    // An array of records nests like a record, while an array of plain values stays one simple
	    // component built from the array field itself.
	    if(AvroSchemaUtils.isRecord(schemaOfArrayElements)) {
	        addComposite(schemaOfArrayElements, state, sequenceNo);
	    } else {
            addSimple(field, state, sequenceNo);
	    }
    }
	
	private void addSimple(Field field, SegmentState state, int sequenceNo) {
		EdiComponent comp = null;
		if(field != null) {
			Schema fieldSchema = AvroSchemaUtils.getInnerSchema(field.schema());
			int minOccurs = AvroSchemaUtils.getMinOccurs(fieldSchema);
			int maxOccurs = AvroSchemaUtils.getMaxOccurs(fieldSchema);
			// The element model takes the field's name, position, unwrapped schema, sequence
			// number and min/max occurrence read from that schema.
			EdiSimpleElement element = EdiSchemaToModel.asSimpleElement(field.name(), field.pos(), null, fieldSchema, sequenceNo, minOccurs, maxOccurs);
			element.setRef(EdiSchemaToModel.getEDIElemRef(fieldSchema));
			comp = new EdiComponent(element, sequenceNo);	
			comp._schema = fieldSchema;
		} else {
			// A null field still gets a placeholder node, so a later writeValue has a target and
			// the sequence number still counts when padding.
			comp = new EdiComponent(null, sequenceNo);
		}

		addSimple(comp , state);
	}

	private void addComposite(Schema compositeSchema, SegmentState state, int sequenceNo) {
		EdiComponent comp = new EdiComponent(null, sequenceNo);
		comp._schema = AvroSchemaUtils.getMandatorySchema(compositeSchema);

		addComposite(comp, state);
		// Sub-level simple components started after this call attach under this composite.
		_topRecordComposite = comp;
	}

	private void addComposite(EdiComponent comp, SegmentState state) {
		_currentComponent = comp;
		
		// At ELEMENT level the composite joins the root; deeper, it joins the root's last child,
		// so a top-level component must already exist.
		if(SegmentState.ELEMENT.equals(state)) {
			comp._parent = _topComposite;	
		} else {
			comp._parent = _topComposite._composites.get(_topComposite._composites.size()-1);
		}
		
		if(comp._parent == null) {
			return;
		}
		
		comp._parent._composites.add(comp);
	}

	private void addSimple(EdiComponent comp, SegmentState state) {
		_currentComponent = comp;

		if(SegmentState.ELEMENT.equals(state)) {
			comp._parent = _topComposite;	
		} else {
			comp._parent = _topRecordComposite;
		}
		// Unlike composites, the parent is not checked here; a sub-level simple component needs an
		// earlier composite.
		comp._parent._composites.add(comp);
	}

	/**
	 * Nothing is popped on end: the tree shape comes only from the order and state of startState
	 * calls.
	 */
	@Override
	public void endState(Field containerField, SegmentState state, int sequenceNo) {
	}

	@Override
	public void writeValue(String value) {
		// A second call for the same component replaces the earlier value.
		_currentComponent._value = value;
	}

    public String getCompositeValue() {
		if(_topComposite == null) {
			return null;
		}
        return getCompositeValue(_topComposite._composites, SegmentState.ELEMENT, false);
    }
    
	private String getCompositeValue(List<EdiComponent> composites, SegmentState state, boolean isInnerComposite) {
		// Null, not an empty string, so callers append nothing for a node without children.
		if(composites == null || composites.isEmpty()) {
			return null;
		}

		StringBuffer strBuff = new StringBuffer();
		for(int pos = 0; pos < composites.size(); pos++) {
			EdiComponent component = composites.get(pos);
			int componentSeqId = component._sequenceNo;
			
			// A repeat, meaning the same sequence number and name as the previous node, gets the
			// repetition separator instead of gap padding.
			boolean isRepeating = isRepeating(composites, pos);
			if(!isRepeating){
				char delimiter = getDelimiter(state);
				
				int previousSequenceId = 1;				
				if(pos > 0) {
					previousSequenceId = composites.get(pos-1)._sequenceNo;
				}
				
				int actualNextSequenceId = componentSeqId;
				// A repeated number that is not a true repeat, or a -1 number, counts as one past
				// the previous: previous 2 and current 2 give 3, so one delimiter.
				if (pos > 0 && (previousSequenceId == componentSeqId || componentSeqId == -1)) {
					actualNextSequenceId = previousSequenceId+1;
				}				
				
				// Gap padding, for example previous 2 and current 5 give createDelimiters with 3;
				// at the first position previous is 1, so sequence 1 adds none.
				String value = getValuesForEmptySequence(delimiter, previousSequenceId, actualNextSequenceId);
				// Inside an inner composite the padding is dropped even though the gap was
				// computed.
				if(value != null && !isInnerComposite) {
					strBuff.append(value);		    			
				}
			} else {
				strBuff.append(getRepetitionSeparator());
			}
			
			if(!component._composites.isEmpty()) {
				// isInnerComposite is true when getInnerState gives back the same state, that is,
				// when there is no deeper level to move to.
				SegmentState innerState = SegmentState.getInnerState(state);
				String compositeValue = getCompositeValue(component._composites, innerState, innerState.equals(state));	
				if(compositeValue != null) {
					strBuff.append(compositeValue);
				}
			} else {
				String componentValue = getComponentValue(composites, pos);
				if (componentValue != null) {
					strBuff.append(componentValue);
					// Once the subclass reports that its values are done, the remaining siblings
					// at this level are skipped.
					if(areCompositesValueCreated()) {
						break;
					}
				}
			}			
		}
        // Runs at the end of every call, recursive ones included, so the tree can be turned into
        // text once per initialize.
        _topComposite = null;    
		return strBuff.toString();	
	}
	
	/**
	 * The first entry of a list is never a repeat, since there is no previous entry to compare.
	 */
	private static boolean isRepeating(List<EdiComponent> composites, int currentIndex) {
		if(currentIndex == 0) {
			return false;
		}		

		EdiComponent previousComponent = composites.get(currentIndex-1);
		EdiComponent currentComponent = composites.get(currentIndex);
		return previousComponent.isRepeated(currentComponent);
	}

	protected abstract String getComponentValue(List<EdiComponent> composites, int index);

	protected abstract  boolean areCompositesValueCreated();

	/**
	 * The number of delimiters is the plain difference of sequence numbers, for example 5 minus 2
	 * gives 3.
	 */
	protected String getValuesForEmptySequence(char delimiter, int previousSequenceId, int currentSequenceId) {
		return createDelimiters(delimiter, currentSequenceId - previousSequenceId);
	}
}
