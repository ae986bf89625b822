/*
 * Converts a Vert.x JsonObject into a HashMap. Nested objects, including objects inside arrays,
 * become new instances of this class, arrays become LinkedLists, and other values are stored
 * unchanged.
 */
package com.alsalor.template;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataJsonParser {

    /**
     * Keys match the source object. Each value is a nested instance, a List or the raw value.
     */
    private Map<String, Object> json;
    
    public Map<String, Object> map(){
        return json;
    }

    
    public DataJsonParser(JsonObject js) {
        Map<String, Object> map = js.getMap();
        json = new HashMap<String, Object>();
        map.forEach((k, v) -> {
            if (v instanceof JsonObject) {
                json.put(k, new DataJsonParser((JsonObject) v));
            } else {
                if (v instanceof JsonArray) {
                    JsonArray arr = (JsonArray) v;
                    // Only one array level is unwrapped: an array inside an array is added as the
                    // JsonArray itself.
                    List list = new LinkedList();
                    arr.forEach((e) -> {
                        if (e instanceof JsonObject) {
                            list.add(new DataJsonParser((JsonObject) e));
                        } else {
                            list.add(e);
                        }
                    });
                    json.put(k, list);
                } else {
                    json.put(k, v);
                }
            }

        });
    }

    
    /**
     * Returns null for a key that is absent.
     */
    public Object get(String field) {

        return json.get(field);
    }
}
