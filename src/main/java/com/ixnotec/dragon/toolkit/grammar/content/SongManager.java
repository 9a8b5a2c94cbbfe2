package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The {@code SongManager} is a {@link ContentManager} that manages the live list of music titles found in the
 * device's external media store.
 * 
 * @see ContentManager
 */
public class SongManager extends UriContentManager {
	private static final Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	/**
	 * TITLE supplies the word. IS_MUSIC filters the rows.
	 */
	private static final String[] PROJECTION = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC };

	/**
	 * Creates a new {@code SongManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public SongManager(String fileName, FileManager fileManager, Context context) {
		// Defaults: the cache file is kept (resetFile false), and the list refreshes automatically
		// on source changes.
		this(fileName, fileManager, false, false, context);
	}

	/**
	 * Creates a new {@code SongManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param manualRefresh See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public SongManager(String fileName, FileManager fileManager, boolean manualRefresh, Context context) {
		this(fileName, fileManager, false, manualRefresh, context);
	}

	/**
	 * Creates a new {@code SongManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param resetFile See {@link ContentManager#initialize(boolean)}.
	 * @param manualRefresh See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public SongManager(String fileName, FileManager fileManager, boolean resetFile, boolean manualRefresh,
			Context context) {
		super(fileName, fileManager, URI, resetFile, manualRefresh, context);
	}

	@Override
	protected PlatformFullIterator getPlatformFullIterator() {
		return new UriPlatformFullIterator(_context, _uri, PROJECTION) {
			private int colTitle;
			private int colIsMusic;

			// Column indexes are resolved once per cursor, not once per row.
			@Override
			protected void init(Cursor cursor) {
				colTitle = cursor.getColumnIndex(PROJECTION[0]);
				colIsMusic = cursor.getColumnIndex(PROJECTION[1]);
			}

			@Override
			protected WordAction getNext(Cursor cursor) {
				// Skips rows with a null or empty title, or with IS_MUSIC equal to 0. Returns null
				// once the cursor has no rows left.
				while (cursor.moveToNext()) {
					String title = cursor.getString(colTitle);
					// IS_MUSIC is read as an integer flag; any nonzero value counts as music.
					int isMusic = cursor.getInt(colIsMusic);
					if (title != null && title.length() == 0) {
						title = null;
					}
					if (title != null && isMusic != 0) {
						return new WordAction(new Word(title, null), true);
					}
				}
				return null;
			}
		};
	}
}
