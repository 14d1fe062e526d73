/*
 * Sends one TAS graph query over HTTP and returns the attribute bags of the matching vertices. The
 * constructor does all the preparation: it builds the endpoint from the tenant's agent-manager URL
 * and tenant id, sets the bearer-token headers, and has Gson serialize the nested TasQuery,
 * TasFilter and TasExpression objects into a JSON body. execute only posts that fixed body and
 * parses the reply through TasGraphDeserializer. An instance can therefore be run repeatedly and
 * always asks the same question.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.TenantInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Queries the TAS graph for vertices in a layer that match a set of attributes.
 */
public class TasGraphQuery {
	private static final Logger logger = LoggerFactory.getLogger(TasGraphQuery.class);
	/**
	 * Filled with the agent-manager URL and the tenant id, giving
	 * <url>/<tenantId>/tas/graph/query.
	 */
	private static final String CONTAINER_QUERY_URL_UNFORMATTED = "%s/%s/tas/graph/query";
	private static final String ATTRIBUTE_SERIALIZE_UNFORMATTED = "%s:%s";
	private static final String ATTRIBUTE_CONCAT_TOKEN = " AND ";

	private String authToken;
	private String graphUrl;
	private final Gson gson;
	/**
	 * The deserializer is registered under this type token, so fromJson with it routes through
	 * TasGraphDeserializer.
	 */
	private static Type responseType = new TypeToken<List<Map<String, String>>>() {
	}.getType();
	private final RestTemplate restTemplate;
	private MultiValueMap<String, String> headers;
	private String body;

	/**
	 * Contructor.
	 * 
	 * @param tenant         SaaS instance.
	 * @param restTemplate   REST API client.
	 * @param layer          containing the desired monitoring resource
	 * @param attrbuteName
	 * @param attrbuteValue
	 */
	TasGraphQuery(TenantInfo tenant, RestTemplate restTemplate, String layer, String attrbuteName,
			String attrbuteValue) {
		// Wraps the single name and value in an immutable one-entry map and delegates.
		this(tenant, restTemplate, layer, Collections.singletonMap(attrbuteName, attrbuteValue));
	}

	/**
	 * Contructor.
	 * 
	 * @param tenant            SaaS instance.
	 * @param restTemplate      REST API client.
	 * @param layer             containing the desired monitoring resource
	 * @param attributesToMatch attribute names and values the vertices must have
	 */
	TasGraphQuery(TenantInfo tenant, RestTemplate restTemplate, String layer, Map<String, String> attributesToMatch) {
		this.restTemplate = restTemplate;
		this.authToken = "Bearer " + tenant.getPublicApiToken();
		this.graphUrl = String.format(CONTAINER_QUERY_URL_UNFORMATTED, tenant.getAgentManagerUrl(),
				tenant.getTenantId());
		// Setup Gson serialization and parsing
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(responseType, new TasGraphDeserializer());
		gson = gsonBuilder.create();
		headers = new LinkedMultiValueMap<String, String>();
		headers.add("Content-Type", "application/json");
		headers.add("Authorization", this.authToken);
		headers.add("Connection", "close");
		TasQuery query = new TasQuery();
		// The universe restricts the search to vertices whose source cluster attribute holds the
		// one fixed value.
		query.universe = new TasFilter(TasFilter.OP_ATTRIBUTE).addExpression(new TasExpression("Source cluster",
				new String[] { "Enterprise Team Center" }));
		TasFilter attributeFilter =  new TasFilter(TasFilter.OP_ATTRIBUTE);
		// Each match entry becomes its own expression with a one-element value array; all of these
		// expressions share one ATTRIBUTE filter.
		for(Map.Entry<String,String> e : attributesToMatch.entrySet()) {
			attributeFilter.addExpression(new TasExpression(e.getKey(), new String[] { e.getValue() }));
		}
		// The resulting filter is TAKE_VERTICES over an AND of the LAYER filter and the attribute
		// filter. For findHosts the AND's inputs are {op LAYER, value INFRASTRUCTURE} and {op
		// ATTRIBUTE, expressions [{name Type, values [HOST]}]}.
		query.filter = new TasTransformingFilter(TasFilter.OP_TAKE_VERTICES,
				new TasAggregateFilter(TasFilter.OP_AND)
						.addInput(new TasFilter(TasFilter.OP_LAYER, layer))
						.addInput(attributeFilter));
		// Gson leaves null fields out by default, so filters that only set op serialize without
		// value or expressions keys.
		body = gson.toJson(query);
	}

	/**
	 * Execute the TAS GQL graph query.
	 * 
	 * @return The query result, if present.
	 */
	public Optional<List<Map<String, String>>> execute() {
		logger.debug("DXAPM TAS graph query to {}", graphUrl);
		logger.debug("DXAPM TAS graph query: {} ", body);
		HttpEntity<String> entity = new HttpEntity<String>(body, headers);
		try {
			ResponseEntity<String> response = restTemplate.exchange(graphUrl, HttpMethod.POST, entity, String.class);
			logger.debug("DXAPM TAS graph query response : {}", response.getBody());
			List<Map<String, String>> attributeBags = gson.fromJson(response.getBody(), responseType);
			// An empty vertex list is reported the same way as a failure, as Optional.empty.
			return attributeBags.isEmpty() ? Optional.empty() : Optional.of(attributeBags);
		} catch (Exception e) {
			logger.error("DXAPM TAS graph query failed: " + e.getMessage());
			logger.debug(e.getMessage(), e);
			return Optional.empty();
		}
	}

	/*
	 * This is how the query API expects to receive the query parameters.
	 */
	public static class TasExpression {
		String name;
		String[] values;

		public TasExpression(String name, String[] values) {
			this.name = name;
			this.values = values;
		}
	}

	public static class TasAggregateFilter extends TasFilter {
		List<TasFilter> input = new LinkedList<>();

		public TasAggregateFilter(String op) {
			super(op);
		}

		public TasAggregateFilter addInput(TasFilter input) {
			this.input.add(input);
			return this;
		}
	}

	public static class TasTransformingFilter extends TasFilter {
		TasFilter input;

		public TasTransformingFilter(String op, TasFilter input) {
			super(op);
			this.input = input;
		}
	}

	public static class TasFilter {
		public static final String OP_ATTRIBUTE = "ATTRIBUTE";
		public static final String OP_TAKE_VERTICES = "TAKE_VERTICES";
		public static final String OP_AND = "AND";
		public static final String OP_LAYER = "LAYER";

		String op;
		String value;
		List<TasExpression> expressions;

		public TasFilter(String op) {
			this.op = op;
		}

		public TasFilter(String op, String value) {
			this.op = op;
			this.value = value;
		}

		public TasFilter(String op, List<TasExpression> expressions) {
			this.op = op;
			this.expressions = expressions;
		}

		public TasFilter addExpression(TasExpression expression) {
			// The list is created on first use, so a filter built with only an op has no
			// expressions field at all.
			if (this.expressions == null) {
				this.expressions = new LinkedList<>();
			}
			this.expressions.add(expression);
			return this;
		}
	}

	public static class TasQuery {
		TasFilter filter;
		TasFilter universe;
	}

}
