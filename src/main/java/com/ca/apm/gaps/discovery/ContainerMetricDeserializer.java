/*
 * Gson type adapter that reads a metric query response into a set of Container targets. read walks
 * the top-level object and hands the metrics array to readMetrics, which re-reads each metric on a
 * reader of its own. readAttributeMetric takes the agent id from source and the container id from
 * values through readValues. It adds a container only when both were found.
 */
package com.ca.apm.gaps.discovery;

import com.ca.apm.gaps.Constants;
import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Container;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.api.Utils;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerMetricDeserializer extends TypeAdapter<Set<Container>> {
	private static final Logger logger = LoggerFactory
			.getLogger(ContainerMetricDeserializer.class);

	@Override
	public void write(JsonWriter out, Set<Container> value) throws IOException {

	}

	@Override
	public Set<Container> read(JsonReader in) throws IOException {
		// A JSON null input is consumed and yields null rather than an empty set.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}

		Set<Container> containers = new HashSet<>();

		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			// Only the metrics field is read; every other top-level field is skipped.
			if (name.equals("metrics")) {
				try {
					readMetrics(in, containers);
				} catch (Exception e) {
					logger.debug("error while reading metrics", e);
				}
			} else {
				in.skipValue();
			}
		}
		in.endObject();

		return containers;

	}

	private void readMetrics(JsonReader in, Set<Container> containers)
			throws IOException {
		in.beginArray();
		while (in.hasNext()) {
			// read each metric from its own copy, so that a bad one is skipped whole
			JsonReader metric = new JsonReader(new StringReader(JsonParser.parseReader(in).toString()));
			try {
				readAttributeMetric(metric, containers);
			} catch (Exception e) {
				logger.debug("error while reading metrics", e);
			}
		}
		in.endArray();
	}

	private void readAttributeMetric(JsonReader in, Set<Container> containers)
			throws IOException {

		// Read the source agent id and the container id from the "values" rows.

		BasicMonitoringTarget process = null;
		String containerId = null;

		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if (name.equals("source")) {

				String agentId = in.nextString();

				// A leading Constants.DOMAIN_PREFIX is stripped before the id goes into the
				// monitor id and the agentId label.
				if (agentId.startsWith(Constants.DOMAIN_PREFIX)) {
					agentId = agentId.substring(Constants.DOMAIN_PREFIX.length());
				}

				process = new BasicMonitoringTarget();
				process.setName("process");
				process.setType(MonitoringTarget.MonitoringTargetType.PROCESS);
				// The process id is created from PROCESS and "0" for every metric, whatever the
				// agent.
				process.setId(Utils.createId(MonitoringTarget.MonitoringTargetType.PROCESS, "0"));
				BasicMonitor javaAgent = new BasicMonitor();
				javaAgent.setName("agent");
				javaAgent.setId(Utils.createId("monitor", agentId));
				javaAgent.getLabels().add(BasicLabel.of("agentId", agentId));
				process.getMyMonitors().add(javaAgent);
			} else if (name.equals("values")) {
				containerId = readValues(in);
			} else {
				in.skipValue();
			}

		}
		// A metric missing either source or a valid container id adds nothing.
		if (com.ca.apm.gaps.Utils.isValid(containerId) && process != null) {
			Container container = new Container(containerId);
			container.getLabels().add(BasicLabel.of("containerId", containerId));
			process.setParentId(containerId);
			container.getChildTargets().add(process);
			containers.add(container);
		}
		in.endObject();
	}

	private String readValues(JsonReader in) throws IOException {
		String containerId = null;
		in.beginArray();
		while (in.hasNext()) {
			in.beginArray();
			// A row shorter than five entries leaves the value unchanged, and a later row
			// overwrites an earlier one. For rows [a,b,c,d,"c1"] and [a,b,c,d,"c2"] the result is
			// "c2".
			int i = 0;
			while (in.hasNext()) {
				// the container id is the fifth entry of a row
				if (i++ == 4) {
					containerId = in.nextString();
				} else {
					in.skipValue();
				}
			}
			in.endArray();
		}
		in.endArray();

		return containerId;
	}
}
