/*
 * Reads a JSON array of target objects into a list of MonitoringTarget through Gson's streaming
 * reader, and writing does nothing. read hands each element to readMonitoringTarget, which fills a
 * BasicMonitoringTarget field by field and reads its monitors with readMonitor and its labels with
 * readLabels and readLabel. It also recurses into childTargets. Targets and monitors that lack an
 * id are consumed but dropped, at every nesting level.
 */
package com.ca.apm.gaps.serializers;

import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.BasicMonitor;
import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetDeserializer extends TypeAdapter<List<MonitoringTarget>> {

	private static final Logger logger = LoggerFactory.getLogger(TargetDeserializer.class);

	@Override
	public void write(JsonWriter out, List<MonitoringTarget> value) throws IOException {
		// Writing is not supported; this adapter only reads targets.
	}

	@Override
	public List<MonitoringTarget> read(JsonReader in) throws IOException {
		// A JSON null yields a null list rather than an empty one.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		List<MonitoringTarget> targets = new ArrayList<>();
		in.beginArray();
		while (in.hasNext()) {
			Optional<MonitoringTarget> target = readMonitoringTarget(in);
			if (target.isPresent()) {
				targets.add(target.get());
			}
		}
		in.endArray();
		return targets;
	}

	private Optional<MonitoringTarget> readMonitoringTarget(JsonReader in) throws IOException {
		BasicMonitoringTarget target = new BasicMonitoringTarget();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if (name.equals("name")) {
				target.setName(in.nextString());
			}
			else if (name.equals("id")) {
				target.setId(in.nextString());
			}
			else if (name.equals("parentId")) {
				target.setParentId(in.nextString());
			}
			else if (name.equals("type")) {
				// The type text is upper-cased before the enum lookup, so "x" and "X" match the
				// same constant. A value naming no constant makes valueOf throw
				// IllegalArgumentException, which ends the whole read.
				target.setType(MonitoringTarget.MonitoringTargetType.valueOf(in.nextString().toUpperCase()));
			}
			else if (name.equals("labels")) {
				target.setLabels(readLabels(in));
			}
			else if (name.equals("monitors")) {
				// Monitors are added one by one to the target's own monitor collection rather than
				// set as a whole, and any without an id is left out.
				in.beginArray();
				while (in.hasNext()) {
					Optional<BasicMonitor> monitor = readMonitor(in);
					if (monitor.isPresent()) {
						target.getMyMonitors().add(monitor.get());
					}
				}
				in.endArray();
			}
			else if (name.equals("childTargets")) {
				in.beginArray();
				while (in.hasNext()) {
					// Recursion handles any nesting depth, and a child without an id is dropped
					// together with its whole subtree, even if its descendants have ids.
					Optional<MonitoringTarget> child = readMonitoringTarget(in);
					if (child.isPresent()) {
						target.getChildTargets().add(child.get());
					}
				}
				in.endArray();
			}
			else {
				in.skipValue();
			}
		}
		in.endObject();
		// The id check runs only after the object is fully consumed, so a rejected target still
		// leaves the reader at the next element.
		return target.getId() == null ? Optional.empty() : Optional.of(target);
	}

	private Optional<BasicMonitor> readMonitor(JsonReader in) throws IOException {
		BasicMonitor monitor = new BasicMonitor();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if (name.equals("name")) {
				monitor.setName(in.nextString());
			}
			else if (name.equals("id")) {
				monitor.setId(in.nextString());
			}
			else if (name.equals("bundleId")) {
				monitor.setBundleId(in.nextString());
			}
			else if (name.equals("parentId")) {
				monitor.setParentId(in.nextString());
			}
			else if (name.equals("labels")) {
				monitor.setLabels(readLabels(in));
			}
			else {
				in.skipValue();
			}
		}
		in.endObject();
		return monitor.getId() == null ? Optional.empty() : Optional.of(monitor);
	}

	private List<Label> readLabels(JsonReader in) throws IOException {
		List<Label> labels = new ArrayList<>();
		in.beginArray();
		while (in.hasNext()) {
			labels.add(readLabel(in));
		}
		in.endArray();
		return labels;
	}

	private Label readLabel(JsonReader in) throws IOException {
		String key = null;
		String value = null;
		in.beginObject();
		// For a one-property object like {"env":"prod"} the property name becomes the key. With
		// several properties only the last pair is kept, and an empty object gives null key and
		// value.
		while (in.hasNext()) {
			key = in.nextName();
			value = in.nextString();
		}
		in.endObject();
		return new BasicLabel(key, value);
	}

}
