/*
 * Hosts the app's screens and decides where each one goes; a second fragment container in the
 * layout means two panes. The home fragment is added once under the tag "start" and looked up
 * again after recreation. Every other screen goes through showFragment under the tag "screen",
 * except the address book, which is its own activity. The activity hears about news downloads only
 * between onResume and onPause, refreshing the home fragment and any open article list, and a
 * settings change starts a new download.
 */
package de.brarato.youandme;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quickblox.customobjects.model.QBCustomObject;

import de.brarato.youandme.commons.NacYouAndMeApplication;
import de.brarato.youandme.objects.Article;

/**
 * The home screen: StartFragment in the first container; every other screen opens in the second
 * container with two panes, else in place of the first with a back-stack entry.
 */
public class StartActivity extends Activity implements StartFragment.StartFragmentListener,
        ArticlesListFragment.ArticlesListFragmentListener,
        WebsiteListFragment.WebsiteListFragmentListener,
        SettingsFragment.SettingsFragmentListener,
        NacYouAndMeApplication.NewsDownloadListener {

    /**
     * Package-visible so that fragments such as ArticleFragment can choose their layout; it is set
     * in onCreate from the inflated layout.
     */
    boolean hasTwoPanes;
    private NacYouAndMeApplication application;
    private StartFragment startFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        application = (NacYouAndMeApplication) getApplication();
        // Two-pane mode depends only on whether the inflated layout contains fragment_container2.
        hasTwoPanes = findViewById(R.id.fragment_container2) != null;
        // The home fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would place a second copy on screen.
        if (savedInstanceState == null) {
            startFragment = new StartFragment();
            getFragmentManager().beginTransaction().add(R.id.fragment_container1, startFragment, "start").commit();
        } else {
            // The lookup by tag gives the restored instance, so startFragment refers to the
            // fragment that is actually shown.
            startFragment = (StartFragment) getFragmentManager().findFragmentByTag("start");
        }
        // Checked both here and in onNewIntent, so a notification opens the quiz whether or not
        // the activity was already running.
        showNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showNotification(intent);
    }

    /** An alarm's notification (AlarmReceiver) opens the quiz. */
    private void showNotification(Intent intent) {
        // The default of -1 means the extra is absent; any other id, 0 included, opens the quiz.
        if (intent.getIntExtra("INTENT_NOTIFICATION_ID_INT", -1) != -1) {
            showQuiz();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while resumed, and onPause removes it before calling
        // super, so a download that ends in the background leaves the fragments alone.
        application.setNewsDownloadListener(this);
    }

    @Override
    protected void onPause() {
        application.setNewsDownloadListener(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // StartFragment adds the settings item only in single-pane mode.
        if (hasTwoPanes) {
            getMenuInflater().inflate(R.menu.start, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            showFragment(new SettingsFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void newsDownloaded(boolean newArticleAdded) {
        // The home screen reloads the articles itself when it is shown again.
        if (startFragment.getView() != null) {
            if (newArticleAdded) {
                startFragment.newArticleAdded();
            }
            startFragment.updateFragment();
        }
        // At most one fragment carries this tag, because showFragment always replaces the
        // container's content under "screen".
        Fragment shown = getFragmentManager().findFragmentByTag("screen");
        if (shown instanceof ArticlesListFragment) {
            ((ArticlesListFragment) shown).updateFragment();
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // With two panes the home screen stays, and each screen replaces the previous one in the
        // second container without a back-stack entry. With one pane the screen replaces the home
        // screen, and Back returns to it.
        if (hasTwoPanes) {
            transaction.replace(R.id.fragment_container2, fragment, "screen");
        } else {
            transaction.replace(R.id.fragment_container1, fragment, "screen");
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void showArticle(Article article) {
        showFragment(ArticleFragment.newInstance(article, false));
    }

    @Override
    public void showArticleSpeechStart(Article article) {
        showFragment(ArticleFragment.newInstance(article, true));
    }

    @Override
    public void showArticlesList() {
        showFragment(new ArticlesListFragment());
    }

    @Override
    public void showWebsiteList(String id, String name) {
        WebsiteListFragment fragment = new WebsiteListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("INTENT_WEBSITELIST_CATEGORY_STRING", id);
        arguments.putString("INTENT_WEBSITELIST_TITLE_STRING", name);
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    @Override
    public void showAddressbook() {
        // The address book opens as a separate activity in both pane modes.
        startActivity(new Intent(this, AddressbookActivity.class));
    }

    @Override
    public void showQuiz() {
        showFragment(new QuizFragment());
    }

    @Override
    public void showWebsite(QBCustomObject website) {
        showFragment(WebsiteFragment.newInstance(website));
    }

    @Override
    public void settingsChanged() {
        // Any settings change starts a new news download; its end reaches newsDownloaded only
        // while this activity is resumed.
        application.downloadNews();
    }
}
