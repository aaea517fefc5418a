/*
 * Immutable name of a bundle made of group, artifact id and version. Equality and hash code cover
 * all three fields, so equal names make equal map or cache keys.
 */
package org.talend.tsd.maven.connector.domain;

import java.util.Objects;

/**
 * Names an artifact: the group is the tenant id, the artifact id the kind of bundle ("rules" or
 * "semantics"), and the version the bundle version.
 */
public class ArtifactDetails {

    private final String groupId;

    private final String artifactId;

    /**
     * Boxed, so it may be null. The equals and hashCode methods accept null through Objects.
     */
    private final Long version;

    public ArtifactDetails(String groupId, String artifactId, Long version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public Long getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The test uses getClass rather than instanceof, so a SemanticArtifactDetails never equals
        // a plain ArtifactDetails even when all three fields match.
        if (o == null || getClass() != o.getClass())
            return false;
        ArtifactDetails that = (ArtifactDetails) o;
        return Objects.equals(groupId, that.groupId) && Objects.equals(artifactId, that.artifactId)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public String toString() {
        return "ArtifactDetails{" + groupId + ':' + artifactId + ':' + version + '}';
    }
}
