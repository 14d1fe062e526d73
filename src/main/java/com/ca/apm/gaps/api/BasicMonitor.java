/*
 * A monitor that adds the id of the bundle it provides to the id, name, parent id and labels of
 * LabeledItem; equality and hashing cover all of them.
 */
package com.ca.apm.gaps.api;

import java.util.Objects;

public class BasicMonitor extends LabeledItem implements Monitor {
    private String bundleId;

    public BasicMonitor() {
    }

    public BasicMonitor(String name) {
        setName(name);
    }

    public BasicMonitor(String id, String name, String bundleId) {
        setId(id);
        setName(name);
        this.bundleId = bundleId;
    }

    @Override
    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), bundleId);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals is false unless obj has exactly this class, so the cast is reached only for
        // a BasicMonitor.
        return super.equals(obj) && Objects.equals(bundleId, ((BasicMonitor) obj).bundleId);
    }
}
