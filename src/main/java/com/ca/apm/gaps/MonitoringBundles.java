package com.ca.apm.gaps;

import com.ca.apm.gaps.models.MonitoringBundle;

public enum MonitoringBundles {

  JAVA_AGENT("java agent"), UMA("uma"),

  HOST_MONITOR("host_monitor")

  ;

  /** Identifier of the bundle. */
  String bundleId;

  MonitoringBundles(String bundleId) {
    this.bundleId = bundleId;
  }

  public String getId() {
    return this.bundleId;
  }

  /** Not implemented; always returns null. */
  public MonitoringBundle getBundle() {
    return null;
  }
}
