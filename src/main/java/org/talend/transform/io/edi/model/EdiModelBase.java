/*
 * Holds the name, position within the parent, identifying path, occurrence bounds and qualifier
 * index shared by EDI loops, segments and elements. It derives the repeatable and mandatory flags
 * from the bounds, and renders any entity as an XML-like tag whose body each subclass supplies
 * through contentAsXml.
 */
package org.talend.transform.io.edi.model;

/**
 * Represents named EDI model entities (segments, loops, etc.) at runtime.
 */
public abstract class EdiModelBase implements EdiModel {
  private final String _name;
  private final int _pos;
  private final String _identifyingPath;
  private final int _minOccurs;
  private final int _maxOccurs;
  /**
   * Not final, because the schema builder assigns it after construction once it knows whether a
   * same-named sibling precedes; it reads 0 until set.
   */
  private int _qualifierIndex;

  public EdiModelBase(String name, int pos, String identifyingPath, int minOccurs, int maxOccurs) {
    this._name = name;
    this._pos = pos;
    this._identifyingPath = identifyingPath;
    this._minOccurs = minOccurs;
    this._maxOccurs = maxOccurs;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public int getMinOccurs() {
    return _minOccurs;
  }
  
  @Override
  public int getMaxOccurs() {
    return _maxOccurs;
  }

  @Override
  public boolean isRepeatable() {
    // maxOccurs 0 or 1 gives false; 5 or -1 gives true.
    if (_maxOccurs <= 1 && _maxOccurs != -1) { //-1 means unbounded
      return false;
    }
    return true;
  }

  @Override
  public boolean isMandatory() {
    // Only exact 1..1 counts, so 1..5 is not mandatory.
    if (_minOccurs == 1 && _maxOccurs == 1) {
      return true;
    }
    return false;
  }

  @Override
  public int getPositionWithinParent() {
    return _pos;
  }

  @Override
  public String toString() {
    return _name;
  }

  @Override
  public String getIdentifyingPath() {
    return _identifyingPath;
  }

  @Override
  public int getQualifierIndex() {
    return _qualifierIndex;
  }

  @Override
  public void setQualifierIndex(int qualifierIndex) {
    this._qualifierIndex = qualifierIndex;
  }
      
  @Override
  public String asXml(){
    StringBuilder sb = new StringBuilder();
    sb.append("<");
    sb.append(_name);
    sb.append(" minOccurs=");
    sb.append(_minOccurs);
    sb.append(" maxOccurs=");
    sb.append(_maxOccurs);
    sb.append(">");
    sb.append(contentAsXml());
    sb.append("</"+_name+">");
    return sb.toString();
  }
  
  public abstract String contentAsXml(); 
}
