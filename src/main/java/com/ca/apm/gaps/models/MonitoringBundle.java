/*
 * A plain catalogue bean filled through its setters. Only id, name and monitors have getters.
 */
package com.ca.apm.gaps.models;

import com.ca.apm.gaps.api.Label;

/**
 * A monitoring bundle of the catalogue: it applies to a target carrying all the labels of its monitors.
 */
public class MonitoringBundle {

    private String id;
    private String name;
    private String description;
    private String version;
    private String[] docUrls;
    /**
     * getMonitors returns this array itself, so writing to the returned array changes the bundle.
     */
    private Label[] monitors;
    private Label[] labels;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDocUrls(String[] docUrls) {
        this.docUrls = docUrls;
    }

    public Label[] getMonitors() {
        return monitors;
    }

    public void setMonitors(Label[] monitors) {
        this.monitors = monitors;
    }

    public void setLabels(Label[] labels) {
        this.labels = labels;
    }
}
