// Stand-in (stubs/): maps values to the in-process database's JSON tree and back (bean getters/setters, public fields).
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Tree nodes: TreeMap (children, never empty), String, Long, Double, Boolean; null is "no data". */
final class Mapper {
    private Mapper() {
    }

    static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (!p.isNumber()) return p.getAsString();
            try {
                return Long.parseLong(p.getAsString());
            } catch (NumberFormatException e) {
                return p.getAsDouble();
            }
        }
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEYS);
        if (json.isJsonArray()) for (int i = 0; i < json.getAsJsonArray().size(); i++) putChild(map, String.valueOf(i), fromJson(json.getAsJsonArray().get(i)));
        else for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) putChild(map, e.getKey(), fromJson(e.getValue()));
        return map.isEmpty() ? null : map;
    }

    static Object toTree(Object v, int depth) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (depth > 100) throw new IllegalArgumentException("Exceeded maximum depth of 100 (an object cycle?) at " + v.getClass().getName());
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEYS);
        if (v instanceof Map) {
            // Keys of any type become strings through String.valueOf here; the real mapper rejects
            // Maps whose keys are not Strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putChild(map, String.valueOf(e.getKey()), toTree(e.getValue(), depth + 1));
        } else if (v instanceof Collection || v.getClass().isArray()) {
            Object[] items = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
            int n = items != null ? items.length : Array.getLength(v);
            for (int i = 0; i < n; i++) putChild(map, String.valueOf(i), toTree(items != null ? items[i] : Array.get(v, i), depth + 1));
        } else {
            // Annotations such as @Exclude and @PropertyName are not read here, so getters and
            // public fields are always written under names derived from their members.
            for (Method m : v.getClass().getMethods()) {
                String name = property(m, true);
                if (name == null) continue;
                try {
                    putChild(map, name, toTree(m.invoke(v), depth + 1));
                } catch (IllegalArgumentException e) {
                    throw e;
                } catch (Exception ignored) {
                    // a getter that fails gives no value
                }
            }
            for (Field f : v.getClass().getFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || map.containsKey(f.getName())) continue;
                try {
                    putChild(map, f.getName(), toTree(f.get(v), depth + 1));
                } catch (IllegalAccessException ignored) {
                    // not readable
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object child) {
        if (child != null) map.put(key, child);
    }

    /** Property named by a public getter (get/is) or setter, with the first letter lowered unless the first two are capitals. */
    private static String property(Method m, boolean getter) {
        if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName(), name;
        if (!getter) name = n.startsWith("set") && m.getParameterTypes().length == 1 ? n.substring(3) : "";
        else if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class) name = "";
        else if (n.startsWith("get")) name = n.substring(3);
        else if (n.startsWith("is") && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) name = n.substring(2);
        else name = "";
        if (name.isEmpty()) return null;
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) return name;
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    static Object fromTree(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = raw(type);
        if (c == Object.class) return plain(node);
        // Numbers and booleans are turned into strings here, and below strings are parsed into
        // numbers or booleans; the real mapper throws on such type mismatches.
        if (c == String.class) return leaf(node, c).toString();
        if (c == Boolean.class || c == boolean.class) {
            Object v = leaf(node, c);
            return v instanceof Boolean ? v : Boolean.parseBoolean(v.toString());
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            Object v = leaf(node, c);
            Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString());
            // intValue silently wraps a value outside the 32-bit range, where the real mapper
            // throws.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Long.class || c == long.class) return v instanceof String ? Long.valueOf(v.toString()) : n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n;
        }
        if (c.isEnum()) return enumValue(c, leaf(node, c).toString());
        if (!(node instanceof Map)) throw new IllegalArgumentException("Can't convert " + node.getClass().getSimpleName() + " to " + c.getName());
        Map<?, ?> map = (Map<?, ?>) node;
        try {
            if (Map.class.isAssignableFrom(c)) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> out = c.isInterface() || Modifier.isAbstract(c.getModifiers()) ? new LinkedHashMap<>() : (Map<Object, Object>) c.newInstance();
                for (Map.Entry<?, ?> e : map.entrySet()) out.put(e.getKey(), fromTree(e.getValue(), argument(type, 1)));
                return out;
            }
            if (Collection.class.isAssignableFrom(c)) {
                @SuppressWarnings("unchecked")
                Collection<Object> out = c.isInterface() || Modifier.isAbstract(c.getModifiers()) ? new ArrayList<>() : (Collection<Object>) c.newInstance();
                for (Object child : map.values()) out.add(fromTree(child, argument(type, 0)));
                return out;
            }
            // Reading into arrays works here; the real mapper refuses arrays and asks for Lists.
            if (c.isArray()) {
                Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : c.getComponentType();
                Object out = Array.newInstance(c.getComponentType(), map.size());
                int i = 0;
                for (Object child : map.values()) Array.set(out, i++, fromTree(child, component));
                return out;
            }
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) setProperty(bean, (String) e.getKey(), e.getValue());
            return bean;
        } catch (NoSuchMethodException e) {
            // Failures here are IllegalArgumentException, where the real mapper throws
            // DatabaseException.
            throw new IllegalArgumentException(c.getName() + " has no constructor without arguments", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make a " + c.getName(), e);
        }
    }

    /** Sets a bean property by its setter or else its public field; the exact name first, then one that differs only in case. */
    private static void setProperty(Object bean, String key, Object node) throws ReflectiveOperationException {
        // A key with no matching setter or field is skipped silently here; the real mapper logs a
        // warning naming the missing setter or field.
        for (int pass = 0; pass < 2; pass++) {
            for (Method m : bean.getClass().getMethods()) {
                String name = property(m, false);
                if (name != null && (pass == 0 ? name.equals(key) : name.equalsIgnoreCase(key))) {
                    Object value = fromTree(node, m.getGenericParameterTypes()[0]);
                    if (value != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(bean, value);
                    return;
                }
            }
            for (Field f : bean.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                if (pass == 0 ? f.getName().equals(key) : f.getName().equalsIgnoreCase(key)) {
                    Object value = fromTree(node, f.getGenericType());
                    if (value != null || !f.getType().isPrimitive()) f.set(bean, value);
                    return;
                }
            }
        }
    }

    /** A node as plain Java values: leaves as they are, children as a List when all keys are indexes, else a Map. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        long max = -1;
        for (Object key : map.keySet()) {
            Long i = FirebaseDatabase.index((String) key);
            max = i == null || max == Long.MIN_VALUE ? Long.MIN_VALUE : Math.max(max, i);
        }
        if (max >= 0 && max < 2L * map.size()) {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                int i = FirebaseDatabase.index((String) e.getKey()).intValue();
                while (out.size() < i) out.add(null);
                out.add(plain(e.getValue()));
            }
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Object leaf(Object node, Class<?> c) {
        if (node instanceof Map) throw new IllegalArgumentException("Can't convert an object to " + c.getName());
        return node;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class) c, name);
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return raw(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) return Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        return Object.class;
    }

    private static Type argument(Type type, int i) {
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > i) return ((ParameterizedType) type).getActualTypeArguments()[i];
        return Object.class;
    }
}
