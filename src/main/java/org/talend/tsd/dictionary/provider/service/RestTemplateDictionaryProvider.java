package org.talend.tsd.dictionary.provider.service;

import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;

/**
 * Cached dictionary provider retrieving artifacts through a {@link RestTemplateArtifactService}.
 *
 */
public class RestTemplateDictionaryProvider extends CachedDictionaryProvider {

    /**
     * Constructor
     *
     * @param artifactService Maven service to be used, never {@code null}
     * @param properties Configuration properties, never {@code null}
     * @param indexFolderProvider used to provide index folder, never {@code null}
     * @param dictionarySnapshotOpener used to open the dictionary snapshot, never {@code null}
     */
    public RestTemplateDictionaryProvider(RestTemplateArtifactService artifactService,
            DictionaryProviderProperties properties,
            IndexFolderProvider indexFolderProvider,
            DeletableDictionarySnapshotOpener dictionarySnapshotOpener) {
        // Only narrows the artifact service to the RestTemplate implementation. Caching, folder
        // naming, extraction and deletion on eviction all come unchanged from the superclass.
        super(artifactService, properties, indexFolderProvider, dictionarySnapshotOpener);
    }
}
