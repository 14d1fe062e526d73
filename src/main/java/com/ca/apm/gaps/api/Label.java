package com.ca.apm.gaps.api;

/**
 * A key/value pair describing a monitoring target or a monitor.
 */
public interface Label {
    String getKey();

    String getValue();
}
