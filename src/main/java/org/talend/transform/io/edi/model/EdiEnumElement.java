package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * Represents an EDI simple element whose content is restricted to a
 * specified set of codes. See Avro Enum type.
 */
public class EdiEnumElement extends EdiSimpleElement {
  private final List<String> _qualifiers;
  
  public EdiEnumElement(String name, 
      int pos,
      String identifyingPath,
      int sequenceId,
      int minOccurs, 
      int maxOccurs, 
                        List<String> qualifiers) {
    super(name, pos, identifyingPath, sequenceId, minOccurs, maxOccurs);
    // Stored by reference, not copied, so later changes to the caller's list show through
    // getQualifiers and the XML.
    this._qualifiers = qualifiers;
  }

  public List<String> getQualifiers() {
    return _qualifiers;
  }
  
  @Override
  public String toString() {
    return super.toString() + _qualifiers;
  }
  
  @Override
  public String contentAsXml(){
    StringBuilder sb = new StringBuilder();
    sb.append("<symbols>");
    // The whole list goes in as one string, not as one tag per symbol.
    sb.append(_qualifiers);
    sb.append("</symbols>");
    return sb.toString();
  }
}
