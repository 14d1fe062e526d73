/*
 * Posts a metric query for a tenant and returns, for each agent id, the latest value of each
 * matching metric path. Every constructor funnels into the QueryData one, which serializes the
 * query to JSON once, so each execute call sends the same body. The response is parsed through
 * AgentMetricDeserializer by means of the Gson instance built here.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.TenantInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class MetricQuery {

    private static final Logger logger = LoggerFactory.getLogger(MetricQuery.class);

    private static final String CONTAINER_QUERY_URL_UNFORMATTED = "%s/metrics/queryMetric";

    private String authToken;
    private String metricQueryUrl;

    private final Gson gson;

    // map<agentId,Map<String,String>> :: {"agentId": {metricPath: metricValue, metricPath: metricValue, ...}}
    private static Type collectionType = new TypeToken<Map<String, Map<String, String>>>() {
    }.getType();

    private final RestTemplate restTemplate;
    private MultiValueMap<String, String> headers;

    private final String queryData;

    public MetricQuery(RestTemplate restTemplate, TenantInfo tenant, String metricName) {
        // Only a metric name goes into this query; no agent name is added.
        this(restTemplate, tenant, new QueryData.Builder().addMetricName(metricName).build());
    }

    public MetricQuery(RestTemplate restTemplate, TenantInfo tenant, String agentName, String metricName) {
        this(restTemplate, tenant, agentName, Arrays.asList(metricName));
    }

    public MetricQuery(RestTemplate restTemplate, TenantInfo tenant, String agentName, List<String> agentMetrics) {
        this(restTemplate, tenant, new QueryData.Builder().addAgentName(agentName).addMetricNames(agentMetrics).build());
    }

    public MetricQuery(RestTemplate restTemplate, TenantInfo tenant, QueryData query) {

        this.restTemplate = restTemplate;

        this.metricQueryUrl = String.format(CONTAINER_QUERY_URL_UNFORMATTED, tenant.getAgentManagerUrl());
        this.authToken = "Bearer " + tenant.getPublicApiToken();

        // onboard attribute deserializer for gson
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Binds the adapter to the exact Map<String, Map<String,String>> token that execute passes
        // to fromJson; other types keep Gson's defaults.
        gsonBuilder.registerTypeAdapter(collectionType, new AgentMetricDeserializer());
        gson = gsonBuilder.create();

        // The query is serialized here rather than on each call, so changes made to the QueryData
        // object afterwards are not sent.
        queryData = gson.toJson(query);

        headers = new LinkedMultiValueMap<>();
        headers.add("Content-Type", "application/json;charset=UTF-8");
        headers.add("Authorization", authToken);
        headers.add("Connection", "close");

    }

    public Optional<Map<String, Map<String, String>>> execute() {

        try {
            logger.debug("Metric query payload: {}", queryData);
            HttpEntity<String> entity = new HttpEntity<>(queryData, headers);

            ResponseEntity<String> response = this.restTemplate.postForEntity(metricQueryUrl, entity, String.class);
            logger.debug("Metric query response : {}", response.getBody());
            Map<String, Map<String, String>> attributeBags = gson.fromJson(response.getBody(), collectionType);

            // An empty map and any failure end in Optional.empty. That includes a null body or a
            // JSON null, which the adapter turns into null, so isEmpty throws and the catch below
            // takes over.
            return attributeBags.isEmpty() ? Optional.empty() : Optional.of(attributeBags);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a caller sees no difference between having no
            // data and a failed request.
            logger.error("DXAPM Metric query failed: " + e.getMessage());
            logger.debug(e.getMessage(), e);
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        // Shows the serialized payload, which is exactly what gets posted.
        return "MetricQuery [queryData=" + queryData + "]";
    }


}
