/*
 * Builds rule providers and dictionary providers that share one artifact service and one temporary
 * folder. Both are derived once from the connector properties in the constructor. Each
 * rule-provider request wraps the given tenant id in a fresh tenant context.
 */
package org.talend.trr.presigned.runtime.service;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.talend.tsd.tenantcontext.TenantContextSingle;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;
import org.talend.tsd.dictionary.provider.service.RestTemplateDictionaryProvider;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;

public class RestTemplateRuleProviderConfig {

    /**
     * Field initializers run before the constructor body, so this config already exists when the
     * constructor asks it for the artifact service.
     */
    private final RestTemplateDictionaryProviderConfig dictionaryProviderConfig = new RestTemplateDictionaryProviderConfig();

    private final RestTemplateArtifactService artifactService;

    private final Path temporaryFolder;

    /**
     * Builds the artifact service and the temporary folder from the connector properties.
     *
     * @param connectorProp : Maven Connector properties
     */
    public RestTemplateRuleProviderConfig(RestTemplateConnectorProperties connectorProp) {
        artifactService = dictionaryProviderConfig.artifactService(connectorProp);
        // Paths.get throws InvalidPathException if the configured folder string is not a valid
        // path.
        temporaryFolder = Paths.get(connectorProp.getTemporaryFolder());
    }

    public RestTemplateRuleProvider preSignedRuleProvider(String tenantId) {
        // A new context is built on each call, so providers made for different tenants share no
        // tenant state.
        TenantContextSingle tenantContext = new TenantContextSingle(tenantId);
        return new RestTemplateRuleProvider(tenantContext, artifactService, temporaryFolder);
    }

    public RestTemplateDictionaryProvider dictionaryProvider(DictionaryProviderProperties providerProp) {
        // Reuses the same artifact service as the rule providers, so rules and dictionaries
        // resolve through one connector setup.
        return dictionaryProviderConfig.build(artifactService, providerProp);
    }
}
