/*
 * Shows the application's remaining articles in a list whose row 0 is a separator header stating
 * how many articles follow; each later row shows one article's image, title and subtitle. The list
 * is read from the application object into a field that the inner adapter reads on every call. The
 * host activity must implement the listener interface: a tapped article is logged to Flurry and
 * then handed to that listener. Calling updateFragment re-reads the list and redraws the rows.
 */
package de.brarato.youandme;

import android.app.Activity;
import android.app.ListFragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.brarato.youandme.commons.NacYouAndMeApplication;
import de.brarato.youandme.objects.Article;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ArticlesListFragment extends ListFragment {

    private ArticlesListFragmentListener articlesListFragmentListener;
    private NacYouAndMeApplication application;
    private ArticlesListFragmentAdapter adapter;
    private List<Article> articleList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // The application and list must be loaded before the adapter is set, because the adapter
        // reads articleList as soon as the list asks for rows.
        application = (NacYouAndMeApplication) getActivity().getApplication();
        articleList = application.getArticleListRestPart();
        adapter = new ArticlesListFragmentAdapter();
        setListAdapter(adapter);

        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // activity, instead of failing later on a tap.
            articlesListFragmentListener = (ArticlesListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticlesListFragmentListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The cast throws if the host is not a StartActivity; in the two-pane layout the settings
        // item is removed from this fragment's menu.
        if (((StartActivity) getActivity()).hasTwoPanes) {
            menu.removeItem(R.id.menu_settings);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void updateFragment() {
        // Replacing the field is enough, since the adapter reads articleList directly and
        // notifyDataSetChanged makes the list ask again.
        articleList = application.getArticleListRestPart();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position 0 is the separator header
        if (position != 0) {
            // Positions are shifted by the header row, so position 3 maps to article index 2.
            Article article = articleList.get(position - 1);
            HashMap<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("articleId", article.getArticleId());
            FlurryAgent.logEvent("ArticlesList_Select_View_Article", flurryParams);
            articlesListFragmentListener.showArticle(article);
        }
    }

    private class ArticlesListFragmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row for the header; an empty list still yields a count of 1, showing only
            // the header.
            return articleList.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Rows are not looked up through getItem; getView and the click handler index
            // articleList directly.
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Every value returned by getItemViewType must be below this count; only 0 and 8 are
            // used.
            return 9;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 8;
            }
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            int listItemViewType = getItemViewType(position);

            // ListView only hands back a recycled view of the same view type, so a header row
            // never receives an article layout.
            if (v == null) {
                switch (listItemViewType) {
                    case 0:
                        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
                        break;
                    case 8:
                        v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_article_subtitle_image, parent, false);
                        break;
                }
            }

            // With 5 articles the header reads "5 " followed by the localized postfix string.
            if (position == 0) {
                ((TextView) v.findViewById(R.id.title)).setText(articleList.size() + " " + getString(R.string.Start_LabelMoreNews_TextLabel_Postfix));
            }
            else {

                Article article = articleList.get(position - 1);

                ((ImageView) v.findViewById(R.id.imageView)).setImageDrawable(new BitmapDrawable(getResources(), getActivity().getFilesDir() + File.separator + article.getArticleFileImage()));
                ((TextView) v.findViewById(R.id.title)).setText(article.getArticleTitle());
                ((TextView) v.findViewById(R.id.description)).setText(article.getArticleSubtitle());
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // The header row is disabled, so it cannot be selected or clicked like an article.
            return getItemViewType(position) != 0;
        }
    }

    /**
     * Implemented by the host activity, which decides how a chosen article is displayed.
     */
    public interface ArticlesListFragmentListener {
        public void showArticle(Article article);
    }

}
