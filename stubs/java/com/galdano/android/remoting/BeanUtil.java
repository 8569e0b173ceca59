// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps between beans and the maps that JsonUtil makes of JSON objects.
 */
public class BeanUtil {

    private static final String TAG = "BeanUtil";

    /**
     * A new instance of cls with the map's properties set; null for a null map.
     */
    public static <T> T objectFromMap(Map<String, ? extends Object> map, Class<T> cls) {
        if (map == null) {
            return null;
        }
        try {
            T object = cls.getDeclaredConstructor().newInstance();
            setProperties(object, map, true);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
    }

    /**
     * Calls set&lt;Key&gt; for each entry, preferring a setter whose parameter type is exactly
     * the value's type. Setters marked @Transient are skipped; a failing setter is logged.
     */
    public static void setProperties(Object object, Map<String, ? extends Object> properties,
                                     boolean includeSuperClasses) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, ? extends Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isEmpty()) {
                continue;
            }
            Method setter = findSetter(object.getClass(), "set" + Character.toUpperCase(key.charAt(0))
                    + key.substring(1), entry.getValue(), includeSuperClasses);
            if (setter == null) {
                continue;
            }
            try {
                setter.invoke(object, convert(entry.getValue(), setter.getParameterTypes()[0]));
            } catch (Exception e) {
                Log.w(TAG, "Cannot set " + key + " on " + object.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * True when a non-@Transient setter of this name takes the value.
     */
    public static boolean hasSetter(Class<?> cls, String key, Object value) {
        return !key.isEmpty() && findSetter(cls, "set" + Character.toUpperCase(key.charAt(0))
                + key.substring(1), value, true) != null;
    }

    /**
     * The bean properties of an object: every public getter or is-getter that is not @Transient.
     */
    public static Map<String, Object> getProperties(Object object) {
        Map<String, Object> map = new HashMap<>();
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getReturnType() == void.class
                    || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Transient.class)
                    || (prefix == 2 && method.getReturnType() != boolean.class
                    && method.getReturnType() != Boolean.class)) {
                continue;
            }
            try {
                map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                        method.invoke(object));
            } catch (Exception e) {
                Log.w(TAG, "Cannot read " + name + " of " + object.getClass().getSimpleName(), e);
            }
        }
        return map;
    }

    private static Method findSetter(Class<?> cls, String name, Object value, boolean includeSuperClasses) {
        Method accepting = null;
        for (Method method : includeSuperClasses ? cls.getMethods() : cls.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1
                    || method.isAnnotationPresent(Transient.class)) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            if (value != null && type == value.getClass()) {
                return method;
            }
            if (accepting == null && accepts(type, value)) {
                accepting = method;
            }
        }
        return accepting;
    }

    private static boolean accepts(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return true;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            // Widening only: whole numbers go into any numeric type, fractions only into floats.
            boolean whole = value instanceof Integer || value instanceof Long;
            return boxed == Double.class || boxed == Float.class
                    || (whole && (boxed == Long.class || (boxed == Integer.class && value instanceof Integer)));
        }
        return false;
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        Class<?> boxed = box(type);
        if (boxed == Double.class) return number.doubleValue();
        if (boxed == Float.class) return number.floatValue();
        if (boxed == Long.class) return number.longValue();
        if (boxed == Integer.class) return number.intValue();
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }
}
