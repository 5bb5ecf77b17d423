// Stand-in support for the Firebase Firestore and Realtime Database stand-ins (firebase-firestore
// and firebase-database are not served): turns the app's objects into plain maps, lists and
// values, and plain values back into the app's classes, the way the real SDKs map public fields
// and getters/setters.
package stubs.firebase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeanMapper {
    private BeanMapper() {
    }

    /** Plain form of a value: Map<String,Object>, List<Object>, String, Long, Double, Boolean, Date or null. */
    public static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Date) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        // Characters and enums become their toString text, but the Firestore SDK rejects Character
        // values and writes an enum by its name.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into its text, but the Firestore SDK rejects maps whose keys
                // are not strings.
                out.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) out.add(toPlain(o));
            return out;
        }
        // Arrays become lists here, and convert turns lists back into arrays; the Firestore SDK
        // refuses arrays in both directions and asks for lists.
        if (value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) out.add(toPlain(java.lang.reflect.Array.get(value, i)));
            return out;
        }
        if (value instanceof Marker) {
            return value;
        }
        // a bean: public fields and getters
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : value.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                out.put(f.getName(), toPlain(f.get(value)));
            } catch (IllegalAccessException ignore) {
            }
        }
        for (Method m : value.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
            String name = m.getName();
            String prop = null;
            if (name.startsWith("get") && name.length() > 3) prop = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) prop = name.substring(2);
            if (prop == null) continue;
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            if (out.containsKey(prop)) continue;
            try {
                out.put(prop, toPlain(m.invoke(value)));
            } catch (Exception ignore) {
            }
        }
        return out;
    }

    /** Marker values (server timestamp, delete) pass through toPlain untouched. */
    public interface Marker {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromPlain(Object value, Class<T> cls) {
        return (T) convert(value, cls);
    }

    private static Object convert(Object value, Type type) {
        Class<?> cls = rawClass(type);
        if (value == null) {
            return cls.isPrimitive() ? defaultPrimitive(cls) : null;
        }
        if (cls == Object.class) return value;
        if (cls.isInstance(value) && !(value instanceof Map) && !(value instanceof List)) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            // Narrowing just truncates, so a Long of 4294967297 becomes the int 1; the Firestore
            // SDK throws when the value is outside the 32-bit range.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == double.class || cls == Double.class) return n.doubleValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            if (cls == short.class || cls == Short.class) return n.shortValue();
            // A number read into a String field gives its text, and a Date field takes the number
            // as epoch milliseconds; the Firestore SDK throws when a number is read as a String.
            if (cls == String.class) return n.toString();
            if (cls == Date.class) return new Date(n.longValue());
        }
        if (cls == String.class) return String.valueOf(value);
        if (cls.isEnum() && value instanceof String) {
            for (Object c : cls.getEnumConstants()) if (c.toString().equals(value)) return c;
            return null;
        }
        if (Map.class.isAssignableFrom(cls) && value instanceof Map) {
            Type vt = Object.class;
            if (type instanceof ParameterizedType) vt = ((ParameterizedType) type).getActualTypeArguments()[1];
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(e.getKey()), convert(e.getValue(), vt));
            return out;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            Type et = Object.class;
            if (type instanceof ParameterizedType) et = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> out = new ArrayList<>();
            Collection<?> in = value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value;
            for (Object o : in) out.add(convert(o, et));
            return out;
        }
        if (cls.isArray() && value instanceof List) {
            List<?> in = (List<?>) value;
            Object arr = java.lang.reflect.Array.newInstance(cls.getComponentType(), in.size());
            for (int i = 0; i < in.size(); i++) java.lang.reflect.Array.set(arr, i, convert(in.get(i), cls.getComponentType()));
            return arr;
        }
        if (value instanceof Map) {
            return toBean((Map<?, ?>) value, cls);
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + cls.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> cls) {
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String prop = String.valueOf(e.getKey());
                Method setter = null;
                String setterName = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
                for (Method m : cls.getMethods()) {
                    if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
                        setter = m;
                        break;
                    }
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = cls.getField(prop);
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.set(bean, convert(e.getValue(), f.getGenericType()));
                    }
                } catch (NoSuchFieldException ignore) {
                    // properties the class does not have are skipped, as the SDKs do
                }
            }
            return bean;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Object defaultPrimitive(Class<?> cls) {
        if (cls == boolean.class) return false;
        if (cls == char.class) return '\0';
        if (cls == float.class) return 0f;
        if (cls == double.class) return 0d;
        if (cls == long.class) return 0L;
        if (cls == int.class) return 0;
        if (cls == short.class) return (short) 0;
        return (byte) 0;
    }

    /** Deep copy of a plain value, so stored data is never shared with callers. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object plain) {
        if (plain instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) out.put(e.getKey(), copy(e.getValue()));
            return out;
        }
        if (plain instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) plain) out.add(copy(o));
            return out;
        }
        if (plain instanceof Date) return new Date(((Date) plain).getTime());
        return plain;
    }
}
