package com.ca.apm.gaps.serializers;

import com.ca.apm.gaps.api.Label;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes a Label into a Json object with a name/value key pair
 * that corresponds with the label key/value.
 */
public class LabelSerializer implements JsonSerializer<Label> {

	@Override
	public JsonElement serialize(Label label, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject json = new JsonObject();
		json.addProperty(label.getKey(), label.getValue());
		return json;
	}
}
