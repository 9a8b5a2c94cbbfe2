package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective lookups on classes already found, for the static set-up of the Bluetooth classes. Like
 * {@link ReflectionFactory}, every lookup accepts null and returns null on failure; the plain lookups log the failure,
 * the ...OrNull ones expect it.
 */
public class Reflection {
    private static final String TAG = "DMT-Reflection";

    public Class<?> getClassForName(String className) {
        return ReflectionFactory.getClassForName(className);
    }

    public Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Only this form logs a miss; getMethodOrNull stays silent for expected absences.
        Method method = getMethodOrNull(clazz, methodName, parameterTypes);
        if (method == null) {
            // clazz may be null here, in which case the message shows "null".
            Log.w(TAG, "Method not found: " + (clazz != null ? clazz.getName() : null) + "." + methodName);
        }
        return method;
    }

    public Method getMethodOrNull(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Null input returns null without logging.
        if (clazz == null || methodName == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, including inherited ones.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public Constructor<?> getConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        // A null class returns null without logging, unlike the failures below.
        if (clazz == null) {
            return null;
        }
        try {
            // getConstructor finds public constructors only.
            return clazz.getConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "Constructor not found: " + clazz.getName());
        } catch (SecurityException e) {
            Log.w(TAG, "Constructor not accessible: " + clazz.getName());
        }
        return null;
    }

    /**
     * @return the value of a static field, or null if the class or field is missing
     */
    public Object getFieldValue(Class<?> clazz, String fieldName) {
        if (clazz == null || fieldName == null) {
            return null;
        }
        try {
            Field field = clazz.getField(fieldName);
            // A null receiver reads a static field. Primitive values come back boxed.
            return field.get(null);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Field not found: " + clazz.getName() + "." + fieldName);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Field not accessible: " + clazz.getName() + "." + fieldName);
        } catch (SecurityException e) {
            Log.w(TAG, "Field not accessible: " + clazz.getName() + "." + fieldName);
        }
        return null;
    }
}
