/*
 * Contract for reading, setting and clearing the current tenant id, readable as Optional or
 * String.
 */
package org.talend.tsd.tenantcontext;

import java.util.Optional;

public interface TenantContext {

    Optional<String> currentTenantId();

    String getCurrentTenantId();

    void setCurrentTenantId(String currentTenant);

    void clearContext();
}
