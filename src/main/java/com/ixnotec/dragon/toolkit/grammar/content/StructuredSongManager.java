package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * Provides access to the collection of songs available on the phone.
 * This class can be used to make the decoder aware of the songs and artists
 * available to the user on the current phone.
 *
 */
public class StructuredSongManager extends SongManager {
    /**
     * Order matters: init() maps columns by position in this array.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
    };

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param context application context
     */
    public StructuredSongManager(String name, FileManager fileManager, Context context) {
        this(name, fileManager, false, false, context);
    }

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param lazyLoad use lazy loading
     * @param context application context
     */
    public StructuredSongManager(String name, FileManager fileManager, boolean lazyLoad, Context context) {
        this(name, fileManager, false, lazyLoad, context);
    }

    /**
     * Constructor.
     *
     * @param name name
     * @param fileManager file manager
     * @param watch watch for contents modifications
     * @param lazyLoad force the loading of all the data or be lazy
     * @param context application context
     */
    public StructuredSongManager(String name, FileManager fileManager, boolean watch, boolean lazyLoad,
                                 Context context) {
        super(name, fileManager, watch, lazyLoad, context);
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        // No selection is passed, so non-music rows are also returned and are filtered in
        // getNext().
        return (new UriPlatformFullIterator(_context, _uri, PROJECTION) {
            private int colId;
            private int colTitle;
            private int colArtist;
            private int colAlbum;
            private int colIsMusic;

            @Override
            protected void init(Cursor cursor) {
                colId = cursor.getColumnIndex(PROJECTION[0]);
                colTitle = cursor.getColumnIndex(PROJECTION[1]);
                colIsMusic = cursor.getColumnIndex(PROJECTION[2]);
                colArtist = cursor.getColumnIndex(PROJECTION[3]);
                colAlbum = cursor.getColumnIndex(PROJECTION[4]);
            }

            @Override
            protected WordAction getNext(Cursor cursor) {
                // Skips rows until one has a non-empty title and a non-zero IS_MUSIC flag, so one
                // call may consume several rows.
                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(colId);
                    String title = cursor.getString(colTitle);
                    // An empty title is normalised to null so one check below rejects both.
                    if (title != null && title.length() == 0) {
                        title = null;
                    }

                    final int isMusic = cursor.getInt(colIsMusic);
                    final String artist = cursor.getString(colArtist);
                    final String album = cursor.getString(colAlbum);
                    if (title != null && isMusic != 0) {
                        Data.Dictionary dict = new Data.Dictionary();
                        // The title is always present; album and artist are added only when
                        // non-empty.
                        dict.put("s", title);
                        if (album != null && album.length() > 0) {
                            dict.put("al", album);
                        }
                        if (artist != null && artist.length() > 0) {
                            dict.put("ar", artist);
                        }

                        // The MediaStore _ID is used as the word id.
                        Word word = new Word(id, dict);
                        return new WordAction(word, true);
                    }
                }
                // Null marks the end of the iteration.
                return null;
            }
        });
    }
}
