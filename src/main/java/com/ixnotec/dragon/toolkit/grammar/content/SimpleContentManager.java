package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Simple implementation of {@link ContentManager} that supports basic transitions of {@link Word} lists in addition to
 * {@link ContentList}s
 */
public class SimpleContentManager extends ContentManager {
	/**
	 * Owned and edited by this class on the caller's thread. It is separate from the base class's
	 * private list and reaches it only through the snapshot in getPlatformFullIterator.
	 */
	private final ArrayList<WordAction> _fullList;
	private boolean _watchingForUpdates;
	private boolean _updateToReport;

	/**
	 * Creates a new {@code SimpleContentManager}.
	 * 
	 * @param fileName the file name of the internal cache file
	 * @param fileManager the file manager used to read and write the cache file
	 * @param resetFile {@code true} to delete the cache file on initialization
	 * @param manualPlatformFullUpdate See {@link ContentManager#ContentManager(String, FileManager, boolean, Context)}
	 * @param context the {@link Context}
	 * @param words the list of {@link Word words} to add to the grammar
	 */
	public SimpleContentManager(String fileName, FileManager fileManager, boolean resetFile,
			boolean manualPlatformFullUpdate, Context context, Word... words) {
		// The base constructor runs before _fullList exists, so initialize has to wait until the
		// list is filled.
		super(fileName, fileManager, manualPlatformFullUpdate, context);

		_fullList = new ArrayList<WordAction>(words.length);

		for (Word word : words) {
			_fullList.add(new WordAction(word, true));
		}

		// Called last: initialize calls watchForContentUpdates and queues a load that reads
		// _fullList through getPlatformFullIterator.
		initialize(resetFile);
	}

	/**
	 * Adds the given collection of {@link Word Words} to the current content of {@link ContentList}s
	 * 
	 * @param words the collection to be added
	 */
	public void addContent(Collection<? extends Word> words) {
		// Reserves capacity once for the whole batch.
		_fullList.ensureCapacity(_fullList.size() + words.size());

		for (Word word : words) {
			_fullList.add(new WordAction(word, true));
		}

		handleUpdate();
	}

	/**
	 * Adds the given iterable set of {@link Word Words} to the current content of {@link ContentList}s
	 * 
	 * @param words the words to be added
	 */
	public void addContent(Word... words) {
		_fullList.ensureCapacity(_fullList.size() + words.length);

		for (Word t : words) {
			_fullList.add(new WordAction(t, true));
		}

		handleUpdate();
	}

	/**
	 * Removes the given collection of {@link Word Words} from the current content of {@link ContentList}s
	 * 
	 * @param words the collection to be removed
	 */
	public void removeContent(Collection<? extends Word> words) {
		for (Word word : words) {
			// remove matches by WordAction equality and drops only the first equal entry. A word
			// not in the list is ignored.
			_fullList.remove(new WordAction(word, true));
		}

		handleUpdate();
	}

	/**
	 * Removes the given iterable set of {@link Word words} from the current content of {@link ContentList}s
	 * 
	 * @param words the words to be removed
	 */
	public void removeContent(Word... words) {
		for (Word word : words) {
			_fullList.remove(new WordAction(word, true));
		}

		handleUpdate();
	}

	/**
	 * Updates the given collection of {@link Word words} to the current content of {@link ContentList}s
	 * 
	 * @param words the collection to be added
	 */
	public void updateContent(Collection<? extends Word> words) {
		for (Word word : words) {
			for (WordAction wordAction : _fullList) {
				// Only the first entry with a matching user id is removed. The break also leaves
				// the for-each right after the removal, before the iterator can see the change.
				if (wordAction.getWord().getUserId() == word.getUserId()) {
					if (wordAction.getAction() == 3)
						_fullList.remove(new WordAction(wordAction.getWord(), (byte) 3));
					else
						_fullList.remove(new WordAction(wordAction.getWord(), true));
					break;
				}
			}
			// Added with action 3 even when no entry matched.
			_fullList.add(new WordAction(word, (byte) 3));
		}

		handleUpdate();
	}

	/**
	 * Updates the given iterable set of {@link Word words} to the current content of {@link ContentList}s
	 * 
	 * @param words the words to be updates
	 */
	public void updateContent(Word... words) {
		for (Word word : words) {
			for (WordAction wordAction : _fullList) {
				if (wordAction.getWord().getUserId() == word.getUserId()) {
					if (wordAction.getAction() == 3)
						_fullList.remove(new WordAction(wordAction.getWord(), (byte) 3));
					else
						_fullList.remove(new WordAction(wordAction.getWord(), true));
					break;
				}
			}
			_fullList.add(new WordAction(word, (byte) 3));
		}

		handleUpdate();
	}

	/**
	 * Removes all content from the {@link ContentList}
	 */
	public void clearContent() {
		_fullList.clear();

		handleUpdate();
	}

	@Override
	protected void watchForContentUpdates(Context context) {
		_watchingForUpdates = true;

		// Replays a change made while not watching.
		if (_updateToReport) {
			handleUpdate();
		}
	}

	@Override
	protected void stopWatchingForContentUpdates(Context context) {
		_watchingForUpdates = false;
	}

	@Override
	protected PlatformFullIterator getPlatformFullIterator() {
		// A snapshot copy, so the rebuild thread never iterates the list these methods mutate.
		return new FullIterator(_fullList);
	}

	/**
	 * Changes made while not watching are remembered in _updateToReport and reported once watching
	 * starts. Repeated changes collapse into one report.
	 */
	private void handleUpdate() {
		if (_watchingForUpdates) {
			_updateToReport = false;
			onContentUpdate();
		} else {
			_updateToReport = true;
		}
	}

	private static class FullIterator implements PlatformFullIterator {
		private final Iterator<WordAction> _it;
		private final int _size;

		/**
		 * The size comes from the same list that is copied, so getSize matches the number of items
		 * the iterator yields.
		 */
		FullIterator(List<WordAction> list) {
			_it = new ArrayList<WordAction>(list).iterator();
			_size = list.size();
		}

		@Override
		public boolean hasNext() {
			return _it.hasNext();
		}

		@Override
		public WordAction next() {
			return _it.next();
		}

		@Override
		public void remove() {
			// Removes from the copy only; _fullList is unaffected.
			_it.remove();
		}

		@Override
		public int getSize() {
			return _size;
		}
	}
}
