package com.ca.apm.gaps.query.api;

public class Attributes {

    // host/infra agent attributes
    public static final String HOSTNAME = "hostname";

    // all agent attributes
    public static final String AGENT = "agent";
    public static final String AGENT_TYPE = "agentType";
    public static final String AGENT_CONNECTED = "agentIsConnected";
    public static final String CONTAINER_ID = "containerId";
    public static final String CONTAINER_ID_METRIC = "Host:Container ID"; // common for host/infra and java/dotnet agent

    // java /dotnet agent K8S attributes
    public static final String K8S_CONTAINER_STATE = "k8s_container_state";
    public static final String K8S_CONTAINER_ID = "k8s_pod_container_id";
    public static final String EXTERNAL_ID = "externalId";
}
