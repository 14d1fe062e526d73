/*
 * A target node that holds its type, its own monitors and its child targets as mutable lists, so
 * targets nest into a tree. Equality and hashing run through the whole subtree.
 */
package com.ca.apm.gaps.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BasicMonitoringTarget extends LabeledItem implements MonitoringTarget {
    private MonitoringTargetType type;
    /**
     * getMyMonitors returns this list itself, so callers add monitors to it in place.
     */
    private List<Monitor> monitors = new ArrayList<>();
    private List<MonitoringTarget> childTargets = new ArrayList<>();

    public BasicMonitoringTarget() {
    }

    /** A target whose id is the lower-case type name and the name: e.g. host_web01. */
    public BasicMonitoringTarget(String name, MonitoringTargetType type) {
        setId(Utils.createId(type, name));
        setName(name);
        this.type = type;
    }

    @Override
    public MonitoringTargetType getType() {
        return type;
    }

    public void setType(MonitoringTargetType type) {
        this.type = type;
    }

    @Override
    public List<Monitor> getMyMonitors() {
        return monitors;
    }

    @Override
    public List<MonitoringTarget> getChildTargets() {
        return childTargets;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, monitors, childTargets);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        BasicMonitoringTarget other = (BasicMonitoringTarget) obj;
        // The lists compare element by element in order, so the same children in another order
        // make two targets unequal. The cast cannot fail because super.equals checks the exact
        // class.
        return type == other.type && monitors.equals(other.monitors) && childTargets.equals(other.childTargets);
    }
}
