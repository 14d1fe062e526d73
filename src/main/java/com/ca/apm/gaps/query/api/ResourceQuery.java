/*
 * Common contract for resource lookups that return an optional list of ResourceData results from a
 * single execute call.
 */
package com.ca.apm.gaps.query.api;

import java.util.List;
import java.util.Optional;

/**
 * Defines one of several possible TAS queries. The queries are used by the monitoring service to find resources of
 * interest, such as hosts and agents. Implementations of ResourceQuery must generate TAS query filter criteria.
 */
public interface ResourceQuery {
	Optional<List<ResourceData>> execute();
}
