/*
 * Shows the start screen as a list fragment. It has a news section with the first part of the
 * application's articles, a website section, a NAKI section with an address book row and, when the
 * language preference is de or fr, a Humanitas section. The inner adapter maps each list position
 * to a row kind and content, and onListItemClick repeats the same position arithmetic to route
 * taps through StartFragmentListener. The article list and the count of further articles are
 * reloaded from the application in onCreateView, onResume and the public refresh methods, after
 * which the adapter redraws. When a new article arrives and speech is enabled, a dialog offers to
 * start speech for it, shown again only when the article id differs from the last one alerted.
 */
package de.brarato.youandme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quickblox.customobjects.model.QBCustomObject;

import de.brarato.youandme.commons.NacYouAndMeApplication;
import de.brarato.youandme.objects.Article;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class StartFragment extends ListFragment {

    /**
     * The host activity, cast in onAttach; every tap on an enabled row and the speech dialog's OK
     * button report through it.
     */
    private StartFragmentListener startFragmentListener;
    private SharedPreferences sharedPreferences;
    private NacYouAndMeApplication application;
    /**
     * Article rows sit at list positions 1 to size(), so index = position - 1, and every row below
     * the news section is placed at an offset from size().
     */
    private List<Article> articleList;
    /**
     * Count of articles beyond the first part; when above zero, position 4 shows a "more" row
     * instead of an article, both in the adapter and in click handling.
     */
    int sizeMoreArticles;
    private StartFragmentAdapter adapter;
    private ListView listView;
    // Speech
    Article speechNewArticle;
    // QuickBlox
    QBCustomObject searchWebsite;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface StartFragmentListener{
        /**
         * Navigation callbacks that the host activity must implement; onAttach rejects any
         * activity that doesn't.
         */
        void showArticle(Article article);
        void showArticleSpeechStart(Article article);
        void showArticlesList();
        void showWebsiteList(String id, String name);
        void showAddressbook();
        void showQuiz();
    }
    /**
     * The system recreates fragments through this public no-argument constructor.
     */
    public StartFragment() {
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // set option menu
        setHasOptionsMenu(true);
        // load application
        application = (NacYouAndMeApplication) getActivity().getApplication();
        // load user defaults
        sharedPreferences = getActivity().getSharedPreferences("preferences",Context.MODE_PRIVATE);
        // load article list from application
        articleList = application.getArticleListFirstPart();
        // more articles
        sizeMoreArticles = application.sizeArticleListRestPart();
        // set adapter
        adapter = new StartFragmentAdapter();
        // Set only after articleList, sizeMoreArticles and sharedPreferences are loaded, because
        // getCount, getItemViewType and getView read all three; ListFragment keeps the adapter and
        // applies it once its list view exists.
        setListAdapter(adapter);
        // inflate view
        listView = (ListView) inflater.inflate(R.layout.fragment_start, container, false);
        // The inflated list is the fragment's whole view; attachToRoot is false because the
        // framework adds it to the container itself.
        return listView;
    }


    /**
     * Runs before onCreateView, so the listener is in place before any row can be tapped; a
     * non-implementing activity fails here with a clearer message than a later cast would give.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            startFragmentListener = (StartFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StartFragmentListener");
        }
    }

    /**
     * Casts the host to StartActivity to read hasTwoPanes; the start menu is added only in
     * single-pane layout.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // if not two panes, add options menus to menu bar as action item
        if (!((StartActivity)getActivity()).hasTwoPanes){
            inflater.inflate(R.menu.start, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Reloads on every resume so articles changed while the fragment was hidden appear when it
     * shows again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // load articles
        loadAndUpdateArticlesAndReloadTableView();
    }

    /**
     * Lets the host refresh the list without going through the fragment lifecycle.
     */
    public void updateFragment(){
        loadAndUpdateArticlesAndReloadTableView();
    }

    // load and update
    private void loadAndUpdateArticlesAndReloadTableView(){
        // articles
        // load article list from application
        articleList = application.getArticleListFirstPart();
        // more articles
        sizeMoreArticles = application.sizeArticleListRestPart();
        // getCount and getView re-read articleList.size(), so every offset row below the news
        // section shifts along with the new size.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads first so the new article is already listed, then may offer the speech dialog for it.
     */
    public void newArticleAdded(){
        loadAndUpdateArticlesAndReloadTableView();
        // Show alert to play speech article
        showSpeechAlert();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The "more" check must come before the article range check: with sizeMoreArticles > 0 and
        // at least four articles, position 4 would otherwise open the fourth article instead of
        // the full list.
        if( sizeMoreArticles > 0 && position == 4){
            // Zeige alle Artikel
            startFragmentListener.showArticlesList();

        } else if (position >= 1 && position <= articleList.size()){
            // Artikel ansehen
            Article article = articleList.get(position-1);
            // Flurry
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            // The Flurry event carries the article id; position 1 opens articleList.get(0), since
            // position 0 is the news headline.
            flurryParams.put("articleId", article.getArticleId());
            FlurryAgent.logEvent("Start_Select_View_Article", flurryParams);
            startFragmentListener.showArticle(article);
        } else {
            // Preferences
            String preferenceLanguage = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "");
            // An empty default means neither de nor fr matches, so no Humanitas rows exist and
            // those clicks are ignored.
            String preferenceWebsite = sharedPreferences.getString("PREF_APP_WEBSITE_STRING", "");
            // Language is German or French
            // and show Humanitas website separately
            boolean isLanguageSwitzerlandOrItaly = (preferenceLanguage.equalsIgnoreCase("de")||preferenceLanguage.equalsIgnoreCase("fr"));

            // Offsets follow the adapter: with 4 articles, 6 to 8 are the website rows, 10 is the
            // address book and 12 is Humanitas; headline positions 0, 5, 9 and 11 match no branch
            // and are disabled in the adapter anyway.
            if (position == articleList.size() + 2){
                // Flurry
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("category", "NAK");
                FlurryAgent.logEvent("Start_Select_View_WebsiteList", flurryParams);
                // NAC Website
                String title = (preferenceWebsite.equalsIgnoreCase("at_de") || preferenceWebsite.equalsIgnoreCase("it_it")) ? getString(R.string.Start_LabelNAC_Title2) : getString(R.string.Start_LabelNAC_Title);
                // Website list id "1"; the at_de and it_it website preferences use the alternate
                // title, the same condition the adapter uses for the row's label.
                startFragmentListener.showWebsiteList("1", title);
                // Kennenlernen
            } else if (position == articleList.size() + 3){
                // Flurry
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                // Website list id "2" with its own title string; the category is sent to Flurry
                // under the shared event name.
                flurryParams.put("category", "Kennenlernen");
                FlurryAgent.logEvent("Start_Select_View_WebsiteList", flurryParams);
                // Website
                startFragmentListener.showWebsiteList("2", getString(R.string.Start_LabelMeet_Title));
                // Service
            } else if (position == articleList.size() + 4){
                // Flurry
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                // Website list id "3"; the title passed on is not switched by website preference,
                // unlike the row's label.
                flurryParams.put("category", "Service");
                FlurryAgent.logEvent("Start_Select_View_WebsiteList", flurryParams);
                // Website
                startFragmentListener.showWebsiteList("3", getString(R.string.Start_LabelService_Title));
                // Gemeindesuche
            } else if (position == articleList.size() + 6){
                // Flurry
                FlurryAgent.logEvent("Start_Select_View_Addressbook");
                // Address book
                startFragmentListener.showAddressbook();
                // Humanitas
            } else if ( isLanguageSwitzerlandOrItaly && (position == articleList.size() + 8 || position == articleList.size() + 9)){
                // Flurry
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                // With Humanitas rows present, getCount ends at size() + 8, the Humanitas entry;
                // size() + 7 is its disabled headline. The list opened has id "5".
                flurryParams.put("category", "Humanitas");
                FlurryAgent.logEvent("Start_Select_View_WebsiteList", flurryParams);
                // Website
                startFragmentListener.showWebsiteList("5", getString(R.string.Start_LabelHumanitas_TextLabel));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showInInternalBrowser(String url){
        // Opens the given URL in InternalBrowserActivity, passing it under the
        // INTENT_INTERNALBROWSER_URL_STRING extra key.
        Intent intent = new Intent(getActivity(), InternalBrowserActivity.class);
        intent.putExtra("INTENT_INTERNALBROWSER_URL_STRING", url);
        startActivity(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //##############################################################################################
    //##############################################################################################
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class StartFragmentAdapter extends BaseAdapter {

        /**
         * Total rows = headline + articles + 6 fixed rows, plus 2 for Humanitas; e.g. 4 articles
         * with language "de" gives 1 + 4 + 6 + 2 = 13 rows, positions 0 to 12.
         */
        @Override
        public int getCount() {
            // Show
            int count = 0;
            // Articles
            count += 1 + articleList.size(); // Headline and Articles
            // The 6 fixed rows are the website headline, three website entries, the NAKI headline
            // and the address book.
            count += 4 + 2; // website headline and entries, NAKI headline and address book
            // Preferences
            String preferenceLanguage = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "");
            // Language is German or French
            // and show Humanitas website separately
            boolean isLanguageSwitzerlandOrItaly = (preferenceLanguage.equalsIgnoreCase("de")||preferenceLanguage.equalsIgnoreCase("fr"));

            // The language test is the same case-insensitive de/fr check used in getItemViewType,
            // getView and onListItemClick; all four must agree or positions drift.
            if( isLanguageSwitzerlandOrItaly ){
                count += 2; // humanitas and headline
            }

            return count;
        }

        @Override
        public Object getItem(int i) {
            // getView reads articleList and string resources directly, so no item object is handed
            // out.
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only types 0 (headline), 7 ("more" row) and 8 (row with image, title and description)
         * are returned; any position not matched below falls back to 0 and is therefore disabled.
         */
        @Override
        public int getItemViewType(int position) {
            // indexes: 0: separator cell,
            //          7: article basic with image,
            //          8: article with image, title, subtitle and image
            // Headline
            // News
            if (position == 0){
                return 0;
            } else if( sizeMoreArticles > 0 && position == 4){
                // The "more" row takes position 4 before the article range is checked, so with
                // sizeMoreArticles > 0 an article list of 4 or more shows only three article rows.
                return 7;
            // Article
            } else if ( position >= 1 && position <= articleList.size()){
                return 8;
            }
            // Preferences
            String preferenceLanguage = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "");
            // Language is German or French
            // and show Humanitas website separately
            boolean isLanguageSwitzerlandOrItaly = (preferenceLanguage.equalsIgnoreCase("de")||preferenceLanguage.equalsIgnoreCase("fr"));
            // NAC Website Headline
            if (position == articleList.size() + 1){
                // Headline row right after the last article, e.g. position 5 for 4 articles.
                return 0;
            // Websites
            } else if ( position >= articleList.size() + 2 && position <= articleList.size() + 4){
                // The three website entries at size() + 2 to size() + 4.
                return 8;
            // NAKI Headline
            } else if ( position == articleList.size() + 5) {
                return 0;
            // Address Book
            } else if ( position == articleList.size() + 6) {
                return 8;
            // Humanitas
            } else if ( isLanguageSwitzerlandOrItaly && position >= articleList.size() + 7 && position <= articleList.size() + 9){
                // Within the Humanitas range, the first position is its headline and the next is
                // the entry.
                if (position == articleList.size() + 7) {
                    return 0;
                } else {
                    return 8;
                }
            }
            // else
            return 0;
        }

        /**
         * ListView requires each view type to be below this count, so 9 covers the highest used
         * type, 8, even though only three types occur.
         */
        @Override
        public int getViewTypeCount(){
            // indexes: 0: separator cell,
            //          7: article basic with image,
            //          8: article with image, title, subtitle and image
            return 9;
        }

        /**
         * Headline rows (type 0) are not clickable and show no press state; every other row is.
         */
        @Override
        public boolean isEnabled(int position) {
            if (getItemViewType(position) != 0 ) {
                return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Only a null convertView is inflated; ListView recycles views per getItemViewType, so
            // a reused view already has the layout for this type.
            if (convertView == null) {
                // Inflate cell xml
                switch(type){
                    case 0:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
                        break;
                    case 7:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_article_basic_image, parent, false);
                        break;
                    case 8:
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_article_subtitle_image, parent, false);
                        break;
                    // Never reached, since getItemViewType returns only 0, 7 or 8.
                    default:
                        break;
                }
            }
            // News
            // Dashboard headline
            if (position == 0){
                // set text label
                TextView title = (TextView) convertView.findViewById(R.id.title);
                // Position 0 always exists, even with an empty article list.
                title.setText(getString(R.string.Start_SectionNews));
                // more news
            } else if (sizeMoreArticles > 0 && position == 4){
                // article
                Article article = articleList.get(position - 1);
                // set imageView
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                // Uses the image of articleList.get(3), the article that the "more" row replaces,
                // loaded from the app's private files directory.
                imageView.setImageDrawable(new BitmapDrawable(getResources(),getActivity().getFilesDir() + File.separator + article.getArticleFileImage()));
                // set text label
                TextView title = (TextView) convertView.findViewById(R.id.title);
                // Label is the count, the postfix string and "...", e.g. sizeMoreArticles 3 gives
                // "3 <postfix> ...".
                title.setText(sizeMoreArticles + " " + getString(R.string.Start_LabelMoreNews_TextLabel_Postfix) +" ...");
            // Article
            } else if ( position >= 1 && position <= articleList.size()){
                // Article
                Article article = articleList.get(position-1);
                // set imageView
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                // The image file name from the article is resolved under getFilesDir(); the bitmap
                // is decoded on each getView call.
                imageView.setImageDrawable(new BitmapDrawable(getResources(),getActivity().getFilesDir() + File.separator + article.getArticleFileImage()));
                // set text labels
                TextView title = (TextView) convertView.findViewById(R.id.title);
                title.setText(article.getArticleTitle());
                TextView description = (TextView) convertView.findViewById(R.id.description);
                description.setText(article.getArticleSubtitle());
            // else
            } else {
                // Preferences
                String preferenceLanguage = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "");
                String preferenceWebsite = sharedPreferences.getString("PREF_APP_WEBSITE_STRING", "");
                // Language is German or French
                // and show Humanitas website separately
                boolean isLanguageSwitzerlandOrItaly = (preferenceLanguage.equalsIgnoreCase("de") || preferenceLanguage.equalsIgnoreCase("fr"));
                // NAC Website Headline
                if (position == articleList.size() + 1){
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    // The at_de and it_it website preferences switch to the alternate section
                    // title; any other value, including the empty default, uses the standard one.
                    if (preferenceWebsite.equalsIgnoreCase("at_de") || preferenceWebsite.equalsIgnoreCase("it_it") ){
                        // Austria or Italy
                        title.setText(getString(R.string.Start_SectionWebsite2));
                    } else {
                        title.setText(getString(R.string.Start_SectionWebsite));
                    }

                // NAC Website
                } else if (position == articleList.size() + 2){
                    // set imageView
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    // Fixed rows take their images from the application by file name, not from the
                    // article files directory.
                    imageView.setImageDrawable(application.getImageDrawable("1nak.jpg"));
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    if (preferenceWebsite.equalsIgnoreCase("at_de") || preferenceWebsite.equalsIgnoreCase("it_it")){
                        // Austria or Italy
                        title.setText(getString(R.string.Start_LabelNAC_TextLabel2));
                    } else {
                        title.setText(getString(R.string.Start_LabelNAC_TextLabel));
                    }
                    // set text label
                    TextView description = (TextView) convertView.findViewById(R.id.description);
                    description.setText(getString(R.string.Start_LabelNAC_DetailTextLabel));
                // Kennenlernen
                } else if (position == articleList.size() + 3){
                    // set imageView
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    imageView.setImageDrawable(application.getImageDrawable("2kennenlernen.jpg"));
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(getString(R.string.Start_LabelMeet_TextLabel));
                    // set text label
                    TextView description = (TextView) convertView.findViewById(R.id.description);
                    description.setText(getString(R.string.Start_LabelMeet_DetailTextLabel));
                // Service
                } else if (position == articleList.size() + 4){
                    // set imageView
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    imageView.setImageDrawable(application.getImageDrawable("3service.jpg"));
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    // Same at_de/it_it switch as the headline and NAC rows; only the title
                    // changes, not the description.
                    if (preferenceWebsite.equalsIgnoreCase("at_de") || preferenceWebsite.equalsIgnoreCase("it_it")){
                        // Austria or Italy
                        title.setText(getString(R.string.Start_LabelService_TextLabel2));
                    } else {
                        title.setText(getString(R.string.Start_LabelService_TextLabel));
                    }
                    // set text label
                    TextView description = (TextView) convertView.findViewById(R.id.description);
                    description.setText(getString(R.string.Start_LabelService_DetailTextLabel));
                // NAKI headline
                } else if (position == articleList.size() + 5){
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(getString(R.string.Start_SectionNAKI));
                // Gemeindesuche
                } else if (position == articleList.size() + 6){
                    // set imageView
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    imageView.setImageDrawable(application.getImageDrawable("5gemeindesuche.jpg"));
                    // set text label
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(getString(R.string.Start_LabelAddressbook_TextLabel));
                    // set text label
                    TextView description = (TextView) convertView.findViewById(R.id.description);
                    description.setText(getString(R.string.Start_LabelAddressbook_DetailTextLabel));
                // Humanitas Headline
                } else if (isLanguageSwitzerlandOrItaly && position >= articleList.size() + 7 && position <= articleList.size() + 9){
                    // The same headline/entry split as getItemViewType, so the headline layout
                    // gets a title only and the entry gets the full row.
                    if (position == articleList.size() + 7) {
                        // set text label
                        TextView title = (TextView) convertView.findViewById(R.id.title);
                        title.setText(getString(R.string.Start_SectionHumanitas));
                    // Humanitas entry
                    } else {
                        // set imageView
                        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(application.getImageDrawable("6humanitas.jpg"));
                        // set text label
                        TextView title = (TextView) convertView.findViewById(R.id.title);
                        title.setText(getString(R.string.Start_LabelHumanitas_TextLabel));
                        // set text label
                        TextView description = (TextView) convertView.findViewById(R.id.description);
                        description.setText(getString(R.string.Start_LabelHumanitas_DetailTextLabel));
                    }
                }
            }

            // Returns the recycled or newly inflated view after its labels and image have been
            // filled in.
            return convertView;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //##################################################################################################
    //##################################################################################################
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    private void showSpeechAlert(){
        // Get preference speech
        boolean speechEnabled = sharedPreferences.getBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", false);
        // Runs only with speech enabled (false if never set) and a pending speech article in the
        // application.
        if( speechEnabled && application.getSpeechNewArticle() != null ){
            // Compares ids case-insensitively with the last alerted article; the first call (field
            // null) or a different id shows the dialog, and the same id is skipped so repeated
            // refreshes don't alert again.
            if (speechNewArticle == null || !speechNewArticle.getArticleId().equalsIgnoreCase(application.getSpeechNewArticle().getArticleId())) {
                // First call or new one
                speechNewArticle = application.getSpeechNewArticle();
                // Alert
                alertSpeechForArticle();
            }
        }
    }

    private void alertSpeechForArticle(){
        // The article title is appended directly after the alert text resource, with no separator
        // added here.
        String text = getString(R.string.Start_AlertSpeech_Text)+speechNewArticle.getArticleTitle();
        // Inflate custom alert
        LayoutInflater inflater=getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog, not this fragment's view, becomes its
        // container.
        View dialoglayout=inflater.inflate(R.layout.dialog_cancel_ok, null);
        // Texts
        TextView txtTitle = (TextView)dialoglayout.findViewById(R.id.title);
        txtTitle.setText(getString(R.string.Start_AlertSpeech_Title));
        TextView txtMessage = (TextView)dialoglayout.findViewById(R.id.message);
        txtMessage.setText(text);
        Button buttonOk = (Button)dialoglayout.findViewById(R.id.buttonOk);
        buttonOk.setText(getString(R.string.Button_Speech));
        Button buttonCancel = (Button)dialoglayout.findViewById(R.id.buttonCancel);
        buttonCancel.setText(getString(R.string.Button_Cancel));
        // Alert with custom
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialoglayout);
        // The dialog is created before the listeners are attached, because both button handlers
        // must dismiss this instance; it is final so the anonymous classes can capture it.
        final AlertDialog dialog = builder.create();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Reads speechNewArticle when OK is clicked, so a newer article alerted in the
                // meantime is the one passed on.
                startFragmentListener.showArticleSpeechStart(speechNewArticle);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Show dialog
        dialog.setInverseBackgroundForced(true);
        // The inverse background is forced before show, so it applies from the first display.
        dialog.show();
    }

}
