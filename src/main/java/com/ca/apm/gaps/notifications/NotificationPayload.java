package com.ca.apm.gaps.notifications;

import java.io.Serializable;
import java.util.List;

/**
 * Defines the payload of documents sent to the DXAPM elastic store event ingestion.
 */
public class NotificationPayload implements Serializable {

	public List<Document> documents;

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}
}
