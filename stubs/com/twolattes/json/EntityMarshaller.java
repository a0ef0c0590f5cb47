// Stand-in for the twolattes jsonmarshaller's entity marshaller: maps the @Value fields of an @Entity class (and of its
// @Entity superclasses) to JSON keys by reflection, with the "discriminatorName" key for polymorphic entities.
package com.twolattes.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

class EntityMarshaller<T> implements Marshaller<T> {

    private final Class<T> clazz;

    EntityMarshaller(Class<T> clazz) {
        this.clazz = clazz;
    }

    public Json.Value marshall(T entity) {
        return Json.wrap(toJson(clazz, entity));
    }

    public Json.Array marshallList(Collection<? extends T> entities) {
        JSONArray array = new JSONArray();
        for (T entity : entities) {
            array.put(toJson(clazz, entity));
        }
        return (Json.Array) Json.wrap(array);
    }

    public T unmarshall(Json.Value value) {
        return clazz.cast(fromJson(clazz, Json.unwrap(value)));
    }

    public T unmarshall(Json.Value value, String view) {
        return unmarshall(value);
    }

    private static Object toJson(Type type, Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        Class<?> raw = rawClass(type);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (raw.isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJson(raw.getComponentType(), Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.put(toJson(typeArgument(type, 0), element));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(object, (String) entry.getKey(), toJson(typeArgument(type, 1), entry.getValue()));
            }
            return object;
        }
        if (raw.getAnnotation(Entity.class) != null) {
            return entityToJson(raw, value);
        }
        throw new IllegalArgumentException("cannot marshall " + value.getClass());
    }

    private static JSONObject entityToJson(Class<?> declared, Object entity) {
        JSONObject object = new JSONObject();
        Class<?> actual = declared;
        Entity polymorphic = declared.getAnnotation(Entity.class);
        if (polymorphic.subclasses().length > 0) {
            actual = entity.getClass();
            if (!Arrays.asList(polymorphic.subclasses()).contains(actual)) {
                throw new IllegalArgumentException(actual + " is not a subclass listed in " + declared);
            }
            put(object, polymorphic.discriminatorName(), actual.getAnnotation(Entity.class).discriminator());
        }
        try {
            for (Field field : valueFields(actual)) {
                Object value = field.get(entity);
                Value annotation = field.getAnnotation(Value.class);
                if (value != null || !annotation.optional()) {
                    put(object, key(field), toJson(field.getGenericType(), value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static Object fromJson(Type type, Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == String.class || raw == Object.class) {
            return json;
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return (Boolean) json;
        }
        if (raw == Integer.class || raw == int.class) {
            return Integer.valueOf(((Number) json).intValue());
        }
        if (raw == Long.class || raw == long.class) {
            return Long.valueOf(((Number) json).longValue());
        }
        if (raw == Double.class || raw == double.class) {
            return Double.valueOf(((Number) json).doubleValue());
        }
        try {
            if (raw.isArray()) {
                JSONArray array = (JSONArray) json;
                Object result = Array.newInstance(raw.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Array.set(result, i, fromJson(raw.getComponentType(), array.get(i)));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                JSONArray array = (JSONArray) json;
                Collection<Object> result = Set.class.isAssignableFrom(raw)
                        ? new HashSet<Object>() : new ArrayList<Object>();
                for (int i = 0; i < array.length(); i++) {
                    result.add(fromJson(typeArgument(type, 0), array.get(i)));
                }
                return result;
            }
            if (Map.class.isAssignableFrom(raw)) {
                JSONObject object = (JSONObject) json;
                Map<String, Object> result = SortedMap.class.isAssignableFrom(raw)
                        ? new TreeMap<String, Object>() : new HashMap<String, Object>();
                for (Iterator<?> it = object.keys(); it.hasNext();) {
                    String key = (String) it.next();
                    result.put(key, fromJson(typeArgument(type, 1), object.get(key)));
                }
                return result;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (raw.getAnnotation(Entity.class) != null) {
            return entityFromJson(raw, (JSONObject) json);
        }
        throw new IllegalArgumentException("cannot unmarshall " + raw);
    }

    private static Object entityFromJson(Class<?> declared, JSONObject object) {
        Class<?> actual = declared;
        Entity polymorphic = declared.getAnnotation(Entity.class);
        if (polymorphic.subclasses().length > 0) {
            Object discriminator = object.opt(polymorphic.discriminatorName());
            actual = null;
            for (Class<?> subclass : polymorphic.subclasses()) {
                if (subclass.getAnnotation(Entity.class).discriminator().equals(discriminator)) {
                    actual = subclass;
                }
            }
            if (actual == null) {
                throw new IllegalArgumentException("no subclass of " + declared + " for "
                        + polymorphic.discriminatorName() + " " + discriminator);
            }
        }
        try {
            Constructor<?> constructor = actual.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            for (Field field : valueFields(actual)) {
                String key = key(field);
                if (object.has(key)) {
                    field.set(entity, fromJson(field.getGenericType(), object.get(key)));
                } else if (!field.getAnnotation(Value.class).optional()) {
                    throw new IllegalStateException("missing key " + key + " for " + actual.getName());
                }
            }
            return entity;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The @Value fields of the class and of its @Entity superclasses. */
    private static List<Field> valueFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.getAnnotation(Entity.class) == null) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(Value.class) != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String key(Field field) {
        String name = field.getAnnotation(Value.class).name();
        return name.length() > 0 ? name : field.getName();
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }
}
