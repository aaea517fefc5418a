package org.talend.tsd.maven.connector.domain;

/**
 * The semantic dictionary bundle of a tenant. A null version stands for the default dictionary.
 */
public class SemanticArtifactDetails extends ArtifactDetails {

    public static final String ARTIFACT_ID = "semantics";

    public SemanticArtifactDetails(String tenantId, Long version) {
        super(tenantId, ARTIFACT_ID, version);
    }

    public String getTenantId() {
        return getGroupId();
    }
}
