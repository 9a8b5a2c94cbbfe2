/*
 * Looks up classes, constructors, methods and fields by name through reflection, and returns null
 * in place of the reflection exceptions it catches, which all go to handleException and are
 * dropped. getMethodFromStrings and getConstructorFromStrings first turn parameter type names into
 * Class objects via getClassForName, which falls back to primitive names such as "int". Only
 * static methods are offered, and the private constructor stops instances.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for reflective lookups.
 *
 * The static methods can mostly accept null args and return null on
 * failure, so that results need only be checked for null in the
 * calling code.
 *
 * There are some specialisations e.g. getMethodFromStrings() where
 * argument handling is awkward if nulls are passed.
 */
public class ReflectionFactory {

    private ReflectionFactory() {
        // Prevent instances
    }

    public static Object newObject(String clazzName) {
        Object obj = null;

        if (clazzName != null) {
            try {
                // Needs an accessible no-argument constructor. Exceptions other than the three
                // caught here, including any the constructor throws, reach the caller.
                obj = Class.forName(clazzName).newInstance();
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalAccessException e) {
                handleException(e);
            } catch (InstantiationException e) {
                handleException(e);
            }
        }
        return obj;
    }

    public static Object newObject(Constructor constructor, Object... constructorArgs) {
        Object obj = null;

        if (constructor != null) {
            try {
                // A constructor exception arrives wrapped in InvocationTargetException and yields
                // null. A wrong argument count raises IllegalArgumentException, which is not
                // caught.
                obj = constructor.newInstance(constructorArgs);
            } catch (IllegalAccessException e) {
                handleException(e);
            } catch (InstantiationException e) {
                handleException(e);
            } catch (InvocationTargetException e) {
                handleException(e);
            }
        }
        return obj;
    }

    public static Method getMethod(String clazzName, String methodName, Class<?>... parameterTypes) {
        Method method = null;

        if (clazzName != null && methodName != null) {
            try {
                Class<?> clazz = Class.forName(clazzName);
                // getMethod sees only public methods, including inherited ones.
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }
        return method;
    }

    public static Class<?> getClassForName(String clazzName) {
        Class<?> clazz;

        try {
            // Class.forName rejects primitive names like "int", so those succeed only through the
            // fallback below.
            clazz = Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            // For example, "int" gives int.class, while an unknown name such as "Foo" gives null
            // after the exception is passed on.
            clazz = getPrimitiveClassForName(clazzName);
            if (clazz == null) {
                handleException(e);
            }
        }

        return clazz;
    }

    /**
     * Gets the class for primitive types, "int", "boolean" etc.
     *
     * @param clazzName class name of primitive type, e.g. "int".
     *
     * @return the Class for the primitive type or null
     */
    private static Class<?> getPrimitiveClassForName(String clazzName) {
        // Any name not listed below, including every real class name, gives null.
        Class<?> clazz = null;

        if ("int".equals(clazzName)) {
            clazz = int.class;
        } else if ("boolean".equals(clazzName)) {
            clazz = boolean.class;
        } else if ("float".equals(clazzName)) {
            clazz = float.class;
        } else if ("double".equals(clazzName)) {
            clazz = double.class;
        } else if ("char".equals(clazzName)) {
            clazz = char.class;
        } else if ("byte".equals(clazzName)) {
            clazz = byte.class;
        } else if ("void".equals(clazzName)) {
            clazz = void.class;
        } else if ("short".equals(clazzName)) {
            clazz = short.class;
        } else if ("long".equals(clazzName)) {
            clazz = long.class;
        }

        return clazz;
    }

    public static Method getMethodFromStrings(String clazzName, String methodName, String... parameterTypesNames) {
        Method method = null;

        // Resolve the Class for each parameter type name
        Class<?>[] parameterTypes = new Class[parameterTypesNames.length];

        // The names array must not be null, because its length is read before any check. An
        // unresolved name leaves a null entry.
        for (int i = 0; i < parameterTypes.length; i++) {
            // For example, {"int", "java.lang.String"} becomes {int.class, String.class}.
            parameterTypes[i] = getClassForName(parameterTypesNames[i]);
        }

        // The parameter types are resolved even when the class or method name is null, and the
        // result is then null.
        if (clazzName != null && methodName != null) {
            try {
                Class<?> clazz = Class.forName(clazzName);
                method = clazz.getMethod(methodName, parameterTypes);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }

        return method;
    }

    public static Constructor getConstructorFromStrings(String clazzName, String... parameterTypesNames) {
        Constructor constructor = null;

        // Resolve the Class for each parameter type name
        Class<?>[] parameterTypes = new Class[parameterTypesNames.length];

        // Same resolution as in getMethodFromStrings, for example "boolean" giving boolean.class.
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterTypes[i] = getClassForName(parameterTypesNames[i]);
        }

        if (clazzName != null) {
            try {
                Class<?> clazz = Class.forName(clazzName);
                // getConstructor matches public constructors only, and the types must match
                // exactly.
                constructor = clazz.getConstructor(parameterTypes);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (IllegalArgumentException e) {
                handleException(e);
            } catch (NoSuchMethodException e) {
                handleException(e);
            }
        }

        return constructor;
    }

    public static Field getField(String clazzName, String fieldName) {
        Field field = null;

        if (clazzName != null && fieldName != null) {
            try {
                // getField finds public fields only, including inherited ones.
                field = Class.forName(clazzName).getField(fieldName);
            } catch (ClassNotFoundException e) {
                handleException(e);
            } catch (NoSuchFieldException e) {
                handleException(e);
            }
        }

        return field;
    }

    /**
     * Every caught exception ends here, so a null result from any lookup does not show which
     * failure happened.
     */
    private static void handleException(Exception e) {
        // Errors are ignored; callers get null instead
    }
}
