package org.talend.tsd.dictionary.provider.service;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalListener;

import io.prometheus.client.cache.caffeine.CacheMetricsCollector;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.maven.connector.domain.SemanticArtifactDetails;
import org.talend.tsd.maven.connector.service.ArtifactService;
import org.talend.tsd.utils.CacheProperties;
import org.talend.tsd.utils.TemporaryFolder;

/**
 * Provides dictionary snapshots per tenant and version, kept in a cache and
 * deleted when evicted.
 *
 */
public abstract class CachedDictionaryProvider {

    private final ArtifactService artifactService;

    private final DictionaryProviderProperties properties;

    private final LoadingCache<SemanticArtifactDetails, DeletableDictionarySnapshot> cache;

    private final IndexFolderProvider indexFolderProvider;

    private final DeletableDictionarySnapshotOpener dictionarySnapshotOpener;

    /**
     * Constructor
     *
     * @param artifactService Maven service to be used, never {@code null}
     * @param properties Configuration properties, never {@code null}
     * @param indexFolderProvider used to provide index folder, never {@code null}
     * @param dictionarySnapshotOpener used to open the dictionary snapshot, never {@code null}
     */
    public CachedDictionaryProvider(ArtifactService artifactService,
                                    DictionaryProviderProperties properties,
                                    IndexFolderProvider indexFolderProvider,
                                    DeletableDictionarySnapshotOpener dictionarySnapshotOpener) {
        this.artifactService = artifactService;
        this.properties = properties;
        this.dictionarySnapshotOpener = dictionarySnapshotOpener;
        // Runs for every removal cause (size limit, idle expiry, invalidation), so an evicted
        // snapshot is deleted even if a caller still holds it. Caffeine runs this listener
        // asynchronously by default.
        RemovalListener<SemanticArtifactDetails, DeletableDictionarySnapshot> removeListener = (key, value, cause) -> value.delete();
        final CacheProperties cacheProp = properties.getIndexCache();
        final CacheProperties.DurationProperty cacheExpiration = cacheProp.getExpiration();
        // recordStats is required for the hit and miss counts that register exposes. A miss on get
        // calls fromMaven.
        this.cache = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(cacheProp.getSize())
                .expireAfterAccess(
                        cacheExpiration.getDuration(),
                        cacheExpiration.getUnit())
                .removalListener(removeListener)
                .build(this::fromMaven);
        // Assigned after the cache is built, which is fine because the loader reads it only on a
        // later get.
        this.indexFolderProvider = indexFolderProvider;
    }

    /**
     * Retrieves the dictionary index snapshot for a given tenant and version. If version is {@code null} the default
     * dictionary is used. If the artifact is not found in cache, this method uses the tenant id and version to build the
     * semantic artifact details which will be used to download the artifact from maven when a version is given.
     *
     * @param tenantId A valid tenant id
     * @param version A version, can be {@code null}
     * @return The dictionary snapshot
     */
    public DeletableDictionarySnapshot getBy(@Nonnull String tenantId, @Nullable Long version) {
        // A null version makes this the tenant's default-dictionary key.
        final SemanticArtifactDetails artifactDetails = new SemanticArtifactDetails(tenantId, version);
        // Concurrent callers for the same key wait for a single load. If loading fails, the
        // exception reaches the caller and nothing is cached.
        final DeletableDictionarySnapshot dictionarySnapshot = cache.get(artifactDetails);
        return dictionarySnapshot.bind();
    }

    public DeletableDictionarySnapshot getDefault(@Nonnull String tenantId) {
        return getBy(tenantId, null);
    }

    /**
     * Retrieves the dictionary index snapshot for a given semantic artifact details
     *
     * @param artifactDetails see {@link SemanticArtifactDetails}
     * @return The dictionary snapshot
     */
    private DeletableDictionarySnapshot fromMaven(SemanticArtifactDetails artifactDetails) {
        // A fresh folder on every load means a reload after eviction never collides with a folder
        // still being deleted.
        final String dictFolder = indexFolderProvider.nextFolder(artifactDetails);
        // Extraction must finish before the folder is opened.
        retrieveCustomDict(artifactDetails, dictFolder);
        return dictionarySnapshotOpener.openDeletableDictionarySnapshot(dictFolder);
    }

    private void retrieveCustomDict(SemanticArtifactDetails artifactDetails, String dictFolder) {
        // The default dictionary (null version) downloads nothing.
        if (null != artifactDetails.getVersion()) {
            final Path targetFolder = Paths.get(properties.getIndexFolder(), dictFolder);
            artifactService.getAndExtract(artifactDetails, new TemporaryFolder(targetFolder));
        }
    }

    /**
     * Register the dictionary cache into the collector
     *
     * @param collector A {@link CacheMetricsCollector}, never {@code null}
     */
    public void register(CacheMetricsCollector collector) {
        // The metrics collector reports this cache under this name.
        collector.addCache("tsd.index.cache", cache);
    }

    public void clearCache() {
        // Fires the removal listener for every entry, so all cached snapshots get deleted.
        cache.invalidateAll();
    }

}
