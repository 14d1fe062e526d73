/*
 * Spring Boot tests of the gaps service, run through its HTTP endpoints with MockMvc and through
 * controller beans directly. Targets are posted as JSON trees under a tenant id in the path, and
 * the bundle catalogue, the stored targets and the gap answers are then read back. The application
 * context is shared by all tests of the class, so each test works on its own tenant or target ids.
 * A listener registered on the notifier sees gap change events while the tests run.
 */
package com.ca.apm.gaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.MonitoringTarget.MonitoringTargetType;
import com.ca.apm.gaps.controllers.MonitoringBundlesController;
import com.ca.apm.gaps.controllers.MonitoringGapsController;
import com.ca.apm.gaps.models.MonitoringBundle;
import com.ca.apm.gaps.notifications.GapChangeEvent;
import com.ca.apm.gaps.notifications.GapChangeListener;
import com.ca.apm.gaps.notifications.GapsChangeNotifier;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Both notification outputs are off, so saving targets sends nothing out, yet the notifier still
 * delivers events to listeners.
 */
@SpringBootTest(properties = { "gaps.notifications.elasticStore.enabled=false", "gaps.notifications.atc.enabled=false" })
@TestPropertySource("classpath:gaps-test.properties")
@AutoConfigureMockMvc
class GapsServiceTest {

    /** A host with a java process; the host's and the process's monitors are filled in. */
    private static final String HOST = """
            [{"id":"host_%1$s","name":"%1$s","type":"HOST","labels":[{"hostname":"%1$s.lab"}],"monitors":[%2$s],
              "childTargets":[{"id":"host_%1$s:process_1","name":"tomcat","type":"PROCESS","parentId":"host_%1$s",
                               "labels":[{"runtime":"java"}],"monitors":[%3$s]}]}]""";
    // Provides the host_monitor bundle, whose catalogue name Host Monitor is what the gap answers
    // report.
    private static final String HOST_MONITOR = """
            {"id":"monitor_hm","name":"Host Monitor","bundleId":"host_monitor"}""";
    // %<s reuses the previous argument, so JAVA_AGENT.formatted("a1") gives id monitor_a1 and an
    // agentId label of a1.
    private static final String JAVA_AGENT = """
            {"id":"monitor_%s","name":"java agent","bundleId":"java_agent","labels":[{"agentId":"%<s"}]}""";

    @Autowired
    MockMvc mvc;

    @Autowired
    MonitoringBundlesController bundles;

    @Autowired
    MonitoringGapsController gaps;

    @Autowired
    GapsChangeNotifier notifier;

    // Fails the test unless the status is 200, then returns the body. A lookup that finds nothing
    // gives an empty string.
    private String call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    private String post(String path, String body) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON);
        // A null body sends no content, which queryGaps uses to ask for the gaps of every target.
        return call(body == null ? request : request.content(body));
    }

    private String queryGaps(String tenantId, String query, String body) throws Exception {
        // The query string is appended as given, for example "?exclusive=true".
        return post("/" + tenantId + "/atc/gaps/monitoring-gaps/query" + query, body);
    }

    private static Object read(String json, String path) {
        return JsonPath.read(json, path);
    }

    @Test
    void listsTheBundleCatalogueOfATargetType() throws Exception {
        String path = "/atc/gaps/monitoring-bundles";
        // Without a type the whole catalogue is expected, in this order.
        assertEquals(List.of("host_monitor", "uma", "java_agent", "dotnet_agent"), read(call(get(path)), "$[*].id"));
        assertEquals(List.of("host_monitor"), read(call(get(path + "?type=HOST")), "$[*].id"));
        // The type parameter matches regardless of case.
        assertEquals(List.of("host_monitor"), read(call(get(path + "?type=host")), "$[*].id"));
        assertEquals(List.of("uma"), read(call(get(path + "?type=container")), "$[*].id"));
        assertEquals(List.of("java_agent", "dotnet_agent"), read(call(get(path + "?type=process")), "$[*].id"));
    }

    @Test
    void storesTargetTreesAndLeavesOutTargetsWithoutId() throws Exception {
        String monitor = "{\"id\":\"monitor_m\",\"name\":\"m\",\"bundleId\":\"host_monitor\",\"labels\":[{\"rel\":\"1.0\"}]}";
        // Replaces the closing bracket to append a second target that has no id. The read-back
        // must hold only the first target.
        String targets = HOST.formatted("stored", monitor, "").replaceFirst("]$", ",{\"name\":\"no id\",\"type\":\"host\"}]");
        post("/stored/atc/gaps/monitoring-targets", targets);

        // The false flag makes the comparison lenient, allowing extra fields and other array
        // orders while requiring every posted field.
        JSONAssert.assertEquals(HOST.formatted("stored", monitor, ""), call(get("/stored/atc/gaps/monitoring-targets")), false);
    }

    @Test
    void answersTheGapsOfAHostContainerOrAgentUntilMonitorsCloseThem() throws Exception {
        post("/1/atc/gaps/monitoring-targets", HOST.formatted("h1", "", ""));
        // hostId h1 finds host_h1, so the bare host name works as well as the full id used with
        // exclusive below.
        String gapsOfHost = queryGaps("1", "", "{\"hostId\":\"h1\"}");
        assertEquals("host_h1", read(gapsOfHost, "$.target.id"));
        assertEquals(List.of("Host Monitor"), read(gapsOfHost, "$.missingBundles"));
        // The java process is reported as a child gap lacking Java Agent, since it has the runtime
        // java label but no monitor.
        assertEquals(List.of("Java Agent"), read(gapsOfHost, "$.childGaps[0].missingBundles"));
        assertEquals(List.of("Host Monitor"), read(queryGaps("1", "?exclusive=true", "{\"hostId\":\"host_h1\"}"), "$.missingBundles"));
        // details=true turns the missing bundles from names into bundle objects, read here by id.
        assertEquals(List.of("host_monitor"), read(queryGaps("1", "?details=true", "{\"hostId\":\"h1\"}"), "$.missingBundles[*].id"));

        // Reposting host_h1 replaces its tree, now with agent a1 on the process.
        post("/1/atc/gaps/monitoring-targets", HOST.formatted("h1", "", JAVA_AGENT.formatted("a1")));
        String gapsOfAgent = queryGaps("1", "", "{\"agentId\":\"a1\"}");
        assertEquals(List.of("Host Monitor"), read(gapsOfAgent, "$.missingBundles"));
        assertEquals(List.of(), read(gapsOfAgent, "$.childGaps[0].missingBundles"));
        // With exclusive, an agent query answers the process that holds the agent rather than the
        // host.
        assertEquals("host_h1:process_1", read(queryGaps("1", "?exclusive=true", "{\"agentId\":\"a1\"}"), "$.target.id"));

        post("/1/atc/gaps/monitoring-targets", HOST.formatted("h1", HOST_MONITOR, JAVA_AGENT.formatted("a1")));
        // $..missingBundles[*] collects missing bundles at every depth, so an empty list means
        // neither the host nor the process has a gap.
        assertEquals(List.of(), read(queryGaps("1", "", "{\"hostId\":\"h1\"}"), "$..missingBundles[*]"));
        // the agent moved on: the host is no longer found by its old agent
        post("/1/atc/gaps/monitoring-targets", HOST.formatted("h1", HOST_MONITOR, JAVA_AGENT.formatted("a5")));
        // A lookup that finds no target answers 200 with an empty body.
        assertEquals("", queryGaps("1", "", "{\"agentId\":\"a1\"}"));

        post("/1/atc/gaps/monitoring-targets", "[{\"id\":\"container_c1\",\"name\":\"c1\",\"type\":\"container\"}]");
        assertEquals(List.of("UMA"), read(queryGaps("1", "", "{\"containerId\":\"c1\"}"), "$.missingBundles"));
        // With no body the answer is an array of every target's gaps, filtered here to
        // container_c1.
        assertEquals(List.of("UMA"), read(queryGaps("1", "", null), "$[?(@.target.id == 'container_c1')].missingBundles[0]"));
        assertEquals("", queryGaps("1", "", "{\"hostId\":\"unknown\"}"));
        assertEquals("", queryGaps("1", "", "{\"agentId\":\"unknown\"}"));
    }

    @Test
    void appliesTheBundlesWhoseMonitorLabelsTheTargetCarries() {
        BasicMonitoringTarget process = new BasicMonitoringTarget("iis", MonitoringTargetType.PROCESS);
        // A bare process has no labels, so no bundle applies.
        assertEquals(List.of(), List.copyOf(bundles.getBundlesApplicableForTarget(process).keySet()));
        process.addLabel(BasicLabel.of("runtime", "dotnet"));
        // The runtime dotnet label makes dotnet_agent applicable.
        assertEquals(List.of("dotnet_agent"), List.copyOf(bundles.getBundlesApplicableForTarget(process).keySet()));
        process.setType(MonitoringTargetType.HOST);
        // Changing only the type switches the result to host_monitor, so the target type filters
        // bundles as well as its labels.
        assertEquals(List.of("host_monitor"), List.copyOf(bundles.getBundlesApplicableForTarget(process).keySet()));
    }

    @Test
    void findsTheAgentOnItsPathAndLeavesOutTheGapsBesideIt() throws Exception {
        // The tree is container c2 with processes shop and cart, both java. cart holds worker,
        // which has runtime dotnet and carries java agent a2.
        post("/2/atc/gaps/monitoring-targets", """
                [{"id":"container_c2","name":"c2","type":"container","childTargets":[
                  {"id":"container_c2:process_1","name":"shop","type":"process","labels":[{"runtime":"java"}]},
                  {"id":"container_c2:process_2","name":"cart","type":"process","labels":[{"runtime":"java"}],
                   "childTargets":[{"id":"container_c2:process_3","name":"worker","type":"process",
                                    "labels":[{"runtime":"dotnet"}],"monitors":[%s]}]}]}]""".formatted(JAVA_AGENT.formatted("a2")));

        // Gaps along the path from the container down to worker are listed: the container lacks
        // UMA, cart lacks Java Agent and worker lacks .NET Agent. shop, which sits beside the
        // path, adds nothing.
        assertEquals(List.of("UMA", "Java Agent", ".NET Agent"), names(gaps.getAgentGapsAsList("2", "a2", false)));
        // exclusive keeps only the gap of worker, the target that holds the agent.
        assertEquals(List.of(".NET Agent"), names(gaps.getAgentGapsAsList("2", "a2", true)));
        // An unknown agent gives an empty list.
        assertEquals(List.of(), names(gaps.getAgentGapsAsList("2", "a3", false)));
    }

    private static List<String> names(List<MonitoringBundle> bundles) {
        // Keeps the bundle order so that the comparisons above are order-sensitive.
        return bundles.stream().map(MonitoringBundle::getName).collect(Collectors.toList());
    }

    @Test
    void notifiesATargetOnlyWhenItChanges() throws Exception {
        List<GapChangeEvent> events = new ArrayList<>();
        // Records every event the notifier delivers while the listener is registered.
        GapChangeListener listener = events::add;
        notifier.addGapChangeListener(listener);
        try {
            post("/2/atc/gaps/monitoring-targets", HOST.formatted("h2", "", JAVA_AGENT.formatted("a4")));
            // Posting the identical tree again must raise no second event.
            post("/2/atc/gaps/monitoring-targets", HOST.formatted("h2", "", JAVA_AGENT.formatted("a4")));
            assertEquals(1, events.size());
            // The event carries labels gathered from the whole tree: the agent id from the
            // process's monitor and the hostname from the host.
            assertEquals(BasicLabel.of("agentId", "a4"), events.get(0).getLabel("agentId").get());
            assertEquals(BasicLabel.of("hostname", "h2.lab"), events.get(0).getLabel("hostname").get());

            // Adding a host monitor changes the host's gaps, so one more event follows.
            post("/2/atc/gaps/monitoring-targets", HOST.formatted("h2", HOST_MONITOR, JAVA_AGENT.formatted("a4")));
            assertEquals(2, events.size());
        } finally {
            // Removing the listener in finally stops later tests from feeding this list, even when
            // an assertion fails.
            notifier.removeGapChangeListener(listener);
        }
    }
}
