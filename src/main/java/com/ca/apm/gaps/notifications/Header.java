/*
 * A plain serializable bean holding the tenant, product, document type, version and unique-id
 * fields of an ingestion document header, filled in one step by the static factory of.
 */
package com.ca.apm.gaps.notifications;

import java.io.Serializable;

/**
 * Defines the document header for the DXAPM elastic store event ingestion.
 */
public class Header implements Serializable {

	/**
	 * Fields and accessors use snake case names such as tenant_id, so both field-based and
	 * getter-based JSON mapping produce those key names.
	 */
	public String tenant_id;
	public String product_id;
	public String doc_type_id;
	public String doc_type_version;
	public String unique_id;

	public Header() {
	}

	public String getTenant_id() {
		return tenant_id;
	}

	public void setTenant_id(String tenant_id) {
		this.tenant_id = tenant_id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getDoc_type_id() {
		return doc_type_id;
	}

	public void setDoc_type_id(String doc_type_id) {
		this.doc_type_id = doc_type_id;
	}

	public String getDoc_type_version() {
		return doc_type_version;
	}

	public void setDoc_type_version(String doc_type_version) {
		this.doc_type_version = doc_type_version;
	}

	public String getUnique_id() {
		return unique_id;
	}

	public void setUnique_id(String unique_id) {
		this.unique_id = unique_id;
	}

	/**
	 * Arguments map in order to tenant_id, product_id, doc_type_id, doc_type_version and
	 * unique_id; all are plain strings, so swapping two still compiles silently.
	 */
	public static Header of(String tenantId, String productId, String docTypeId, String docTypeVersion, String uniqueId) {
		Header header = new Header();
		header.setTenant_id(tenantId);
		header.setProduct_id(productId);
		header.setDoc_type_id(docTypeId);
		header.setDoc_type_version(docTypeVersion);
		header.setUnique_id(uniqueId);
		return header;
	}

	@Override
	public String toString() {
		return "Header{" +
				"tenant_id='" + tenant_id + '\'' +
				", product_id='" + product_id + '\'' +
				", doc_type_id='" + doc_type_id + '\'' +
				", doc_type_version='" + doc_type_version + '\'' +
				", unique_id='" + unique_id + '\'' +
				'}';
	}
}
