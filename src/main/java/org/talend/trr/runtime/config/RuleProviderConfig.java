/*
 * Creates a RuleProvider once, at construction, and hands it out unchanged; the provider gets the
 * tenant context, the artifact service, the cache settings and an extraction folder placed under
 * the root folder. The four-argument constructor passes CacheConfig.NO_CACHE.
 */
package org.talend.trr.runtime.config;

import java.nio.file.Path;

import org.talend.tsd.tenantcontext.TenantContext;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.tsd.maven.connector.service.ArtifactService;
import org.talend.tsd.utils.RandomFolderNameProvider;

public class RuleProviderConfig {

    private final RuleProvider ruleProvider;

    public RuleProviderConfig(TenantContext tenantContext, Path rootFolder,
            RandomFolderNameProvider randomFolderNameProvider, ArtifactService artifactService) {
        this(tenantContext, rootFolder, randomFolderNameProvider, artifactService, CacheConfig.NO_CACHE);
    }

    public RuleProviderConfig(TenantContext tenantContext, Path rootFolder,
            RandomFolderNameProvider randomFolderNameProvider, ArtifactService artifactService, CacheConfig cacheConfig) {
        // The subfolder name is drawn from the name provider on each construction, so every
        // instance gets its own extraction folder path.
        Path extractFolder = rootFolder.resolve(randomFolderNameProvider.newName());
        this.ruleProvider = new RuleProvider(tenantContext, artifactService, extractFolder, cacheConfig);
    }

    public RuleProvider getRuleProvider() {
        return ruleProvider;
    }
}
