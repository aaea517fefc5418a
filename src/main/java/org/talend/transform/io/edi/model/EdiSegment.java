package org.talend.transform.io.edi.model;

import java.util.List;

import org.talend.transform.io.edi.parser.EdiParsedEntity;
import org.talend.transform.io.edi.parser.EdiParsedSegment;

/**
 * A segment and its elements.
 */
public class EdiSegment extends EdiModelBase implements EdiSegmentOrLoop {
  private final List<EdiElement> _elements;

  public EdiSegment(String name,
      int pos,
      String identifyingPath,
      int minOccurs,
      int maxOccurs,
      List<EdiElement> elements) {
    super(name, pos, identifyingPath, minOccurs, maxOccurs);
    _elements = elements;
  }

  public List<EdiElement> getElements() {
    return _elements;
  }

  /**
   * A parsed segment of another name does not match. With the same name, the match is strong
   * unless the qualifier must match and the value of the qualifying element (the first element, or
   * first component, whose content is restricted to a set of codes) is not one of its codes: the
   * match is then weak.
   */
  public MatchType match(EdiParsedSegment parsedSegment, boolean mustMatchQualifier) {
    if (!getName().equals(parsedSegment.getName())) {
      return MatchType.NOT;
    }
    if (!mustMatchQualifier) {
      return MatchType.STRONG;
    }
    for (int i = 0; i < _elements.size(); i++) {
      EdiElement element = _elements.get(i);
      EdiEnumElement qualifier = null;
      int component = -1;
      if (element instanceof EdiEnumElement) {
        qualifier = (EdiEnumElement) element;
      } else if (element instanceof EdiCompositeElement
          && !((EdiCompositeElement) element).getComponents().isEmpty()
          && ((EdiCompositeElement) element).getComponents().get(0) instanceof EdiEnumElement) {
        qualifier = (EdiEnumElement) ((EdiCompositeElement) element).getComponents().get(0);
        component = 0;
      }
      if (qualifier != null) {
        String value = getValue(parsedSegment.getElement(element.getSequenceId(), i), component);
        return qualifier.getQualifiers().contains(value) ? MatchType.STRONG : MatchType.WEAK;
      }
    }
    return MatchType.STRONG;
  }

  private static String getValue(EdiParsedEntity entity, int component) {
    if (entity instanceof EdiParsedSegment.EdiParsedSimpleElement) {
      return ((EdiParsedSegment.EdiParsedSimpleElement) entity).getValue();
    }
    if (entity instanceof EdiParsedSegment.EdiParsedCompositeElement) {
      List<EdiParsedEntity> components = ((EdiParsedSegment.EdiParsedCompositeElement) entity).getComponents();
      return getValue(components.get(Math.max(component, 0)), -1);
    }
    return null;
  }

  @Override
  public String contentAsXml() {
    StringBuilder sb = new StringBuilder();
    for (EdiElement element : _elements) {
      sb.append(element.asXml());
    }
    return sb.toString();
  }
}
