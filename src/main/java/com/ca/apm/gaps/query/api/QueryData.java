/*
 * Builds a fixed description of a metric query: which agents and which metrics to read, over what
 * time range and with what result limit. The Builder collects names or regular expressions, and
 * the private constructor turns them into nested specifier objects whose op fields carry codes
 * such as EXACT, REGEX and SPEC. Agent selection and metric selection are decided independently,
 * each preferring exact names over a pattern.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build JSON query strings suitable for passing to the agent-manager REST API. Not intended for direct
 * use by Gaps service.
 */
public class QueryData {

	// Identifies the agent and metric names, either by exact name or by regular expression
	private QuerySpecifier querySpecifier;

	private QueryRange queryRange;
	private int clampSize;

	private QueryData(Builder builder) {

		// Any added agent name switches to exact matching and the agent regex is then ignored;
		// with no names the default pattern .* selects every agent.
		Specifier agentSpecifier = !builder.agentNames.isEmpty()
				? new ExactNameSpecifier(builder.agentNames.toArray(new String[0]))
				: new RegexPatternSpecifier(builder.agentRegex);

		Specifier metricSpecifier = !builder.metricNames.isEmpty()
				? new ExactNameSpecifier(builder.metricNames.toArray(new String[0]))
		: new RegexPatternSpecifier(builder.metricRegex);

		querySpecifier = new QuerySpecifier(agentSpecifier, metricSpecifier);
		// Only the end time comes from the builder; range size and frequency always take the
		// defaults of 30 and 15.
		queryRange = new QueryRange(builder.endTime);
		clampSize = builder.clampSize;
	}
	
	private abstract class Specifier {
		protected String op;
	}

	// Use this when defining query node for exact match query
	@SuppressWarnings("unused")
	private class ExactNameSpecifier extends Specifier {
		private String[] names;

		ExactNameSpecifier(String[] names) {
			super.op = "EXACT";
			this.names = names;
		}
	}

	// Use this when defining query node for regex match query
	@SuppressWarnings("unused")
	private class RegexPatternSpecifier extends Specifier {
		private String pattern;

		RegexPatternSpecifier(String pattern) {
			super.op = "REGEX";
			this.pattern = pattern;
		}
	}

	@SuppressWarnings("unused")
	private class QuerySpecifier {
		private String op;

		private Specifier sourceNameSpecifier;
		private Specifier attributeNameSpecifier;

		QuerySpecifier(Specifier sourceNameSpecifier, Specifier attributeNameSpecifier) {
			this.op = "SPEC";
			this.sourceNameSpecifier = sourceNameSpecifier;
			this.attributeNameSpecifier = attributeNameSpecifier;
		}
	}

	// This class is tied to the internal usage of the agent-manager REST API currently
	@SuppressWarnings("unused")
	private class QueryRange {
		private long endTime;
		private long rangeSize;
		private long frequency;

		public QueryRange(long endTime) {
			// Default range size of 30 with a frequency of 15
			this(endTime, 30, 15);
		}

		public QueryRange(long endTime, long rangeSize, long frequency) {
			this.endTime = endTime;
			this.rangeSize = rangeSize;
			this.frequency = frequency;
		}
	}

	public static class Builder {
		/**
		 * The regex defaults only take effect when the matching name list is left empty.
		 */
		private String agentRegex = ".*";
		private List<String> agentNames;
		private String metricRegex = ".*"; // pattern to use when searching for necessary metrics
		private List<String> metricNames;
		private int clampSize = 10000;
		/**
		 * End time is in whole seconds, taken when the builder is created rather than when build
		 * is called.
		 */
		private long endTime = System.currentTimeMillis() / 1000L;

		public Builder() {
			this.agentNames = new ArrayList<>();
			this.metricNames = new ArrayList<>();
		}

		public Builder setAgentRegex(String agentRegex) {
			this.agentRegex = agentRegex;
			return this;
		}

		public Builder addAgentName(String agentName) {
			// Names are prefixed with SuperDomain| unless they already start with it, so
			// host|process|agent becomes SuperDomain|host|process|agent and an already prefixed
			// name is not doubled.
			agentName = agentName.startsWith(Constants.DOMAIN_PREFIX) ? agentName : Constants.DOMAIN_PREFIX + agentName;
			this.agentNames.add(agentName);
			return this;
		}

		// Use metric regex only if unable to specify specific metrics by name
		public Builder setMetricRegex(String metricRegex) {
			this.metricRegex = metricRegex;
			return this;
		}

		// Use this to specify a metric by name
		public Builder addMetricName(String name) {
			this.metricNames.add(name);
			return this;
		}

		// Use this to specify a list of metrics by name
		public Builder addMetricNames(List<String> names) {
			// Names are appended, so duplicates from repeated calls are kept.
			this.metricNames.addAll(names);
			return this;
		}

		/**
		 * Sets the clamp size of the query.
		 * @param value the clamp size
		 * @return this builder
		 */
		public Builder setClampSize(int value) {
			this.clampSize = value;
			return this;
		}

		public Builder setEndTime(long value) {
			this.endTime = value;
			return this;
		}

		public QueryData build() {
			return new QueryData(this);
		}
	}

}
