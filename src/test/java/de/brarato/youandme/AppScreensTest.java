/*
 * Drives the app through Robolectric, starting from AppLauncher.launch and the home list found
 * under the fragment tag "start". The helpers tap list rows, then idle the main looper; they find
 * the fragment shown under the tag "screen" after running pending transactions, and read back the
 * HTML that was last loaded into a WebView. Tests set app settings by writing to the "preferences"
 * shared preferences before acting, and wait for background work by polling with short sleeps
 * while advancing the looper.
 */
package de.brarato.youandme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.sun.net.httpserver.HttpServer;

import de.brarato.youandme.commons.AlarmReceiver;
import de.brarato.youandme.commons.NacYouAndMeApplication;
import de.brarato.youandme.objects.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;

/** The app's screens, each reached from the home screen as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AppScreensTest {

    /**
     * Runs everything queued on the main looper, such as fragment transactions and posted
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListView listView, int position) {
        // A fresh row view is made from the adapter, so the click works even if the list was never
        // laid out; the position is also passed as the row id.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        // Runs the work the click posted, such as opening a new screen.
        idle();
    }

    private static Fragment screen(Activity activity) {
        // Without this, a screen added by the last tap would not be found yet, and the lookup
        // could return the old fragment or null.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag("screen");
    }

    private static ListView startList(Activity activity) {
        return ((ListFragment) activity.getFragmentManager().findFragmentByTag("start")).getListView();
    }

    private static String shownPage(Fragment fragment) {
        // This throws if nothing has been loaded yet, which is why the website test polls for a
        // load before calling it.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void moreNewsListShowsTheRestFromTheFourthArticleAndOpensIt() throws Exception {
        Activity activity = AppLauncher.launch();
        // six articles: the home screen shows three, and its fourth row leads to the other three
        String more = activity.getString(R.string.Start_LabelMoreNews_TextLabel_Postfix);
        // Six articles with three shown leaves 3, hence the "3 ..." label on row 4; rows 1 to 3
        // are the articles on the home screen.
        assertTrue(AppLauncher.shownTexts(startList(activity).getAdapter().getView(4, null, startList(activity))).contains("3 " + more + " ..."));
        tap(startList(activity), 4);
        ArticlesListFragment list = (ArticlesListFragment) screen(activity);
        assertTrue(AppLauncher.shownTexts(list.getView()).contains("3 " + more));
        // The row is checked by the image that the opened page embeds.
        tap(list.getListView(), 1);
        assertTrue(shownPage(screen(activity)).contains("<img src=\"article_a008.jpg\""));
    }

    @Test
    public void articleScreenShowsTitleSubtitleImageAndText() throws Exception {
        Activity activity = AppLauncher.launch();
        tap(startList(activity), 1);
        String page = shownPage(screen(activity));
        assertTrue(page, page.contains("Gottesdienst mit dem Bezirksapostel Schweiz") && page.contains("Rund 900 Gäste feierten mit")
                && page.contains("Der Chor sang drei Lieder.") && page.contains("<img src=\"article_a001.jpg\""));
        // The page refers to the image by its file name, so the image must be saved in the files
        // directory under that name.
        assertTrue(new java.io.File(activity.getFilesDir(), "article_a001.jpg").length() > 0);
    }

    @Test
    public void articleMenuReadsTheArticleAloudAgainAfterTheArticleIsLeft() throws Exception {
        final int[] bytes = new int[1];
        // Adds up the byte length of every buffer written to any audio track; a one-element array
        // lets the lambda change the count.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> bytes[0] += audio.length);
        Activity activity = AppLauncher.launch();
        // Speech has to be turned on through this preference key for the speech menu item to read
        // aloud.
        activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", true).commit();
        Article article = ((NacYouAndMeApplication) activity.getApplication()).getArticleListFirstPart().get(0);
        // the stand-in speaks 80 ms of 16 kHz PCM a character: all of it reaches the speaker, each time
        int expected = (article.getArticleTitle() + ". " + article.getArticleText()).length() * 1280 * 2;
        // Five rounds show that reading still works after the article has been left and opened
        // again.
        for (int read = 0; read < 5; read++) {
            bytes[0] = 0;
            tap(startList(activity), 1);
            // Called for its side effect, running the pending transaction, so the menu click
            // reaches the article screen.
            screen(activity);
            shadowOf(activity).clickMenuItem(R.id.menu_speech);
            // Waits up to 1000 rounds of 10 ms, sleeping for real and advancing the looper clock,
            // and stops early once enough bytes have arrived.
            for (int i = 0; i < 1000 && bytes[0] < expected; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertEquals("read " + read, expected, bytes[0]);
            // leaving the article (back, as Activity.onBackPressed pops it) stops the player
            activity.getFragmentManager().popBackStackImmediate();
            idle();
        }
    }

    @Test
    public void aWrongSpeechServerSettingShowsTheSpeechErrorAlert() throws Exception {
        Activity activity = AppLauncher.launch();
        // The server setting points to a host that can't be reached, so starting speech must fail.
        activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", true)
                .putString("PREF_APP_SPEECH_SERVER_STRING", "nmsp://YouAndMe@gateway.invalid:1").commit();
        tap(startList(activity), 1);
        screen(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_speech);
        // The failure is reported through the looper, so the alert exists only after idling.
        idle();
        assertEquals(activity.getString(R.string.Article_Speech_Alert_Error_Text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newArticlePromptOpensTheArticle() throws Exception {
        StartActivity activity = (StartActivity) AppLauncher.launch();
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", true)
                .putString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", "1,2,140").commit();
        // Called directly after the commit, so it reads the new channel list.
        activity.settingsChanged();
        idle();
        // The latest dialog is the prompt, whose text ends with the question and then the new
        // article's title.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = (TextView) prompt.findViewById(R.id.message);
        assertTrue(message.getText().toString().endsWith("vorgelesen werden? Gottesdienst mit dem Bezirksapostel Österreich"));
        prompt.findViewById(R.id.buttonOk).performClick();
        assertTrue(shownPage(screen(activity)).contains("Gottesdienst mit dem Bezirksapostel Österreich"));
    }

    @Test
    public void websiteListOpensSitesInTheAppAndTheInternalBrowser() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress; every
        // path gets the same page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><header>menu</header><p>Inhalt</p><footer>foot</footer></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
        try {
            StartActivity activity = (StartActivity) AppLauncher.launch();
            // Row 6 of the home list opens the list of websites.
            tap(startList(activity), 6);
            ListFragment websites = (ListFragment) screen(activity);
            assertEquals("[NAK Schweiz, Neuapostolische Kirche Schweiz, Gottesdienste, Termine, Kirchenmagazin]",
                    AppLauncher.shownTexts(websites.getView()).toString());
            // ShowInBrowser: the internal browser
            tap(websites.getListView(), 4);
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
            assertEquals("https://www.nak-ch.example/magazin", browser.getStringExtra("INTENT_INTERNALBROWSER_URL_STRING"));
            // no ShowInBrowser: shown in the app, trimmed by its RemovePart fields
            tap(websites.getListView(), 1);
            assertTrue(screen(activity) instanceof WebsiteFragment);
            // The listed sites are not served locally, so a website object pointing to the local
            // server is built by hand and shown directly.
            QBCustomObject website = new QBCustomObject();
            HashMap<String, Object> fields = website.getFields();
            fields.put("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            fields.put("RemovePartBegin", "<header");
            fields.put("RemovePartEnd", "</header>");
            fields.put("RemovePart2Begin", "<footer");
            fields.put("RemovePart2End", "</footer>");
            activity.showWebsite(website);
            Fragment page = screen(activity);
            // The page is downloaded in the background, so this polls up to 100 times, 20 ms
            // apart, until something is loaded.
            for (int i = 0; i < 100 && shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL() == null; i++) {
                Thread.sleep(20);
                idle();
            }
            // Each cut runs from its Begin marker through its End marker: "<header>menu</header>"
            // and "<footer>foot</footer>" go, leaving "<html><p>Inhalt</p></html>".
            assertEquals("<html><p>Inhalt</p></html>", shownPage(page));
        } finally {
            // Stopped in finally, so a failed check does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void internalBrowserLoadsTheUrlAndLongTapAsksForTheExternalBrowser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternalBrowserActivity.class)
                .putExtra("INTENT_INTERNALBROWSER_URL_STRING", "https://www.nak-ch.example/radio");
        // setup takes the activity through create, start and resume, so the URL has already been
        // loaded when the check runs.
        Activity browser = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
        assertEquals("https://www.nak-ch.example/radio", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

        Activity activity = AppLauncher.launch();
        tap(startList(activity), 7);
        ListView websites = ((ListFragment) screen(activity)).getListView();
        // The long click is sent straight to the listener, with no row view, for position 3.
        websites.getOnItemLongClickListener().onItemLongClick(websites, null, 3, 3);
        // Confirming the dialog starts an ACTION_VIEW intent with that site's URL instead of the
        // internal browser.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.nak-ch.example/katechismus", external.getDataString());
    }

    @Test
    public void settingsChangeTheNewsChannelsAndTheUsersTags() throws Exception {
        Activity activity = AppLauncher.launch();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        ListFragment settings = (ListFragment) screen(activity);
        // row 9 is the second channel of ch_de (websiteId 140)
        tap(settings.getListView(), 9);
        // back, as Activity.onBackPressed does it (Robolectric's shadow finishes the activity instead)
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // After the tap, the stored channel list holds only website 1.
        assertEquals("1", preferences.getString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", null));
        // Reads the user back by the stored user id and compares the tags as a list.
        assertEquals("[Android, ch-de, push-de1]", QBUsers.getUser(preferences.getInt("PREF_APP_QUICKBLOXUSERID_INT", 0)).perform().getTags().toString());
        // the news download follows: only articles of website 1
        assertTrue(AppLauncher.shownTexts(activity.getWindow().getDecorView()).contains("Neue Gemeinde eingeweiht"));
    }

    @Test
    public void alarmNotificationOpensTheQuizOfTheLanguage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // French site and French language, the combination whose quiz the notification should
        // open.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("PREF_APP_WEBSITE_STRING", "ch_fr")
                .putString("PREF_APP_LANGUAGE_STRING", "fr").commit();
        // The receiver is called directly; the notification is posted under the id it is given, 3.
        new AlarmReceiver().onReceive(context, new Intent().putExtra("INTENT_NOTIFICATION_ID_INT", 3)
                .putExtra("INTENT_NOTIFICATION_TEXT_STRING", "Le quiz biblique est là"));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Le quiz biblique est là", shadowOf(notification).getContentText());
        // Firing the content intent records the activity start on the application, where it is
        // picked up next.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, started).setup();
        Activity activity = controller.get();
        idle();
        Fragment quiz = screen(activity);
        Button mainButton = (Button) quiz.getView().findViewById(R.id.mainButton);
        assertEquals(activity.getString(R.string.Quiz_Begin_Button), mainButton.getText().toString());
        // Begin shows the first question in the small web view and its three answers on the
        // buttons.
        mainButton.performClick();
        String question = shadowOf((WebView) quiz.getView().findViewById(R.id.littleWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(question, question.contains("Combien de livres compte le Nouveau Testament ?"));
        String answers = ((Button) quiz.getView().findViewById(R.id.answerButton1)).getText() + ","
                + ((Button) quiz.getView().findViewById(R.id.answerButton2)).getText() + ","
                + ((Button) quiz.getView().findViewById(R.id.answerButton3)).getText();
        // The order of the answers is not fixed, so each is checked with contains.
        assertTrue(answers, answers.contains("27") && answers.contains("39") && answers.contains("12"));

        // a wrong answer, and the screen is turned before the right answer is marked
        Button first = (Button) quiz.getView().findViewById(R.id.answerButton1);
        (first.getText().toString().equals("27") ? (Button) quiz.getView().findViewById(R.id.answerButton2) : first).performClick();
        // The activity is recreated before the delayed marking runs, and the two seconds of idling
        // let that marking run afterwards.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the next notification, in a language without a quiz pack, opens the standard page
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("PREF_APP_LANGUAGE_STRING", "en").commit();
        // The same intent is delivered again, now with English set, and the quiz screen is
        // replaced by the standard page in the large web view.
        controller.newIntent(started);
        idle();
        WebView page = (WebView) screen(controller.get()).getView().findViewById(R.id.bigWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.Quiz_Standard_Text)));
    }

    @Test
    public void addressBookFindsCongregationsByAddress() throws Exception {
        Activity activity = AppLauncher.launch();
        // Row 10 starts the address book as a separate activity rather than a fragment, so it is
        // built from the recorded intent.
        tap(startList(activity), 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AddressbookActivity addressbook = Robolectric.buildActivity(AddressbookActivity.class, intent).setup().get();
        ((EditText) addressbook.findViewById(R.id.text)).setText("zürich");
        addressbook.findViewById(R.id.button).performClick();
        idle();
        ListView list = addressbook.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Tapping the first result shows an alert with its address.
        tap(list, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Kirchweg 12\n8050 Zürich"));
        ((EditText) addressbook.findViewById(R.id.text)).setText("Atlantis");
        addressbook.findViewById(R.id.button).performClick();
        idle();
        assertEquals(activity.getString(R.string.Addressbook_Result_SearchAddress_Alert_0_Results_Title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
