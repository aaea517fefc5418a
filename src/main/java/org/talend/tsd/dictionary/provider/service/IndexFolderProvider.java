/*
 * Builds a unique index folder name from a semantic artifact's tenant id, optional version and a
 * random UUID, joined by hyphens.
 */
package org.talend.tsd.dictionary.provider.service;

import java.util.StringJoiner;
import java.util.UUID;

import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;

/**
 * Component to provide Index folder
 */
public class IndexFolderProvider {

    protected String nextFolder(SemanticArtifactDetails artifactDetails) {
        StringJoiner joiner = new StringJoiner("-").add(artifactDetails.getTenantId());
        // A null version leaves out that part, so tenant "t1" gives "t1-<uuid>" while version 3
        // gives "t1-3-<uuid>".
        if (null != artifactDetails.getVersion()) {
            joiner.add(artifactDetails.getVersion().toString());
        }
        joiner.add(UUID.randomUUID().toString());
        return joiner.toString();
    }
}
