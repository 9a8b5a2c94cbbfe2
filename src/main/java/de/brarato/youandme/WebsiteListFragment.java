/*
 * Shows one category of websites, loaded asynchronously as QuickBlox custom objects, in a list
 * whose row 0 is a separator holding the fragment title and whose later rows map to websiteList at
 * position minus one. onCreateView reads the category and title from the arguments, installs the
 * adapter and starts the download. The success callback filters the result, replaces websiteList
 * and notifies the adapter. A tap logs a Flurry event and opens the site either in
 * InternalBrowserActivity or through the host's listener, and a long tap offers the external
 * browser in a dialog. The host must implement WebsiteListFragmentListener and be a StartActivity.
 */
package de.brarato.youandme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This ListFragment displays a list of websites.
 * 
 **/
public class WebsiteListFragment extends ListFragment {

	/**
	 * Receives the websites whose ShowInBrowser flag is not true, so the host decides how to show
	 * them.
	 */
	public interface WebsiteListFragmentListener {
		public void showWebsite(QBCustomObject website);
	}

	/**
	 * Set in onAttach from the host activity and used only by onListItemClick.
	 */
	private WebsiteListFragmentListener websiteListFragmentListener;
	private SharedPreferences sharedPreferences;
	/**
	 * Null until the first non-empty download succeeds; element i appears at list position i + 1
	 * because position 0 is the separator.
	 */
	private List<QBCustomObject> websiteList;
	/**
	 * The MainCategory value the query filters on; it stays null when the fragment has no
	 * arguments.
	 */
	private String category;
	/**
	 * Text of separator row 0; it stays null when the fragment has no arguments.
	 */
	private String title;
	private WebsiteListFragmentAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Initialization of the fragment
		setHasOptionsMenu(true);
		// Read in downloadWebsites to choose which custom object class to query.
		sharedPreferences = getActivity().getSharedPreferences("preferences",
				Context.MODE_PRIVATE);

		if (this.getArguments() != null) {
			category = this.getArguments().getString(
					"INTENT_WEBSITELIST_CATEGORY_STRING");
			title = this.getArguments().getString(
					"INTENT_WEBSITELIST_TITLE_STRING");
		}

		// The adapter must exist before the download starts, because the success callback calls
		// notifyDataSetChanged on it.
		adapter = new WebsiteListFragmentAdapter();
		setListAdapter(adapter);
		downloadWebsites();

		return inflater.inflate(R.layout.fragment_start, container, false);
	}

	/**
	 * Downloads the websites to show.
	 */
	private void downloadWebsites() {
		// Create query
		String customObjectName = "Website_nak_";
		// The stored suffix picks the class name; with nothing stored the name becomes
		// "Website_nak_ch_de".
		customObjectName += sharedPreferences.getString(
				"PREF_APP_WEBSITE_STRING",
				"ch_de");
		QBRequestGetBuilder getRequestBuilder = new QBRequestGetBuilder();
		getRequestBuilder.eq("MainCategory", category);
		// Sorting by Index fixes the row order, so subitems follow the entry they belong to.
		getRequestBuilder.sortAsc("Index");
		final List<String> includeFields = Arrays.asList("Title",
				"Icon", "URL",
				"ShowInBrowser",
				"RemovePartBegin",
				"RemovePartEnd",
				"RemovePart2Begin",
				"RemovePart2End");
		// Limits the returned fields; the adapter and the click handlers read only Title, Icon,
		// URL and ShowInBrowser.
		getRequestBuilder.outputInclude(includeFields);

		// Getting websites
		QBCustomObjects.getObjects(customObjectName, getRequestBuilder)
				.performAsync(
						new QBEntityCallback<ArrayList<QBCustomObject>>() {
							@Override
							public void onSuccess(
									ArrayList<QBCustomObject> customObjects,
									Bundle params) {
								// A null or empty result leaves websiteList untouched, so the list
								// keeps its previous rows or only the separator.
								if (customObjects != null) {
									if (customObjects.size() > 0) {
										// Remove youandme websites
										ArrayList<QBCustomObject> websiteArrayList = new ArrayList<QBCustomObject>();
										for (QBCustomObject customObject : customObjects) {
											// Objects whose URL starts with the fixed prefix are
											// dropped; all others keep their sorted order.
											if (!customObject
													.getString(
															"URL")
													.startsWith(
															"http://youth-portal.example/")) {
												websiteArrayList
														.add(customObject);
											}
										}
										// The whole list is replaced before notifying, so getCount
										// and getView see the new size together.
										websiteList = websiteArrayList;
										adapter.notifyDataSetChanged();
									}
								}
							}

							// Errors are ignored, so the list keeps whatever it showed before.
							@Override
							public void onError(QBResponseException errors) {
							}
						});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The cast requires the host to be a StartActivity; in the two-pane layout the settings
		// item is removed.
		if (((StartActivity) getActivity()).hasTwoPanes) {
			menu.removeItem(R.id.menu_settings);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			websiteListFragmentListener = (WebsiteListFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity's name so the message says which host lacks the
			// interface.
			throw new ClassCastException(activity.toString()
					+ " must implement WebsiteListFragmentListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the separator; position 3, for example, selects websiteList index 2.
		if (position != 0) {
			QBCustomObject customObject = websiteList.get(position - 1);
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("title",
					customObject.getString("Title"));
			FlurryAgent.logEvent("WebsiteList_Select_View_Website", eventParams);
			// Boolean.TRUE.equals treats a missing flag as false, so such sites go to the
			// listener.
			if (Boolean.TRUE.equals(customObject.getBoolean("ShowInBrowser"))) {
				showInInternalBrowser(customObject
						.getString("URL"));
			} else {
				websiteListFragmentListener.showWebsite(customObject);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A long tap on a website asks whether to show it in the external browser.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long tap on the separator unconsumed.
				if (position == 0) {
					return false;
				}
				alertShowInBrowser(websiteList.get(position - 1).getString("URL"));
				return true;
			}
		});
	}

	/**
	 * Show the URL in the internal browser.
	 * 
	 * @param url
	 *            URL to show
	 */
	private void showInInternalBrowser(String url) {
		Intent intent = new Intent(getActivity(), InternalBrowserActivity.class);
		intent.putExtra("INTENT_INTERNALBROWSER_URL_STRING", url);
		startActivity(intent);
	}
	
	/**
	 * Asks whether to show the webpage in the external browser.
	 * 
	 * @param url
	 *            URL to show
	 */
	@SuppressLint("InflateParams")
	private void alertShowInBrowser(final String url) {
		AlertDialog.Builder builder;

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View content = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_cancel_ok, null);
		((TextView) content.findViewById(R.id.title))
				.setText(getString(R.string.Article_AlertShowInBrowser_Title));
		((TextView) content.findViewById(R.id.message))
				.setText(getString(R.string.Article_AlertShowInBrowser_Text));
		// The buttons come from the custom layout, not the dialog's own buttons, so each listener
		// must dismiss the dialog itself.
		final Button okButton = (Button) content
				.findViewById(R.id.buttonOk);
		okButton.setText(getString(R.string.Button_Show));
		final Button cancelButton = (Button) content
				.findViewById(R.id.buttonCancel);
		cancelButton.setText(getString(R.string.Button_Cancel));
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(content);
		final AlertDialog dialog = builder.create();

		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// ACTION_VIEW lets the system choose an app to open the URL.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
			}
		});
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setInverseBackgroundForced(true);
		dialog.show();
	}

	/***************************************************************************
	 * Adapter class for WebsiteListFragment.java
	 **************************************************************************/
	private class WebsiteListFragmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count is the sites plus one separator; before any download it is 1, and 4 sites
			// give 5 rows.
			if (websiteList == null) {
				return 1;
			}
			return websiteList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * These type values select the layout in getView; ListView recycles a row only into one of
		 * the same type.
		 */
		private static final int WEBSITE_LIST_ITEM_SEPARATOR_TYPE = 0;
		private static final int WEBSITE_LIST_ITEM_BASIC_LEFTINDENT_TYPE = 2;
		private static final int WEBSITE_LIST_ITEM_BASIC_IMAGE_TYPE = 3;
		@Override
		public int getViewTypeCount() {
			return 9;
		}

		@Override
		public int getItemViewType(int position) {
			// First item is the separator with the list title
			if (position == 0) {
				return WEBSITE_LIST_ITEM_SEPARATOR_TYPE;
			}
			// Show subitems differently
			String title = websiteList
					.get(position - 1)
					.getString("Title");
			// A title without an underscore is a top-level entry with an icon; any underscore
			// makes it an indented subitem.
			if(title.indexOf("_") == -1){
				return WEBSITE_LIST_ITEM_BASIC_IMAGE_TYPE;
			} else {
				return WEBSITE_LIST_ITEM_BASIC_LEFTINDENT_TYPE;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			// The separator is disabled, so taps on it are not delivered as clicks.
			return getItemViewType(position) != WEBSITE_LIST_ITEM_SEPARATOR_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// A new row is inflated only when no recycled view is given; a recycled one already
			// has the layout for this type.
			if (convertView == null) {
				switch (type) {
				case WEBSITE_LIST_ITEM_SEPARATOR_TYPE:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.list_item_separator, parent, false);
					break;
				case WEBSITE_LIST_ITEM_BASIC_LEFTINDENT_TYPE:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.list_item_basic_left_indent, parent, false);
					break;
				case WEBSITE_LIST_ITEM_BASIC_IMAGE_TYPE:
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.list_item_basic_image, parent, false);
					break;
				}
			}

			// Row 0 shows the title taken from the arguments.
			if (position == 0) {
				((TextView) convertView.findViewById(R.id.title))
						.setText(title);
			} else { // Show items
				// Title
				String title = websiteList.get(position - 1)
						.getString("Title");
				// Same test as getItemViewType, so the branch always matches the inflated layout.
				if(title.indexOf("_") == -1){
					// No subitem
					// Image
					String icon = "website_";
					// The icon is a drawable found by name: Icon "7" gives website_7, and a
					// missing Icon gives website_0.
					if (websiteList.get(position - 1)
							.getString("Icon") != null) {
						// ImageX
						icon += websiteList.get(position - 1)
								.getString("Icon");
					} else {
						// Image0
						icon += "0";
					}
					((ImageView) convertView.findViewById(R.id.imageView))
							.setImageResource(getResources().getIdentifier(
									icon, "drawable",
									getActivity().getPackageName()));
					
					((TextView) convertView.findViewById(R.id.title))
							.setText(title);
				} else {
					// Subitem
					title = title.substring(1);
					((TextView) convertView.findViewById(R.id.title))
					.setText(title);
				}
			}
			// The subitem branch drops only the first character, so a title "_Contact" shows as
			// "Contact".
			return convertView;
		}
	}

}
