package com.ca.apm.gaps.notifications;

import java.io.Serializable;
import java.util.List;

/**
 * Defines a document, its header and its body of notifications, for the DXAPM elastic store event ingestion.
 */
public class Document implements Serializable {

	public Header header;
	public List<Body> body;

	public void setHeader(Header header) {
		this.header = header;
	}

	public void setBody(List<Body> body) {
		this.body = body;
	}
}
