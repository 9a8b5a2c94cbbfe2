/*
 * Turns the device's contact name rows into words, one per visible contact row that has a display
 * name and a lookup key. The iterator queries the URI held by the superclass and keeps only
 * structured-name rows. `init` resolves the column positions once, before iteration starts. Each
 * `getNext` call then advances the shared cursor to the next qualifying row and packs its given,
 * middle and family names, plus their phonetic forms, into a dictionary. The constructors funnel
 * into the five-argument one, with watching and lazy loading off unless requested.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Provides access to the phone&apos;s contact data.
 * This class can be used to extract words and phrases from the names, company
 * names, etc. entered into a phone&apos;s contacts.
 *
 * @see ContentManager
 */
public class StructuredContactManager extends ContactManager {
    /**
     * `init` reads column indexes by array position, so reordering these entries needs the same
     * change in `init`.
     */
    private static final String[] PROJECTION = {
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts.IN_VISIBLE_GROUP,
        ContactsContract.Contacts._ID,
        StructuredName.GIVEN_NAME,
        StructuredName.MIDDLE_NAME,
        StructuredName.FAMILY_NAME,
        StructuredName.PHONETIC_GIVEN_NAME,
        StructuredName.PHONETIC_MIDDLE_NAME,
        StructuredName.PHONETIC_FAMILY_NAME
    };

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param context android context
     */
    public StructuredContactManager(String name, FileManager fileManager, Context context) {
        // Both watch and lazyLoad default to false.
        this(name, fileManager, false, false, context);
    }

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param lazyLoad force the loading of all the data or be lazy
     * @param context the context
     */
    public StructuredContactManager(String name, FileManager fileManager, boolean lazyLoad, Context context) {
        // Watching defaults to false; only lazyLoad is taken from the caller.
        this(name, fileManager, false, lazyLoad, context);
    }

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param watch watch for contents modifications
     * @param lazyLoad force the loading of all the data or be lazy
     * @param context the Android context
     */
    public StructuredContactManager(String name, FileManager fileManager, boolean watch, boolean lazyLoad,
                                    Context context) {
        super(name, fileManager, watch, lazyLoad, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // The selection limits rows to the structured-name MIME type, so each row carries name
        // parts. No selection arguments or sort order are given, so rows arrive in the provider's
        // default order.
        return (new UriPlatformFullIterator(_context, _uri, PROJECTION,
            ContactsContract.Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null) {
            // These indexes are filled once by `init` and reused for every row that `getNext`
            // reads.
            private int colId;
            private int colName;
            private int colGivenName;
            private int colMiddleName;
            private int colFamilyName;
            private int colLookupKey;
            private int colPhoneticGivenName;
            private int colPhoneticMiddleName;
            private int colPhoneticFamilyName;
            private int colVisible;

            @Override
            protected void init(Cursor cursor) {
                // Each index matches a fixed `PROJECTION` position, from 0 (lookup key) to 9
                // (phonetic family name).
                colLookupKey = cursor.getColumnIndex(PROJECTION[0]);
                colName = cursor.getColumnIndex(PROJECTION[1]);
                colVisible = cursor.getColumnIndex(PROJECTION[2]);
                colId = cursor.getColumnIndex(PROJECTION[3]);
                colGivenName = cursor.getColumnIndex(PROJECTION[4]);
                colMiddleName = cursor.getColumnIndex(PROJECTION[5]);
                colFamilyName = cursor.getColumnIndex(PROJECTION[6]);
                colPhoneticGivenName = cursor.getColumnIndex(PROJECTION[7]);
                colPhoneticMiddleName = cursor.getColumnIndex(PROJECTION[8]);
                colPhoneticFamilyName = cursor.getColumnIndex(PROJECTION[9]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // A `RuntimeException` thrown while reading the cursor is swallowed, so it ends
                // the iteration just as running out of rows does.
                try {
                    while (cursor.moveToNext()) {
                        // Filter out anything that shouldn't be visible to the
                        // user.
                        final int visible = cursor.getInt(colVisible);
                        // Rows whose `IN_VISIBLE_GROUP` is 0 are passed over, and the loop moves
                        // on to the next row.
                        if (visible == 0) {
                            continue;
                        }

                        final String key = cursor.getString(colLookupKey);
                        final String displayName = cursor.getString(colName);
                        // The display name is only checked here and is never stored in the
                        // dictionary. A row with an empty display name or a null key yields no
                        // word.
                        if (displayName != null && displayName.length() != 0 && key != null) {
                            Data.Dictionary dict = new Data.Dictionary();
                            // The contact's `_ID` becomes the word's id, so every name row of one
                            // contact shares that id.
                            final int contactId = cursor.getInt(colId);
                            final String given = cursor.getString(colGivenName);
                            final String middle = cursor.getString(colMiddleName);
                            final String family = cursor.getString(colFamilyName);
                            String phoneticGiven = cursor.getString(colPhoneticGivenName);
                            String phoneticMiddle = cursor.getString(colPhoneticMiddleName);
                            String phoneticFamily = cursor.getString(colPhoneticFamilyName);

                            // Fall back to the written name when no phonetic
                            // name is given.
                            if (phoneticGiven == null || phoneticGiven.length() == 0) {
                                phoneticGiven = given;
                            }
                            if (phoneticMiddle == null || phoneticMiddle.length() == 0) {
                                phoneticMiddle = middle;
                            }

                            if (phoneticFamily == null || phoneticFamily.length() == 0) {
                                phoneticFamily = family;
                            }
                            // A key is added only for a non-empty value, so the dictionary may
                            // hold anywhere from zero to six entries. For example, a row with only
                            // family name "Lee" stores "ln" and "lnp", both "Lee".
                            if (given != null && given.length() > 0) {
                                dict.put("fn", given);
                            }
                            if (phoneticGiven != null && phoneticGiven.length() > 0) {
                                dict.put("fnp", phoneticGiven);
                            }
                            if (family != null && family.length() > 0) {
                                dict.put("ln", family);
                            }
                            if (phoneticFamily != null && phoneticFamily.length() > 0) {
                                dict.put("lnp", phoneticFamily);
                            }
                            if (middle != null && middle.length() > 0) {
                                dict.put("mn", middle);
                            }
                            if (phoneticMiddle != null && phoneticMiddle.length() > 0) {
                                dict.put("mnp", phoneticMiddle);
                            }

                            // The word is built from the contact id and the name dictionary, and
                            // is wrapped with the flag set to true.
                            Word noWhitespace = new Word(contactId, dict);
                            return new WordAction(noWhitespace, true);
                        }
                    }
                } catch (RuntimeException ex) {
                    // A failing cursor ends the iteration.
                }
                // Reached when the cursor is exhausted or a read fails.
                return null;
            }
        });
    }
}
