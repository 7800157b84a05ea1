/*
 * A chained builder over one JSONObject, whose toString gives the built text.
 */
package com.privebex.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/** A small builder for JSON objects. */
public final class Json {
    private Json() {}

    public static Obj object() { return new Obj(); }

    public static final class Obj {
        private final JSONObject object = new JSONObject();

        /** A null value leaves the key out. */
        public Obj put(String key, Object value) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                // A JSONException, such as one for a non-finite number, becomes unchecked, so call
                // chains need no try.
                throw new IllegalArgumentException("invalid JSON value for " + key, e);
            }
            return this;
        }

        @Override public String toString() { return object.toString(); }
    }
}
