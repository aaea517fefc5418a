/*
 * Adds no behaviour of its own: the tenant context, artifact service and extraction folder go
 * unchanged to the base RuleProvider constructor.
 */
package org.talend.trr.presigned.runtime.service;

import java.nio.file.Path;

import org.talend.tsd.tenantcontext.TenantContextSingle;
import org.talend.trr.runtime.service.RuleProvider;
import org.talend.tsd.maven.connector.resttemplate.service.RestTemplateArtifactService;

public class RestTemplateRuleProvider extends RuleProvider {

    public RestTemplateRuleProvider(TenantContextSingle tenantContext, RestTemplateArtifactService artifactService,
            Path extractFolder) {
        super(tenantContext, artifactService, extractFolder);
    }
}
