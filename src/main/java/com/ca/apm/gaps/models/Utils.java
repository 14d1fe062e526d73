/*
 * Splits target ids: the root is the text before the first colon, and the type name is the root's
 * text before its first underscore, so "X_1:a" gives "X_1" and "X".
 */
package com.ca.apm.gaps.models;

import com.ca.apm.gaps.api.MonitoringTarget;

public class Utils {

    private static final String RESOURCE_TOKENIZER = ":";
    private static final String RESOURCE_TYPE_TOKENIZER = "_";

    public static String getRootTargetId(String targetId) {
        return targetId.split(RESOURCE_TOKENIZER)[0];
    }

    public static String getTargetTypeName(String targetId) {
        return getRootTargetId(targetId).split(RESOURCE_TYPE_TOKENIZER)[0];
    }

    /**
     * valueOf needs an exact constant name, so an unknown type name throws
     * IllegalArgumentException.
     */
    public static MonitoringTarget.MonitoringTargetType getTargetType(String targetId) {
        return MonitoringTarget.MonitoringTargetType.valueOf(getTargetTypeName(targetId));
    }
}
