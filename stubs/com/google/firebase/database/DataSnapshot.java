// Stand-in for com.google.firebase.database.DataSnapshot: a value read from the JSON database.
// Whole numbers come back as java.lang.Long, as the real client gives them.
package com.google.firebase.database;

import org.json.JSONObject;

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
        // A nested object comes back as a JSONObject here, not the Map that Firebase gives.
        return value;
    }
}
