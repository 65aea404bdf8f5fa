// Stand-in for the host platform: gson adapter writing a YDate as "yyyy-MM-dd".
package com.pelmevel.ysc.util.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelmevel.yfc.date.YDate;

import java.lang.reflect.Type;

public class YSCYDateJsonSupport implements JsonSerializer<YDate>, JsonDeserializer<YDate> {

    public JsonElement serialize(YDate src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getString(YDate.XML_DATE_FORMAT));
    }

    public YDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String s = json.getAsString();
        try {
            return YDate.newDate(s);
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Not a date: " + s, e);
        }
    }
}
