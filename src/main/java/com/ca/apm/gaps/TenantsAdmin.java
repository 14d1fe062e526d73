/*
 * Binds the tenant list from the gaps.tenants properties once and serves it whole or looked up by
 * tenant id. Spring runs init after the Environment is injected and before the bean is handed out,
 * so both getters see the bound list.
 */
package com.ca.apm.gaps;

import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The tenants of the application's properties: gaps.tenants[N].agentManagerUrl, .publicApiToken and .cohortId.
 */
@Component
public class TenantsAdmin {

  private static final Logger logger = LoggerFactory.getLogger(TenantsAdmin.class);

  @Autowired
  private Environment environment;

  private List<TenantInfo> tenants;

  @PostConstruct
  public void init() {
    // With no gaps.tenants property the bind result is empty, and the list becomes an empty
    // immutable list rather than null.
    tenants = Binder.get(environment).bind("gaps.tenants", Bindable.listOf(TenantInfo.class))
        .orElse(List.of());
    logger.info("Configured tenants: {}", tenants);
  }

  public List<TenantInfo> getTenants() {
    return tenants;
  }

  public Optional<TenantInfo> getTenantWithId(String tenantId) {
    // The first match wins for duplicate ids, and a null tenantId matches no tenant.
    return tenants.stream().filter(tenant -> tenant.getTenantId().equals(tenantId)).findFirst();
  }
}
