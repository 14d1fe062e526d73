package com.ca.apm.gaps.api;

public class Utils {

    private static final String ID_SEPARATOR = "_";

    /** Id made of the prefix and the id: e.g. monitor_agent1. */
    public static String createId(String prefix, String id) {
        return prefix + ID_SEPARATOR + id;
    }

    /** Id prefixed by the lower-case type name: e.g. host_web01. */
    public static String createId(MonitoringTarget.MonitoringTargetType type, String id) {
        return createId(type.name().toLowerCase(), id);
    }
}
