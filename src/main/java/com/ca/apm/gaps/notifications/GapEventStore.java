/*
 * Collects gap change events per tenant and sends them in batches on a timer. notify puts each
 * event that carries an agentId label into that tenant's queue. On the tenant's first event it
 * also creates a publishing task bound to the same queue. flushNotifications runs at a fixed rate
 * and makes every task drain its queue into a snapshot and hand it to each configured publisher.
 * The Gson, RestTemplate and gaps controller fields are package-visible so the publishers can use
 * them.
 */
package com.ca.apm.gaps.notifications;

import com.ca.apm.gaps.GapsConfiguration;
import com.ca.apm.gaps.TenantInfo;
import com.ca.apm.gaps.TenantsAdmin;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.controllers.MonitoringGapsController;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Acts as an event store to sink Gap notifications Follows
 * "collect and flush" design
 *
 */
@Component
public class GapEventStore implements GapChangeListener {
    private static final Logger logger = LoggerFactory.getLogger(GapEventStore.class);

    static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Both maps are keyed by tenant id; computeIfAbsent keeps exactly one queue and one task per
     * tenant, and the task holds the queue instance that was created first.
     */
    private final Map<String, Queue<GapChangeEvent>> notificationQueue =
            new ConcurrentHashMap<String, Queue<GapChangeEvent>>();
    private final Map<String, AgentGapPublishingTask> tasks =
            new ConcurrentHashMap<String, AgentGapPublishingTask>();

    @Autowired
    Gson gson;
    @Autowired
    private TenantsAdmin tenantDetails;
    @Autowired
    MonitoringGapsController gapsController;
    @Autowired
    RestTemplate restTemplate;
    @Autowired
    private GapsConfiguration config;

    private static final Publisher noopPublisher = new NoopPublisher();

    /**
     * No Op Implementation of publisher.
     *
     */
    private static class NoopPublisher implements Publisher {
        @Override
        public void publish(List<GapChangeEvent> events) {
            // do nothing
        }
    }

    @Override
    public void notify(GapChangeEvent event) {
        logger.debug("Received GapChangeEvent: {}", event);
        // only events carrying an agent id are published
        Optional<Label> agentId = event.getLabel("agentId");
        if (agentId.isPresent()) {
            Queue<GapChangeEvent> queue = notificationQueue.computeIfAbsent(event.getTenantId(),
                    k -> new ConcurrentLinkedQueue<GapChangeEvent>());
            queue.add(event);
            /** create Gaps notification task */
            tasks.computeIfAbsent(event.getTenantId(),
                    k -> new AgentGapPublishingTask(this, tenantDetails.getTenantWithId(event.getTenantId()).get(), queue));
        }
    }

    /** Flushes all gap notifications periodically */
    @Scheduled(fixedRateString = "${gaps.notifications.frequency:15000}")
    private void flushNotifications() {
        // The period defaults to 15000 ms and can be set with gaps.notifications.frequency; a
        // fixed rate counts from the start of each run, not its end.
        logger.debug("Running monitoring gap publishing task");
        for (Map.Entry<String, AgentGapPublishingTask> taskEntry : tasks.entrySet()) {
            taskEntry.getValue().sendNotification();
        }
    }

    /***
     * Task to collect and flush notifications
     *
     */
    class AgentGapPublishingTask {

        private final Queue<GapChangeEvent> eventQueue;
        private final List<Publisher> publishers = new ArrayList<>(2);
        private final GapEventStore gapEventStore;

        /**
         * Publishers are chosen from the configuration once, here; with both flags off the list is
         * empty, and each flush drains the queue and discards the events.
         */
        public AgentGapPublishingTask(GapEventStore gapEventStore, TenantInfo tenant, Queue<GapChangeEvent> eventQueue) {
            this.gapEventStore = gapEventStore;
            if (config.elasticStoreIngestionEnabled) {
                publishers.add(new JarvisApmEventPublisher(gapEventStore, tenant));
            }
            if (config.atcVertexUpdateEnabled) {
                publishers.add(new AtcVertexGapsPublisher(gapEventStore, tenant));
            }
            this.eventQueue = eventQueue;
        }

        /** Send the notification as bulk */
        public void sendNotification() {
            List<GapChangeEvent> snapshot = new ArrayList<>();
            // Events added while the queue is draining can land in this snapshot; later ones wait
            // for the next flush.
            while (!eventQueue.isEmpty()) {
                snapshot.add(eventQueue.poll());
            }
            if (!snapshot.isEmpty()) {
                boolean failed = false;
                // A failure in one publisher does not stop the others, but it re-queues the whole
                // snapshot, so publishers that succeeded receive those events again next time.
                for (Publisher publisher: publishers) {
                    try {
                        publisher.publish(snapshot);
                    } catch (Exception e) {
                        logger.error("Publishing gap notifications failed: " + e.getMessage());
                        logger.debug(e.getMessage(), e);
                        failed = true;
                    }
                }
                // kept for the next flush
                if (failed) {
                    // Re-queued events go to the tail, behind any that arrived during publishing.
                    eventQueue.addAll(snapshot);
                }
            }
        }

    }
}
