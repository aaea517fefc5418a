/*
 * Implements the tenant context with one tenant id fixed at construction, so every read returns it
 * while set and clear leave it unchanged. Setting a different id only logs a warning.
 */
package org.talend.tsd.tenantcontext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantContextSingle implements TenantContext {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final String tenantId;

    public TenantContextSingle(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public Optional<String> currentTenantId() {
        // Optional.of throws NullPointerException when the constructor was given null, so this
        // never returns an empty Optional.
        return Optional.of(tenantId);
    }

    @Override
    public String getCurrentTenantId() {
        log.trace("Tenant context single {}", tenantId);
        return tenantId;
    }

    @Override
    public void setCurrentTenantId(String currentTenant) {
        // The tenant is fixed at construction; a different value is only reported
        if (!tenantId.equals(currentTenant)) {
            log.warn("Must not be called with {}", currentTenant);
        }
    }

    @Override
    public void clearContext() {
    }
}
