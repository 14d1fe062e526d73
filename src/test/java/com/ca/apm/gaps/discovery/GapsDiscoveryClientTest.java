/*
 * Runs the discovery client's main against one local JDK HttpServer that answers both as the APM
 * back end and as the gaps service. The test then checks from the captured output that the client
 * started without a web server, and from the posted body what it discovered.
 */
package com.ca.apm.gaps.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class GapsDiscoveryClientTest {

    /**
     * A single Host:Container ID metric reporting c7, the container the test expects to be posted.
     */
    private static final String METRICS = "{\"metrics\":[{\"source\":\"SuperDomain|c7|Java Agent\","
            + "\"attribute\":\"Host:Container ID\",\"values\":[[0,0,0,0,\"c7\"]]}]}";

    @Test
    void startsAloneWithoutWebServerAndPostsWhatItDiscovers(CapturedOutput output) throws Exception {
        // one local server stands for the APM back end and for the gaps service
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A blocking queue lets the test thread wait for a body posted from the server's handler
        // thread.
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Graph queries get no vertices and every other request gets the metric answer, so any
            // container posted comes from the metric.
            String answer = path.endsWith("/tas/graph/query") ? "{\"vertices\":[]}" : METRICS;
            if (path.equals("/1/atc/gaps/monitoring-targets")) {
                posted.add(body);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written before the exchange is closed.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Binding to port 0 picks a free port, which is read back here to build the URL.
        String url = "http://localhost:" + server.getAddress().getPort();
        try {
            // The tenant's agent manager URL, its token and the service URL are passed as
            // command-line arguments, all pointing at the local server.
            GapsDiscoveryClient.main(new String[] { "--gaps.tenants[0].agentManagerUrl=" + url,
                    "--gaps.tenants[0].publicApiToken=test.eyJ0aWQiOjF9.test", "--gaps.service.url=" + url });

            assertTrue(output.getOut().contains("Started 'Monitoring Gaps Discovery Service'"));
            // Waits up to 30 seconds for the first post. On a timeout poll gives null, and the
            // JsonPath read fails the test.
            assertEquals(List.of("container_c7"), JsonPath.read(posted.poll(30, TimeUnit.SECONDS), "$[*].id"));
            // No embedded web server start message may appear in the output.
            assertFalse(output.getOut().contains("Tomcat started"));
        } finally {
            // Stopping in finally with no delay releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
