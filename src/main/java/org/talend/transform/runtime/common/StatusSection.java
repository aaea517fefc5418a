package org.talend.transform.runtime.common;

import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Locator;

/**
 * Interface for objects representing sections in conversion status results. Instances of 
 * this class can be used to represent hierarchical structure of conversions. Some conversion
 * stages further break sections down into even smaller structures by maintaining a stack of
 * these objects.
 *
 */
public interface StatusSection extends Locator {

    /**
     * Get the identifier associated with this section. 
     *
     * @return any other identifier associated with this object
     */
    public String getIdentifier();

    /**
     * Get column associated with the status item, if applicable. A number of 0 indicates
     * the status items was associated with an entire record, not just one or more specific
     * locations within the record. A number of -1 indicates that a location was not applicable
     * at all.
     *
     * @return index of column within current line
     */
    public int getColumnNumber();

    /**
     * Get line associated with the status item, if applicable. A number of 0 indicates
     * the status items was associated with an entire record, not just one or more specific
     * locations within the record. A number of -1 indicates that a location was not applicable
     * at all.
     *
     * @return index of line within record (e.g., XML record)
     */
    public int getLineNumber();

    /**
     * Get the enclosing section of this instance. In the case of the
     * top-level section, this may return itself.
     *
     * @return hierarchical parent of this section
     */
    public StatusMajorSection getEnclosingSection();

    /**
     * Get the position within the enclosing section. Sections appearing
     * earlier in the parent section have smaller positions.
     *
     * @return position within the parent section
     */
    public int getPosition();

    /**
     * Get status items associated with this major section. This is 
     * designed to contain status items that are either generated at
     * the minor section level or that have a valid location that can be
     * associated with it. The minor section level status items are usually
     * surrounded by additional information pertaining to a context.
     *
     * @return list of status items within the major section
     */
    public List<StatusItem> getStatusItems();

    /**
     * Export the properties of this section as XML into a stream writer. Object of
     * particular subtypes use a helper class to export hierarchies of these
     * objects properly matched to Talend runtime XML schema.
     *
     * @param writer output writer for XML information
     * @param nsPrefixIndex current namespace prefix index to associate with
     *   XML output
     * @return next value to assign when a new namespace is allocated
     */
    public int exportAsXml(XMLStreamWriter writer, int nsPrefixIndex);

    /**
     * Get the maximum severity level contained within any message produced
     * within this section. In the case of a minor section, this is just
     * a maximum of the messages contained and their kinds. In the case of 
     * a major section, this is the maximum severity of any message contained
     * within the major section or any of the minor sections nested within it.
     *
     * @return maximum severity level found 
     */
    public SeverityLevel getSeverityLevel();
}
