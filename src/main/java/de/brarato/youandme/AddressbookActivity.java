/*
 * Lets the user search congregations by address. The button passes the trimmed search text to
 * search, which fetches the Congregation custom objects sorted by name. It keeps those whose
 * address block contains the text, ignoring case. The congregations list and the adapter are
 * filled in the same order, so a list position selects the matching object in onListItemClick,
 * which then shows its full address. An empty result and a failed request each show an alert.
 */
package de.brarato.youandme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

/**
 * The congregation search: the congregations whose address contains the search text.
 */
public class AddressbookActivity extends ListActivity {

    /**
     * Parallel to the adapter's rows: entry i here is the congregation whose name is shown in row
     * i.
     */
    private ArrayList<QBCustomObject> congregations = new ArrayList<QBCustomObject>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(((EditText) findViewById(R.id.text)).getText().toString().trim());
            }
        });
    }

    /**
     * Builds the address used both for matching and for display: the street on one line, then zip
     * and city joined by a space.
     */
    private static String address(QBCustomObject congregation) {
        return congregation.getString("Address") + "\n" + congregation.getString("Zip") + " " + congregation.getString("City");
    }

    private void search(final String text) {
        QBRequestGetBuilder getRequestBuilder = new QBRequestGetBuilder();
        getRequestBuilder.sortAsc("Name");
        QBCustomObjects.getObjects("Congregation", getRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                // A fresh list and a cleared adapter keep the two in step for each search; the
                // previous result stays on screen until the answer arrives.
                congregations = new ArrayList<QBCustomObject>();
                adapter.clear();
                for (QBCustomObject congregation : customObjects) {
                    // Matching runs on the combined text, so searching for a zip or a city works
                    // as well as searching for a street; an empty search text matches every
                    // congregation.
                    if (address(congregation).toLowerCase().contains(text.toLowerCase())) {
                        congregations.add(congregation);
                        adapter.add(congregation.getString("Name"));
                    }
                }
                // Also shown when the server returned no congregations at all.
                if (congregations.isEmpty()) {
                    alert(getString(R.string.Addressbook_Result_SearchAddress_Alert_0_Results_Title),
                            getString(R.string.Addressbook_Result_SearchAddress_Alert_0_Results_Text));
                }
            }

            @Override
            public void onError(QBResponseException errors) {
                alert(getString(R.string.Addressbook_Result_SearchAddress_Alert_NO_CONNECTION_Title),
                        getString(R.string.Addressbook_Result_SearchAddress_Alert_NO_CONNECTION_Text));
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes congregations directly, which holds only because both were filled
        // in the same order.
        QBCustomObject congregation = congregations.get(position);
        alert(congregation.getString("Name"), getString(R.string.Article_Congregation_Anschrift) + ":\n" + address(congregation));
    }

    private void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
