/*
 * Shows a settings list where the user picks one of six regional websites, turns the news channels
 * of the picked site on or off, and toggles the speech and push flags. The rows run in this order:
 * a heading at 0, website rows 1 to 6, a news heading, one row per channel of the selected site,
 * then a speech heading, the speech toggle, a push heading and the push toggle. Both row taps and
 * radio-button taps go through rowClicked, which changes the fields, preferences or the
 * application's channel maps and then redraws the list. When the fragment stops, it saves the
 * channel choices, records any website switch, notifies the host activity and pushes matching tags
 * to the QuickBlox user.
 */
package de.brarato.youandme;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import de.brarato.youandme.commons.NacYouAndMeApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends ListFragment {

	/**
	 * Implemented by the host activity and called once per onStop, after the new website and
	 * language are committed, so the host can reload with the current settings.
	 */
	public interface SettingsFragmentListener {
		void settingsChanged();
	}
	
	private SettingsFragmentAdapter adapter;
	private NacYouAndMeApplication application;
	private SharedPreferences sharedPreferences;
	
	/**
	 * Number of website rows. It must match the six cases in rowClicked and getView, and it sets
	 * where every later row starts.
	 */
	private int numberOfWebsites;
	/**
	 * List position (1 to 6) of the checked website row; getView compares it with the position to
	 * set the radio button.
	 */
	private int websiteSelectedRow;
	/**
	 * Website key read when the view is created; onStop compares it with websiteSelected to detect
	 * a switch.
	 */
	private String websiteAtStart;
	/**
	 * Website key such as "ch_fr" that is currently chosen; it also selects which channel list the
	 * news rows show.
	 */
	private String websiteSelected;
	
	private SettingsFragmentListener settingsFragmentListener;
	
	public SettingsFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needed so onCreateOptionsMenu is called and can remove the settings item in the two-pane
		// layout.
		setHasOptionsMenu(true);
		
		application = (NacYouAndMeApplication) getActivity().getApplication();
		sharedPreferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		numberOfWebsites = 0;
		// Six website rows; changing this shifts the news heading and every channel row index.
		numberOfWebsites = 6;
		
		adapter = new SettingsFragmentAdapter();
		setListAdapter(adapter);
		
		// Defaults to "ch_de" when no website has been stored yet.
		websiteAtStart = sharedPreferences.getString("PREF_APP_WEBSITE_STRING", "ch_de");
		websiteSelected = websiteAtStart;
		if (websiteAtStart.equalsIgnoreCase("ch_de")) {
			websiteSelectedRow = 1;
		} else if (websiteAtStart.equalsIgnoreCase("ch_fr")) {
			websiteSelectedRow = 2;
		} else if (websiteAtStart.equalsIgnoreCase("ch_it")) {
			websiteSelectedRow = 3;
		} else if (websiteAtStart.equalsIgnoreCase("at_de")) {
			websiteSelectedRow = 4;
		} else if (websiteAtStart.equalsIgnoreCase("it_it")) {
			websiteSelectedRow = 5;
		} else if (websiteAtStart.equalsIgnoreCase("es_es")) {
			websiteSelectedRow = 6;
		} else {
			websiteSelectedRow = 1;
		}
		
		return inflater.inflate(R.layout.fragment_start, container, false);
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            settingsFragmentListener = (SettingsFragmentListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsFragmentListener");
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Assumes the host is a StartActivity. In the two-pane layout the settings entry is
		// removed from the menu.
		if (((StartActivity)getActivity()).hasTwoPanes) {
		    menu.removeItem(R.id.menu_settings);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Setze die Website IDs, die heruntergeladen werden sollen
		ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail;
		// Channel list of the website chosen at stop time; the same list feeds both the download
		// IDs and the push tags.
		newsDownloadHashMapDetail = application.getNewsDownloadHashMap().get(websiteSelected);
		setWebsiteIdsForNewsDownload(newsDownloadHashMapDetail);
		
		// Melde das Umschalten auf eine andere Website an FlurryAgent
		if (!websiteSelected.equalsIgnoreCase(websiteAtStart)) {
			HashMap<String, String> eventParameters = new HashMap<String, String>();
			// For example, switching from ch_de to ch_fr sends "to_ch_fr_from_ch_de".
			eventParameters.put("website", "to_" + websiteSelected + "_from_" + websiteAtStart);
			FlurryAgent.logEvent("Settings_Change_Website", eventParameters);

			// The language is the last two characters of the key, so "ch_fr" gives "fr" and
			// "es_es" gives "es".
			String language = websiteSelected.substring(websiteSelected.length() - 2);
			Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor= sharedPreferences.edit();
			sharedPreferencesEditor.putString("PREF_APP_WEBSITE_STRING", websiteSelected);
			sharedPreferencesEditor.putString("PREF_APP_LANGUAGE_STRING", language);
			sharedPreferencesEditor.commit();			
		}
		
		// Runs after the commit, so the listener reads the new website and language from the
		// preferences.
		settingsFragmentListener.settingsChanged();
		
		// Must come after the commit, because the tags read the language and website back from the
		// preferences, not from the fields.
		setQuickbloxUserTags(newsDownloadHashMapDetail);
	}

	/**
	 * Total rows: 6 websites, the first heading, the news heading, n channels and 4 speech/push
	 * rows, which is n + 12. For 3 channels that gives 15 rows: channels at 8 to 10, speech
	 * heading 11, speech toggle 12, push heading 13, push toggle 14.
	 */
	private int getRowCount() {
		
		ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail;
		newsDownloadHashMapDetail = application.getNewsDownloadHashMap().get(websiteSelected);

		return numberOfWebsites + 1 + 1 + newsDownloadHashMapDetail.size() + 2 + 2;
	}
	
	@Override
	public void onListItemClick(ListView l, View view,
			int position, long id) {
		
		rowClicked(position);
	}
	
	/** Erstellt eine individuelle Liste von Quickblox Tags für den angemeldeten Benutzer. */
	private void setQuickbloxUserTags(ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail) {

		// Tags are sent only when a QuickBlox login name and a non-zero user ID are stored.
		String quickbloxLoginName = sharedPreferences.getString("PREF_APP_QUICKBLOXLOGINNAME_STRING", "");
		int quickbloxUserId = sharedPreferences.getInt("PREF_APP_QUICKBLOXUSERID_INT", 0);
		if (quickbloxLoginName.length() > 0 && quickbloxUserId != 0) {

			String language = sharedPreferences.getString("PREF_APP_LANGUAGE_STRING", "");
			String website = sharedPreferences.getString("PREF_APP_WEBSITE_STRING", "");
			// Push defaults to enabled, the same default rowClicked and getView use.
			boolean pushEnabled = sharedPreferences.getBoolean("PREF_APP_PUSHENABLED_BOOLEAN", true);

			// Lege die Liste der Tags an
			QBUser qbUser = new QBUser(quickbloxUserId);
			StringifyArrayList<String> tagList = new StringifyArrayList<String>();

			// Plattform
			tagList.add("Android");

			// Website
			tagList.add(website.replace('_', '-'));
	
			// Newskanäle
			for (HashMap<String, Object> newsDownloadHashMap : newsDownloadHashMapDetail) {
				// Each channel map must hold a Boolean "selected"; a missing value would fail when
				// unboxed.
				if ((Boolean)newsDownloadHashMap.get("selected")) {
					if (pushEnabled) {
						// Builds tags such as "push-fr1" for website ID 1 in French, or "news-fr1"
						// when push is disabled.
						tagList.add("push-" + language + newsDownloadHashMap.get("websiteId"));
					} else {
						tagList.add("news-" + language + newsDownloadHashMap.get("websiteId"));
					}
				}
			}
			
			qbUser.setTags(tagList);
	
			// Asynchronous update; nothing is done with either the result or the error.
			QBUsers.updateUser(qbUser).performAsync(new QBEntityCallback<QBUser>() {

				@Override
				public void onError(QBResponseException arg0) {
				}

				@Override
				public void onSuccess(QBUser arg0, Bundle arg1) {
				}
			});
		}
	}
	
	/**
	 * Works out what the position means from the same layout getRowCount describes, changes the
	 * matching state, and always redraws the list, even for heading positions that change nothing.
	 */
	private void rowClicked(int position) {
		
		if (position == 0) {
		} else if (position >= 1 && position <= numberOfWebsites) {

			// Only the in-memory choice changes here; it is written to the preferences in onStop.
			websiteSelectedRow = position;
			switch (websiteSelectedRow) { 
			    case 1: websiteSelected = "ch_de"; break; 
			    case 2: websiteSelected = "ch_fr"; break; 
			    case 3: websiteSelected = "ch_it"; break; 
			    case 4: websiteSelected = "at_de"; break; 
			    case 5: websiteSelected = "it_it"; break; 
			    case 6: websiteSelected = "es_es"; break; 
			    default: websiteSelected = "ch_de"; break; 
			}
			
		} else if (position == numberOfWebsites + 1) {
		} else if (position == getRowCount() - 4) {
		} else if (position == getRowCount() - 3) {

			// Speech defaults to off when it has never been set, so the first tap turns it on.
			boolean speechEnabled = sharedPreferences.getBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", false);

			Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", !speechEnabled);
			sharedPreferencesEditor.commit();			
		} else if (position == getRowCount() - 2) {
		} else if (position == getRowCount() - 1) {

			boolean pushEnabled = sharedPreferences.getBoolean("PREF_APP_PUSHENABLED_BOOLEAN", true);
			
			Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putBoolean("PREF_APP_PUSHENABLED_BOOLEAN", !pushEnabled);
			sharedPreferencesEditor.commit();			
		} else {

			ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail;
			newsDownloadHashMapDetail = application.getNewsDownloadHashMap().get(websiteSelected);
			// Channel index is the position minus 8 (6 websites plus two headings), so position 8
			// is the first channel.
			HashMap<String, Object> newsDownloadHashMap = newsDownloadHashMapDetail.get(position - (numberOfWebsites + 1 + 1));
			
			// Changes the application's shared channel map in place; onStop saves it through
			// saveNewsDownloadHashMap.
			newsDownloadHashMap.put("selected", !(Boolean)newsDownloadHashMap.get("selected"));
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private class SettingsFragmentAdapter extends BaseAdapter {
		
		/**
		 * View-type values must stay below the 9 returned by getViewTypeCount, or the ListView
		 * recycler rejects them.
		 */
		private static final int TYPE_HEADING = 0;
		private static final int TYPE_CHECKMARK = 4;
		
	    public int getCount() {
	    	// The count follows the channel list of the currently selected website, so picking
	    	// another website changes the number of rows.
	    	return getRowCount();
	    }

	    public Object getItem(int position) {
	    	return 0;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public int getViewTypeCount() {
	        return 9;
	    }

	    /**
	     * The four heading positions use the separator layout and all other rows use the checkmark
	     * layout; the ListView only reuses a view for a row of the same type.
	     */
	    @Override
	    public int getItemViewType(int position) {

	    	int headingLineType;
			headingLineType = TYPE_HEADING;
	    	if (position == 0) {
	    	} else if (position == numberOfWebsites + 1) {
	    	} else if (position == getCount() - 4) {
	    	} else if (position == getCount() - 2) {
	    	} else {
				headingLineType = TYPE_CHECKMARK;
	    	}
			return headingLineType;
	    }

	    @Override
	    public boolean isEnabled(int position) {

	    	// Heading rows cannot be clicked.
	    	return getItemViewType(position) != TYPE_HEADING;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        final int type = getItemViewType(position);
	        final View view;

	        // A reused view still carries the previous row's state, so the radio button is reset
	        // and rebound below.
	        if (convertView != null) {
	            view = convertView;
	        } else {
	        	switch (type) {
		            case TYPE_HEADING:
		                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_separator, parent, false);
		                break;
		            case TYPE_CHECKMARK:
		                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_basic_image_select, parent, false);
		                break;
	    		    default:
	    		    	view = null;
	    		    	break;
	        	}
	        }
	        
	        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
	        // Skipped when the inflated layout has no radioButton.
	        if (radioButton != null) {
		        radioButton.setChecked(false);
		        // Binds the row's position so that tapping the button has the same effect as
		        // tapping the row.
		        radioButton.setOnClickListener(new RadioButtonClickListener(position));
	        }
	        
	    	if (position == 0) {

		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_SectionWebsite));
		        
	    	} else if (position >= 1 && position <= numberOfWebsites) {

		        switch (position) { 
				    case 1: 
				        ((TextView) view.findViewById(R.id.title)).setText("Neuapostolische Kirche Schweiz"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_ch); break;
				    case 2: 
				        ((TextView) view.findViewById(R.id.title)).setText("Église néo-apostolique Suisse"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_ch); break;
				    case 3: 
				        ((TextView) view.findViewById(R.id.title)).setText("Chiesa Neo-Apostolica Svizzera"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_ch); break;
				    case 4: 
				        ((TextView) view.findViewById(R.id.title)).setText("Neuapostolische Kirche Österreich"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_at); break;
				    case 5: 
				        ((TextView) view.findViewById(R.id.title)).setText("Chiesa Neo-Apostolica in Italia"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_it); break;
				    case 6: 
				        ((TextView) view.findViewById(R.id.title)).setText("Iglesia Nueva Apostólica España"); ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_es); break;
				}
   		        if (position == websiteSelectedRow) {
   		        	radioButton.setChecked(true);
   		        }
		        
	    	} else if (position == numberOfWebsites + 1) {

		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_SectionNews));
		        
	    	} else if (position == getCount() - 4) {
	    		
		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_SectionSpeech));
		        
	    	} else if (position == getCount() - 3) {
	    		
		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_LabelSpeech_TextLabel));

		        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.website_icon8);
		        
		        // Reads the speech flag, default off, despite the variable name.
		        boolean pushEnabled = sharedPreferences.getBoolean("PREF_APP_SPEECHENABLED_BOOLEAN", false);
		        if (pushEnabled) {
		        	radioButton.setChecked(true);
		        }
		        
	    	} else if (position == getCount() - 2) {
	    		
		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_SectionPush));
		        
	    	} else if (position == getCount() - 1) {
	    		
		        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Settings_LabelPush_TextLabel));

		        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.website_icon5);
		        
		        boolean pushEnabled = sharedPreferences.getBoolean("PREF_APP_PUSHENABLED_BOOLEAN", true);
		        if (pushEnabled) {
		        	radioButton.setChecked(true);
		        }
		        
	    	} else {

				ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail;
		        HashMap<String, Object> newsDownloadHashMap;

		    	// Same index arithmetic as rowClicked: position minus (numberOfWebsites + 2).
		    	newsDownloadHashMapDetail = application.getNewsDownloadHashMap().get(websiteSelected);
		        newsDownloadHashMap = newsDownloadHashMapDetail.get(position - (numberOfWebsites + 1 + 1));
		        
		        String title = (String)newsDownloadHashMap.get("title");
		        ((TextView) view.findViewById(R.id.title)).setText(title);
		        
		        if ((Boolean)newsDownloadHashMap.get("selected")) {
		        	radioButton.setChecked(true);
		        }
		        
				// The icon is chosen by website ID: 1 to 4 get the four country flags, 140 its own
				// icon, and any other ID the Swiss flag.
				switch ((Integer)newsDownloadHashMap.get("websiteId")) {
					case 1: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_ch); break;
					case 2: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_at); break;
					case 3: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_it); break;
					case 4: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_es); break;
					case 140: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.website_1); break;
					default: 
				        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.flag_ch); break;
				}
			}
	    	
	        return view;
	    }
	    
	}

	/**
	 * Holds the position given at bind time; getView rebinds it each time a recycled view is
	 * reused.
	 */
	private class RadioButtonClickListener implements OnClickListener
	{
	    private int position;
	    public RadioButtonClickListener(int position)
	    {
	        super();
	        this.position = position;
	    }
	    
	    public void onClick(View v)
	    {
	    	rowClicked(position);
	    }
	}

	/**
	 * Saves the application's channel maps first, then stores the selected website IDs as a
	 * comma-separated string for the news download.
	 */
	private void setWebsiteIdsForNewsDownload(ArrayList<HashMap<String, Object>> newsDownloadHashMapDetail) {

		application.saveNewsDownloadHashMap();

		String websiteIdsForNewsDownload = "";
		for (HashMap<String, Object> newsDownloadHashMap : newsDownloadHashMapDetail) {
			if ((Boolean)newsDownloadHashMap.get("selected")) {
				// Each selected ID is followed by a comma, for example "1,140," when IDs 1 and 140
				// are selected.
				websiteIdsForNewsDownload = websiteIdsForNewsDownload + newsDownloadHashMap.get("websiteId") + ",";
			}
		}
		
		Editor sharedPreferencesEditor = sharedPreferences.edit();
		// Drops the trailing comma ("1,140," becomes "1,140"); when nothing is selected an empty
		// string is stored.
		if (websiteIdsForNewsDownload.length() > 0) {
			sharedPreferencesEditor.putString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", websiteIdsForNewsDownload.substring(0, websiteIdsForNewsDownload.length()-1));
		} else {
			sharedPreferencesEditor.putString("PREF_APP_WEBSITE_IDS_FOR_NEWS_DOWNLOAD_STRING", "");
		}
		sharedPreferencesEditor.commit();
	}
}
