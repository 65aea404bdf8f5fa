// Stand-in for the host platform: gson adapter writing a YTimestamp as "yyyy-MM-dd'T'HH:mm:ss".
package com.pelmevel.ysc.util.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;

import java.lang.reflect.Type;

public class YSCYTimestampJsonSupport implements JsonSerializer<YTimestamp>, JsonDeserializer<YTimestamp> {

    public JsonElement serialize(YTimestamp src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getString(YDate.XML_TIMESTAMP_FORMAT));
    }

    public YTimestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String s = json.getAsString();
        try {
            return YTimestamp.newTimestamp(s);
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Not a timestamp: " + s, e);
        }
    }
}
