/*
 * Fetches artifact jars over HTTP by building a presigned-URL endpoint from the artifact and
 * handing it to HttpClient.download. The jar is saved into the caller's folder and returned
 * already opened. The endpoint base comes from the connector properties and depends on the
 * artifact id.
 */
package org.talend.tsd.maven.connector.resttemplate.service;

import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;

import org.talend.tsd.maven.connector.domain.ArtifactDetails;
import org.talend.tsd.maven.connector.repository.JarClient;
import org.talend.tsd.maven.connector.resttemplate.client.HttpClient;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;

public class RestTemplateJarClient implements JarClient {

    private final HttpClient client;

    private final RestTemplateConnectorProperties properties;

    public RestTemplateJarClient(HttpClient client,
            RestTemplateConnectorProperties properties) {
        this.client = client;
        this.properties = properties;
    }

    @Override
    public JarFile findOne(@Nonnull ArtifactDetails artifactDetails, @Nonnull Path temporaryFolder) {

        // The built endpoint is itself requested with the bearer token, and its response body is
        // saved as the jar.
        String preSigned = selectPreSigned(artifactDetails);

        return client.download(preSigned, temporaryFolder);
    }

    /**
     * Example: artifact id "rules" with version 3 gives dqRulesUrl +
     * "/api/v1/rule-bundles/3/presignedUrl", while any other id, "semantics" included, gives
     * producerUrl + "/semantic-bundles/3/presignedUrl". A null artifact id makes the switch throw
     * NullPointerException.
     */
    private String selectPreSigned(ArtifactDetails artifactDetails) {
        switch (artifactDetails.getArtifactId()) {
        case "rules":
            return properties.getDqRulesUrl() + "/api/v1/rule-bundles/" + artifactDetails.getVersion()
                    + "/presignedUrl";
        case "semantics":
        default:
            return properties.getProducerUrl() + "/semantic-bundles/" + artifactDetails.getVersion()
                    + "/presignedUrl";

        }

    }

    @Override
    public void publish(@Nonnull ArtifactDetails artifactDetails, @Nonnull Path jarPath, @Nonnull Path temporaryFolder) {
        throw new RuntimeException("Not implemented");
    }
}
