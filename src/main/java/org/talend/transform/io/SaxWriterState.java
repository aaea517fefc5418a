/*
 * Drives SAX-to-Avro writing as a state machine in which each startElement, characters and
 * endElement handler returns the state to use for the next event. Opening an element picks the
 * nested Avro schema, which may be a record field, union alternative, array item, map entry or map
 * value. It passes the current constant to a SaxWriterContext set method as the state to resume.
 * Closing the element calls the matching unset method, which hands that state back. Text is
 * written in KEY and PRIMITIVE, and in RECORD only when the context reports an attributes wrapper;
 * other states drop it, and unexpected elements raise SaxWriterException.
 */
package org.talend.transform.io;

import java.util.AbstractMap;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Registers the states for SaxWriter to be in.
 * In each state, certain SAX events are allowed/handled. 
 */
public enum SaxWriterState {

    /**
     * Waits for an element whose name matches the root schema under AvroSchemaUtils.isSchemaName,
     * skipping all others.
     */
    DOCUMENT_BEGIN {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            if (AvroSchemaUtils.isSchemaName(localName, writer.getRootSchema())) {
                Schema schema = writer.getRootSchema();
                switch (schema.getType()) {
                case RECORD:
                    // DOCUMENT_BEGIN is the resume state, so closing the root returns here: with
                    // root record Order, <wrap><Order/></wrap> goes DOCUMENT_BEGIN, RECORD, back
                    // to DOCUMENT_BEGIN on </Order>, and </wrap> keeps it.
                    writer.setCurrentRecord(schema, DOCUMENT_BEGIN);
                    return RECORD;
                case ARRAY:
                    writer.setCurrentDimension(schema, DOCUMENT_BEGIN);
                    return DIMENSION;
                case MAP:
                    writer.setCurrentMap(schema, DOCUMENT_BEGIN);
                    return MAP;
                case UNION:
                    writer.setCurrentUnion(schema, DOCUMENT_BEGIN);
                    return UNION;
                default:
                    writer.setCurrentPrimitive(schema, DOCUMENT_BEGIN);
                    return PRIMITIVE;
                }
            } else {
                // Ignore element until the root element is found
                return DOCUMENT_BEGIN; 
            }
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            // End elements of ignored elements keep the state
            return DOCUMENT_BEGIN;
        }
    },

    RECORD {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            // A null lookup means the current record schema offers no field for this element name,
            // which is fatal rather than skipped.
            AbstractMap.SimpleEntry<Schema.Field, Schema> field = writer.lookupFieldByName(localName);
            if (field != null) {
                // The field is registered on the context before its schema is opened, so the set
                // call below belongs to this field.
                writer.setCurrentField(field.getKey(), field.getValue());
                // The type of the schema returned by getInnerSchema, not the raw field schema,
                // picks the next state; RECORD is the resume state, so closing the field element
                // returns here.
                Schema schema = AvroSchemaUtils.getInnerSchema(field.getValue());
                switch (schema.getType()) {
                case RECORD:
                    writer.setCurrentRecord(schema, RECORD);
                    return RECORD;
                case ARRAY:
                    writer.setCurrentDimension(schema, RECORD);
                    return DIMENSION;
                case MAP:
                    writer.setCurrentMap(schema, RECORD);
                    return MAP;
                case UNION: 
                    writer.setCurrentUnion(schema, RECORD); 
                    return UNION; 
                default:
                    writer.setCurrentPrimitive(schema, RECORD);
                    return PRIMITIVE;
                }
            }
            else {
                String errorMessage = Messages.getMessage("SaxWriter.FieldNotFoundOrAtMaxOccurs", localName, writer.getCurrentRecordSchema().getName());
                throw new SaxWriterException(errorMessage, writer);
            }
        }
        
        @Override
        SaxWriterState characters( char[] chars, int start, int len, SaxWriterContext writer ) {
            // Text directly inside a record is written only for an XML attributes wrapper;
            // otherwise, for example whitespace between field elements, it is dropped.
            if ( writer.isXmlAttributesWrapper() ) {
                writer.writeXmlAttributesWrappedPrimitive( chars, start, len );
            }
            // The inherited handler returns this, so the state stays RECORD in both cases.
            return super.characters( chars, start, len, writer );
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            // Returns whatever state was passed when this record was set, for example
            // DOCUMENT_BEGIN for the root or DIMENSION for an array item.
            return writer.unsetCurrentRecord();
        }
    },
    
    UNION {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            // The element name selects an alternative by index into the current union's type list.
            Integer altIndex = writer.lookupAlternativeByName(localName);
            if (altIndex != null) {
                writer.setCurrentAlternative(altIndex);
                // The alternative's schema, after getInnerSchema, is dispatched like a record
                // field with UNION as the resume state, so a nested union is possible.
                Schema schema = AvroSchemaUtils.getInnerSchema(writer.getCurrentUnionSchema().getTypes().get(altIndex));
                switch (schema.getType()) {
                case RECORD:
                    writer.setCurrentRecord(schema, UNION);
                    return RECORD;
                case ARRAY:
                    writer.setCurrentDimension(schema, UNION);
                    return DIMENSION;
                case MAP:
                    writer.setCurrentMap(schema, UNION);
                    return MAP;
                case UNION: 
                    writer.setCurrentUnion(schema, UNION); 
                    return UNION; 
                default:
                    writer.setCurrentPrimitive(schema, UNION);
                    return PRIMITIVE;
                }
            }
            else {
                // No alternative matches the name, so the whole union schema goes into the
                // message.
                String errorMessage = Messages.getMessage("SaxWriter.AlternativeNotFound", localName, writer.getCurrentUnionSchema());
                throw new SaxWriterException(errorMessage, writer);
            }
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            return writer.unsetCurrentUnion();
        }        
    },

    DIMENSION {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            // Each child element counts as one array item whatever its name; the item type,
            // resolved through getEffectiveSchema, decides the next state.
            Schema schema = writer.getCurrentDimensionSchema();
            schema = AvroSchemaUtils.getEffectiveSchema(schema.getElementType());
            // For an int array, <list><i>1</i><i>2</i></list> goes DIMENSION, PRIMITIVE,
            // DIMENSION, PRIMITIVE, DIMENSION, and </list> unsets the dimension.
            switch (schema.getType()) {
            case RECORD:
                writer.setCurrentRecord(schema, DIMENSION);
                return RECORD;
            case ARRAY:
                writer.setCurrentDimension(schema, DIMENSION);
                return DIMENSION;
            case MAP:
                writer.setCurrentMap(schema, DIMENSION);
                return MAP;
            case UNION:
                writer.setCurrentUnion(schema, DIMENSION);
                return UNION;
            default:
                writer.setCurrentPrimitive(schema, DIMENSION);
                return PRIMITIVE;
            }
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            return writer.unsetCurrentDimension();
        }
    },
    
    MAP {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            // Only entry elements are accepted as map children; the value type is stored on the
            // context now but is not dispatched until a value element appears.
            if ("entry".equals(localName)) {
                Schema schema = writer.getCurrentMapSchema();
                schema = schema.getValueType();
                writer.setCurrentEntry(schema, MAP);
                return ENTRY;
            } else {
                // Any other name falls to the shared handler, which throws.
                return super.startElement(localName, writer);
            }
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            return writer.unsetCurrentMap();
        }

    },
    
    ENTRY {
        @Override
        SaxWriterState startElement(String localName, SaxWriterContext writer) {
            // A key element opens KEY without any context call, which is why KEY.endElement
            // returns ENTRY directly instead of calling an unset method.
            if ("key".equals(localName)) {
                return KEY;
            }
            else if ("value".equals(localName)) {
                // The value schema stored by setCurrentEntry is unwrapped with getInnerSchema and
                // dispatched with ENTRY as the resume state, so closing the value element returns
                // to this entry.
                Schema schema = writer.getCurrentMapValueSchema();
                schema = AvroSchemaUtils.getInnerSchema(schema);
                switch (schema.getType()) {
                case RECORD:
                    writer.setCurrentRecord(schema, ENTRY);
                    return RECORD;
                case ARRAY:
                    writer.setCurrentDimension(schema, ENTRY);
                    return DIMENSION;
                case MAP:
                    writer.setCurrentMap(schema, ENTRY);
                    return MAP;
                case UNION: 
                    writer.setCurrentUnion(schema, ENTRY);
                    return UNION;
                default:
                    writer.setCurrentPrimitive(schema, ENTRY);
                    return PRIMITIVE;
                }                
            }
            else {
                // Inside an entry, any element other than key or value throws.
                return super.startElement(localName, writer);
            }
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            // Returns the state saved by setCurrentEntry, which MAP.startElement sets to MAP.
            return writer.unsetCurrentEntry();
        }
    },
    
    /**
     * KEY has no startElement override, so a child element inside a key throws.
     */
    KEY {
        @Override
        SaxWriterState characters( char[] chars, int start, int len, SaxWriterContext writer ) {
            // A SAX parser may split one text node over several characters calls, so writeKey can
            // receive one key in several chunks.
            writer.writeKey(chars, start, len);
            return KEY;
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            return ENTRY;
        }        
    },
    
    /**
     * Like KEY, PRIMITIVE inherits the throwing startElement, so a primitive value cannot contain
     * elements.
     */
    PRIMITIVE {
        @Override
        SaxWriterState characters( char[] chars, int start, int len, SaxWriterContext writer ) {
            // Each chunk is passed straight through; a value split by the parser arrives as
            // several writePrimitive calls.
            writer.writePrimitive(chars, start, len);
            return PRIMITIVE;
        }
        
        @Override
        SaxWriterState endElement(String localName, SaxWriterContext writer) {
            // Returns the state saved when the primitive was set, such as RECORD for a field or
            // DIMENSION for an array item.
            return writer.unsetCurrentPrimitive();
        }
    };
    
    
    /**
     * Shared fallback for KEY, PRIMITIVE and the unknown-name branches of MAP and ENTRY; it throws
     * rather than skipping the element.
     */
    SaxWriterState startElement(String localName, SaxWriterContext writer) {
        throw new SaxWriterException(Messages.getMessage("SaxWriter.UnexpectedStartElement", localName), writer);
    }

    /**
     * Ignoring text by default covers DOCUMENT_BEGIN, UNION, DIMENSION, MAP and ENTRY, so
     * whitespace between structural elements is dropped.
     */
    SaxWriterState characters(char[] chars, int start, int len, SaxWriterContext writer) {
        return this;
    }

    /**
     * Throws a SaxWriterException naming the unexpected closing element.
     */
    SaxWriterState endElement(String localName, SaxWriterContext writer) {
        throw new SaxWriterException(Messages.getMessage("SaxWriter.UnexpectedEndElement", localName), writer);
    }
    
}
