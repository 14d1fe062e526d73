/*
 * Finds the tenant's containers and attaches their monitors. discover first runs a metric query
 * for the container id attribute and turns each valid value into a Container target. That target
 * gets a process child and an externalId label from the reporting agent's resource data.
 * verifyAndAddMonitor then queries running Kubernetes containers with that id and adds a UMA
 * monitor for each one that reports an agent. Failures in either step are logged, and discover
 * returns whatever containers were built.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.MonitoringBundles;
import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.Utils;
import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.Container;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.query.api.MetricQuery;
import com.ca.apm.gaps.query.api.MonitoringResourceQuery;
import com.ca.apm.gaps.query.api.ResourceData;
import com.ca.apm.gaps.query.api.ResourceQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class ContainerDiscoverer extends AbstractDiscoverer<Container> implements Discoverer<Container> {
    private static final Logger logger = LoggerFactory.getLogger(ContainerDiscoverer.class);
    private static final String CONTAINER_METRIC_NAME = "Host:Container ID";
    /**
     * Built once in the constructor and run again on every discover call.
     */
    private MetricQuery containerMetricQuery;

    ContainerDiscoverer(TenantInfo tenant, RestTemplate restTemplate) {
        this("Container And UMA Discovery", "1.0", tenant, restTemplate);
    }

    ContainerDiscoverer(String name, String version, TenantInfo tenant, RestTemplate restTemplate) {
        super(name, version, tenant, restTemplate);
        this.containerMetricQuery = new MetricQuery(restTemplate, tenant, CONTAINER_METRIC_NAME);
    }

    @Override
    public Set<Container> discover() {
        logger.debug("Running container discovery " + this.toString());
        Set<Container> containers = findAllContainers();
        // An exception for one container is logged and the loop moves on; that container still
        // stays in the returned set.
        for (Container container : containers) {
            try {
                this.verifyAndAddMonitor(container);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return containers;
    }

    private Set<Container> findAllContainers() {
        Set<Container> containers = new HashSet<>();
        try {
            Optional<Map<String, Map<String, String>>> conainerData = containerMetricQuery.execute();
            if (conainerData.isPresent()) {
                logger.debug("Containers data received for metric query: {}", conainerData.get());
                // Each map key identifies the reporting entry and is passed on as the agent name
                // for the resource lookup. Entries whose container id attribute fails
                // Utils.isValid are skipped.
                conainerData.get().forEach((id, map) -> {
                    String containerId = map.get(CONTAINER_METRIC_NAME);
                    if (Utils.isValid(containerId)) {
                        containers.add(createContainerTarget(containerId, id));
                    }
                });
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return containers;
    }

    /*
     * We will have the ContainerId and agentId, we will make a query for the infra agent and based on the response we
     * enrich the container object for label and externalId
     */
    protected Container createContainerTarget(String containerId, String agentId) {
        // The container always gets its containerId label. The externalId label is added only when
        // the agent lookup finds a resource. The process child also needs an agent id and a known
        // agent type.
        Container container = new Container(containerId);
        container.addLabel(BasicLabel.of("containerId", containerId));
        Optional<ResourceData> resourceData = getAgentData(agentId);
        if (resourceData.isPresent()) {
            ResourceData data = resourceData.get();
            if (data.getAgentId().isPresent()) {
                Optional<MonitoringTarget> process = createProcessTargetForAgent(data);
                if (process.isPresent()) {
                    container.getChildTargets().add(process.get());
                }
            }
            container.addLabel(BasicLabel.of("externalId", data.getExternalId()));
        }
        return container;
    }

    public void verifyAndAddMonitor(Container container) {
        // A container whose id fails Utils.isValid gets no query and no monitors.
        if (!Utils.isValid(container.getId())) {
            logger.debug("Invalid Container data: {}", container);
            return;
        }
        MonitoringResourceQuery.Builder queryBuilder = new MonitoringResourceQuery.Builder(tenant, restTemplate);
        // Matches infrastructure-layer resources whose k8s_container_state is Running and whose
        // pod container id equals this container's id.
        ResourceQuery query = queryBuilder.hasAttribute("k8s_container_state", "Running")
                .inLayer("INFRASTRUCTURE")
                .hasAttribute("k8s_pod_container_id", container.getContainerId()).build();

        Optional<List<ResourceData>> containerResources = query.execute();
        if (containerResources.isPresent()) {
            logger.debug("uma data received for graph query:" + containerResources.get());
            List<ResourceData> monitors = containerResources.get();
            // Each resource with an agent id adds one UMA monitor whose id is built from that
            // agent id; resources without an agent id are ignored.
            monitors.forEach(resource -> {
                Optional<String> agentId = resource.getAgentId();
                if (agentId.isPresent()) {
                    BasicMonitor uma = new BasicMonitor(com.ca.apm.gaps.api.Utils.createId("monitor", agentId.get()),
                            "UMA", MonitoringBundles.UMA.getId());
                    container.getMyMonitors().add(uma);
                }
            });
        }
    }

    @Override
    public String toString() {
        return "ContainerDiscovery [tenantId=" + tenant.getTenantId() + ", name=" + this.getName() + ", version="
                + this.getVersion() + "]";
    }
}
