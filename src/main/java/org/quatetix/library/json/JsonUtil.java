package org.quatetix.library.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts beans to and from JSON through their @JsonColunm fields, declared or inherited, of any
 * access. Field values may be String, Integer, Long, Short, Double, Float, Boolean (or the
 * primitives), List of those or of beans, and nested beans.
 * <p>
 * toJson writes annotated static fields too and leaves out null values; when a subclass field and
 * an inherited one share a key, the subclass value is written, or the inherited one when the
 * subclass value is null. fromJson sets every non-static field of a key, and a JSON object or
 * array read into a String field gives its JSON text.
 */
public class JsonUtil {

    public static String toJson(Object object) throws Exception {
        return toJsonValue(object).toString();
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws Exception {
        return fromJson(json, (Type) clazz);
    }

    /**
     * type may be a bean class, a List&lt;X&gt; or String (the text is returned as it is).
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Type type) throws Exception {
        if (type == String.class) {
            return (T) json;
        }
        return (T) convert(new JSONTokener(json).nextValue(), type);
    }

    private static Object toJsonValue(Object value) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JsonColunm column = field.getAnnotation(JsonColunm.class);
                if (column == null || json.has(column.name())) {
                    continue;
                }
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    json.put(column.name(), toJsonValue(fieldValue));
                }
            }
        }
        return json;
    }

    private static Object convert(Object value, Type type) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == String.class) {
            return value.toString();
        }
        if (raw == Integer.class || raw == int.class) {
            return toNumber(value).intValue();
        }
        if (raw == Long.class || raw == long.class) {
            return toNumber(value).longValue();
        }
        if (raw == Short.class || raw == short.class) {
            return toNumber(value).shortValue();
        }
        if (raw == Double.class || raw == double.class) {
            return toNumber(value).doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return toNumber(value).floatValue();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.valueOf(value.toString());
        }
        if (List.class.isAssignableFrom(raw)) {
            Type itemType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i), itemType));
            }
            return list;
        }
        if (raw == Object.class) {
            return value;
        }
        return toBean((JSONObject) value, raw);
    }

    private static Object toBean(JSONObject json, Class<?> clazz) throws Exception {
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JsonColunm column = field.getAnnotation(JsonColunm.class);
                if (column == null || Modifier.isStatic(field.getModifiers()) || !json.has(column.name())) {
                    continue;
                }
                Object value = convert(json.get(column.name()), field.getGenericType());
                if (value != null) {
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            }
        }
        return bean;
    }

    private static Number toNumber(Object value) {
        return value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        throw new IllegalArgumentException("Unsupported type: " + type);
    }

    public static class TypeToken {

        /**
         * The first type argument of the nearest parameterized superclass of subclass, as in
         * "new Listener&lt;Foo&gt;() {}" giving Foo; Object.class when there is none.
         */
        public static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            while (superclass instanceof Class) {
                superclass = ((Class<?>) superclass).getGenericSuperclass();
            }
            if (superclass instanceof ParameterizedType) {
                return ((ParameterizedType) superclass).getActualTypeArguments()[0];
            }
            return Object.class;
        }
    }
}
