/*
 * Boots a non-web Spring Boot context from HostApp, with auto-configuration, and sometimes
 * Providers, then checks how the connector is wired. With the enable flag, URLs and token set, the
 * connector's beans appear and the providers built on its RestTemplateArtifactService fetch a rule
 * and a semantic snapshot from a local BundleServer. Without the flag no connector beans or
 * RestTemplate appear. The context still starts without a rules URL, and a blank token makes
 * property binding fail.
 */
package org.talend.tsd.connector.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationPropertiesBindException;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.tsd.BundleServer;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;
import org.talend.tsd.dictionary.provider.service.RestTemplateDictionaryProvider;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;
import org.talend.tsd.maven.connector.service.JarService;
import org.talend.tsd.tenantcontext.TenantContextSingle;
import org.talend.tsd.utils.RandomFolderNameProvider;

/**
 * A small Spring Boot host: the connector comes from the auto-configuration, the host adds the
 * beans it needs and its providers.
 */
class RestTemplateConnectorAutoConfigurationTest {

    /**
     * JUnit gives each test its own temporary folder.
     */
    @TempDir
    Path tmp;

    /**
     * The host supplies these two beans itself, next to what auto-configuration adds.
     */
    @Configuration
    @EnableAutoConfiguration
    static class HostApp {

        @Bean
        JarService jarService() {
            return new JarService();
        }

        @Bean
        RandomFolderNameProvider randomFolderNameProvider() {
            return new RandomFolderNameProvider();
        }
    }

    /**
     * Binds DictionaryProviderProperties, so the tsd.dictionary-provider.* settings below reach
     * the dictionary provider.
     */
    @Configuration
    @EnableConfigurationProperties(DictionaryProviderProperties.class)
    static class Providers {

        @Bean
        RestTemplateDictionaryProvider dictionaryProvider(RestTemplateArtifactService artifactService,
                DictionaryProviderProperties properties) {
            // The dictionary provider reuses the auto-configured artifact service instead of
            // building its own.
            return new RestTemplateDictionaryProviderConfig().build(artifactService, properties);
        }

        @Bean
        RuleProvider ruleProvider(RestTemplateArtifactService artifactService) {
            // The provider is fixed to tenant1 and uses the system temporary folder, since this
            // static class cannot reach the test's @TempDir field.
            return new RuleProvider(new TenantContextSingle("tenant1"), artifactService,
                    Path.of(System.getProperty("java.io.tmpdir")));
        }
    }

    private ConfigurableApplicationContext run(Class<?>[] sources, String... properties) {
        // There is no web server, banner or startup log; the given key=value strings become
        // default properties of the context.
        return new SpringApplicationBuilder(sources).web(WebApplicationType.NONE).bannerMode(Banner.Mode.OFF)
                .logStartupInfo(false).properties(properties).run();
    }

    @Test
    void servesRulesAndSnapshotsFromTheServer() throws Exception {
        // Resources close in reverse order: the context first, then the server.
        try (BundleServer server = new BundleServer();
                ConfigurableApplicationContext context = run(new Class<?>[] { HostApp.class, Providers.class },
                        "tsd.resttemplate.connector.enabled=true",
                        "tsd.resttemplate.connector.temporary-folder=" + tmp.resolve("tmp"),
                        "tsd.resttemplate.connector.producer-url=" + server.url(),
                        "tsd.resttemplate.connector.dq-rules-url=" + server.url(),
                        "tsd.resttemplate.connector.pat=" + BundleServer.PAT,
                        "tsd.dictionary-provider.index-folder=" + tmp.resolve("index"),
                        "tsd.dictionary-provider.index-cache.size=2")) {

            // This bean is present only when the connector is enabled, as the next test shows.
            assertTrue(context.containsBean("RestTemplateRedirectWithoutAuthorization"));
            // Shows the nested index-cache.size setting was bound to 2.
            assertEquals(2, context.getBean(DictionaryProviderProperties.class).getIndexCache().getSize());

            RuleProvider rules = context.getBean(RuleProvider.class);
            // The rule is looked up by name and version; orElseThrow fails the test if the
            // Optional is empty.
            assertEquals("isOfType(email, 'EMAIL')",
                    rules.getRule("email", BundleServer.RULES_VERSION).orElseThrow().getAdvancedExpression());

            DictionarySnapshot snapshot = context.getBean(RestTemplateDictionaryProvider.class)
                    .getBy("tenant1", BundleServer.SEMANTICS_VERSION);
            assertEquals("FR_DEPARTMENT", snapshot.getCategoryMetadataByName("FR_DEPARTMENT").getName());
            // One rules jar and one semantics jar give two bucket requests.
            assertEquals(2, server.downloads());
        }
    }

    @Test
    void staysOffUnlessEnabled() {
        // With no properties the connector stays off: no artifact service and no RestTemplate bean
        // at all.
        try (ConfigurableApplicationContext context = run(new Class<?>[] { HostApp.class })) {
            assertFalse(context.containsBean("RestTemplateRedirectWithoutAuthorization"));
            assertTrue(context.getBeansOfType(RestTemplateArtifactService.class).isEmpty());
            assertTrue(context.getBeansOfType(RestTemplate.class).isEmpty());
        }
    }

    @Test
    void startsWithoutARulesUrl() {
        // dq-rules-url is left unset. Nothing is expected to answer on port 1, yet the context
        // starts, so no download happens at startup.
        try (ConfigurableApplicationContext context = run(new Class<?>[] { HostApp.class },
                "tsd.resttemplate.connector.enabled=true",
                "tsd.resttemplate.connector.temporary-folder=" + tmp,
                "tsd.resttemplate.connector.producer-url=http://127.0.0.1:1",
                "tsd.resttemplate.connector.pat=" + BundleServer.PAT)) {
            assertTrue(context.containsBean("RestTemplateRedirectWithoutAuthorization"));
        }
    }

    @Test
    void refusesABlankToken() {
        // A single space as token must be refused.
        Exception e = assertThrows(Exception.class, () -> run(new Class<?>[] { HostApp.class },
                "tsd.resttemplate.connector.enabled=true",
                "tsd.resttemplate.connector.temporary-folder=" + tmp,
                "tsd.resttemplate.connector.producer-url=http://127.0.0.1:1",
                "tsd.resttemplate.connector.dq-rules-url=http://127.0.0.1:1",
                "tsd.resttemplate.connector.pat= "));
        Throwable cause = e;
        // Spring wraps the binding failure inside startup exceptions, so the cause chain is walked
        // until it is found.
        while (cause != null && !(cause instanceof ConfigurationPropertiesBindException)) {
            cause = cause.getCause();
        }
        assertTrue(cause != null, "binding failure expected, got " + e);
    }
}
