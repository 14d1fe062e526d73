/*
 * A host target named by its host name, with a target id such as host_h1.
 */
package com.ca.apm.gaps.api;

public class Host extends BasicMonitoringTarget {
    private final String hostName;

    public Host(String hostName) {
        super(hostName, MonitoringTargetType.HOST);
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
