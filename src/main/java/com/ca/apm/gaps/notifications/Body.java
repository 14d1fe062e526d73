/*
 * A serializable bean of public fields, each with a setter, that a Document lists in its body.
 * ApmBackEndTest reads the sent JSON by these field names, for example body[0].agentId and
 * body[0].hostName, so renaming a field changes the payload. Setters such as setEvent_unique_id
 * follow the snake_case field names exactly.
 */
package com.ca.apm.gaps.notifications;

import java.io.Serializable;
import java.util.List;

/**
 * Defines one gap notification of a document body for the DXAPM elastic store event ingestion.
 */
public class Body implements Serializable {

	public String agentId;
	public String hostName;
	public String containerId;
	public String externalId;
	/**
	 * ApmBackEndTest expects "List of missing bundles: [Host Monitor]" when a target lacks only
	 * the host monitor bundle.
	 */
	public String message;
	public List<String> gaps;
	public String event_unique_id;
	public String product;
	public String product_version;
	public String startTime;
	public String timestamp;

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setGaps(List<String> gaps) {
		this.gaps = gaps;
	}

	public void setEvent_unique_id(String event_unique_id) {
		this.event_unique_id = event_unique_id;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setProduct_version(String product_version) {
		this.product_version = product_version;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Every field is printed, with strings in single quotes and gaps in the list's own format.
		// A null string field shows as 'null'.
		return "Body{" +
				"agentId='" + agentId + '\'' +
				", hostName='" + hostName + '\'' +
				", containerId='" + containerId + '\'' +
				", externalId='" + externalId + '\'' +
				", message='" + message + '\'' +
				", gaps=" + gaps +
				", event_unique_id='" + event_unique_id + '\'' +
				", product='" + product + '\'' +
				", product_version='" + product_version + '\'' +
				", startTime='" + startTime + '\'' +
				", timestamp='" + timestamp + '\'' +
				'}';
	}
}
