/*
 * Starts a Spring Boot application without a web server and, on a fixed schedule, runs one
 * DiscoveryTask per known tenant. Each tick builds new tasks from the injected tenants, REST
 * client and configuration, so no discovery state carries over between runs.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.GapsConfiguration;
import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.TenantsAdmin;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@EnableScheduling
@Import({TenantsAdmin.class, GapsConfiguration.class})
public class GapsDiscoveryClient {
    private static final Logger logger = LoggerFactory.getLogger(GapsDiscoveryClient.class);
    private static final String SERVICE_NAME = "Monitoring Gaps Discovery Service";

    @Autowired
    TenantsAdmin tenantDetails;

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    GapsConfiguration config;

    // Base URL of the gaps service that DiscoveryTask posts to; it falls back to local port 8080
    // when the property is unset.
    @Value("${gaps.service.url:http://localhost:8080}")
    private String gapsServiceUrl;


    public static void main(String[] args) {
        new SpringApplicationBuilder(GapsDiscoveryClient.class).web(WebApplicationType.NONE).run(args);
        logger.info("Started '{}'", SERVICE_NAME);
    }

    @PostConstruct
    public void init(){
    }

    // Runs every 300000 ms (five minutes) unless gaps.discovery.frequency overrides it. Tenants
    // run one after another inside the call, so a slow tenant delays the rest.
    @Scheduled(fixedRateString = "${gaps.discovery.frequency:300000}")
    public void discover() {
        logger.debug("Running monitoring target discovery task");
        // A tick passes quietly when tenant details or the tenant list are absent.
        if (tenantDetails != null && tenantDetails.getTenants() != null) {
            for (TenantInfo tenant : tenantDetails.getTenants()) {
                new DiscoveryTask(tenant, restTemplate, gapsServiceUrl, config).run();
            }
        }
    }
}
