/*
 * Model element made of an ordered list of simple components, with an element reference that can
 * be set after construction. Its XML content is the XML of each component, in list order.
 */
package org.talend.transform.io.edi.model;

import java.util.List;

/**
 * An element made of components.
 */
public class EdiCompositeElement extends EdiModelBase implements EdiElement {
  private final int _sequenceId;
  private final List<EdiSimpleElement> _components;
  private String _ref;

  public EdiCompositeElement(String name,
      int pos,
      String identifyingPath,
      int sequenceId,
      int minOccurs,
      int maxOccurs,
      List<EdiSimpleElement> components) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs);
    _sequenceId = sequenceId;
    // Keeps the given list itself, so later changes made by the caller show here.
    _components = components;
  }

  public List<EdiSimpleElement> getComponents() {
    return _components;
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
    // An empty component list yields an empty string.
    StringBuilder sb = new StringBuilder();
    for (EdiSimpleElement component : _components) {
      sb.append(component.asXml());
    }
    return sb.toString();
  }
}
