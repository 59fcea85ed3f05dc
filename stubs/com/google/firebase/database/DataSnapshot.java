// Stand-in for Firebase Realtime Database: one node of the JSON tree, mapped to a class by Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private static final Gson GSON = new Gson();
    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node;
    }

    public boolean exists() {
        return node != null && !node.isJsonNull();
    }

    // Children in key order: integer keys by value first, then the other keys as strings
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isJsonArray()) {
            node.getAsJsonArray().forEach(child -> children.add(new DataSnapshot(child)));
        } else if (node != null && node.isJsonObject()) {
            Map<String, JsonElement> sorted = new TreeMap<>(DataSnapshot::compareKeys);
            sorted.putAll(node.getAsJsonObject().asMap());
            sorted.values().forEach(child -> children.add(new DataSnapshot(child)));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return GSON.fromJson(node, valueType);
    }

    private static int compareKeys(String a, String b) {
        boolean aIsIndex = a.matches("\\d{1,9}");
        boolean bIsIndex = b.matches("\\d{1,9}");
        if (aIsIndex && bIsIndex) {
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        }
        return aIsIndex != bIsIndex ? (aIsIndex ? -1 : 1) : a.compareTo(b);
    }
}
