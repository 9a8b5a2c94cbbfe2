package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * <p>A {@link ContentManager} type for managing information from local album
 * projections.</p>
 * <p>A container for album WordList data. The <code>AlbumManager</code> provides
 * the API to hook up the Dragon NaturallySpeaking engine to local album projections on your device.
 * The constructor optionally takes one or two boolean parameters that indicate what kind of
 * additional data to include in the WordList when it is created.</p>
 * @see ContentManager
 * @see UriContentManager
 * @see WordList
 */
public class AlbumManager extends UriContentManager {

    /**
     * Reads albums from external media storage.
     */
    private static final Uri URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    /**
     * Only the album title column is queried; init looks it up by position 0.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Albums.ALBUM
    };

    /**
     * <p>Constructor.</p>
     * @param wordListId ID to assign to the populated WordList
     * @param fm FileManager for writing WordList file
     * @param context to retrieve album information from
     */
    public AlbumManager(String wordListId, FileManager fm, Context context) {
        // The defaults turn off both replacement data and lower-case variants.
        this(wordListId, fm, false, false, context);
    }

    /**
     * <p>Constructor.</p>
     * @param wordListId id to assign to the populated WordList
     * @param fm FileManager for writing WordList file
     * @param addLowerCase true if lower case word variants will be included in generated WordList
     * @param context to retrieve album information from
     */
    public AlbumManager(String wordListId, FileManager fm, boolean addLowerCase, Context context) {
        // Replacement data stays off; only the lower-case flag is chosen by the caller.
        this(wordListId, fm, false, addLowerCase, context);
    }

    /**
     * <p>Constructor.</p>
     * @param wordListId ID to assign to the populated WordList
     * @param fm FileManager for writing WordList file
     * @param withReplacements true if replacement data will be written
     * @param addLowerCase true if lower case word variants will be included in generated WordList
     * @param context to retrieve album information from
     */
    public AlbumManager(String wordListId, FileManager fm, boolean withReplacements,
            boolean addLowerCase, Context context) {
        super(wordListId, fm, URI, withReplacements, addLowerCase, context);
    }

    /**
     * <p>Implements abstract method so that this AlbumManager class returns
     * a PlatformFullIterator that will retrieve album information from the preconfigured
     * album content provider.</p>
     * @return {@link PlatformFullIterator}
     */
    @Override
    protected ContentManager.PlatformFullIterator getPlatformFullIterator() {
        // The iterator owns the cursor; init runs before the first getNext call.
        return new UriPlatformFullIterator(_context, _uri, PROJECTION) {

            private int colAlbum;

            @Override
            protected void init(Cursor cursor) {
                // The index is cached once so each row skips the lookup by name.
                colAlbum = cursor.getColumnIndex(PROJECTION[0]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // Rows are skipped until one with a usable title is found, so one call can advance
                // past many rows.
                while (cursor.moveToNext()) {
                    String album = cursor.getString(colAlbum);
                    // Empty titles are treated like null so they never become words.
                    if (album != null && album.length() == 0) {
                        album = null;
                    }
                    if (album != null) {
                        // Album words carry no phonetic form.
                        return new WordAction(new Word(album, null), true);
                    }
                }
                // Null marks the end of the cursor and of the iteration.
                return null;
            }
        };

    }

}
