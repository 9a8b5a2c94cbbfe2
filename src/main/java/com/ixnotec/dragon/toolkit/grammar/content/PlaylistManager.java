package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The {@code PlaylistManager} is a {@link ContentManager} that manages the live list of playlist names found in the
 * device's external media store.
 * 
 * @see ContentManager
 */
public class PlaylistManager extends UriContentManager {
	/**
	 * Playlists on external storage. The cursor carries only the NAME column.
	 */
	private static final Uri URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	private static final String[] PROJECTION = { MediaStore.Audio.Playlists.NAME };

	/**
	 * Creates a new {@code PlaylistManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public PlaylistManager(String fileName, FileManager fileManager, Context context) {
		// Defaults: the cache file is kept (resetFile false), and the list refreshes automatically
		// on source changes.
		this(fileName, fileManager, false, false, context);
	}

	/**
	 * Creates a new {@code PlaylistManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param manualRefresh See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public PlaylistManager(String fileName, FileManager fileManager, boolean manualRefresh, Context context) {
		this(fileName, fileManager, false, manualRefresh, context);
	}

	/**
	 * Creates a new {@code PlaylistManager}.
	 * 
	 * @param fileName See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param fileManager See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param resetFile See {@link ContentManager#initialize(boolean)}.
	 * @param manualRefresh See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 * @param context See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}.
	 */
	public PlaylistManager(String fileName, FileManager fileManager, boolean resetFile, boolean manualRefresh,
			Context context) {
		super(fileName, fileManager, URI, resetFile, manualRefresh, context);
	}

	@Override
	protected PlatformFullIterator getPlatformFullIterator() {
		// A fresh iterator is made for each load. The column index is looked up once per cursor in
		// init.
		return new UriPlatformFullIterator(_context, _uri, PROJECTION) {
			private int colName;

			@Override
			protected void init(Cursor cursor) {
				colName = cursor.getColumnIndex(PROJECTION[0]);
			}

			@Override
			protected WordAction getNext(Cursor cursor) {
				// Skips rows with a null or empty name. Each remaining name becomes one
				// WordAction. Returns null once the cursor has no rows left.
				while (cursor.moveToNext()) {
					String name = cursor.getString(colName);
					// An empty name is treated the same as null.
					if (name != null && name.length() == 0) {
						name = null;
					}
					if (name != null) {
						return new WordAction(new Word(name, null), true);
					}
				}
				return null;
			}
		};
	}
}
