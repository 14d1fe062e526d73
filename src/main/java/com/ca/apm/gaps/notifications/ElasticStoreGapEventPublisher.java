/*
 * Sends gap change events to an ingestion endpoint as one document per batch. publish builds a
 * Body for each event, filled with the agent's current gap bundle names from the shared controller
 * plus labels from the event. It then posts all the bodies inside a single Document whose Header
 * is built once per tenant. The URL, the HTTP headers and the document header are fixed at
 * construction from the TenantInfo; the REST client, Gson and controller come from the
 * GapEventStore.
 */
package com.ca.apm.gaps.notifications;

import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.Utils;
import com.ca.apm.gaps.api.Label;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Sends the Gap notifications to APM Elastic store.
 *
 */
class ElasticStoreGapEventPublisher implements Publisher {

    private final GapEventStore gapEventStore;
    private final Logger logger = LoggerFactory.getLogger(ElasticStoreGapEventPublisher.class);
    private static final String GAPS_MESSAGE_UNFORMATTED = "List of missing bundles: %s";
    private static final String HEADER_PRODUCT_ID = "ao";
    private static final String HEADER_DOC_TYPE_ID = "itoa_events_apm_gaps_test";
    private static final String HEADER_DOC_TYPE_VERSION = "1";
    private static final String INGESTION_PATH = "/jarvis/v2/ingestion";
    private static final String INGESTION_URL_PROTOCOL = "https://";
    private static final String PRODUCT_ID = "apm_monitoring_gaps";
    private static final String PRODUCT_VERSION = "1.0";

    private final String ingestionUrl;
    private final Header docHeader;
    private final HttpHeaders headers;

    public ElasticStoreGapEventPublisher(GapEventStore gapEventStore, TenantInfo tenant) {
        this.gapEventStore = gapEventStore;
        ingestionUrl = String.format("%s%s%s", INGESTION_URL_PROTOCOL, Utils.getAPMGatewayFromURL(tenant.getAgentManagerUrl()),
                INGESTION_PATH);
        // The tenant's cohort id fills tenant_id, and unique_id is the path expression
        // $['event_unique_id'], naming the field each Body gets from generateNewEventId.
        docHeader = Header.of(tenant.getCohortId(), HEADER_PRODUCT_ID, HEADER_DOC_TYPE_ID, HEADER_DOC_TYPE_VERSION,
                "$['event_unique_id']");
        headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + tenant.getPublicApiToken());
        // The parts are joined with underscores, giving ao_itoa_events_apm_gaps_test_1.
        headers.set("index_name", String.format("%s_%s_%s",HEADER_PRODUCT_ID,HEADER_DOC_TYPE_ID,HEADER_DOC_TYPE_VERSION));
        headers.add(HttpHeaders.CONNECTION, "close");

        logger.debug("document header: {}", docHeader);
        logger.debug("http headers: {}", headers.keySet());
        logger.debug("elastic store ingestion url: {}", ingestionUrl);
    }

    @Override
    public void publish(List<GapChangeEvent> events) {
    	// Create Notifications
        List<Body> notifications = new ArrayList<>();
        // Every event yields one Body with no filtering or merging, so an empty event list sends
        // nothing.
        events.forEach(event -> notifications.add(createNotification(event)));
    	
    	// Send Notifications
    	if (!notifications.isEmpty()) sendNotification(notifications);
    }

    private Body createNotification(GapChangeEvent event) {
        // startTime and timestamp share this one value, taken when the Body is built rather than
        // when the event arrived.
        String currentTimestamp = GapEventStore.DATE_TIME_FORMATTER.format(new Date());
        // Requires the agentId label; get() throws when it is missing.
        String agentId = event.getLabel("agentId").get().getValue();
        Optional<Label> containerId = event.getLabel("containerId");
        Optional<Label> hostName = event.getLabel("hostname");
        List<String> gaps = gapEventStore.gapsController.getAgentGapsAsList(event.getTenantId(), agentId, false).stream()
                .map(bundle -> bundle.getName()).collect(Collectors.toList());
        Body notification = new Body();
        notification.setAgentId(agentId);
        notification.setGaps(gaps);
        notification.setEvent_unique_id(generateNewEventId());
        // The message uses List.toString, so gaps a and b give "List of missing bundles: [a, b]".
        notification.setMessage(String.format(GAPS_MESSAGE_UNFORMATTED, gaps.toString()));
        notification.setProduct(PRODUCT_ID);
        notification.setProduct_version(PRODUCT_VERSION);
        notification.setStartTime(currentTimestamp);
        notification.setTimestamp(currentTimestamp);

        // The containerId and hostname labels are optional; when one is absent its field stays
        // unset.
        if (containerId.isPresent()) {
            notification.setContainerId(containerId.get().getValue());
        }

        if (hostName.isPresent()) {
            notification.setHostName(hostName.get().getValue());
        }

        return notification;
    }

    private void sendNotification(List<Body> notifications) {
        logger.info("Sending gap notifications to elastic store: {}", notifications);

        // All bodies share one Document and one header, and the payload carries that single
        // document.
        Document doc = new Document();
        doc.setHeader(docHeader);
        doc.setBody(notifications);

        NotificationPayload payload = new NotificationPayload();
        payload.setDocuments(Arrays.asList(doc));
        // The guard avoids serializing the whole payload to JSON when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Making ingest request to {}  with payload: {}", ingestionUrl, gapEventStore.gson.toJson(payload));
        }
        HttpEntity<NotificationPayload> entity = new HttpEntity<NotificationPayload>(payload, headers);
        // Exceptions from the POST are not caught here, so they propagate out of publish to its
        // caller.
        ResponseEntity<String> response = gapEventStore.restTemplate.postForEntity(ingestionUrl, entity, String.class);
        if (response.getStatusCode().isError()) {
            logger.error("Ingestion Failed with message : " + response.getStatusCode().toString());
        } else {
            logger.info("Ingested notifications successfully to event store. response status:  {}", response.getStatusCode());
        }
    }

    /**
     * Generating the Base64 encoded UUID for event_id, Basically we should be
     * supplying a unique value to the field event_id and it should be base64
     * encoded
     */
    private Base64.Encoder encoder = Base64.getEncoder();

    /**
     * A UUID string is 36 ASCII characters, so the Base64 result is always 48 characters with no
     * padding.
     */
    private String generateNewEventId() {

        UUID id = UUID.randomUUID();
        byte[] bytes = encoder.encode(id.toString().getBytes());
        return new String(bytes, StandardCharsets.UTF_8);

    }
}
