/*
 * A discovery plugin reports its name and version and returns the targets it finds from discover.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.api.MonitoringTarget;

import java.util.Set;

/**
 * Interface class for the Discoverers
 */
public interface Discoverer<T extends MonitoringTarget> {
    String getName();

    String getVersion();

    Set<T> discover();

}
