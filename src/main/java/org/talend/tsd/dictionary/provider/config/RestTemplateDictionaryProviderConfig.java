/*
 * Assembles a RestTemplateDictionaryProvider in plain Java, without a Spring context. It calls the
 * bean methods of RestTemplateConnectorAutoConfiguration directly on its own instance, so their
 * conditional annotations are not evaluated here and each call creates fresh objects. Either build
 * method produces a provider from an artifact service, the dictionary provider properties, a new
 * IndexFolderProvider and a snapshot opener tied to the configured index folder. The protected
 * factory methods are the points a subclass can override.
 */
package org.talend.tsd.dictionary.provider.config;

import org.springframework.web.client.RestTemplate;
import org.talend.dataquality.semantic.api.CategoryRegistryManager;
import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.api.SemanticProperties;
import org.talend.dataquality.semantic.snapshot.SharedDictionary;
import org.talend.tsd.artifact.client.api.SemanticBundlesApi;
import org.talend.tsd.connector.config.RestTemplateConnectorAutoConfiguration;
import org.talend.tsd.dictionary.provider.service.IndexFolderProvider;
import org.talend.tsd.dictionary.provider.service.RestTemplateDictionaryProvider;
import org.talend.tsd.maven.connector.resttemplate.client.HttpClient;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateJarClient;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.utils.RandomFolderNameProvider;

public class RestTemplateDictionaryProviderConfig {

    /**
     * Used only as a factory; outside a container the auto-configuration class is a plain object.
     */
    private final RestTemplateConnectorAutoConfiguration autoConfiguration =
            new RestTemplateConnectorAutoConfiguration();

    /**
     * Common Java config in case you want to instanciate a RestTemplateDictionaryProvider
     *
     * @param providerProp the dictionary provider properties
     * @param connectorProp the connector properties
     * @return the dictionary provider
     */
    public RestTemplateDictionaryProvider build(DictionaryProviderProperties providerProp,
            RestTemplateConnectorProperties connectorProp) {
        // Builds the whole HTTP chain from connectorProp first; the remaining objects depend only
        // on providerProp.
        final RestTemplateArtifactService artifactService = artifactService(connectorProp);
        final CategoryRegistryManager categoryRegistryManager =
                categoryRegistryManager(providerProp);
        final DeletableDictionarySnapshotOpener dictionarySnapshotOpener =
                dictionarySnapshotOpener(providerProp, categoryRegistryManager);
        return new RestTemplateDictionaryProvider(artifactService, providerProp,
                indexFolderProvider(), dictionarySnapshotOpener);
    }


    /**
     * Variant for callers that already hold an artifact service, which skips building the HTTP
     * stack.
     */
    public RestTemplateDictionaryProvider build(RestTemplateArtifactService artifactService,
            DictionaryProviderProperties providerProp) {
        final CategoryRegistryManager categoryRegistryManager =
                categoryRegistryManager(providerProp);
        final DeletableDictionarySnapshotOpener dictionarySnapshotOpener =
                dictionarySnapshotOpener(providerProp, categoryRegistryManager);
        return new RestTemplateDictionaryProvider(artifactService, providerProp,
                indexFolderProvider(), dictionarySnapshotOpener);
    }


    protected RandomFolderNameProvider randomFolderNameProvider() {
        return new RandomFolderNameProvider();
    }

    protected JarService jarService() {
        return new JarService();
    }

    protected IndexFolderProvider indexFolderProvider() {
        return new IndexFolderProvider();
    }

    public RestTemplateArtifactService artifactService(RestTemplateConnectorProperties connectorProp) {
        // Same order as the Spring wiring: template, then bundles API, then HTTP client, then jar
        // client, each step needing the one before.
        final RestTemplate restTemplate = autoConfiguration.restTemplateFollowRedirect();
        final SemanticBundlesApi semanticBundlesApi =
                autoConfiguration.semanticBundlesApi(restTemplate, connectorProp);
        final HttpClient httpClient =
                autoConfiguration.httpClient(restTemplate, connectorProp, semanticBundlesApi);
        // jarService, jarProvider and randomFolderNameProvider go through overridable methods, so
        // a subclass can substitute them.
        return new RestTemplateArtifactService(jarService(), connectorProp, jarProvider(httpClient, connectorProp),
                randomFolderNameProvider(), null);
    }

    protected RestTemplateJarClient jarProvider(HttpClient client, RestTemplateConnectorProperties properties) {
        return new RestTemplateJarClient(client, properties);
    }

    /**
     * The opener gets its own SemanticProperties, built from the same index folder as the registry
     * manager's, plus the registry manager's shared dictionary.
     */
    private DeletableDictionarySnapshotOpener dictionarySnapshotOpener(
            DictionaryProviderProperties properties, CategoryRegistryManager categoryRegistryManager) {
        final SemanticProperties semanticProperties =
                new SemanticProperties(properties.getIndexFolder());

        final SharedDictionary sharedDictionary = categoryRegistryManager.getSharedDictionary();
        return new DeletableDictionarySnapshotOpener(semanticProperties, sharedDictionary);
    }

    /**
     * Built anew on each call, so two build calls never share a registry manager.
     */
    private CategoryRegistryManager categoryRegistryManager(DictionaryProviderProperties properties) {
        final SemanticProperties semanticProperties =
                new SemanticProperties(properties.getIndexFolder());
        return new CategoryRegistryManager(semanticProperties);
    }
}
