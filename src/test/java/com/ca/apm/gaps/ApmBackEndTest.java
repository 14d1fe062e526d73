/*
 * Spring Boot tests that run the application against an APM back end faked by
 * MockRestServiceServer. The server is bound to the shared RestTemplate bean, so the expectations
 * set in each test answer every call made through that bean. One test runs a discovery pass and
 * checks the host and container trees posted to the gaps service. Another saves a target through
 * the controller and checks the gap notification sent to ingestion and the agent vertex update.
 * Tenant settings come from gaps-test.properties, and the notifications logger runs at DEBUG so
 * the captured output can be searched for the API token.
 */
package com.ca.apm.gaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.ca.apm.gaps.controllers.MonitoringTargetController;
import com.ca.apm.gaps.discovery.DiscoveryTask;
import com.jayway.jsonpath.JsonPath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/** Discovery and gap notifications against APM answers given to the RestTemplate bean. */
@SpringBootTest(properties = "logging.level.com.ca.apm.gaps.notifications=DEBUG")
@TestPropertySource("classpath:gaps-test.properties")
@ExtendWith(OutputCaptureExtension.class)
class ApmBackEndTest {

    /**
     * Every expected APM request URL starts with this base, so requests match only if the tested
     * code is configured with the same address.
     */
    private static final String APM = "https://apm.test";
    private static final String HOST_AGENT = "h1|Infrastructure|Agent";
    /**
     * The first segment, c1, is also the container id that the metric answer reports for this
     * agent.
     */
    private static final String CONTAINER_AGENT = "c1|Spring|Java Agent";

    @Autowired
    RestTemplate restTemplate;

    @Autowired
    TenantsAdmin tenants;

    @Autowired
    MonitoringTargetController targetController;

    /**
     * Builds one graph vertex. For example, vertex("h2", "\"hostname\":\"h2.lab\"") gives
     * {"id":"h2","externalId":"X:h2","attributes":{"hostname":"h2.lab"}}. attributes must already
     * be comma-separated JSON members.
     */
    private static String vertex(String id, String attributes) {
        return "{\"id\":\"" + id + "\",\"externalId\":\"X:" + id + "\",\"attributes\":{" + attributes + "}}";
    }

    private static String agent(String id, String name, String type, String hostname) {
        return vertex(id, "\"agent\":\"" + name + "\",\"agentType\":\"" + type + "\",\"hostname\":\"" + hostname + "\"");
    }

    /** Answers a TAS graph query by the attributes it matches. */
    private static ClientHttpResponse graphAnswer(ClientHttpRequest request) throws java.io.IOException {
        // The answer depends on the query body, so one expectation serves every graph query the
        // discovery makes. The branches are tried in order and the first text found decides.
        String query = ((MockClientHttpRequest) request).getBodyAsString();
        String vertices;
        // A query on k8s_pod_container_id gets a single vertex whose k8s_pod_container_id
        // attribute is c1.
        if (query.contains("k8s_pod_container_id")) {
            vertices = vertex("uma", "\"agent\":\"n1|UMA|Agent\",\"k8s_pod_container_id\":\"c1\"");
        } else if (query.contains("\"" + CONTAINER_AGENT + "\"")) {
            vertices = agent("a3", CONTAINER_AGENT, "java", "c1");
        } else if (query.contains("\"infrastructure\"")) {
            vertices = agent("a1", HOST_AGENT, "infrastructure", "h1.lab");
        } else if (query.contains("\"HOST\"")) {
            // h1 has an agent attribute and h2 has none, and the discovery test expects only
            // host_h1 to be posted.
            vertices = vertex("h1", "\"agent\":\"" + HOST_AGENT + "\",\"hostname\":\"h1.lab\"") + "," + vertex("h2", "\"hostname\":\"h2.lab\"");
        } else {
            // Any other query gets all four agents: a1 and a2 on h1.lab, a3 on c1, and a4 with an
            // agent attribute but no hostname.
            vertices = agent("a1", HOST_AGENT, "infrastructure", "h1.lab") + ","
                    + agent("a2", "h1|Tomcat|Java Agent", "java", "h1.lab") + "," + agent("a3", CONTAINER_AGENT, "java", "c1")
                    + "," + vertex("a4", "\"agent\":\"nameless|Tomcat|Java Agent\"");
        }
        // withSuccess builds a response creator, which is applied here to the actual request.
        return withSuccess("{\"vertices\":[" + vertices + "]}", MediaType.APPLICATION_JSON).createResponse(request);
    }

    @Test
    void discoversHostsAndContainersAndPostsThemToTheService() {
        // ignoreExpectOrder lets graph, metric and post requests interleave in whatever order the
        // discovery sends them.
        MockRestServiceServer apm = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
        apm.expect(manyTimes(), requestTo(APM + "/1/tas/graph/query")).andRespond(ApmBackEndTest::graphAnswer);
        // Of the two Host:Container ID series, the first ends in null and the second reports c1
        // for the container agent, so c1 is the only container id.
        apm.expect(manyTimes(), requestTo(APM + "/metrics/queryMetric")).andRespond(withSuccess(
                "{\"period\":{\"frequency\":15},\"metrics\":["
                        + "{\"source\":\"SuperDomain|x\",\"attribute\":\"Host:Container ID\",\"values\":[[0,0,0,0,null]]},"
                        + "{\"source\":\"SuperDomain|" + CONTAINER_AGENT + "\",\"attribute\":\"Host:Container ID\","
                        + "\"values\":[[0,0,0,0,\"c1\"]]}]}", MediaType.APPLICATION_JSON));
        // Collects each body posted to the gaps service, in arrival order.
        List<String> posted = new ArrayList<>();
        apm.expect(manyTimes(), requestTo("http://gaps.test/1/atc/gaps/monitoring-targets")).andRespond(request -> {
            posted.add(((MockClientHttpRequest) request).getBodyAsString());
            return withSuccess().createResponse(request);
        });

        // Both discovery kinds are switched on in a new GapsConfiguration and passed straight to
        // the task.
        GapsConfiguration config = new GapsConfiguration();
        config.hostDicoveryEnabled = true;
        config.containerDicoveryEnabled = true;
        // assertTimeoutPreemptively runs the task in another thread and fails the test if it has
        // not returned within 20 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(20),
                new DiscoveryTask(tenants.getTenants().get(0), restTemplate, "http://gaps.test", config)::run);

        // Exactly two posts are expected, the container list before the host list.
        assertEquals(2, posted.size());
        String containers = posted.get(0);
        assertEquals(List.of("container_c1"), JsonPath.read(containers, "$[*].id"));
        // The container's own monitor is expected to carry bundle uma, and its child process to
        // carry java_agent.
        assertEquals(List.of("uma"), JsonPath.read(containers, "$[0].monitors[*].bundleId"));
        assertEquals(List.of("java_agent"), JsonPath.read(containers, "$[0].childTargets[*].monitors[*].bundleId"));
        String hosts = posted.get(1);
        // Only h1 is expected among the hosts, although the graph answer also holds h2.
        assertEquals(List.of("host_h1"), JsonPath.read(hosts, "$[*].id"));
        assertEquals(List.of("host_monitor"), JsonPath.read(hosts, "$[0].monitors[*].bundleId"));
        // The child names match the agent types of a1 and a2, in that order, and a4 appears under
        // no host.
        assertEquals(List.of("infrastructure", "java"), JsonPath.read(hosts, "$[0].childTargets[*].name"));
        // Labels serialize as one-member objects keyed by the label key, as in {"agentId": <agent
        // name>}.
        assertEquals("h1|Tomcat|Java Agent", JsonPath.read(hosts, "$[0].childTargets[1].monitors[0].labels[0].agentId"));
    }

    @Test
    void sendsTheGapsOfASavedTargetWithAnAgentToIngestionAndToTheAgentVertex(CapturedOutput output) {
        // Without ignoreExpectOrder, the expectations must be met in the order they are declared.
        MockRestServiceServer apm = MockRestServiceServer.bindTo(restTemplate).build();
        // a failed ingestion leaves the vertex update to go on, and is sent again at the next flush
        apm.expect(requestTo(APM + "/jarvis/v2/ingestion")).andRespond(withServerError());
        // Each of the two graph queries is answered with agent vertex v9, whose hostname n9.lab
        // reappears in the ingestion body.
        apm.expect(times(2), requestTo(APM + "/1/tas/graph/query"))
                .andRespond(withSuccess("{\"vertices\":[" + agent("v9", "n9|Tomcat|Java Agent", "java", "n9.lab") + "]}",
                        MediaType.APPLICATION_JSON));
        // Both vertex updates must be PUTs that list the gap names under MonitoringGaps for v9.
        // content().json compares leniently, so extra fields are allowed.
        apm.expect(times(2), requestTo(APM + "/1/tas/vertex/custom")).andExpect(method(HttpMethod.PUT))
                .andExpect(content().json("{\"vertices\":[{\"id\":\"v9\",\"attributes\":{\"MonitoringGaps\":[\"Host Monitor\"]}}]}"))
                .andRespond(withSuccess());
        // The successful ingestion must carry tenant_id cohort in its header and a single body
        // entry with the agent, host and message of the gap.
        apm.expect(requestTo(APM + "/jarvis/v2/ingestion")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.documents[0].header.tenant_id").value("cohort"))
                .andExpect(jsonPath("$.documents[0].body.length()").value(1))
                .andExpect(jsonPath("$.documents[0].body[0].agentId").value("n9|Tomcat|Java Agent"))
                .andExpect(jsonPath("$.documents[0].body[0].hostName").value("n9.lab"))
                .andExpect(jsonPath("$.documents[0].body[0].message").value("List of missing bundles: [Host Monitor]"))
                .andRespond(withSuccess());

        // Saving tenant 1's target starts the notifications: n9's process has a java agent monitor
        // but the host has no monitor, so Host Monitor is the only expected gap.
        targetController.addTargetAndGaps("1", """
                [{"id":"host_n9","name":"n9","type":"HOST","labels":[{"hostname":"n9.lab"}],"childTargets":[
                  {"id":"process_java","name":"java","type":"PROCESS","labels":[{"runtime":"java"}],"monitors":[
                    {"id":"monitor_n9","name":"java agent","bundleId":"java_agent","labels":[{"agentId":"n9|Tomcat|Java Agent"}]}]}]}]""");

        // Waits up to 10 seconds for every expectation to be met, so requests sent after
        // addTargetAndGaps returns still count.
        apm.verify(Duration.ofSeconds(10));
        // Even with DEBUG logging of the notifications package, the test tenant's API token must
        // not appear anywhere in the captured output.
        assertFalse(output.getAll().contains(tenants.getTenants().get(0).getPublicApiToken()));
    }

    @Test
    void readsTheTenantIdOfAUrlSafeToken() throws Exception {
        // Builds TenantInfo directly, without the Spring context, and expects the tenant id that
        // the token carries.
        assertEquals("3", new TenantInfo(APM, "t.eyJ0aWQiOjMsIm4iOiJ-fn4ifQ.t").getTenantId());
    }
}
