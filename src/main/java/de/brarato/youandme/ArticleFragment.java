/*
 * Displays one article in a WebView and, when speech is enabled in the preferences, reads its
 * title and text aloud through the application's shared speech session. The article and an
 * autostart flag travel in the fragment arguments. onCreateView renders the page and may start
 * speaking at once, and the menu item starts speaking on demand. The latest transaction is kept so
 * that onStop can cancel it and stop the session's audio player. An error callback clears it and
 * shows an alert if the fragment is still attached.
 */
package de.brarato.youandme;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixnotec.speechkit.Language;
import com.ixnotec.speechkit.Session;
import com.ixnotec.speechkit.Transaction;
import com.ixnotec.speechkit.TransactionException;

import de.brarato.youandme.commons.NacYouAndMeApplication;
import de.brarato.youandme.objects.Article;

import java.io.File;

/**
 * Shows an article: title, subtitle, image and text; its menu reads it aloud.
 */
public class ArticleFragment extends Fragment {

    private Article article;
    private SharedPreferences sharedPreferences;
    /**
     * The running text-to-speech transaction, or null when none has been started, it was stopped
     * in onStop or it ended in an error.
     */
    private Transaction speechTransaction;

    /** With speechStart the article is read aloud as soon as it shows. */
    public static ArticleFragment newInstance(Article article, boolean speechStart) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("INTENT_ARTICLE", article);
        arguments.putBoolean("INTENT_ARTICLE_SPEECHSTART_BOOLEAN", speechStart);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment takes part in the options menu, but onCreateOptionsMenu inflates its item
        // only when speech is enabled.
        setHasOptionsMenu(true);
        sharedPreferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        article = (Article) getArguments().getSerializable("INTENT_ARTICLE");
        // The cast assumes the host is StartActivity; the layout follows its pane mode.
        int layout = ((StartActivity) getActivity()).hasTwoPanes ? R.layout.fragment_article_twopanes : R.layout.fragment_article;
        View rootView = inflater.inflate(layout, container, false);
        // Title, subtitle and text are HTML-escaped, so a character such as < in an article shows
        // as text rather than as markup.
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // The image is a file of the files directory, the base of the page.
        String html = "<html><body><h2>" + TextUtils.htmlEncode(article.getArticleTitle()) + "</h2>"
                + "<h4>" + TextUtils.htmlEncode(article.getArticleSubtitle()) + "</h4>"
                + "<img src=\"" + article.getArticleFileImage() + "\" style=\"max-width:100%\"/>"
                + "<p>" + TextUtils.htmlEncode(article.getArticleText()) + "</p></body></html>";
        // The trailing separator makes the base URL a directory, so the bare image name resolves
        // to a file inside the files directory.
        webView.loadDataWithBaseURL("file://" + getActivity().getFilesDir() + File.separator, html, "text/html", "UTF-8", null);
        if (getArguments().getBoolean("INTENT_ARTICLE_SPEECHSTART_BOOLEAN")) {
            speak();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The same preference that speak checks, so the read-aloud item appears only when speaking
        // would actually run.
        if (sharedPreferences.getBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", false)) {
            inflater.inflate(R.menu.article, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_speech) {
            speak();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (speechTransaction != null) {
            // Besides cancelling, the session's shared audio player is stopped, because
            // synthesized audio is played through it when autoplay is on, which is the default.
            speechTransaction.cancel();
            speechTransaction = null;
            ((NacYouAndMeApplication) getActivity().getApplication()).getSpeechSession().getAudioPlayer().stop();
        }
    }

    /** Reads the article aloud, in the language of the website, while speech is enabled. */
    private void speak() {
        // Rechecked here because speak is reached both from the autostart flag and from the menu.
        if (!sharedPreferences.getBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", false)) {
            return;
        }
        Transaction.Options options = new Transaction.Options();
        // The website language picks the speech language: "fr", "it" and "es" map to French,
        // Italian and Spanish, and any other value, including the default "de", gives German.
        String language = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "de");
        if (language.equals("fr")) {
            options.setLanguage(new Language("fra-FRA"));
        } else if (language.equals("it")) {
            options.setLanguage(new Language("ita-ITA"));
        } else if (language.equals("es")) {
            options.setLanguage(new Language("spa-ESP"));
        } else {
            options.setLanguage(new Language("deu-DEU"));
        }
        Session session = ((NacYouAndMeApplication) getActivity().getApplication()).getSpeechSession();
        // Title and text are spoken as one string, joined by a full stop and a space; only errors
        // are handled, the other events keep the Listener's empty defaults.
        speechTransaction = session.speakString(article.getArticleTitle() + ". " + article.getArticleText(), options, new Transaction.Listener() {
            @Override
            public void onError(Transaction transaction, String suggestion, TransactionException e) {
                speechTransaction = null;
                // The error may arrive after the fragment was detached; getActivity is then null
                // and no dialog is shown.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.Article_Speech_Alert_Error_Title)
                            .setMessage(R.string.Article_Speech_Alert_Error_Text).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
    }
}
