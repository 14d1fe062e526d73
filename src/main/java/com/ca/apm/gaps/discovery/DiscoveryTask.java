/*
 * Runs one discovery pass for a single tenant and posts the results to the gaps service. The
 * constructor chooses a real or an empty discoverer for containers and for hosts from the
 * configuration flags. It also builds the Gson instance and JSON headers that every post reuses.
 * run discovers and reports containers first, then hosts. Each report skips empty sets and
 * swallows any failure of the post, so a failed container report does not stop host discovery.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.GapsConfiguration;
import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Container;
import com.ca.apm.gaps.api.Host;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.serializers.LabelSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class DiscoveryTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryTask.class);
    private static final String MONITORING_RESOURCES_URL_UNFORMATTED = "%s/%s/atc/gaps/monitoring-targets";
    private final Discoverer<Container> containerDiscovery;

    private final Discoverer<Host> hostDiscovery;
    private final TenantInfo tenant;
    private final Gson gson;
    private final RestTemplate restTemplate;
    private final String gapsServiceUrl;
    private MultiValueMap<String, String> headers;

    /**
     * Used when a discovery kind is disabled; its empty result makes reportMonitoringTargets
     * return before any request is sent.
     */
    private static final class NoopDiscoverer<T extends MonitoringTarget> implements Discoverer<T> {

        @Override
        public String getName() {
            return "NoopDiscoverer";
        }

        @Override
        public String getVersion() {
            return "0";
        }

        @Override
        public Set<T> discover() {
            return Collections.emptySet();
        }
    }


    public DiscoveryTask(TenantInfo tenant, RestTemplate restTemplate, String gapsServiceUrl, GapsConfiguration config) {
        this.tenant = tenant;
        this.restTemplate = restTemplate;
        this.gapsServiceUrl = gapsServiceUrl;
        this.containerDiscovery = config.containerDicoveryEnabled ? new ContainerDiscoverer(tenant, restTemplate) : new NoopDiscoverer<Container>();
        this.hostDiscovery = config.hostDicoveryEnabled ? new HostDiscoverer(tenant, restTemplate) : new NoopDiscoverer<Host>();
        GsonBuilder builder = new GsonBuilder();
        // Labels inside the targets are written by LabelSerializer instead of Gson's default
        // field-by-field output.
        builder.registerTypeAdapter(Label.class, new LabelSerializer());
        gson = builder.create();
        headers = new LinkedMultiValueMap<>();
        headers.add("Content-Type", "application/json;charset=UTF-8");
        // Each post asks the server to close the connection after responding instead of keeping it
        // open.
        headers.add("Connection", "close");
    }

    @Override
    public void run() {
        logger.debug("Running monitoring target discovery task for tenant {}", tenant.getTenantId());

        boolean fake = false;
        Set<Container> containers = fake ? new HashSet<>() : containerDiscovery.discover();
        // these are fakes data for testing
        if (fake) {
            FakeData fakeData = new FakeData();
        }
        logger.info("Discovered container targets: " + containers.toString());

        reportMonitoringTargets(containers);
        Set<? extends BasicMonitoringTarget> hosts = hostDiscovery.discover();
        logger.info("Discovered host targets: " + hosts.toString());
        reportMonitoringTargets(hosts);

    }


    /**
     * Sends the whole set as one JSON body in a single POST; the response body is read as a String
     * and not used.
     */
    private void reportMonitoringTargets(Set<? extends BasicMonitoringTarget> targets){

        if(targets.isEmpty()) {
            logger.debug("No monitoring targets to report.");
            return;
        }


        String url = String.format(MONITORING_RESOURCES_URL_UNFORMATTED, gapsServiceUrl, tenant.getTenantId());
        // The guard avoids serializing the targets only for the log when debug is off; when it is
        // on, the set is serialized twice.
        if(logger.isDebugEnabled()) {
            logger.debug("Making a post request to  {} with payload {}", url, gson.toJson(targets));
        }
        try {
            HttpEntity<String> entity = new HttpEntity<String>(gson.toJson(targets), headers);
            restTemplate.postForEntity(url , entity,String.class);
        } catch(Exception e) {
            // Failures are logged at debug level and not rethrown, so run continues and its caller
            // never sees the error.
            logger.debug(e.getMessage(), e);
        }

    }


}
