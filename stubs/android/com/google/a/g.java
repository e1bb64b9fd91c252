package com.google.a;

import com.google.a.a.c_2;
import com.google.gson.GsonBuilder;

/**
 * Stand-in for the JSON library's builder under its generated name, handing on to Gson's
 * GsonBuilder; fields named with @c_2 take that name in JSON.
 */
public class g {
    private final GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(field -> {
        c_2 name = field.getAnnotation(c_2.class);
        return name != null ? name.a() : field.getName();
    });

    /** Accepts lenient JSON. */
    public g a() {
        builder.setLenient();
        return this;
    }

    /** Builds the JSON converter. */
    public f b() {
        return new f(builder.create());
    }
}
