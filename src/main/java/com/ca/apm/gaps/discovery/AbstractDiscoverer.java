/*
 * Shared base for one tenant's discoverers, holding the plugin name, version, tenant and a
 * RestTemplate, with helpers that subclasses combine. getAgentData queries monitoring resources
 * for an agent by name. isContainerResource tells whether resource data belongs to a container.
 * createProcessTargetForAgent turns agent resource data into a process target.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Monitor;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.api.Utils;
import com.ca.apm.gaps.query.api.AgentType;
import com.ca.apm.gaps.query.api.MonitoringResourceQuery;
import com.ca.apm.gaps.query.api.ResourceData;
import com.ca.apm.gaps.query.api.ResourceQuery;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractDiscoverer<T extends MonitoringTarget> implements Discoverer<T> {
    private static final Logger logger = LoggerFactory.getLogger("TargetDiscovery");
    protected final String name;
    protected final String version;
    protected final TenantInfo tenant;
    protected final RestTemplate restTemplate;

    AbstractDiscoverer(String name, String version, TenantInfo tenant, RestTemplate restTemplate) {
        this.name = name;
        this.version = version;
        this.tenant = tenant;
        this.restTemplate = restTemplate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public TenantInfo getTenant() {
        return tenant;
    }

    /**
     * True when either attribute key is present, whatever its value.
     */
    protected boolean isContainerResource(ResourceData resource) {
        if (resource.getAttributeValue("containerId").isPresent()) {
            // resource carrying a containerId attribute
            return true;
        }
        if (resource.getAttributeValue("Host:Container ID").isPresent()) {
            // UMA resource with infrastructure agent running on container
            return true;
        }

        return false;
    }

    /**
     * The resource must carry an agent id, since get() throws otherwise. The agentType attribute
     * is upper-cased and matched to AgentType. A missing, unmatched or UNKNOWN type yields no
     * target, and unmatched text is only logged at debug level.
     */
    protected Optional<MonitoringTarget> createProcessTargetForAgent(ResourceData resource) {
        String agentId = resource.getAgentId().get();
        Optional<String> type = resource.getAttributeValue("agentType");
        AgentType agentType = AgentType.UNKNOWN;
        if (type.isPresent()) {
            try {
                agentType = AgentType.valueOf(type.get().toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.debug(e.getMessage(), e);
            }
        }
        if (agentType.equals(AgentType.UNKNOWN)) {
            return Optional.empty();
        }

        // The enum name serves as both the process name and the runtime label value; for example
        // "infrastructure" becomes INFRASTRUCTURE.
        String processName = agentType.toString();
        BasicMonitoringTarget process = new BasicMonitoringTarget(processName,
                MonitoringTarget.MonitoringTargetType.PROCESS);
        if (!agentType.equals(AgentType.INFRASTRUCTURE)) {
            // infrastructure agents get no runtime label and no agent monitor
            process.addLabel(BasicLabel.of("runtime", processName));
            // The monitor id is built from the agent id with Utils.createId. Its agentId label is
            // the key that MonitoringTargetInMemoryDao indexes targets by.
            Monitor monitor = new BasicMonitor(Utils.createId("monitor", agentId), agentType + " agent",
                    agentType + "_agent");

            monitor.addLabel(BasicLabel.of("agentId", agentId));
            monitor.addLabel(BasicLabel.of("agentType", processName));

            process.getMyMonitors().add(monitor);
        }
        return Optional.of(process);
    }

    protected Optional<ResourceData> getAgentData(String agentName) {
        MonitoringResourceQuery.Builder queryBuilder = new MonitoringResourceQuery.Builder(tenant, restTemplate);
        ResourceQuery query = queryBuilder.findAgentWithName(agentName).build();
        Optional<List<ResourceData>> resources = query.execute();
        // When several resources share the name, only the first is used; an absent or empty result
        // gives an empty Optional.
        return (resources.isPresent() && !resources.get().isEmpty()) ? Optional.of(resources.get().get(0)) :
            Optional.empty();
    }

    /**
     * An agent counts as alive whenever the query returns at least one resource for its name.
     */
    protected boolean isAgentAlive(String agentName) {
        return getAgentData(agentName).isPresent();
    }

    @Override
    public String toString() {
        return "DiscoveryPlugin [name=" + name + ", version=" + version + "]";
    }

}
