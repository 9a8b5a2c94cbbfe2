package com.ixnotec.dragon.toolkit.util.internal;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /**
     * Joins the toString() of each element with the delimiter between them, never before the first
     * or after the last. An empty iterable gives "", and a null element throws a
     * NullPointerException.
     */
    public static String joinStrings(Iterable<? extends Object> iterable, String delimiter) {
        StringBuffer str = new StringBuffer();
        boolean isFirst = true;
        for (Object obj : iterable) {
            if (!isFirst) {
                str.append(delimiter);
            } else {
                isFirst = false;
            }
            str.append(obj.toString());
        }

        return str.toString();
    }

    /**
     * Empty fields are kept, so n delimiters always give n+1 strings. For example, "a,,b" split on
     * ',' gives ["a", "", "b"], and "" gives [""].
     */
    public static String[] splitString(String str, char delimiter) {
        List<String> strings = new ArrayList<String>();
        int offset = 0;
        do {
            int end = str.indexOf(delimiter, offset);
            if (end >= 0) {
                strings.add(str.substring(offset, end));
            } else {
                strings.add(str.substring(offset, str.length()));
            }

            // When indexOf finds nothing, end is -1 and offset becomes 0, which ends the loop. A
            // delimiter at the very end leaves offset equal to the length, so one empty string is
            // added.
            offset = end + 1;

        } while (offset > 0);

        return strings.toArray(new String[strings.size()]);
    }
    /**
     * Append one string to another, where either string might be null.
     * 
     * @param prefix
     *            The start of the result (or null)
     * @param suffix
     *            The end of the result (or null)
     * @return <code>prefix+suffix</code> with failure avoidance.
     */
    public static String appendWithNulls(String prefix, String suffix) {
        if (prefix == null) {
            return suffix;
        } else if (suffix == null) {
            return prefix;
        } else {
            return prefix + suffix;
        }
    }
}
