package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Abstract content manager for any URI resource.
 * Only a limited amount of {@link Word} will be retrieved from the original
 * source at a time.
 *
 */
public abstract class UriContentManager extends ContentManager {
    /** URI */
    protected final Uri _uri;
    private ContentObserver _observer;

    /**
     * Constructor.
     *
     * @param name content manager name
     * @param fileManager file manager
     * @param uri the URI to fetch from
     * @param watch watch for contents modifications
     * @param lazyLoad force the loading of all the data or be lazy
     * @param context the Android context
     */
    protected UriContentManager(String name, FileManager fileManager, Uri uri, boolean watch, boolean lazyLoad,
                        Context context) {
        // _uri must be set before initialize(), since watching registers an observer on it.
        super(name, fileManager, lazyLoad, context);
        _uri = uri;
        initialize(watch);
    }

    /**
     * Watch for the content updates. This method should implement a special
     * observer method {@link UriContentManager#onContentUpdate()}
     * that will be called whenever the data content has been updated.
     * This method is not necessary if the watch option is not set in the
     * constructor.
     *
     * @param context android context
     * @see UriContentManager#stopWatchingForContentUpdates(Context)
     */
    @Override
    protected void watchForContentUpdates(Context context) {
        // The Handler is created on the calling thread, which therefore needs a Looper. onChange
        // is delivered on that thread.
        _observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfUpdate) {
                // Changes this process reports about itself are ignored.
                // deliverSelfNotifications() returning false asks for them not to be delivered at
                // all.
                if (!selfUpdate) {
                    onContentUpdate();
                }
            }

            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }
        };

        // With true, changes to any URI below _uri also trigger onContentUpdate().
        context.getContentResolver().registerContentObserver(_uri, true, _observer);
    }

    /**
     * Stop watching for the content updates.
     * This method should stop the observer registered in
     * {@link #watchForContentUpdates(Context)}
     *
     * @param context android context
     * @see UriContentManager#watchForContentUpdates(Context)
     */
    @Override
    protected void stopWatchingForContentUpdates(Context context) {
        // The null check makes repeated calls harmless and allows calls when watching never
        // started.
        if (_observer != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(_observer);
            _observer = null;
        }
    }

    /**
     * Implementation of a full iterator that retrieves the {@link WordAction}
     * using a URI cursor.
     *
     */
    protected abstract static class UriPlatformFullIterator implements PlatformFullIterator {
        private Cursor _cursor;
        private WordAction _next = null;
        private final int _size;

        /**
         * Constructor using a URI.
         *
         * @param context Android context
         * @param uri URI to call
         * @param projection projection of the cursor
         */
        protected UriPlatformFullIterator(Context context, Uri uri, String[] projection) {
            try {
                ContentResolver resolver = context.getContentResolver();
                // On failure _cursor stays null and the iterator reports size 0 and no elements.
                _cursor = resolver.query(uri, projection, null, null, null);
            } catch (Exception ex) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }
            _size = getCursorSize();
        }

        /**
         * Constructor using a URI.
         *
         * @param context Android context
         * @param uri URI to call
         * @param projection projection of the cursor
         * @param selection selection to apply
         * @param selectionArgs arguments used to process the selection
         * @param sortOrder sort order to apply
         */
        protected UriPlatformFullIterator(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
            try {
                ContentResolver resolver = context.getContentResolver();
                _cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (Exception ex) {
                Logger.error(this, "Error getting cursor for URI " + uri.toString());
            }
            _size = getCursorSize();
        }

        /**
         * Constructor using a cursor directly.
         *
         * @param cursor cursor to perform fetches on.
         */
        protected UriPlatformFullIterator(Cursor cursor) {
            _cursor = cursor;
            _size = getCursorSize();
        }

        /**
         * Runs init() before anything is read from the cursor. moveToFirst then moveToPrevious
         * leaves the cursor before the first row, so the first moveToNext in getNext() reads row
         * one. An empty cursor is closed right away.
         */
        private int getCursorSize() {
            int size = 0;
            if (_cursor != null) {
                init(_cursor);
                size = _cursor.getCount();
                if (_cursor.moveToFirst()) {
                    _cursor.moveToPrevious();
                } else {
                    _cursor.close();
                    _cursor = null;
                }
            }
            return size;
        }
        @Override
        public final boolean hasNext() {
            // A word fetched by hasNext() is cached in _next, so repeated hasNext() calls do not
            // advance the cursor.
            if (_next != null) {
                return true;
            }
            _next = _cursor != null ? getNext(_cursor) : null;
            // Once getNext() returns null the cursor is closed and dropped, and later calls return
            // false without touching it.
            if ((_next == null) && (_cursor != null)) {
                _cursor.close();
                _cursor = null;
            }
            return (_next != null);
        }

        @Override
        public final WordAction next() {
            // Returns the word cached by hasNext() if there is one. Otherwise it fetches directly
            // from the cursor.
            if (_next != null) {
                WordAction result = _next;
                _next = null;
                return result;
            }

            WordAction result = _cursor != null ? getNext(_cursor) : null;
            if ((result == null) && (_cursor != null)) {
                _cursor.close();
                _cursor = null;
            }
            return result;
        }

        @Override
        public final void remove() {
            // Do nothing.
        }

        @Override
        public final int getSize() {
            // Row count taken when the iterator was built. This includes rows getNext() may skip,
            // so it can exceed the number of words returned.
            return _size;
        }

        /**
         * Actual call that gets the next entry in the iteration.
         * This call is often called internally, but can be called manually if
         * there is a need to encapsulate the cursor logic.
         *
         * @param cursor cursor to fetch the data with.
         * @return the next word action in the list.
         */
        protected abstract WordAction getNext(Cursor cursor);

        /**
         * Called once with the cursor before the iteration starts. This should
         * initialize all the fields and optionally get some indexes.
         *
         * @param cursor cursor that is to be managed.
         */
        protected abstract void init(Cursor cursor);
    }
}
