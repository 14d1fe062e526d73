/*
 * Builds Host targets for one tenant from two resource queries. The first query finds hosts whose
 * agent is a live infrastructure agent. The second lists all agents and groups the non-container
 * ones into one Host per simple host name, each with process children. Hosts found by the first
 * query also get a single host monitor.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.MonitoringBundles;
import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.Host;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.api.Utils;
import com.ca.apm.gaps.query.api.AgentType;
import com.ca.apm.gaps.query.api.MonitoringResourceQuery;
import com.ca.apm.gaps.query.api.ResourceData;
import com.ca.apm.gaps.query.api.ResourceQuery;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class HostDiscoverer extends AbstractDiscoverer<Host>{

	private static final Logger logger = LoggerFactory.getLogger(HostDiscoverer.class);
	
	/**
	 * Default name and version, used when DiscoveryTask builds this discoverer.
	 */
	HostDiscoverer(TenantInfo tenant, RestTemplate restTemplate) {
		this("Host And HostMonitor Discovery", "1.0", tenant, restTemplate);
	}

	HostDiscoverer(String name, String version, TenantInfo tenant, RestTemplate restTemplate) {
		super(name, version, tenant, restTemplate);
	}

	@Override
	public Set<Host> discover() {
		logger.debug("Running host discovery");
		ResourceQuery monitoredHostQuery =
				new MonitoringResourceQuery.Builder(tenant, restTemplate)
				.findHosts()
				.reportAgentName()
				.build();
		Optional<List<ResourceData>> monitoredHostResources = monitoredHostQuery.execute();
		
		// Keyed by simple host name; a host lands here only if its agent id is present and alive
		// and it has a simple host name.
		Map<String, List<String>> monitoredHosts = new HashMap<>();
		if(monitoredHostResources.isPresent()) {
			for(ResourceData r : monitoredHostResources.get()) {
				
				if (r.getAgentId().isPresent() && isHostAgentsAlive(r.getAgentId().get()) && r.getSimpleHostName().isPresent()) {
						monitoredHosts.computeIfAbsent(r.getSimpleHostName().get(),
								k -> new ArrayList<>()).add(r.getAgentId().get());
				}
			}
		}
		
		MonitoringResourceQuery.Builder queryBuilder = new MonitoringResourceQuery.Builder(tenant, restTemplate);
		ResourceQuery query = queryBuilder.findAgents().reportHostName()
    			.reportAttribute("Host:Container ID")
    			.build();
		
		Optional<List<ResourceData>> allHostResources = query.execute();
		Map<String, Host> hostTargets = new HashMap<>();
		if(allHostResources.isPresent()) {
			
			for(ResourceData resource : allHostResources.get()) {
				// Resources that isContainerResource flags are skipped, as are those without a
				// simple host name to group by.
				if (!isContainerResource(resource) && resource.getSimpleHostName().isPresent()) {
					// Several agents can share a host, so the Host is created on the first agent
					// seen and reused after.
					Host host = hostTargets.computeIfAbsent(resource.getSimpleHostName().get(), name -> new Host(name));
					host.addLabel(BasicLabel.of("hostname", resource.getHostName()));
					host.addLabel(BasicLabel.of("externalId", resource.getExternalId()));
					if (resource.getAgentId().isPresent()) {
						Optional<MonitoringTarget> child = createProcessTargetForAgent(resource);
						child.ifPresent(childTarget -> host.getChildTargets().add(childTarget));
					}
					// The isEmpty check keeps the host monitor to one per host, even though the
					// loop visits a host once per agent.
					if(monitoredHosts.containsKey(host.getHostName()) && host.getMyMonitors().isEmpty()) {
						host.getMyMonitors().add(new BasicMonitor(Utils.createId("monitor", host.getHostName()), "Host Monitor",
								MonitoringBundles.HOST_MONITOR.getId()));
					}
				}
			}
		}
		return new HashSet<> (hostTargets.values());
	}

	/**
	 * A name may pack several names as "$JSON{", a JSON string array and a closing "}". For
	 * example, $JSON{["a","b"]} is cut to ["a","b"], and the result is true as soon as either name
	 * passes isAgentAlive. A plain name is checked directly.
	 */
	protected boolean isHostAgentsAlive(String agentName) {
		String prefix = "$JSON{";
		if (agentName.startsWith(prefix)) {
			agentName = agentName.substring(prefix.length(), agentName.length()-1);
			for (String name: new Gson().fromJson(agentName, String[].class)) {
				if (isAgentAlive(name)) {
					return true;
				}
			}
			return false;
		} else {
			return isAgentAlive(agentName);
		}
	}

	/**
	 * Costs one query per call; an agent counts as alive when a query for its name with agentType
	 * INFRASTRUCTURE returns at least one resource.
	 */
	@Override
	protected boolean isAgentAlive(String agentName) {
		MonitoringResourceQuery.Builder queryBuilder = new MonitoringResourceQuery.Builder(tenant, restTemplate);
    	ResourceQuery query = queryBuilder.findAgentWithName(agentName)
	    			.hasAttribute("agentType", AgentType.INFRASTRUCTURE.toString())
	    			.build();

    	Optional<List<ResourceData>> resources = query.execute();
    	return resources.isPresent() && !resources.get().isEmpty();
	}
	
	@Override
	public String toString() {
		try {
			// If reading the tenant id throws, the text falls back to tenantId=N/A so that logging
			// this object does not fail.
			return "HostDiscovery [tenantId=" + tenant.getTenantId() + ", name=" + getName() + ", version=" + getVersion() + "]";
		} catch (Exception e) {
			return "HostDiscovery [tenantId=N/A, name=" + getName() + ", version=" + getVersion() + "]";
		}
	}

}
