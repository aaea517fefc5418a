/*
 * Holds the REST template connector settings. The constructor passes the temporary folder up to
 * ConnectorProperties, fixes the enabled flag and normalizes dqRulesUrl once, while setters can
 * later replace producerUrl, pat and dqRulesUrl.
 */
package org.talend.tsd.maven.connector.resttemplate.config;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotBlank;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.validation.annotation.Validated;
import org.talend.tsd.maven.connector.config.ConnectorProperties;

/**
 * Bound from tsd.resttemplate.connector.* through the constructor. producerUrl and pat must not be
 * blank, and enabled defaults to false.
 */
@Validated
@ConfigurationProperties(prefix = "tsd.resttemplate.connector")
@ConstructorBinding
public class RestTemplateConnectorProperties extends ConnectorProperties {

    /**
     * Final with no setter, so the bound value cannot change after construction.
     */
    private final boolean enabled;

    @NotBlank
    private String producerUrl;

    private String dqRulesUrl;

    @NotBlank
    private String pat;

    public RestTemplateConnectorProperties(@Nonnull final String temporaryFolder,
            @DefaultValue("false") final boolean enabled, @Nonnull final String producerUrl,
            @Nonnull final String dqRulesUrl,
            @Nonnull final String pat) {
        super(temporaryFolder);
        this.enabled = enabled;
        this.producerUrl = producerUrl;
        // A trailing /api/v1 is dropped because selectPreSigned appends /api/v1 itself.
        // setDqRulesUrl stores its argument as is, with no stripping.
        this.dqRulesUrl = cleanDqRulesForRetroCompatibilityStudio(dqRulesUrl);
        this.pat = pat;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getProducerUrl() {
        return producerUrl;
    }

    public void setProducerUrl(String producerUrl) {
        this.producerUrl = producerUrl;
    }

    public String getPat() {
        return pat;
    }

    public void setPat(String pat) {
        this.pat = pat;
    }

    public String getDqRulesUrl() {
        return dqRulesUrl;
    }

    public void setDqRulesUrl(String dqRulesUrl) {
        this.dqRulesUrl = dqRulesUrl;
    }

    /**
     * Removes one trailing /api/v1 and nothing more; for "abc/api/v1" (length 10) it takes
     * substring(0, 10 - 7), giving "abc". "abc/api/v1/" is kept unchanged because it ends with a
     * slash, and null is returned as null.
     */
    private String cleanDqRulesForRetroCompatibilityStudio(String url) {
        if (url != null && url.endsWith("/api/v1")) {
            return url.substring(0, url.length() - "/api/v1".length());
        }
        return url;
    }
}
