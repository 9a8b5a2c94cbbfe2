package com.ixnotec.dragon.toolkit.language;

/**
 * Manages language-related application events.
 */
public abstract class LanguageEvent {

    /**
     * Callers implement this to learn whether a language change succeeded.
     */
    public interface Listener {
        /**
         * Invoked when a language change has been completed.
         * 
         * @param success true if language change completed successfully
         */
        void onComplete(boolean success);
    }

    /**
     * Recognizes changes to the application's current language setting and invoke
     * onApplicationLanguageChange method for each counterpart component that needs
     * to be updated after language changes.
     * 
     * @param language the current language setting
     * @param listener to listen to language change events
     */
    public abstract void onApplicationLanguageChange(Object language, Listener listener);
}
