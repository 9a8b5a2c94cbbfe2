/*
 * Keeps application-wide state. On creation it loads the saved news channels and articles, writes
 * the first-start preferences, then starts user sign-up, a push subscription and a news download,
 * all three asynchronous. downloadNews queries News objects for the chosen website ids and
 * language and stores each image as a file. It then replaces the article list, saves it and tells
 * the single registered listener whether a new article arrived. The article list is split for the
 * home screen into a first part and a rest part. Channels and articles are saved by Java
 * serialization in the files directory.
 */
package de.brarato.youandme.commons;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.ixnotec.speechkit.Session;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.c.c;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import de.brarato.youandme.objects.Article;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the articles of the news download, the news channels per website and the images of the
 * home screen; downloads the news and signs the device's user up at QuickBlox.
 */
public class NacYouAndMeApplication extends Application {

	/** Told when a news download has ended. */
	public interface NewsDownloadListener {
		void newsDownloaded(boolean newArticleAdded);
	}

	private static final int SIZE_ARTICLE_LIST_FIRST_PART = 4;
	private static final String FILE_ARTICLES = "articles.ser";
	private static final String FILE_NEWS_DOWNLOAD = "news_download.ser";

	private SharedPreferences sharedPreferences;
	private ArrayList<Article> articleList;
	private Article speechNewArticle;
	/**
	 * Keyed by website code such as "ch_de"; each channel is a map with the keys "websiteId",
	 * "title" and "selected".
	 */
	private HashMap<String, ArrayList<HashMap<String, Object>>> newsDownloadHashMap;
	/**
	 * Holds at most one listener; StartActivity sets itself while resumed and clears the field on
	 * pause, so a download that ends in between notifies no one.
	 */
	private NewsDownloadListener newsDownloadListener;
	private Session speechSession;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		newsDownloadHashMap = loadNewsDownloadHashMap();
		// First start: website, language and news channels of the default website
		if (!sharedPreferences.contains("PREF_APP_WEBSITE_STRING")) {
			String websiteIds = "";
			// The selected channels of the default website give the ids, joined by commas; for
			// example, selected ids 3 and 7 give "3,7".
			for (HashMap<String, Object> channel : newsDownloadHashMap.get("ch_de")) {
				if ((Boolean) channel.get("selected")) {
					websiteIds += (websiteIds.length() > 0 ? "," : "") + channel.get("websiteId");
				}
			}
			Editor editor = sharedPreferences.edit();
			editor.putString("PREF_APP_WEBSITE_STRING", "ch_de");
			editor.putString("PREF_APP_LANGUAGE_STRING", "de");
			editor.putString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", websiteIds);
			editor.commit();
		}
		// Articles are loaded before the download starts, so articleDownloadEnded can compare the
		// new result against them to find a new article.
		articleList = loadArticles();
		signUpQuickbloxUser();
		subscribeForPush();
		downloadNews();
	}

	/** The session of the speech server that reads the articles aloud; its address and key are settings. */
	public Session getSpeechSession() {
		// Built on first use with the server and key read at that moment; a later change of those
		// settings leaves an already built session as it is.
		if (speechSession == null) {
			speechSession = Session.Factory.session(this,
					Uri.parse(sharedPreferences.getString("PREF_APP_SPEECH_SERVER_STRING", "nmsp://YouAndMe@localhost:4443")),
					sharedPreferences.getString("PREF_APP_SPEECH_APPKEY_STRING", "0ae24b0c2c9def2c"));
		}
		return speechSession;
	}

	public void setNewsDownloadListener(NewsDownloadListener listener) {
		newsDownloadListener = listener;
	}

	public List<Article> getArticleListFirstPart() {
		// A copy of the first four articles, or of all of them when there are fewer.
		return new ArrayList<Article>(articleList.subList(0, Math.min(SIZE_ARTICLE_LIST_FIRST_PART, articleList.size())));
	}

	public List<Article> getArticleListRestPart() {
		return new ArrayList<Article>(articleList.subList(startArticleListRestPart(), articleList.size()));
	}

	public int sizeArticleListRestPart() {
		return articleList.size() - startArticleListRestPart();
	}

	/** With more than four articles the home screen's fourth row leads to the rest, which begins with the fourth article. */
	private int startArticleListRestPart() {
		// Example: 6 articles give a start of 3, so the rest holds the 4th to the 6th article and
		// shares the 4th with the first part; exactly 4 articles, or fewer, give the list size, so
		// the rest is empty.
		return articleList.size() > SIZE_ARTICLE_LIST_FIRST_PART ? SIZE_ARTICLE_LIST_FIRST_PART - 1 : articleList.size();
	}

	/** The newest article that the last news download brought, null if it brought none. */
	public Article getSpeechNewArticle() {
		return speechNewArticle;
	}

	/** An image of the assets, null if there is none of that name. */
	public BitmapDrawable getImageDrawable(String name) {
		try {
			// A missing or unreadable asset ends in the IOException branch, which returns null.
			InputStream in = getAssets().open(name);
			try {
				return new BitmapDrawable(getResources(), in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public HashMap<String, ArrayList<HashMap<String, Object>>> getNewsDownloadHashMap() {
		return newsDownloadHashMap;
	}

	public void saveNewsDownloadHashMap() {
		writeObject(FILE_NEWS_DOWNLOAD, newsDownloadHashMap);
	}

	/** Downloads the news of the website ids in the preferences; the listener is told at the end. */
	public void downloadNews() {
		String websiteIds = sharedPreferences.getString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", "");
		// With no websites chosen no request is made, but the empty list still replaces the
		// articles and the listener is still told.
		if (websiteIds.length() == 0) {
			articleDownloadEnded(new ArrayList<Article>());
			return;
		}
		QBRequestGetBuilder getRequestBuilder = new QBRequestGetBuilder();
		// Splitting "3,7" gives "3" and "7" for the in filter; the cast passes the array as the
		// varargs argument itself.
		getRequestBuilder.in("WebsiteId", (Object[]) websiteIds.split(","));
		getRequestBuilder.eq("Language", sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "de"));
		// Newest first, which articleDownloadEnded relies on to find the newest new article.
		getRequestBuilder.sortDesc("Date");
		QBCustomObjects.getObjects("News", getRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
			@Override
			public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
				ArrayList<Article> downloadedList = new ArrayList<Article>();
				for (QBCustomObject customObject : customObjects) {
					String articleId = customObject.getString("ArticleId");
					// One image file per article id, overwritten on each download; ArticleFragment
					// refers to it by this bare name relative to the files directory.
					String fileImage = "article_" + articleId + ".jpg";
					// writeFile turns a write failure into an IllegalStateException thrown inside
					// this callback.
					writeFile(fileImage, Base64.decode(customObject.getString("Image"), Base64.DEFAULT));
					downloadedList.add(new Article(articleId, customObject.getString("Title"),
							customObject.getString("Subtitle"), customObject.getString("Text"), fileImage));
				}
				articleDownloadEnded(downloadedList);
			}

			@Override
			public void onError(QBResponseException errors) {
				// The articles of the last download stay.
				if (newsDownloadListener != null) {
					newsDownloadListener.newsDownloaded(false);
				}
			}
		});
	}

	private void articleDownloadEnded(ArrayList<Article> downloadedList) {
		// The list comes newest first, so the first article that was not there before is the newest new one.
		speechNewArticle = null;
		for (Article article : downloadedList) {
			// Compared by id with the list from before this download, which is replaced only
			// afterwards.
			if (!containsArticle(articleList, article.getArticleId())) {
				speechNewArticle = article;
				break;
			}
		}
		// The whole list is replaced, so articles missing from this result are dropped and the
		// saved file matches the download.
		articleList = downloadedList;
		writeObject(FILE_ARTICLES, articleList);
		if (newsDownloadListener != null) {
			newsDownloadListener.newsDownloaded(speechNewArticle != null);
		}
	}

	private static boolean containsArticle(List<Article> list, String articleId) {
		for (Article article : list) {
			if (article.getArticleId().equals(articleId)) {
				return true;
			}
		}
		return false;
	}

	private void signUpQuickbloxUser() {
		// The default of 0 means no user has been saved yet; after a successful sign-up this
		// method does nothing on later starts.
		if (sharedPreferences.getInt("PREF_APP_QUICKBLOXUSERID_INT", 0) != 0) {
			return;
		}
		// A random login and password; only the login and the user id are kept in the preferences.
		QBUser qbUser = new QBUser("android_" + UUID.randomUUID().toString(), UUID.randomUUID().toString());
		QBUsers.signUp(qbUser).performAsync(new QBEntityCallback<QBUser>() {
			@Override
			public void onSuccess(QBUser user, Bundle params) {
				Editor editor = sharedPreferences.edit();
				editor.putString("PREF_APP_QUICKBLOXLOGINNAME_STRING", user.getLogin());
				editor.putInt("PREF_APP_QUICKBLOXUSERID_INT", user.getId());
				editor.commit();
			}

			// A failed sign-up leaves the id at 0, so the next start tries again.
			@Override
			public void onError(QBResponseException errors) {
			}
		});
	}

	/** Subscribes the device for push notifications while they are enabled. */
	private void subscribeForPush() {
		// Push notifications are on unless the preference turns them off.
		if (!sharedPreferences.getBoolean("PREF_APP_PUSHENABLED_BOOLEAN", true)) {
			return;
		}
		// The device's ANDROID_ID serves as the subscription's device id.
		String deviceUdid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
		subscription.setDeviceUdid(deviceUdid);
		subscription.setEnvironment(QBEnvironment.PRODUCTION);
		new c(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
			@Override
			public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle params) {
			}

			@Override
			public void onError(QBResponseException errors) {
			}
		});
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Article> loadArticles() {
		Object articles = readObject(FILE_ARTICLES);
		// A missing or unreadable file gives an empty list.
		return articles != null ? (ArrayList<Article>) articles : new ArrayList<Article>();
	}

	/** The news channels saved in the files directory, else those of the data file in the assets. */
	@SuppressWarnings("unchecked")
	private HashMap<String, ArrayList<HashMap<String, Object>>> loadNewsDownloadHashMap() {
		Object saved = readObject(FILE_NEWS_DOWNLOAD);
		if (saved != null) {
			// The saved map takes precedence over the asset, so channel data written by
			// saveNewsDownloadHashMap is kept across restarts.
			return (HashMap<String, ArrayList<HashMap<String, Object>>>) saved;
		}
		HashMap<String, ArrayList<HashMap<String, Object>>> hashMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();
		try {
			JSONObject json = new JSONObject(readAsset("news_download.json"));
			// Each top-level key is a website code, and its array lists that website's channels.
			Iterator<String> websites = json.keys();
			while (websites.hasNext()) {
				String website = websites.next();
				JSONArray channels = json.getJSONArray(website);
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < channels.length(); i++) {
					JSONObject channel = channels.getJSONObject(i);
					HashMap<String, Object> entry = new HashMap<String, Object>();
					entry.put("websiteId", channel.getInt("websiteId"));
					entry.put("title", channel.getString("title"));
					entry.put("selected", channel.getBoolean("selected"));
					list.add(entry);
				}
				hashMap.put(website, list);
			}
		} catch (IOException e) {
			// The bundled data file is required: a read or parse failure ends creation with an
			// unchecked exception.
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return hashMap;
	}

	private String readAsset(String name) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(name), Charset.forName("UTF-8")));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine strips line ends, so each line gets a newline back; this keeps line breaks
			// inside the JSON text apart.
			text.append(line).append('\n');
		}
		reader.close();
		return text.toString();
	}

	private Object readObject(String name) {
		File file = new File(getFilesDir(), name);
		// No file is the normal case on a first start and gives null, the same as a failed read.
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A file that cannot be read or deserialized is treated as absent.
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void writeObject(String name, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), name)));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			// Write failures are rethrown unchecked rather than ignored, so a list that failed to
			// save surfaces at once.
			throw new IllegalStateException(e);
		}
	}

	private void writeFile(String name, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
