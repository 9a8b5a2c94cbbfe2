package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * <p>A {@link ContentManager} type for managing information from local artist
 * projections.</p>
 * <p>A container for artist WordList data. The <code>ArtistManager</code> provides
 * the API to hook up the Dragon NaturallySpeaking engine to local artist projections on your device.
 * The constructor optionally takes one or two boolean parameters that indicates what kind of
 * additional data to include in the WordList when it is created.</p>
 * @see ContentManager
 * @see UriContentManager
 * @see WordList
 */
public class ArtistManager extends UriContentManager {
    /**
     * Reads artists from external media storage.
     */
    private static final Uri URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    /**
     * Only the artist name column is queried; init looks it up by position 0.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Artists.ARTIST
    };

    /**
     * <p>Constructor.</p>
     * @param wordListId that will be associated with the populated WordList
     * @param fm for file writes to be completed with
     * @param context to access artist information from
     */
    public ArtistManager(String wordListId, FileManager fm, Context context) {
        // The defaults turn off both replacement data and lower-case variants.
        this(wordListId, fm, false, false, context);
    }

    /**
     * <p>Constructor.</p>
     * @param wordListId that will be associated with the populated WordList
     * @param fm for file writes to be completed with
     * @param addLowerCase a boolean flag to indicate whether a lowercase version of the word
     * should be added to the WordList
     * @param context to access artist information from
     */
    public ArtistManager(String wordListId, FileManager fm, boolean addLowerCase, Context context) {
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
     * @param context to access artist information from
     */
    public ArtistManager(String wordListId, FileManager fm, boolean withReplacements,
            boolean addLowerCase, Context context) {
        super(wordListId, fm, URI, withReplacements, addLowerCase, context);
    }

    /**
     * <p>Implements abstract method so that this ArtistManager class returns
     * a PlatformFullIterator that will retrieve local artist information from the preconfigured
     * artist content provider.</p>
     * @return {@link PlatformFullIterator}
     */
    @Override
    protected ContentManager.PlatformFullIterator getPlatformFullIterator() {
        // The iterator owns the cursor; init runs before the first getNext call.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {

            private int colArtist;

            @Override
            protected void init(Cursor cursor) {
                // The index is cached once so each row skips the lookup by name.
                colArtist = cursor.getColumnIndex(PROJECTION[0]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // Rows are skipped until one with a usable name is found, so one call can advance
                // past many rows.
                while (cursor.moveToNext()) {
                    String artist = cursor.getString(colArtist);
                    // Empty names are treated like null so they never become words.
                    if (artist != null && artist.length() == 0) {
                        artist = null;
                    }
                    if (artist != null) {
                        // Artist words carry no phonetic form.
                        return new WordAction(new Word(artist, null), true);
                    }
                }
                // Null marks the end of the cursor and of the iteration.
                return null;
            }

        };

    }

}
