/*
 * Checks the dictionary provider against a fresh local BundleServer created before each test and
 * closed after it. The provider is built with an index folder under the test's temporary folder
 * and default cache settings. Snapshots for one tenant and version are downloaded once, cached and
 * deleted from disk when the cache is cleared. The default dictionary comes from built-in
 * categories with no request, and an unknown version fails.
 */
package org.talend.tsd.dictionary.provider.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.BundleServer;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.exception.JarDownloadException;
import org.talend.tsd.utils.CacheProperties;

class RestTemplateDictionaryProviderTest {

    @TempDir
    Path tmp;

    private BundleServer server;

    private RestTemplateDictionaryProvider provider;

    /**
     * A new server per test starts its request log and download count at zero.
     */
    @BeforeEach
    void start() throws Exception {
        server = new BundleServer();
        // Both URLs point at the local server and the token matches the one it expects.
        RestTemplateConnectorProperties connector = new RestTemplateConnectorProperties(
                tmp.resolve("tmp").toString(), true, server.url(), server.url(), BundleServer.PAT);
        provider = new RestTemplateDictionaryProviderConfig().build(
                new DictionaryProviderProperties(tmp.resolve("index").toString(), new CacheProperties()), connector);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void opensDownloadedSnapshotOncePerVersion() throws Exception {
        // The first request for this tenant and version triggers the download.
        DeletableDictionarySnapshot snapshot = provider.getBy("tenant1", BundleServer.SEMANTICS_VERSION);

        // the bundle's categories, over the built-in ones
        assertEquals("French Department", snapshot.getCategoryMetadataByName("FR_DEPARTMENT").getLabel());
        // The bundle's EMAIL category replaces the built-in one of the same name.
        assertEquals("[a-z0-9.]+@example\\.(com|org)", snapshot.getDQCategoryByName("EMAIL").getRegex());
        // Built-in categories the bundle does not redefine stay available.
        assertNotNull(snapshot.getCategoryMetadataByName("COUNTRY"));
        // A second request returns the cached instance itself, without a new download.
        assertSame(snapshot, provider.getBy("tenant1", BundleServer.SEMANTICS_VERSION));
        assertEquals(1, server.downloads());
        // The first request is the presigned call carrying the bearer token.
        assertEquals("/semantic-bundles/3/presignedUrl auth=Bearer secret", server.requests().get(0));

        // the extracted bundle lives in a folder of its own, removed when the cache drops it
        Path index = tmp.resolve("index");
        // The try closes the directory stream that Files.list opens.
        try (var folders = Files.list(index)) {
            Path folder = folders.findFirst().orElseThrow();
            // The folder name starts with tenant and version, followed by a further suffix.
            assertTrue(folder.getFileName().toString().startsWith("tenant1-3-"));
            assertTrue(Files.exists(folder.resolve("categories.json")));
            // The cache may delete the folder asynchronously, so the loop polls up to 500 times at
            // 20 ms, about ten seconds.
            provider.clearCache();
            for (int i = 0; i < 500 && Files.exists(folder); i++) {
                Thread.sleep(20);
            }
            assertFalse(Files.exists(folder));
        }
    }

    @Test
    void defaultDictionaryNeedsNoDownload() {
        // The default snapshot holds only the built-in categories, so FR_DEPARTMENT is absent.
        DeletableDictionarySnapshot snapshot = provider.getDefault("tenant1");

        assertNull(snapshot.getCategoryMetadataByName("FR_DEPARTMENT"));
        assertEquals("Email", snapshot.getCategoryMetadataByName("EMAIL").getLabel());
        // No request reached the server.
        assertEquals(0, server.requests().size());
    }

    @Test
    void unknownVersionFails() {
        // Version 42 gets 404 from the presigned endpoint, which surfaces as JarDownloadException.
        assertThrows(JarDownloadException.class, () -> provider.getBy("tenant1", 42L));
    }
}
