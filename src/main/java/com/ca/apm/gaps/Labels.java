/*
 * Label key names for agent, container, host, runtime and external identifiers, shared as string
 * constants.
 */
package com.ca.apm.gaps;

public class Labels {
  public static final String AGENT_ID = "agentId";
  public static final String AGENT_TYPE = "agentType";
  public static final String CONTAINER_ID = "containerId";
  public static final String HOST_NAME = "hostname";
  public static final String RUNTIME = "runtime";

  public static final String EXTERNAL_ID = "externalId";
}
