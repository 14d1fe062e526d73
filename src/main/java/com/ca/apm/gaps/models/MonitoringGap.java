/*
 * Holds a monitoring target with the bundles it lacks and child gaps for its sub-targets, forming
 * a tree. Lists are stored as passed, and the getters return those same list objects.
 */
package com.ca.apm.gaps.models;

import com.ca.apm.gaps.api.MonitoringTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitoring gap!
 *
 */
public class MonitoringGap {

    final MonitoringTarget target;
    final List<MonitoringBundle> missingBundles;
    final List<MonitoringGap> childGaps;

    public MonitoringGap(MonitoringTarget target, List<MonitoringBundle> bundles) {
        // Supplies a new empty ArrayList, so a gap without children still returns a non-null,
        // mutable child list.
        this(target, bundles, new ArrayList<>());
    }

    public MonitoringGap(MonitoringTarget target, List<MonitoringBundle> bundles, List<MonitoringGap> childTargets) {
        this.target = target;
        this.missingBundles = bundles;
        this.childGaps = childTargets;
    }

    public MonitoringTarget getTarget() {
        return target;
    }

    public List<MonitoringBundle> getMissingBundles() {
        return missingBundles;
    }

    public List<MonitoringGap> getChildMonitoringGaps() {
        return childGaps;
    }
}
