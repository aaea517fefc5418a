/*
 * Leaf model element whose sequence number is fixed at construction and whose reference can be set
 * later. It holds no children.
 */
package org.talend.transform.io.edi.model;

/**
 * An atomic element (or a component of a composite element).
 */
public class EdiSimpleElement extends EdiModelBase implements EdiElement {
  private final int _sequenceId;
  private String _ref;

  public EdiSimpleElement(String name,
      int pos,
      String identifyingPath,
      int sequenceId,
      int minOccurs,
      int maxOccurs) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs);
    _sequenceId = sequenceId;
  }

  @Override
  public int getSequenceId() {
    return _sequenceId;
  }

  @Override
  public String getRef() {
    return _ref;
  }

  @Override
  public void setRef(String ref) {
    _ref = ref;
  }

  @Override
  public String contentAsXml() {
    // A leaf has nothing nested, so its content is always empty.
    return "";
  }
}
