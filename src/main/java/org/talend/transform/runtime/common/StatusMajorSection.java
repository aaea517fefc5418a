package org.talend.transform.runtime.common;

import java.util.List;

/**
 * Interface for objects representing major sections in conversion status results. 
 * Not all transformation engines or steps produce such a hierarchial status set.
 * For specific types of transformations, special instances of this interface can
 * be provided to yield business-specific information.
 *
 */
public interface StatusMajorSection extends StatusSection {

    /**
     * Get the sub-sections of major section. In a properly formed structure,
     * these would be WARNING or ERROR minor sections that can be used to understand
     * local problems.
     *
     * @return list of sub-sections
     */
    public List<StatusSection> getSections();

    /**
     * Get a list of any application-specific identifiers associated with this object.
     *
     * @return any other identifiers associated with this object
     */
    public List<String> getAdditionalIdentifiers();

    /**
     * Get the sender qualifier associated with this object.
     *
     * @return sender qualifier
     */
    public String getSenderQualifier();

    /**
     * Get the sender associated with this object.
     *
     * @return sender
     */
    public String getSender();

    /**
     * Get the receiver qualifier associated with this object.
     *
     * @return receiver qualifier
     */
    public String getReceiverQualifier();

    /**
     * Get the receiver associated with this object.
     *
     * @return receiver
     */
    public String getReceiver();

    /**
     * Get a control number associated with this object.
     *
     * @return the control number for this transaction
     */
    public String getControlNumber();

    /**
     * Get the number of children associated with this object.
     *
     * @return number of child objects
     */
    public int getChildSectionCount();

    /**
     * Get the maximum severity level contained within any message produced
     * within this section or any recursive sub-sections. This largest severity
     * can be determined for a particular section while it is being built. If
     * the section is closed, then information from all children sections will
     * also be used.
     * <p>
     * For this property to be strictly valid, this interface should not be
     * used an enclosing section is closed.
     *
     * @return maximum severity level found 
     */
    public SeverityLevel getOverallSeverityLevel();

    /**
     * Get the number of committed structural rejects. There are
     * rejects that, due to some validation test, could not be 
     * retained in the model data deposited as output of the stage. These 
     * could still be committed. However, output must be accompanied with its 
     * respective rejection error information. Therefore, an additional model is 
     * needed to contain that rejection error information. The committed reject 
     * model is such an additional model.
     *
     * @return number of structural rejects
     */
    public int getRejectStructureValidationCount();

    /**
     * Get the number of rejects from other validation issues. These are separate 
     * by objective from <code>structural</code> rejects. They could just appear 
     * for suggestion kind of reasons. Information can be found in status sections.
     *
     * @return number of rejects from other validations
     */
    public int getRejectOtherValidationCount();

    /**
     * Get the number of rejects from filter validation groups. Information can be
     * found in status sections.
     *
     * @return number of rejects from validation group filters
     */
    public int getRejectValidationGroupFilterCount();
}
