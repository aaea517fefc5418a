package org.talend.tsd.maven.connector.resttemplate.config;

import org.springframework.web.client.RestTemplate;
import org.talend.tsd.artifact.client.api.SemanticBundlesApi;

/**
 * Builders shared by the Spring auto-configuration and the plain Java configuration.
 */
public final class RestTemplateConnectorConfig {

    private RestTemplateConnectorConfig() {
    }

    /**
     * The API answers under the producer URL and authenticates with the personal access token.
     */
    public static SemanticBundlesApi semanticBundlesApi(RestTemplate restTemplate,
            RestTemplateConnectorProperties properties) {
        return new SemanticBundlesApi(restTemplate, properties.getProducerUrl(), properties.getPat());
    }
}
