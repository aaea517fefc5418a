/*
 * Declares how a validation entry is built up: descriptions with one parameter, single reports, a
 * code index and a severity.
 */
package org.talend.transform.runtime.common;

public interface ValidationElem {

    void addDescription(int descriptionIndex, String infoParmName1, String infoParmVal1);

    int getNextIndex();

    StatusItem addSingleReport(StatusItem report1);

    void setCode(final int codeIndex);

    void setSeverity(SeverityLevel severity);

}
