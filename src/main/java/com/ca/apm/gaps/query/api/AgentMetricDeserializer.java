/*
 * Gson adapter that reads a metric query response into a map from agent id to a map of metric path
 * to its latest value. read walks the top-level object and hands only the metrics array to
 * readMetrics. readMetrics isolates each array element and passes it to readAttributeMetric, which
 * collects source, attribute and values, with readValues picking the value. Elements that fail, or
 * that lack a usable source, attribute or value, are dropped without stopping the rest.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.Constants;
import com.ca.apm.gaps.Utils;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentMetricDeserializer extends TypeAdapter<Map<String, Map<String, String>>> {

    private static final Logger logger = LoggerFactory.getLogger(AgentMetricDeserializer.class);

    @Override
    public void write(JsonWriter out, Map<String, Map<String, String>> value) throws IOException {

    }

    @Override
    public Map<String, Map<String, String>> read(JsonReader in) throws IOException {

        // A JSON null gives null rather than an empty map.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        Map<String, Map<String, String>> agentToMetricsMap = new HashMap<>();

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();

            // Keys other than metrics are skipped, so the map stays empty when the response has no
            // metrics array.
            if (name.equals("metrics")) {
                try {
                    readMetrics(in, agentToMetricsMap);
                } catch (Exception e) {
                    logger.debug("error while reading metrics", e);
                }
            } else {
                in.skipValue();
            }

        }

        in.endObject();

        return agentToMetricsMap;

    }

    private void readMetrics(JsonReader in, Map<String, Map<String, String>> agentToMetricsMap) throws IOException {

        in.beginArray();
        while (in.hasNext()) {
            // read each metric from its own copy, so that a bad one is skipped whole
            JsonReader metric = new JsonReader(new StringReader(JsonParser.parseReader(in).toString()));
            try {
                readAttributeMetric(metric, agentToMetricsMap);
            } catch (Exception e) {
                logger.debug("error while reading metrics", e);
            }
        }

        in.endArray();
    }

    private void readAttributeMetric(JsonReader in, Map<String, Map<String, String>> agentToMetricsMap)
            throws IOException {

        String agentId = null;
        String metricPath = null;
        String metricValue = null;

        in.beginObject();

        while (in.hasNext()) {
            String name = in.nextName();
            if (name.equals("source")) {
                agentId = in.nextString();

                // The domain prefix is stripped so the map is keyed by the bare agent id; a source
                // without the prefix is kept as it is.
                if (agentId.startsWith(Constants.DOMAIN_PREFIX)) {
                    agentId = agentId.substring(Constants.DOMAIN_PREFIX.length());
                }
            } else if (name.equals("attribute")) {
                metricPath = in.nextString();
            } else if (name.equals("values")) {
                metricValue = readValues(in);
            } else {
                // skip the unwanted value
                in.skipValue();
            }
        }

        if (Utils.isValid(agentId) && Utils.isValid(metricPath) && Utils.isValid(metricValue)) {
            // A later metric with the same agent and path overwrites the earlier value.
            agentToMetricsMap.computeIfAbsent(agentId, k -> new HashMap<>()).put(metricPath, metricValue);
        }

        in.endObject();

    }

    private String readValues(JsonReader in) throws IOException {

        String latestValue = null;

        in.beginArray();
        while (in.hasNext()) {
            // Each inner array is one sample, and its element at index 4 replaces latestValue, so
            // the last sample wins: with "7" then "9" at index 4 the result is "9". Samples with
            // fewer than five elements leave the value unchanged, and an empty outer array returns
            // null. nextString also returns a number token as its text.
            in.beginArray();
            int i = 0;
            while (in.hasNext()) {
                if (i++ == 4) {
                    // read only value at 4-index.
                    latestValue = in.nextString();
                } else {
                    // skip rest of them
                    in.skipValue();
                }
            }
            in.endArray();
        } // while (in.hasNext())
        in.endArray();

        return latestValue;
    }

}
