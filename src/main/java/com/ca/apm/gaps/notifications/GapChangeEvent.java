/*
 * Carries a tenant id, the affected target and labels indexed by key. Publishers read agentId,
 * containerId and hostname through getLabel, which returns an empty Optional for a missing key.
 */
package com.ca.apm.gaps.notifications;

import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents event related to monitoring gap change.
 *
 */
public class GapChangeEvent {

    private String tenantId;
    private MonitoringTarget target;
    private Map<String, Label> labels;

    public GapChangeEvent(String tenantId, MonitoringTarget target, Set<Label> labels) {
        this.tenantId = tenantId;
        this.target = target;
        this.labels = new HashMap<>();
        // Labels are indexed by getKey; if two share a key, the one iterated last wins, and the
        // passed set itself is not kept.
        labels.forEach(label -> this.labels.put(label.getKey(), label));
    }

    public String getTenantId() {
        return tenantId;
    }

    public MonitoringTarget getTarget() {
        return target;
    }

    public Optional<Label> getLabel(String key) {
        return Optional.ofNullable(labels.get(key));
    }

    public boolean containsLabel(String key) {
        return this.labels.containsKey(key);
    }

    @Override
    public String toString() {
        return "GapChangeEvent [tenantId=" + tenantId + ", targetId=" + target.getId() + ", labels=" + labels + "]";
    }

}
