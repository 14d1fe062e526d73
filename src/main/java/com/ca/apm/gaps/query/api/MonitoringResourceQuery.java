/*
 * Finds monitoring resources such as agents and hosts by building a TAS graph query from the
 * builder's layer and match attributes. Any requested attributes the graph did not return are then
 * filled in by asking the matching agent through MetricQuery. The Builder collects the layer, the
 * attributes to match and the attributes to report, and build hands them to the constructor, which
 * creates the TasGraphQuery once. Each execute call runs that graph query again and wraps every
 * returned attribute bag in a ResourceData, adding agent values to it in place.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.web.client.RestTemplate;

/**
 * Enables the Gaps service to query monitoring resources. This class is instantiated using a builder. The columns
 * selected in the the ResourceData object depend on which builder methods were called.
 */
public class MonitoringResourceQuery implements ResourceQuery {
	private TenantInfo tenant;
	private RestTemplate restTemplate;
	private TasGraphQuery graphQuery;
	private List<String> attributesToReport;
	private Map<String, String> attributesToMatch;

	/**
	 * The graph query body is serialized in the TasGraphQuery constructor, so the match attributes
	 * are fixed at this point for the graph request.
	 */
	MonitoringResourceQuery(Builder builder) {
		graphQuery = new TasGraphQuery(builder.tenant, builder.restTemplate, builder.layer, builder.attributesToMatch);
		attributesToMatch = builder.attributesToMatch;
		attributesToReport = builder.attributesToReport;
		tenant = builder.tenant;
		restTemplate = builder.restTemplate;
	}

	@Override
	public Optional<List<ResourceData>> execute() {
		Optional<List<Map<String, String>>> bags = graphQuery.execute();
		// An empty result covers both a failed request and a query with no matching vertices;
		// callers cannot tell the two apart.
		if (!bags.isPresent()) {
			return Optional.empty();
		}
		List<ResourceData> data = new ArrayList<>();
		bags.get().forEach(bag -> {
			ResourceData attributes = new ResourceData(bag);
			// Fetch additional attributes from any currently connected agents.
			if (!bag.keySet().containsAll(attributesToReport)) {
				// An agent named in the match attributes takes precedence over the bag's own agent
				// attribute.
				String agentName = attributesToMatch.get("agent"); // Check if the agent was part of the original query.
				if( !Utils.isValid(agentName)) {
					agentName = bag.get("agent");
				}
				if (Utils.isValid(agentName)) {
					// Only the missing names are requested: reporting [agent, hostname] against a
					// bag holding only agent asks that agent for hostname alone.
					Set<String> metrics = new HashSet<>(attributesToReport);
					metrics.removeAll(bag.keySet());
					MetricQuery metricQuery = new MetricQuery(restTemplate, tenant, agentName, new ArrayList<>(metrics));
					Optional<Map<String, Map<String, String>>> metricBags = metricQuery.execute();
					if (metricBags.isPresent()) {
						// The metric result is keyed by agent name, so a missing entry adds
						// nothing; the values are written into the same map the bag came from.
						attributes.addAllAttributes(metricBags.get().getOrDefault(agentName, Collections.emptyMap()));
					}
				}
			}
			data.add(attributes);
		});
		return Optional.of(data);
	}

	public static class Builder {
		private TenantInfo tenant;
		private RestTemplate restTemplate;
		/**
		 * ANY is the layer used when no finder or inLayer call narrows it; later layer calls
		 * overwrite earlier ones.
		 */
		private String layer = "ANY";
		private Map<String, String> attributesToMatch = new HashMap<>();
		private List<String> attributesToReport = new ArrayList<>();

		public Builder(TenantInfo tenant, RestTemplate restTemplate) {
			this.tenant = tenant;
			this.restTemplate = restTemplate;
		}

		public Builder inLayer(String layer) {
			this.layer = layer;
			return this;
		}

		/**
		 * Each name keeps only its last value, since the map holds one entry per name.
		 */
		public Builder hasAttribute(String name, String value) {
			attributesToMatch.put(name, value);
			return this;
		}

		public Builder hasAttribute(String name) {
			hasAttribute(name, null);
			return this;
		}

		public Builder hasHostName(String host) {
			hasAttribute("hostname", host);
			return this;
		}

		public Builder reportAttribute(String attribute) {
			attributesToReport.add(attribute);
			return this;
		}

		public Builder reportHostName() {
			reportAttribute("hostname");
			return this;
		}

		public Builder reportAgentName() {
			reportAttribute("agent");
			return this;
		}
		
		public Builder findAgents() {
			inLayer("APM_INFRASTRUCTURE");
			hasAttribute("Type", "AGENT");
			hasAttribute("agentIsConnected", "true");
			reportAgentName();
			return this;
		}
		
		public Builder findAgentWithName(String agentName) {
			inLayer("APM_INFRASTRUCTURE");
			hasAttribute("Type", "AGENT");
			hasAttribute("agent", agentName);
			hasAttribute("agentIsConnected", "true");
			return this;
		}
		
		public Builder ofAgentType(AgentType agentType) {
			inLayer("APM_INFRASTRUCTURE");
			hasAttribute("agentType", agentType.name());
			return this;
		}

		public Builder findHosts() {
			inLayer("INFRASTRUCTURE");
			hasAttribute("Type", "HOST");
			return this;
		}

		public Builder ofHostType(HostType hostType) {
			inLayer("INFRASTRUCTURE");
			hasAttribute("hostType", hostType.name());
			return this;
		}

		public MonitoringResourceQuery build() {
			return new MonitoringResourceQuery(this);
		}
	}

}
