/*
 * Turns a batch of gap change events into one JSON PUT that sets a gaps custom attribute on agent
 * vertices. publish hands the events to the convertor. For each event, the convertor looks up the
 * agent by its agentId label, reads the vertex id from the agent's id attribute, and fetches the
 * agent's current gap bundle names from the shared controller. Each agent found yields one vertex
 * object, and if none are found nothing is sent. The REST client, Gson and gaps controller all
 * come from the GapEventStore passed in.
 */
package com.ca.apm.gaps.notifications;

import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.query.api.MonitoringResourceQuery;
import com.ca.apm.gaps.query.api.ResourceData;
import com.ca.apm.gaps.query.api.ResourceQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Publishes monitoring gaps data to ATC Vertex.
 *
 */
class AtcVertexGapsPublisher implements Publisher {

    private final GapEventStore gapEventStore;
    protected Logger logger = LoggerFactory.getLogger(AtcVertexGapsPublisher.class);
    /**
     * Filled with the agent manager URL and the tenant id, so base B and tenant T give
     * B/T/tas/vertex/custom.
     */
    private static final String VERTEX_URL_UNFORMATTED = "%s/%s/tas/vertex/custom";
    protected static final String AGENT_VERTEX_GAPS_ATTRIBUTE = "MonitoringGaps";
    protected static final String AGENT_VERTEX_ID_ATTRIBUTE = "id";

    protected final TenantInfo tenant;
    protected final String vertexUrl;
    protected final MultiValueMap<String, String> headers;
    protected final EventsToPayloadConvertor<?> eventsToPayloadConvertor;


    public AtcVertexGapsPublisher(GapEventStore gapEventStore, TenantInfo tenant) {
        this(gapEventStore, tenant, String.format(VERTEX_URL_UNFORMATTED, tenant.getAgentManagerUrl(), tenant.getTenantId()));
    }

    public AtcVertexGapsPublisher(GapEventStore gapEventStore, TenantInfo tenant, String vertexUrl) {
        this.gapEventStore = gapEventStore;
        this.tenant = tenant;
        this.vertexUrl = vertexUrl;

        // Built once and reused for every request; the bearer value is the tenant's public API
        // token.
        headers = new LinkedMultiValueMap<>();
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + tenant.getPublicApiToken());
        headers.add(HttpHeaders.CONNECTION, "close");

        // custom attributes could be set as arrays or strings
        boolean setGapsAsArray = true;
        // The list convertor passes the gap names through unchanged, so Gson writes them as a JSON
        // array.
        eventsToPayloadConvertor = setGapsAsArray ? new EventsToPayloadConvertor<List<String>>() {
            @Override
            public List<String> toValue(List<String> gaps) {
                return gaps;
            }
        } : new EventsToPayloadConvertor<String>() {

            @Override
            public String toValue(List<String> gaps) {
                return toSimpleListString(gaps);
            }

            private <E> String toSimpleListString(List<E> list) {
                Iterator<E> it = list.iterator();
                if (!it.hasNext())
                    return "[]";

                StringBuilder sb = new StringBuilder();
                for (;;) {
                    E e = it.next();
                    sb.append(e == list ? "(this Collection)" : e);
                    if (!it.hasNext())
                        return sb.toString();
                    sb.append(',').append(' ');
                }
            }
        };

        // Only header names are logged, which keeps the token value out of the debug log.
        logger.debug("http headers: {}", headers.keySet());
        logger.debug("atc vertex url: {}", vertexUrl);
    }

    @Override
    public void publish(List<GapChangeEvent> events) {
        // An empty Optional, returned when no event maps to a vertex, skips the request entirely.
        eventsToPayloadConvertor.createPayload(events).ifPresent(this::sendNotifications);
    }

    protected void sendNotifications(String jsonPayload) {
        logger.debug("Making request to {} for DXAPM atc agent vertex with payload {}", vertexUrl, jsonPayload);
        try {
            HttpEntity<String> entity = new HttpEntity<String>(jsonPayload, headers);
            // Exceptions from the PUT are logged and swallowed, so they never reach the caller of
            // publish; on return only the status code is logged.
            ResponseEntity<String> response = gapEventStore.restTemplate.exchange(vertexUrl, HttpMethod.PUT,
                    entity, String.class);
            logger.debug(response.getStatusCode().toString());
        } catch (Exception e) {
            logger.error("DXAPM APM Vertex request failed: " + e.getMessage());
            logger.debug(e.getMessage(), e);
        }
    }

    protected Optional<ResourceData> getAgentData(TenantInfo tenant, String agentName) {
        MonitoringResourceQuery.Builder queryBuilder = new MonitoringResourceQuery.Builder(tenant, gapEventStore.restTemplate);

        ResourceQuery query = queryBuilder.findAgentWithName(agentName).build();
        Optional<List<ResourceData>> agents = query.execute();

        // Uses the first match when the name query returns several agents; an absent or empty
        // result gives an empty Optional.
        return agents.isPresent() && !agents.get().isEmpty() ? Optional.of(agents.get().get(0)) : Optional.empty();
    }

    /**
     * Abstract so the attribute value type T can vary; subclasses only decide how the list of gap
     * names becomes T, while the agent lookup and JSON assembly are shared here.
     */
    protected abstract class EventsToPayloadConvertor<T> {
        public abstract T toValue(List<String> gaps);

        public Optional<String> createPayload(List<GapChangeEvent> events) {
            List<VertexWithCustomAttributes<T>> vertices = createVerticesWithGapsAttribute(events);
            // Wraps the vertices under a single "vertices" key, so two found agents give
            // {"vertices":[v1,v2]}.
            return vertices.isEmpty() ? Optional.empty() :
                    Optional.of(gapEventStore.gson.toJson(Collections.singletonMap("vertices", vertices)));
        }

        public List<VertexWithCustomAttributes<T>> createVerticesWithGapsAttribute(List<GapChangeEvent> events) {
            List<VertexWithCustomAttributes<T>> vertices = new ArrayList<>();
            // Events are not merged, so two events for the same agent produce two vertex entries
            // carrying the same gap list.
            for (GapChangeEvent event : events) {
                createVertexWithGapsAttribute(event).ifPresent(v -> vertices.add(v));
            }
            return vertices;
        }

        protected Optional<VertexWithCustomAttributes<T>> createVertexWithGapsAttribute(GapChangeEvent event) {
            // The agentId label must be present, otherwise get() throws; the store only queues
            // events that have it. Its value is used as the agent name in the query.
            String agentId = event.getLabel("agentId").get().getValue();
            Optional<ResourceData> agentInfo = getAgentData(tenant, agentId);
            // Events whose agent is not found, or whose agent has no id attribute, are dropped
            // without logging.
            if (!agentInfo.isPresent() || !agentInfo.get().getAttributeValue(AGENT_VERTEX_ID_ATTRIBUTE).isPresent()) {
                return Optional.empty();
            }

            String agentVertexId = agentInfo.get().getAttributeValue(AGENT_VERTEX_ID_ATTRIBUTE).get();
            // Gaps are read from the controller at publish time, so the attribute shows the
            // agent's gaps as of the flush, not as of the event.
            List<String> gaps = gapEventStore.gapsController.getAgentGapsAsList(event.getTenantId(), agentId, false).stream()
                    .map(bundle -> bundle.getName()).collect(Collectors.toList());

            VertexWithCustomAttributes<T> agentVertex = new VertexWithCustomAttributes<T>(agentVertexId);
            agentVertex.add(AGENT_VERTEX_GAPS_ATTRIBUTE, toValue(gaps));

            return Optional.of(agentVertex);
        }


    }

    /**
     * One vertex in the payload: its id plus a map from attribute name to value; add replaces any
     * value already stored under that name.
     */
    protected class VertexWithCustomAttributes<T> {
        private final String id;
        private final Map<String, T> attributes;

        public VertexWithCustomAttributes(String vertexId) {
           this(vertexId, new HashMap<>());
        }

        public VertexWithCustomAttributes(String vertexId, Map<String, T> attributes) {
            this.id = vertexId;
            this.attributes = attributes;
        }

        public void add(String attributeName, T attributeValue) {
            attributes.put(attributeName, attributeValue);
        }
    }
}
