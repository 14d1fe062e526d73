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
	public String message;
	public List<String> gaps;
	public String event_unique_id;
	public String product;
	public String product_version;
	public String startTime;
	public String timestamp;

	public Body() {
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getGaps() {
		return gaps;
	}

	public void setGaps(List<String> gaps) {
		this.gaps = gaps;
	}

	public String getEvent_unique_id() {
		return event_unique_id;
	}

	public void setEvent_unique_id(String event_unique_id) {
		this.event_unique_id = event_unique_id;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProduct_version() {
		return product_version;
	}

	public void setProduct_version(String product_version) {
		this.product_version = product_version;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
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
