/*
 * A container target whose name and containerId are both the given id, with a target id such as
 * container_c1.
 */
package com.ca.apm.gaps.api;

public class Container extends BasicMonitoringTarget {
    private final String containerId;

    public Container(String containerId) {
        super(containerId, MonitoringTargetType.CONTAINER);
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }
}
