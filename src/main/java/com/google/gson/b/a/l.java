package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.h;
import com.google.gson.internal.Streams;
import com.google.gson.n;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * An adapter that uses a tree-style serializer and deserializer, and delegates to a target
 * adapter where either of them is missing.
 */
public final class l<T> extends TypeAdapter<T> {

    private final JsonSerializer<T> b;
    private final JsonDeserializer<T> c;
    final Gson a;
    private final TypeToken<T> d;
    private final TypeAdapterFactory e;
    private final a f = new a();
    /** The delegate is created lazily, on first use. */
    private TypeAdapter<T> g;

    public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson,
            TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
        this.b = serializer;
        this.c = deserializer;
        this.a = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // With no deserializer, reading goes entirely through the delegate adapter.
        if (c == null) {
            return b().read(in);
        }
        JsonElement value = Streams.parse(in);
        if (value.j()) {
            return null;
        }
        return c.deserialize(value, d.b(), f);
    }

    @Override public void write(JsonWriter out, T value) throws IOException {
        // With no serializer, writing goes entirely through the delegate adapter, including null
        // values.
        if (b == null) {
            b().write(out, value);
            return;
        }
        // Null values become JSON null without reaching the serializer.
        if (value == null) {
            out.nullValue();
            return;
        }
        JsonElement tree = b.serialize(value, d.b(), f);
        Streams.write(tree, out);
    }

    /**
     * Looks up the delegate once and caches it in g. Passing factory e makes the lookup skip past
     * that factory.
     */
    private TypeAdapter<T> b() {
        TypeAdapter<T> delegate = g;
        return delegate != null
                ? delegate
                : (g = a.getDelegateAdapter(e, d));
    }

    private final class a implements h, n {
    }
}
