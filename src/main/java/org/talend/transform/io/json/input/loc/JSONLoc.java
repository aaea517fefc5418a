package org.talend.transform.io.json.input.loc;

/**
 * A parsed JSON value that knows where it stands in the text: {{startLine, startColumn},
 * {endLine, endColumn}}.
 */
public interface JSONLoc {

    long[][] getLoc();

    void setLoc(long[][] loc);
}
