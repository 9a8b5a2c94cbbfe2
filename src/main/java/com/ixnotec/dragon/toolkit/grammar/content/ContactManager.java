package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * <p>A {@link ContentManager} type for managing information from local contact
 * projections.</p>
 * <p>A container for contact WordList data. The <code>ContactManager</code> provides
 * the API to hook up the Dragon NaturallySpeaking engine to local contact projections on your device.
 * The constructor optionally takes one or two boolean parameters that indicate what kind of
 * additional data to include in the WordList when it is created.</p>
 * @see ContentManager
 * @see UriContentManager
 * @see WordList
 */
public class ContactManager extends UriContentManager {
    /**
     * Queries the generic data table, so the selection below limits rows to structured names.
     */
    private static final Uri URI = ContactsContract.Data.CONTENT_URI;
    /**
     * init reads these columns by position, so their order here must match indexes 0 to 5.
     */
    private static final String[] PROJECTION = new String[] {
            Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.IN_VISIBLE_GROUP,
            StructuredName.PHONETIC_GIVEN_NAME, StructuredName.PHONETIC_MIDDLE_NAME,
            StructuredName.PHONETIC_FAMILY_NAME
    };

    /**
     * <p>Constructor.</p>
     * @param wordListId that will be associated with the populated WordList
     * @param fm for file writes to be completed with
     * @param context to access contact information from
     */
    public ContactManager(String wordListId, FileManager fm, Context context) {
        // The defaults turn off both replacement data and lower-case variants.
        this(wordListId, fm, false, false, context);
    }

    /**
     * <p>Constructor.</p>
     * @param wordListId that will be associated with the populated WordList
     * @param fm for file writes to be completed with
     * @param addLowerCase a boolean flag to indicate whether a lowercase version of the word
     * should be added to the WordList
     * @param context to access contact information from
     */
    public ContactManager(String wordListId, FileManager fm, boolean addLowerCase, Context context) {
        // Replacement data stays off; only the lower-case flag is chosen by the caller.
        this(wordListId, fm, false, addLowerCase, context);
    }

    /**
     * <p>Constructor.</p>
     * @param wordListId that will be associated with the populated WordList
     * @param fm for file writes to be completed with
     * @param withReplacements a boolean flag to indicate whether replacement markers should
     * be added to the WordList entries
     * @param addLowerCase a boolean flag to indicate whether a lowercase version of the word
     * should be added to the WordList
     * @param context to access contact information from
     */
    public ContactManager(String wordListId, FileManager fm, boolean withReplacements,
            boolean addLowerCase, Context context) {
        super(wordListId, fm, URI, withReplacements, addLowerCase, context);
    }

    /**
     * <p>Implements abstract method so that this ContactManager class returns
     * a PlatformFullIterator that will retrieve contact information from the preconfigured
     * contact projection.</p>
     * @return PlatformFullIterator for looking through contacts data sources
     */
    @Override
    protected ContentManager.PlatformFullIterator getPlatformFullIterator() {
        // Filtering on the structured-name MIME type keeps one row per name entry; the constant is
        // inlined into the selection text.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION, Data.MIMETYPE + "='"
                + StructuredName.CONTENT_ITEM_TYPE + "'", null, null) {

            private int colLookupKey;
            private int colName;
            private int colVisible;
            private int colGivenName;
            private int colMiddleName;
            private int colFamilyName;

            @Override
            protected void init(Cursor cursor) {
                colLookupKey = cursor.getColumnIndex(PROJECTION[0]);
                colName = cursor.getColumnIndex(PROJECTION[1]);
                colVisible = cursor.getColumnIndex(PROJECTION[2]);
                colGivenName = cursor.getColumnIndex(PROJECTION[3]);
                colMiddleName = cursor.getColumnIndex(PROJECTION[4]);
                colFamilyName = cursor.getColumnIndex(PROJECTION[5]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                try {
                    while (cursor.moveToNext()) {
                        // Contacts outside visible groups are skipped.
                        if (cursor.getInt(colVisible) == 0) {
                            continue;
                        }

                        // A row without a lookup key is dropped, even when it has a name.
                        String key = cursor.getString(colLookupKey);

                        String name = cursor.getString(colName);
                        // Rows with a missing or empty display name are dropped.
                        if (name == null || name.length() == 0 || key == null || name.equals('\0')) {
                            continue;
                        }

                        // The phonetic form may be null when no phonetic parts are set.
                        return new WordAction(new Word(name, getPhoneticName(cursor)), true);
                    }

                } catch (RuntimeException e) {
                    // A failing cursor ends the iteration
                    return null;
                }
                // Null marks the end of the cursor and of the iteration.
                return null;
            }

            private String getPhoneticName(Cursor cursor) {
                String given = cursor.getString(colGivenName);
                String middle = cursor.getString(colMiddleName);
                String family = cursor.getString(colFamilyName);

                // Parts are joined family, middle, given with no separator; for family "A" and
                // given "B" the result is "AB".
                String phon = "";
                if (family != null && family.length() != 0) {
                    phon = family;
                }
                if (middle != null && middle.length() != 0) {
                    phon = phon + middle;
                }
                if (given != null && given.length() != 0) {
                    phon = phon + given;
                }

                // An empty result becomes null so the Word gets no phonetic form.
                if (phon.length() == 0) {
                    phon = null;
                }

                return phon;
            }

        };

    }

}
