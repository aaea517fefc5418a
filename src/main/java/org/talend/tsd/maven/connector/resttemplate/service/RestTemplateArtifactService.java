package org.talend.tsd.maven.connector.resttemplate.service;

import io.micrometer.core.instrument.MeterRegistry;

import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.service.ArtifactService;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.utils.RandomFolderNameProvider;

/**
 * Artifact service that downloads bundles through presigned URLs with a {@link RestTemplateJarClient}.
 */
public class RestTemplateArtifactService extends ArtifactService {

    /**
     * @param meterRegistry registry of the jar size gauge, or null for none
     */
    public RestTemplateArtifactService(JarService jarService, RestTemplateConnectorProperties properties,
            RestTemplateJarClient jarClient, RandomFolderNameProvider randomFolderNameProvider,
            MeterRegistry meterRegistry) {
        super(jarService, properties, jarClient, randomFolderNameProvider, meterRegistry);
    }
}
