// Stand-in for the QuickBlox SDK's list that is sent as one comma-joined string.
package com.quickblox.core.helper;

import android.text.TextUtils;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {

    public String getItemsAsString() {
        return TextUtils.join(",", this);
    }

    public String getItemsAsStringOrNull() {
        return isEmpty() ? null : getItemsAsString();
    }
}
