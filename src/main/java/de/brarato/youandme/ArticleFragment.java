package de.brarato.youandme;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.brarato.youandme.objects.Article;

import java.io.File;

/**
 * Shows an article: title, subtitle, image and text.
 */
public class ArticleFragment extends Fragment {

    private Article article;

    public static ArticleFragment newInstance(Article article) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("INTENT_ARTICLE", article);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        article = (Article) getArguments().getSerializable("INTENT_ARTICLE");
        int layout = ((StartActivity) getActivity()).hasTwoPanes ? R.layout.fragment_article_twopanes : R.layout.fragment_article;
        View rootView = inflater.inflate(layout, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // The image is a file of the files directory, the base of the page.
        String html = "<html><body><h2>" + TextUtils.htmlEncode(article.getArticleTitle()) + "</h2>"
                + "<h4>" + TextUtils.htmlEncode(article.getArticleSubtitle()) + "</h4>"
                + "<img src=\"" + article.getArticleFileImage() + "\" style=\"max-width:100%\"/>"
                + "<p>" + TextUtils.htmlEncode(article.getArticleText()) + "</p></body></html>";
        webView.loadDataWithBaseURL("file://" + getActivity().getFilesDir() + File.separator, html, "text/html", "UTF-8", null);
        return rootView;
    }
}
