/*
 * Reads a JSON array of bundle objects into a MonitoringBundle array through Gson's streaming
 * reader, and writing does nothing. read walks the array and hands each element to readBundle,
 * which copies known fields by name and skips the rest. For the monitors and labels arrays it
 * calls readLabels, which builds each entry with readLabel. Each helper consumes exactly the
 * tokens of its own value, so the reader sits at the next sibling when it returns.
 */
package com.ca.apm.gaps.serializers;

import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.models.MonitoringBundle;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleDeserializer extends TypeAdapter<MonitoringBundle[]> {

	private static final Logger logger = LoggerFactory.getLogger(BundleDeserializer.class);

	@Override
	public void write(JsonWriter out, MonitoringBundle[] value) throws IOException {
		// Writing is not supported; this adapter only reads bundles.
	}

	@Override
	public MonitoringBundle[] read(JsonReader in) throws IOException {
		// A JSON null yields a null array rather than an empty one, and nextNull consumes it so
		// the reader stays in step.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		List<MonitoringBundle> bundles = new ArrayList<>();
		in.beginArray();
		while (in.hasNext()) {
			MonitoringBundle bundle = readBundle(in);
			if (bundle != null) {
				bundles.add(bundle);
			}
		}
		in.endArray();
		return bundles.toArray(new MonitoringBundle[bundles.size()]);
	}

	private MonitoringBundle readBundle(JsonReader in) throws IOException {
		MonitoringBundle bundle = new MonitoringBundle();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();

			if (name.equals("id")) {
				// nextString also accepts a number token and returns its text, while an object,
				// array or null here makes it throw IllegalStateException.
				bundle.setId(in.nextString());
			}
			else if (name.equals("name")) {
				bundle.setName(in.nextString());
			}
			else if (name.equals("description")) {
				bundle.setDescription(in.nextString());
			}
			else if (name.equals("version")) {
				bundle.setVersion(in.nextString());
			}
			else if (name.equals("docUrls")) {
				List<String> urls = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					urls.add(in.nextString());
				}
				in.endArray();
				bundle.setDocUrls(urls.toArray(new String[urls.size()]));
			}
			else if (name.equals("monitors")) {
				bundle.setMonitors(readLabels(in));
			}
			else if (name.equals("labels")) {
				bundle.setLabels(readLabels(in));
			}
			else {
				// Unrecognised fields are skipped whole, nested objects or arrays included, so
				// extra properties don't break parsing.
				in.skipValue();
			}

		}
		in.endObject();
		return bundle;
	}

	private Label[] readLabels(JsonReader in) throws IOException {
		List<Label> labels = new ArrayList<>();
		in.beginArray();
		while (in.hasNext()) {
			labels.add(readLabel(in));
		}
		in.endArray();
		return labels.toArray(new Label[labels.size()]);
	}

	private Label readLabel(JsonReader in) throws IOException {
		String key = null;
		String value = null;
		in.beginObject();
		while (in.hasNext()) {
			// A label is a one-property object such as {"env":"prod"}. With several properties
			// only the last pair survives, and an empty object gives a label with null key and
			// value.
			key = in.nextName();
			value = in.nextString();
		}
		in.endObject();
		return new BasicLabel(key, value);
	}

}
