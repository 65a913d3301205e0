package com.alibaba.fastjson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the JSON library's object, which can't be had here: a view of a map as Jackson
 * reads a JSON object, written back by Jackson.
 */
public class JSONObject {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Object> map;

    public JSONObject(Map<String, Object> map) {
        this.map = map;
    }

    @SuppressWarnings("unchecked")
    public JSONObject getJSONObject(String key) {
        Object value = map.get(key);
        return value == null ? null : new JSONObject((Map<String, Object>) value);
    }

    /** A string as it is; any other value as its JSON text. */
    public String getString(String key) {
        Object value = map.get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return toJSONString(value);
    }

    public JSONArray getJSONArray(String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        array.addAll((List<?>) value);
        return array;
    }

    public String toJSONString() {
        return toJSONString(map);
    }

    private static String toJSONString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
