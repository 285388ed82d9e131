package com.weltenex.content.sync.appdata;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Lists whose items have no fixed shape are kept as GenericItems: the item's JSON object as it
 * came, with its id. GenericItemDeserializer is registered with ContentHelper.gson for both
 * directions, so an item is stored exactly as it was received.
 */
public class GenericListSynchronizer {

	public static class GenericItem {
		public long id;
		public JsonObject object;
	}

	public static class GenericItemDeserializer implements JsonDeserializer<GenericItem>, JsonSerializer<GenericItem> {
		@Override
		public GenericItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			if (!json.isJsonObject()) {
				throw new JsonParseException("GenericItem must be a JSON object: " + json);
			}
			final GenericItem item = new GenericItem();
			item.object = json.getAsJsonObject();
			final JsonElement id = item.object.get("id");
			if (id != null && id.isJsonPrimitive()) {
				item.id = id.getAsLong();
			}
			return item;
		}

		@Override
		public JsonElement serialize(GenericItem src, Type typeOfSrc, JsonSerializationContext context) {
			return src.object;
		}
	}
}
