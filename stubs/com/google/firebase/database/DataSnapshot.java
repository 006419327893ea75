// Stand-in for com.google.firebase.database.DataSnapshot: a value read from the JSON database.
// Whole numbers come back as java.lang.Long and objects as maps, as the real client gives them.
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public Object getValue() {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, child(key).getValue());
            }
            return map;
        }
        return value;
    }
}
