package com.ixnotec.dragon.toolkit.grammar.content;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contact word lists fed by a contacts provider that the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
    /**
     * Robolectric instantiates the provider itself, so a static list is how the test feeds it.
     * setUp resets it, so names added by one test do not reach the next.
     */
    static final List<String> NAMES = new ArrayList<String>();

    private Application _app;
    private FileManager _fm;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        _fm = Factory.createFileManager(Factory.createNMTContext(_app), ".dat", null, "content");
        NAMES.clear();
        NAMES.addAll(Arrays.asList("Anna Berg", "Bob"));
        // Registered under the real contacts authority, so the managers query this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void wordListFollowsTheContactsIncrementally() throws Exception {
        ContactManager manager = new ContactManager("contacts", _fm, _app);
        final WordList list = manager.createWordList(_fm, "contacts.lst", false);
        waitFor(() -> list.getFullIterator().getCount() == 2);
        // Accepted words are no change, even before the worker has stored them: it waits for the manager's lock.
        Field lock = ContentManager.class.getDeclaredField("_syncObj");
        lock.setAccessible(true);
        // Accepting inside the lock happens before the worker can store the list, which is the
        // case the comment above describes.
        synchronized (lock.get(manager)) {
            assertEquals(Arrays.asList("Anna Berg", "Bob"), acceptAll(list.getFullIterator()));
            assertEquals(0, list.getModifiedIterator().getCount());
        }
        // The list file appears only once the worker has stored the list after the lock above was
        // released.
        waitFor(() -> _fm.exists("contacts.lst"));

        NAMES.add("Carl");
        // Only "Carl" is new since the last acceptance, so exactly one modification is expected.
        manager.forceRefresh();
        waitFor(() -> list.getModifiedIterator().getCount() == 1);
        assertEquals(Arrays.asList("Carl"), acceptAll(list.getModifiedIterator()));
        // the accepted checksum covers all three names, as a full pass over them gives
        WordList.WordIterator full = list.getFullIterator();
        while (full.hasNext()) full.next();
        assertEquals(full.getChecksum(), list.getAcceptedChecksum());
        manager.release();
    }

    @Test
    public void lazyManagerLoadsTheContactsOnlyWhenRefreshed() {
        final boolean[] ready = new boolean[1];
        StructuredContactManager manager = new StructuredContactManager("contacts2", _fm, true, _app);
        manager.setInitListener("GrammarDepot", m -> ready[0] = true);
        final WordList list = manager.createWordList(_fm, "contacts2.lst", false);
        waitFor(() -> ready[0]);
        // The manager is ready yet the list is empty: names are read only on forceRefresh.
        assertEquals(0, list.getFullIterator().getCount());
        manager.forceRefresh();
        waitFor(() -> list.getFullIterator().getCount() == 2);
        manager.release();
    }

    /**
     * Collects surface forms in iteration order, then accepts, so these changes are not reported
     * again.
     */
    private static List<String> acceptAll(WordList.WordIterator it) {
        List<String> words = new ArrayList<String>();
        while (it.hasNext()) {
            WordAction action = it.next();
            words.add(action.getWord().getSurfaceForm());
        }
        it.acceptChanges();
        return words;
    }

    /** Structured-name rows of the contacts in NAMES, with the columns ContactManager reads. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns; any column other than the three below
            // stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < NAMES.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // The key depends only on the row index. Appending a name keeps earlier keys:
                    // Anna stays key0, Bob key1, and Carl becomes key2.
                    if (projection[c].equals(ContactsContract.Contacts.LOOKUP_KEY)) row[c] = "key" + i;
                    else if (projection[c].equals(ContactsContract.Contacts.DISPLAY_NAME)) row[c] = NAMES.get(i);
                    else if (projection[c].equals(ContactsContract.Contacts.IN_VISIBLE_GROUP)) row[c] = 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The managers only read, so these write operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
