/*
 * Gson adapter that flattens a graph vertex response into a list of string maps, one per vertex.
 * Only _embedded.vertex is read: each vertex contributes its id under "id" and every attribute
 * under its lower-cased name, and everything else is skipped.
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

public class AtcGraphDeserializer extends TypeAdapter<List<Map<String, String>>> {

    private static final Logger logger = LoggerFactory.getLogger(AtcGraphDeserializer.class);

    @Override
    public void write(JsonWriter out, List<Map<String, String>> attributes) throws IOException {

    }

    @Override
    public List<Map<String, String>> read(JsonReader in) throws IOException {

        // A JSON null yields an empty list, so callers can test isEmpty without a null check.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return Collections.emptyList();
        }

        List<Map<String, String>> bags = new ArrayList<>();

        in.beginObject();

        while (in.hasNext()) {

            String name = in.nextName();

            if (name.equals("_embedded")) {

                in.beginObject();

                while (in.hasNext()) {

                    if (in.nextName().equals("vertex")) {

                        in.beginArray();

                        while (in.hasNext()) {

                            in.beginObject();

                            Map<String, String> bag = new HashMap<>();

                            while (in.hasNext()) {

                                String field = in.nextName();
                                if (field.equals("attributes")) {
                                    readAttributes(in, bag);
                                } else if (field.equals("id")) {
                                    // An attribute whose lower-cased name is also id shares this
                                    // key, so whichever of the two appears later in the vertex
                                    // wins.
                                    bag.put(field, in.nextString());
                                } else {
                                    in.skipValue();
                                }
                            }

                            in.endObject();

                            // A vertex with neither an id nor any attributes is dropped.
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
            // Values are read with nextString, so an attribute holding an object or array throws
            // and aborts the whole read. Lower-casing means names that differ only in case
            // collapse into one entry, and the last one read wins.
            bag.put(in.nextName().toLowerCase(), in.nextString());
        }
        in.endObject();
    }

}
