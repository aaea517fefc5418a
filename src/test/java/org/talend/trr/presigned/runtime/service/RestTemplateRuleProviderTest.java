/*
 * Tests the presigned rule provider against a local BundleServer that is created before each test
 * and closed after it. Providers are built from connector properties that point at that server and
 * carry a given token. The tests cover lookup by id and by name, the order of requests and the
 * auth header each one carries, removal of temporary files, download counts with and without a
 * cache, and failures caused by a refused token or an unknown version.
 */
package org.talend.trr.presigned.runtime.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.config.CacheConfig;
import org.talend.trr.runtime.config.RuleProviderConfig;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.tsd.BundleServer;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.resttemplate.exception.JarDownloadException;
import org.talend.tsd.tenantcontext.TenantContextSingle;
import org.talend.tsd.utils.RandomFolderNameProvider;

class RestTemplateRuleProviderTest {

    /**
     * Id of the rule that the server returns under the name adult-age.
     */
    private static final UUID ADULT_AGE = UUID.fromString("11111111-1111-1111-1111-111111111111");

    /**
     * A fresh folder for each test; the provider downloads into it, and one test checks that no
     * files are left in it.
     */
    @TempDir
    Path tmp;

    private BundleServer server;

    /**
     * A new server for each test, so the request and download counts start at zero.
     */
    @BeforeEach
    void start() throws Exception {
        server = new BundleServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private RestTemplateConnectorProperties properties(String pat) {
        // the rules URL is given the way older hosts set it, with /api/v1
        return new RestTemplateConnectorProperties(tmp.toString(), true, server.url(), server.url() + "/api/v1", pat);
    }

    @Test
    void fetchesRulesByIdAndByName() throws Exception {
        // The provider is built for the tenant tenant1 from the connector properties.
        RestTemplateRuleProvider provider =
                new RestTemplateRuleProviderConfig(properties(BundleServer.PAT)).preSignedRuleProvider("tenant1");

        Rule byId = provider.getRule(ADULT_AGE, BundleServer.RULES_VERSION).orElseThrow();
        assertEquals("adult-age", byId.getName());
        assertEquals("isBetween(age, 18, 65)", byId.getAdvancedExpression());
        assertTrue(byId.isViable());

        Rule byName = provider.getRule("department", BundleServer.RULES_VERSION).orElseThrow();
        assertFalse(byName.isViable());
        // The rule named department is not viable and reports semantic types version 2.
        assertEquals(2L, byName.getSemanticTypesVersion());

        // An unknown name gives an empty Optional rather than an exception.
        assertEquals(Optional.empty(), provider.getRule("unknown", BundleServer.RULES_VERSION));
        assertEquals(3, provider.findRules(BundleServer.RULES_VERSION).size());

        // the token goes to the presigned endpoint only, never to the bucket it redirects to
        List<String> requests = server.requests();
        // Each recorded request is its path followed by its Authorization header; the first one
        // asks the rules API for the presigned URL.
        assertEquals("/api/v1/rule-bundles/7/presignedUrl auth=Bearer secret", requests.get(0));
        assertEquals("/bucket/rules.jar auth=null", requests.get(1));
        // the downloaded jar and the extracted rules are removed once the rules are read
        try (var files = Files.walk(tmp)) {
            // Only regular files are counted, so empty folders left behind do not fail the check.
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void cachesRulesWhenAsked() {
        // Built through RuleProviderConfig with a CacheConfig, which puts a cache in front of the
        // download provider.
        RuleProvider provider = new RuleProviderConfig(new TenantContextSingle("tenant1"), tmp,
                new RandomFolderNameProvider(),
                new RestTemplateDictionaryProviderConfig().artifactService(properties(BundleServer.PAT)),
                new CacheConfig(10, 1, TimeUnit.MINUTES)).getRuleProvider();

        provider.getRule(ADULT_AGE, BundleServer.RULES_VERSION);
        provider.getRule(ADULT_AGE, BundleServer.RULES_VERSION);
        // Two lookups of the same rule and version trigger a single download.
        assertEquals(1, server.downloads());

        // without a cache every lookup downloads again
        RuleProvider uncached = new RestTemplateRuleProviderConfig(properties(BundleServer.PAT))
                .preSignedRuleProvider("tenant1");
        uncached.getRule(ADULT_AGE, BundleServer.RULES_VERSION);
        uncached.getRule(ADULT_AGE, BundleServer.RULES_VERSION);
        // The uncached provider downloads on each of its two lookups, adding 2 to the earlier 1 on
        // the same server, which makes 3.
        assertEquals(3, server.downloads());
    }

    @Test
    void failsOnRefusedTokenAndUnknownVersion() {
        RestTemplateRuleProvider refused =
                new RestTemplateRuleProviderConfig(properties("wrong")).preSignedRuleProvider("tenant1");
        // The wrong token is refused at the presigned endpoint.
        assertThrows(JarDownloadException.class, () -> refused.getRule(ADULT_AGE, BundleServer.RULES_VERSION));

        RestTemplateRuleProvider provider =
                new RestTemplateRuleProviderConfig(properties(BundleServer.PAT)).preSignedRuleProvider("tenant1");
        // Version 99 is not known to the server.
        assertThrows(JarDownloadException.class, () -> provider.getRule(ADULT_AGE, 99L));
        // Neither failure reaches the bucket, so no download is counted.
        assertEquals(0, server.downloads());
    }
}
