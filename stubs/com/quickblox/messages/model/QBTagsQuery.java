// Stand-in for the QuickBlox SDK's user tag filter of an event: all, any and excluded tags.
package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBTagsQuery {
    StringifyArrayList<String> all = new StringifyArrayList<String>();
    StringifyArrayList<String> any = new StringifyArrayList<String>();
    StringifyArrayList<String> exclude = new StringifyArrayList<String>();
}
