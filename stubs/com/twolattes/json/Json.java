// Stand-in for com.twolattes.json.Json (twolattes jsonmarshaller): JSON values, parsed and printed with the
// org.richfaces.json classes. Object keys are printed in sorted order.
package com.twolattes.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.TreeSet;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.json.JSONTokener;

public final class Json {

    private Json() {
    }

    public interface Value {

        <T> T visit(JsonVisitor<T> visitor);
    }

    public interface Object extends Value {
    }

    public interface Array extends Value {
    }

    public static Value fromString(String json) {
        try {
            return wrap(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Value read(Reader reader) throws IOException {
        StringBuilder json = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            json.append(buffer, 0, n);
        }
        return fromString(json.toString());
    }

    /** Wraps a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. */
    static Value wrap(java.lang.Object json) {
        if (json instanceof JSONObject) {
            return new ObjectNode(json);
        }
        if (json instanceof JSONArray) {
            return new ArrayNode(json);
        }
        return new Node(json);
    }

    static java.lang.Object unwrap(Value value) {
        return ((Node) value).json;
    }

    /** Prints a value: compact when indent is null, else one entry a line. */
    static String print(Value value, String indent) {
        StringBuilder out = new StringBuilder();
        print(unwrap(value), indent, 0, out);
        return out.toString();
    }

    private static void print(java.lang.Object json, String indent, int level, StringBuilder out) {
        try {
            if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                TreeSet<String> keys = new TreeSet<String>();
                for (Iterator<?> it = object.keys(); it.hasNext();) {
                    keys.add((String) it.next());
                }
                out.append('{');
                String separator = "";
                for (String key : keys) {
                    out.append(separator);
                    newLine(indent, level + 1, out);
                    out.append(JSONObject.quote(key)).append(indent == null ? ":" : ": ");
                    print(object.get(key), indent, level + 1, out);
                    separator = ",";
                }
                if (!keys.isEmpty()) {
                    newLine(indent, level, out);
                }
                out.append('}');
            } else if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                out.append('[');
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0) {
                        out.append(',');
                    }
                    newLine(indent, level + 1, out);
                    print(array.get(i), indent, level + 1, out);
                }
                if (array.length() > 0) {
                    newLine(indent, level, out);
                }
                out.append(']');
            } else if (json instanceof String) {
                out.append(JSONObject.quote((String) json));
            } else if (json instanceof Number) {
                out.append(JSONObject.numberToString((Number) json));
            } else {
                out.append(String.valueOf(json));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static void newLine(String indent, int level, StringBuilder out) {
        if (indent != null) {
            out.append('\n');
            for (int i = 0; i < level; i++) {
                out.append(indent);
            }
        }
    }

    static class Node implements Value {

        final java.lang.Object json;

        Node(java.lang.Object json) {
            this.json = json;
        }

        public <T> T visit(JsonVisitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        public String toString() {
            return print(this, null);
        }
    }

    static class ObjectNode extends Node implements Json.Object {

        ObjectNode(java.lang.Object json) {
            super(json);
        }
    }

    static class ArrayNode extends Node implements Json.Array {

        ArrayNode(java.lang.Object json) {
            super(json);
        }
    }
}
