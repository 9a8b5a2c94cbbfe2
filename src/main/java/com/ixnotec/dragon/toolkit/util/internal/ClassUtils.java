package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Class name helpers.
 */
public final class ClassUtils {

    /**
     * The class name without its package, e.g. "Outer$Inner" for a nested class.
     */
    public static String getShortClassName(Class<?> cls) {
        // A null class gives null, not an exception.
        if (cls == null) {
            return null;
        }
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // A class in the default package has no dot, so its name is returned unchanged.
        return dot >= 0 ? name.substring(dot + 1) : name;
    }
}
