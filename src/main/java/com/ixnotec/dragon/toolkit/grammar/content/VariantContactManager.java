package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ContentManager for the contacts of an Android phone, using name variants.
 * Will provide Words for the display name, given name and family name of
 * contacts, with their phonetic forms.
 *
 */
public class VariantContactManager extends ContentManager {
    protected final Uri _uri;
    private ContentObserver _observer;
    private Cursor _cursor;
    private WordAction _next;
    private final Context _context;

    /**
     * Constructor.
     *
     * @param name Name of content manager (should be unique)
     * @param fileManager FileManager
     * @param context Android context
     */
    public VariantContactManager(String name, FileManager fileManager, Context context) {
        this(name, fileManager, false, false, context);
    }

    /**
     * Constructor.
     *
     * @param name Name of content manager (should be unique)
     * @param fileManager FileManager
     * @param lazyLoad if true, only loads a few words at a time into the user dictionary
     * @param context Android context
     */
    public VariantContactManager(String name, FileManager fileManager, boolean lazyLoad, Context context) {
        this(name, fileManager, false, lazyLoad, context);
    }

    /**
     * Constructor.
     *
     * @param name Name of content manager (should be unique)
     * @param fileManager FileManager
	 * @param watch watch for contents modifications
     * @param lazyLoad if true, only loads a few words at a time into the user dictionary
     * @param context Android context
     */
    public VariantContactManager(String name, FileManager fileManager, boolean watch, boolean lazyLoad,
            Context context) {
        super(name, fileManager, lazyLoad, context);
        // Queries use the application context, not the context passed in.
        _context = context.getApplicationContext();
        _uri = ContactsContract.Data.CONTENT_URI;
        initialize(watch);
    }

    @Override
    protected void watchForContentUpdates(Context context) {
        _observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfUpdate) {
                if (!selfUpdate) {
                    onContentUpdate();
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }
        };

        context.getContentResolver().registerContentObserver(_uri, true, _observer);
    }

    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        if (_observer != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(_observer);
            _observer = null;
        }
    }

    /**
     * _cursor and _next are fields of the manager, so building a new iterator resets the state of
     * any earlier one still in use.
     */
    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // Pending name variants of the current contact, and hashes of names already emitted
        final List<NameEntry> variants = new ArrayList<NameEntry>(3);
        // Holds String.hashCode values for the whole pass. A name whose hash was already seen, in
        // this contact or an earlier one, is skipped, even if the text differs.
        final Set<Integer> hashes = new HashSet<Integer>();

        String[] PROJECTION = new String[]{
                Data.IN_VISIBLE_GROUP,
                Data.LOOKUP_KEY,
                Data.DISPLAY_NAME,
                StructuredName.GIVEN_NAME,
                StructuredName.FAMILY_NAME,
                StructuredName.PHONETIC_GIVEN_NAME,
                StructuredName.PHONETIC_MIDDLE_NAME,
                StructuredName.PHONETIC_FAMILY_NAME};

        _cursor = null;
        _next = null;

        try {
            ContentResolver resolver = this._context.getContentResolver();
            _cursor = resolver.query(this._uri, PROJECTION,
                    Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
        } catch (Exception ex) {
            Logger.error(this, "Error getting cursor for URI " + _uri.toString());
        }

        return (new PlatformFullIterator() {
            @Override
            public final boolean hasNext() {
                if (_next != null) {
                    return true;
                }
                _next = (_cursor != null ? getNext(_cursor) : null);
                if (_next == null && (_cursor != null)) {
                    _cursor.close();
                    _cursor = null;
                }
                return (_next != null);
            }

            @Override
            public final WordAction next() {
                if (_next != null) {
                    WordAction result = _next;
                    _next = null;
                    return result;
                }

                WordAction result = (_cursor != null ? getNext(_cursor) : null);
                if (result == null && (_cursor != null)) {
                    _cursor.close();
                    _cursor = null;
                }
                return result;
            }

            private WordAction getNext(Cursor cursor) {
                // Pending variants of the previous row are returned first, one per call, before
                // the cursor moves.
                NameEntry cachedEntry = getNextCachedEntry();
                if (cachedEntry != null) {
                    return new WordAction(new Word(cachedEntry.getUniqueId(), cachedEntry.surfaceForm,
                            cachedEntry.spokenForm), true);
                }

                try {
                    while (cursor.moveToNext()) {
                        // Filter out anything that shouldn't be visible to the
                        // user.
                        final int visible = cursor.getInt(_cursor.getColumnIndex(Contacts.IN_VISIBLE_GROUP));
                        if (visible == 0) {
                            continue;
                        }

                        final String key = cursor.getString(_cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                        if (key == null) {
                            continue;
                        }

                        final String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                        final String given = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                        final String family = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                        String phoneticGivenName = cursor.getString(cursor
                                .getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                        String phoneticMiddleName = cursor.getString(cursor
                                .getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
                        String phoneticFamilyName = cursor.getString(cursor
                                .getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                        String phoneticDisplayName = getPhoneticDisplayName(phoneticGivenName, phoneticMiddleName,
                                phoneticFamilyName);

                        // Empty at this point, because rows are only read once the earlier
                        // variants are drained.
                        variants.clear();

                        // Do not accept duplicate entries
                        if (displayName != null && displayName.length() > 0 && !hashes.contains(displayName.hashCode())) {
                            hashes.add(displayName.hashCode());
                            // An empty phonetic form is stored as null, so the word then has no
                            // spoken form.
                            phoneticDisplayName = (phoneticDisplayName != null && phoneticDisplayName.length() > 0) ? phoneticDisplayName
                                    : null;
                            variants.add(new NameEntry(displayName, phoneticDisplayName, NameVariants.DISPLAY_NAME));
                        }
                        if (given != null && given.length() > 0 && !hashes.contains(given.hashCode())) {
                            hashes.add(given.hashCode());
                            phoneticGivenName = (phoneticGivenName != null && phoneticGivenName.length() > 0) ? phoneticGivenName : null;
                            variants.add(new NameEntry(given, phoneticGivenName, NameVariants.GIVEN_NAME));
                        }
                        if (family != null && family.length() > 0 && !hashes.contains(family.hashCode())) {
                            hashes.add(family.hashCode());
                            phoneticFamilyName = (phoneticFamilyName != null && phoneticFamilyName.length() > 0) ? phoneticFamilyName : null;
                            variants.add(new NameEntry(family, phoneticFamilyName, NameVariants.FAMILY_NAME));
                        }

                        // If every name of this row was empty or already seen, the loop goes on to
                        // the next row.
                        cachedEntry = getNextCachedEntry();
                        if (cachedEntry != null) {
                            return new WordAction(new Word(cachedEntry.getUniqueId(), cachedEntry.surfaceForm,
                                    cachedEntry.spokenForm), true);
                        }
                    }

                } catch (RuntimeException ex) {
                    // A failing cursor ends the iteration.
                }

                return null;
            }

            private NameEntry getNextCachedEntry() {
                if (variants.isEmpty()) {
                    return null;
                }

                return variants.remove(0);
            }

            // Joins family, middle and given with no separator. For example, family "ab" with
            // given "cd" gives "abcd". Null is returned when all three are empty.
            private String getPhoneticDisplayName(String phoneticGivenName, String phoneticMiddleName,
                    String phoneticFamilyName) {
                if (phoneticFamilyName == null || phoneticFamilyName.length() == 0) {
                    phoneticFamilyName = "";
                }
                if (phoneticMiddleName != null && phoneticMiddleName.length() != 0) {
                    phoneticFamilyName = phoneticFamilyName + phoneticMiddleName;
                }
                if (phoneticGivenName != null && phoneticGivenName.length() != 0) {
                    phoneticFamilyName = phoneticFamilyName + phoneticGivenName;
                }
                if (phoneticFamilyName.length() == 0) {
                    phoneticFamilyName = null;
                }
                return phoneticFamilyName;
            }

            @Override
            public void remove() {
                // Do nothing.
            }

            @Override
            public int getSize() {
                // This iterator does not return the size.
                return -1;
            }

        });
    }

    private class NameEntry {
        final String surfaceForm;
        final String spokenForm;
        final int variant;

        NameEntry(String surfaceForm, String spokenForm, int variant) {
            this.surfaceForm = surfaceForm;
            this.spokenForm = spokenForm;
            this.variant = variant;
        }

        /**
         * The id combines a 16-bit checksum of both forms in the low bits with the variant flag in
         * the top two bits.
         */
        int getUniqueId() {
            // Position-weighted character sums, truncated to 16 bits and combined with the variant bits
            short hashSpoken = 0;
            if (spokenForm != null) {
                for (int i = 0; i < spokenForm.length(); i++) {
                    // Each character is weighted by its 1-based position and the sum wraps at 16
                    // bits. For example, "Al" gives 65*1 + 108*2 = 281.
                    hashSpoken += spokenForm.charAt(i) * (i + 1);
                }
            }

            short hashSurface = 0;
            if (surfaceForm != null) {
                for (int i = 0; i < surfaceForm.length(); i++) {
                    hashSurface += surfaceForm.charAt(i) * (i + 1);
                }
            }

            // The sum is cut to its low 16 bits, so the variant bits ORed in stay as they are.
            return ((short) (hashSpoken + hashSurface) & 0xFFFF) | variant;
        }
    }

    /**
     * Name Variants
     */
    public static final class NameVariants {
        /** Given name */
        public final static int GIVEN_NAME = 0x80000000;
        /** Display name */
        public final static int DISPLAY_NAME = 0x40000000;
        /** Family name */
        public final static int FAMILY_NAME = 0xC0000000;
    }

    /**
     * Extract the NameVariant from the Word Id
     *
     * @param wordId the id of a Word returned by a VariantContactManager (only the variant bits are extracted from it)
     * @return see {@link NameVariants}
     */
    public static int getNameVariantFromId(int wordId) {
        // The mask 0xC0000000 keeps only the two variant bits and drops the checksum.
        return wordId & (NameVariants.GIVEN_NAME | NameVariants.FAMILY_NAME);
    }
}
