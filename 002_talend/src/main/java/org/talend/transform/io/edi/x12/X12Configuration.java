/*
 * Holds X12 settings on top of the generic EDI base: the constructor installs default delimiters,
 * and five boolean switches, false until set, are each changed through a setter that returns the
 * same instance so calls can be chained.
 */
package org.talend.transform.io.edi.x12;

import org.talend.transform.io.edi.EdiConfigurationBase;

public class X12Configuration extends EdiConfigurationBase<X12Configuration> implements X12Delimiters {

    private boolean _trackSections;
    private boolean _generateCustomUna;
    private boolean _excludeGeneratedInterchangeEndSegment;
    private boolean _excludeGeneratedFunctionalGroupEndSegment;
    private boolean _excludeGeneratedMessageEndSegment;

    /**
     * Runs after the base constructor, so these four delimiters take effect over any base
     * defaults, and later setter calls can still change them.
     */
    public X12Configuration() {
        setSegmentTerminator('~');
        setElementSeparator('*');
        setComponentSeparator(':');
        setRepetitionSeparator('+');
    }

    /**
     * Binds the base class's generic self-type to this class, so the setters below return
     * X12Configuration and chains keep the subclass type.
     */
    @Override
    public X12Configuration self() {
        return this;
    }

    /**
     * If true keep track of sections. Default is false.
     */
    public boolean isTrackSections() {
        return _trackSections;
    }

    /**
     * Returns self() so calls chain, e.g. new
     * X12Configuration().setTrackSections(true).setGenerateCustomUna(true).
     */
    public X12Configuration setTrackSections(boolean trackSections) {
        _trackSections = trackSections;
        return self();
    }

    public boolean isGenerateCustomUna() {
        return _generateCustomUna;
    }

    public X12Configuration setGenerateCustomUna(boolean generateCustomUna) {
        _generateCustomUna = generateCustomUna;
        return self();
    }

    /**
     * The three exclude flags are independent of each other and of the delimiters; this class only
     * stores them.
     */
    public boolean isExcludeGeneratedInterchangeEndSegment() {
        return _excludeGeneratedInterchangeEndSegment;
    }

    public X12Configuration setExcludeGeneratedInterchangeEndSegment(boolean excludeGeneratedInterchangeEndSegment) {
        _excludeGeneratedInterchangeEndSegment = excludeGeneratedInterchangeEndSegment;
        return self();
    }

    public boolean isExcludeGeneratedFunctionalGroupEndSegment() {
        return _excludeGeneratedFunctionalGroupEndSegment;
    }

    public X12Configuration setExcludeGeneratedFunctionalGroupEndSegment(boolean excludeGeneratedFunctionalGroupEndSegment) {
        _excludeGeneratedFunctionalGroupEndSegment = excludeGeneratedFunctionalGroupEndSegment;
        return self();
    }

    public boolean isExcludeGeneratedMessageEndSegment() {
        return _excludeGeneratedMessageEndSegment;
    }

    public X12Configuration setExcludeGeneratedMessageEndSegment(boolean excludeGeneratedMessageEndSegment) {
        _excludeGeneratedMessageEndSegment = excludeGeneratedMessageEndSegment;
        return self();
    }

}
