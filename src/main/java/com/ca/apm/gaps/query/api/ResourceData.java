/*
 * Holds one resource's attributes as a string map keyed by lower-case names, with typed accessors
 * for host name, external id and agent. Writes and lookups both lowercase the key, so callers may
 * use any case.
 */
package com.ca.apm.gaps.query.api;

import java.util.Map;
import java.util.Optional;

/**
 * Encapsulates results of the ResourceQuery.
 */
public class ResourceData {

	private final Map<String, String> attributes;

	/**
	 * The map is kept as given, not copied, so attribute additions are also seen by whoever passed
	 * it in.
	 */
	ResourceData(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Adds multiple attributes
	 * 
	 * @param attributes
	 */
	public void addAllAttributes(Map<String, String> attributes) {
		attributes.forEach((key, value) -> addAttribute(key, value));
	}

	/**
	 * Adds a single attribute
	 * 
	 * @param key   attribute name (stored in lower case)
	 * @param value attribute value
	 */
	public void addAttribute(String key, String value) {
		attributes.put(key.toLowerCase(), value);
	}

	/**
	 * @return the host name, if available
	 */
	public Optional<String> getHostName() {
		return getAttributeValue("hostname");
	}

	/**
	 * @return the external id, if available
	 */
	public Optional<String> getExternalId() {
		return getAttributeValue("externalId");
	}

	/**
	 * @return the host name, recoded in simple form (without '.' or domain name).
	 */
	public Optional<String> getSimpleHostName() {
		// Only the text before the first dot is kept, so web01.lab.local gives web01; a name with
		// no dot, or one starting with a dot, is returned unchanged.
		Optional<String> host = getHostName();
		if (host.isPresent()) {
			String name = host.get();
			int index = name.indexOf('.');
			if (index > 0) {
				return Optional.of(name.substring(0, index));
			}
		}
		return host;
	}

	/**
	 * @return the agent name, if available
	 */
	public Optional<String> getAgentId() {
		return getAttributeValue("agent");
	}

	/**
	 * @return the attribute value for the specified name. Returns empty if no such name exists. (Case INsensitive)
	 */
	public Optional<String> getAttributeValue(String attribute) {
		return Optional.ofNullable(attributes.get(attribute.toLowerCase()));
	}

	@Override
	public String toString() {
		return "ResourceData [attributes=" + attributes + "]";
	}

	@Override
	public int hashCode() {
		// Equality and hash depend only on the attribute map, so two results with the same
		// attributes compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceData other = (ResourceData) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		return true;
	}

}
