/*
 * Converts a graph query response into a list of attribute maps, one per vertex, reading the
 * stream with Gson's JsonReader. Only the vertices array of the top-level object is read. Within
 * each vertex the id, externalId and attributes fields are kept and everything else is skipped.
 */
package com.ca.apm.gaps.query.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserialize the HTTP response from a TAS graph query into a list of vertice attribute bags.
 */
public class TasGraphDeserializer extends TypeAdapter<List<Map<String, String>>> {
	private static final Logger logger = LoggerFactory.getLogger(TasGraphDeserializer.class);

	@Override
	public void write(JsonWriter out, List<Map<String, String>> attributes) throws IOException {
		// Should never be called.
	}

	@Override
	public List<Map<String, String>> read(JsonReader in) throws IOException {
		// A JSON null body yields an empty list rather than null.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return Collections.emptyList();
		}

		List<Map<String, String>> bags = new ArrayList<>();

		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			if (name.equals("vertices")) {
				in.beginArray();
				while (in.hasNext()) {
					in.beginObject();
					Map<String, String> bag = new HashMap<>();
					while (in.hasNext()) {
						String field = in.nextName();
						if (field.equals("attributes")) {
							readAttributes(in, bag);
						} else if (field.equals("id")) {
							bag.put(field, in.nextString()); // ID
						} else if (field.equals("externalId")) {
							// Stored as externalid so that ResourceData's lower-cased lookup finds
							// it.
							bag.put("externalId".toLowerCase(), in.nextString()); 
						} else {
							in.skipValue();
						}
					}
					in.endObject();
					// Vertices with none of the kept fields are left out of the result.
					if (!bag.isEmpty()) {
						bags.add(bag);
					}
				}
				in.endArray();
			} else {
				in.skipValue();
			}
		}
		in.endObject();
		return bags;
	}

	private void readAttributes(JsonReader in, Map<String, String> bag) throws IOException {
		in.beginObject();
		while (in.hasNext()) {
			// Names are lowercased, so two attributes differing only in case overwrite each other.
			String name = in.nextName().toLowerCase();
			JsonToken valueToken = in.peek();
			if (valueToken.equals(JsonToken.STRING)) {
				bag.put(name, in.nextString());
			} else if (valueToken.equals(JsonToken.BEGIN_ARRAY)) {
				in.beginArray();
				// String arrays are flattened into one JSON-like string: ["a", 1, "b"] becomes
				// ["a","b"], with non-string elements dropped.
				StringBuilder sb = new StringBuilder("[");
				int count = 0;
				while (in.hasNext()) {
					JsonToken nextType = in.peek();
					if (nextType.equals(JsonToken.STRING)) {
						if (count > 0) {
							sb.append(",");
						}
						sb.append("\"");
						sb.append(in.nextString());
						sb.append("\"");
						++count;
					} else {
						in.skipValue();
					}
				}
				sb.append("]");
				in.endArray();
				bag.put(name, sb.toString());
			} else {
				// Numbers, booleans, objects and nulls are skipped, so such attributes are absent
				// from the bag.
				in.skipValue();
			}
		}
		in.endObject();
	}

}
