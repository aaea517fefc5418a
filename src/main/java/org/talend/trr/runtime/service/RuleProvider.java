package org.talend.trr.runtime.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.tsd.tenantcontext.TenantContext;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.config.CacheConfig;
import org.talend.trr.runtime.model.RuleIdentifier;
import org.talend.tsd.maven.connector.domain.ArtifactDetails;
import org.talend.tsd.maven.connector.service.ArtifactService;
import org.talend.tsd.utils.TemporaryFolder;

/**
 * Responsible of providing and caching rules.
 */
public class RuleProvider {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final ArtifactService artifactService;
    private final TenantContext tenantContext;
    private final Path extractFolder;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Optional values let a "not found" answer be cached too, so a missing rule is not downloaded
     * again on every lookup while the entry lives.
     */
    private final LoadingCache<RuleIdentifier, Optional<Rule>> cache;

    public RuleProvider(TenantContext tenantContext,
            ArtifactService artifactService,
            Path extractFolder) {
        this(tenantContext, artifactService, extractFolder, CacheConfig.NO_CACHE);
    }

    /**
     * Main rule provider
     */
    public RuleProvider(TenantContext tenantContext,
            ArtifactService artifactService,
            Path extractFolder,
            CacheConfig cacheConfig) {
        this.tenantContext = tenantContext;
        this.artifactService = artifactService;
        this.extractFolder = extractFolder;
        // A null config falls back to NO_CACHE; the parameter is reassigned so the builder below
        // reads one non-null config.
        cacheConfig  = cacheConfig == null ? CacheConfig.NO_CACHE : cacheConfig;
        this.cache = Caffeine.newBuilder()
                .recordStats()
                .maximumSize(cacheConfig.getMaximumSize())
                .expireAfterAccess(cacheConfig.getDuration(), cacheConfig.getDurationUnit())
                .build(this::getRule);
    }

    /**
     * Downloads the rules and returns the one matching the given identifier. Used as loader of the local cache.
     *
     * @param ruleIdentifier rule identifier
     * @return the requested rule with the given rule identifier or an empty <code>Optional</code> if not found
     */
    public Optional<Rule> getRule(RuleIdentifier ruleIdentifier) {
        // Bypasses the cache: every call downloads and parses the whole rules artifact for that
        // version.
        return findRule(ruleIdentifier.asPredicate(), ruleIdentifier.getVersion());
    }

    /**
     * Alias to using a RuleIdentifier object to call getRule(RuleIdentifier)
     */
    public Optional<Rule> getRule(UUID ruleId, Long version) {
        return cache.get(new RuleIdentifier(ruleId, version));
    }

    /**
     * Alias to using a RuleIdentifier object to call getRule(RuleIdentifier)
     */
    public Optional<Rule> getRule(String ruleName, Long version) {
        return cache.get(new RuleIdentifier(ruleName, version));
    }

    /**
     * Downloads and extracts the rules artifact in a temporary folder, then returns the list of rules read from rules.json.
     *
     * @return the list of rules available from rule artifacts
     */
    public List<Rule> findRules(Long version) {
        String tenantId = tenantContext.getCurrentTenantId();
        final ArtifactDetails artifactDetails = new ArtifactDetails(tenantId, "rules", version);
        // A random subfolder per call keeps concurrent downloads from writing into the same
        // directory.
        final Path newFolder = extractFolder.resolve(UUID.randomUUID().toString());

        // The folder is closed when the block exits, also on failure. The rules are fully read
        // into memory before that.
        try (TemporaryFolder targetFolder = new TemporaryFolder(newFolder)) {
            artifactService.getAndExtract(artifactDetails, targetFolder);
            final File ruleFile = targetFolder.resolve("rules.json").toFile();
            return Arrays.asList(objectMapper.readValue(ruleFile, Rule[].class));
        } catch (IOException e) {
            log.warn("Unexpected error when getting and reading rules.json", e);
            // Wrapped as unchecked so it can pass through the cache loader, which declares no
            // checked exceptions.
            throw new RuntimeException("An error occurred while trying to retrieve the rule.", e);
        }
    }

    private Optional<Rule> findRule(Predicate<Rule> predicate, Long version) {
        // When several rules match, the first one in rules.json order wins.
        return findRules(version)
                .stream()
                .filter(predicate)
                .findFirst();
    }

}
