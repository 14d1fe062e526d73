/*
 * Immutable value that pairs an agent name with a metric path, with null-safe equality over both
 * fields so it can serve as a map key or set element; of is a shorthand for the constructor.
 */
package com.ca.apm.gaps.query.api;

public class AgentMetric {

    protected final String agentName;
    protected final String metricPath;

    public AgentMetric(String agentName, String metricPath) {
        super();
        this.agentName = agentName;
        this.metricPath = metricPath;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getMetricPath() {
        return metricPath;
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination: with both fields null the result is 31 * (31 * 1 + 0) + 0
        // = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((agentName == null) ? 0 : agentName.hashCode());
        result = prime * result
                + ((metricPath == null) ? 0 : metricPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // AgentMetric, even with the same fields.
        if (getClass() != obj.getClass())
            return false;
        AgentMetric other = (AgentMetric) obj;
        if (agentName == null) {
            if (other.agentName != null)
                return false;
        } else if (!agentName.equals(other.agentName))
            return false;
        if (metricPath == null) {
            if (other.metricPath != null)
                return false;
        } else if (!metricPath.equals(other.metricPath))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AgentMetric [agentName=" + agentName + ", metricPath=" + metricPath + "]";
    }

    public static AgentMetric of(String agentName, String metricPath) {
        return new AgentMetric(agentName, metricPath);
    }
}
