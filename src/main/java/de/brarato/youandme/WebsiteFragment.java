/*
 * Downloads a website's page off the main thread, cuts out up to two marked sections and shows the
 * rest in a WebView. The URL and four marker strings from the website object travel as fragment
 * arguments. onCreateView starts a thread that downloads and trims the page, then posts the result
 * to the main thread. There the WebView loads the trimmed HTML with the page URL as base, or loads
 * the URL itself when the download failed.
 */
package de.brarato.youandme;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quickblox.customobjects.model.QBCustomObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows a website's page inside the app, without the parts that its RemovePart* fields mark.
 */
public class WebsiteFragment extends Fragment {

    private WebView webView;

    public static WebsiteFragment newInstance(QBCustomObject website) {
        WebsiteFragment fragment = new WebsiteFragment();
        Bundle arguments = new Bundle();
        arguments.putString("URL", website.getString("URL"));
        // Stored as begin/end pairs in this order; removeParts reads them two at a time, and a
        // null field makes its whole pair be skipped.
        arguments.putStringArray("RemoveParts", new String[] {
                website.getString("RemovePartBegin"), website.getString("RemovePartEnd"),
                website.getString("RemovePart2Begin"), website.getString("RemovePart2End")});
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        final String url = getArguments().getString("URL");
        final String[] removeParts = getArguments().getStringArray("RemoveParts");
        // The WebView may be touched only on the main thread, so the result is posted through a
        // handler on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String page;
                try {
                    page = removeParts(download(url), removeParts);
                } catch (IOException e) {
                    // Unreachable page: the web view shows it with its own error page.
                    page = null;
                }
                final String html = page;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (html != null) {
                            // With the page URL as base, relative links and images resolve against
                            // the original site.
                            webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
                        } else {
                            webView.loadUrl(url);
                        }
                    }
                });
            }
        }).start();
        return rootView;
    }

    private static String download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Cuts each begin/end pair (begin included, end included) out of the page, where both are found. */
    static String removeParts(String page, String[] removeParts) {
        // The condition i + 1 < length stops at the last complete pair, so a trailing odd marker
        // is ignored; each pair works on the page as the previous pair left it.
        for (int i = 0; i + 1 < removeParts.length; i += 2) {
            if (removeParts[i] == null || removeParts[i + 1] == null) {
                continue;
            }
            int begin = page.indexOf(removeParts[i]);
            // The end marker is searched only from the begin position onward. For example, with
            // the page "aXbYc" and the pair "X","Y", begin is 1 and end is 3, and the result is
            // "a" + "c" = "ac". A missing begin or end leaves the page unchanged.
            int end = begin < 0 ? -1 : page.indexOf(removeParts[i + 1], begin);
            if (end >= 0) {
                page = page.substring(0, begin) + page.substring(end + removeParts[i + 1].length());
            }
        }
        return page;
    }
}
