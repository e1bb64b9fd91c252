package com.google.a;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stand-in for the JSON library under its generated name, handing on to Gson.
 */
public class f {
    private final Gson gson;

    f(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
