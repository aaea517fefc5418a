/*
 * Defines the callbacks through which SaxWriterState tracks its position in an Avro schema while
 * SAX events arrive. Each setCurrent* call records a schema together with the state to resume. The
 * matching unsetCurrent* call, made when that element closes, returns the saved state, which
 * becomes the next state. Lookups resolve element names to record fields or union alternatives.
 * The write methods receive character data for map keys and primitive values.
 */
package org.talend.transform.io;

import java.util.AbstractMap;
import java.util.List;

import org.apache.avro.Schema;
import org.xml.sax.ContentHandler;

public interface SaxWriterContext extends ContentHandler, SaxWriterContextStatus {

    void writePrimitive( char[] chars, int start, int len );

    void writeKey( char[] chars, int start, int len );

    Schema getRootSchema();

    void setCurrentRecord( Schema schema, SaxWriterState nextState );

    SaxWriterState unsetCurrentRecord();

    Schema getCurrentRecordSchema();

    /**
     * A null result makes RECORD throw a SaxWriterException with the FieldNotFoundOrAtMaxOccurs
     * message, so null means no usable field.
     */
    AbstractMap.SimpleEntry<Schema.Field, Schema> lookupFieldByName( String name );

    void setCurrentField( Schema.Field field, Schema fieldSchema );

    List<Schema.Field> getStartableFields();

    void setCurrentPrimitive( Schema schema, SaxWriterState nextState );

    SaxWriterState unsetCurrentPrimitive();

    void setCurrentUnion( Schema schema, SaxWriterState nextState );

    Schema getCurrentUnionSchema();

    /**
     * A null result makes UNION throw; otherwise the index selects from
     * getCurrentUnionSchema().getTypes().
     */
    Integer lookupAlternativeByName( String name );

    void setCurrentAlternative( int altIndex );

    boolean isRowWithSameNameAsRoot( String name );

    SaxWriterState unsetCurrentUnion();

    void setCurrentMap( Schema schema, SaxWriterState nextState );

    Schema getCurrentMapSchema();

    SaxWriterState unsetCurrentMap();

    void setCurrentEntry( Schema schema, SaxWriterState nextState );

    Schema getCurrentMapValueSchema();

    SaxWriterState unsetCurrentEntry();

    void setCurrentDimension( Schema schema, SaxWriterState nextState );

    SaxWriterState unsetCurrentDimension();

    Schema getCurrentDimensionSchema();

    boolean isXmlAttributesWrapper();

    void writeXmlAttributesWrappedPrimitive( char[] chars, int start, int len );
}
