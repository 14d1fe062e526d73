package com.ca.apm.gaps.dao;

import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Add and read APIs for accessing monitoring targets.
 */
public interface MonitoringTargetDao {
    void saveTarget(String tenantId, MonitoringTarget target);

    Optional<MonitoringTarget> findRootTarget(String tenantId, String id);

    /**
     * Returns collection of targets which have the given label.
     * 
     * @param tenantId
     *            which has the target.
     * @param label
     *            label to lookup.
     * @return collection of targets which have the given label.
     */
    Optional<Collection<MonitoringTarget>> findRootTargetOfLabel(String tenantId, Label label);

    List<MonitoringTarget> getAllRootTargetsOfTenant(String tenantId);

    boolean existsTarget(String tenantId, String id);

}
