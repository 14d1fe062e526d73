package com.ca.apm.gaps.api;

import java.util.List;
import java.util.Optional;

/**
 * A host, container or process that can be monitored, with its monitors and its child targets.
 */
public interface MonitoringTarget {

    enum MonitoringTargetType {
        HOST, CONTAINER, PROCESS, NONE
    }

    String getId();

    String getName();

    MonitoringTargetType getType();

    String getParentId();

    List<Label> getLabels();

    Optional<Label> getLabelWithKey(String key);

    List<Monitor> getMyMonitors();

    List<MonitoringTarget> getChildTargets();
}
