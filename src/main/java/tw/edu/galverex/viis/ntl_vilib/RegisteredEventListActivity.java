/*
 * Shows the names passed in under the "RegisterList" extra, with the second character of each name
 * replaced by an asterisk. onCreate reads that list, and populateList copies it into an array,
 * masks each entry and shows the array through a plain single-line ArrayAdapter.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class RegisteredEventListActivity extends BaseDrawerActivity {
    public ListView listView;
    public Bundle extras;

    public List<String> registeredNames;
    public String title;


    // Hides the second character of a name.
    public String maskName(String name) {
        // For example, "Abc" becomes "A*c". Null, empty and one-character names are returned
        // unchanged.
        if (TextUtils.isEmpty(name) || name.length() < 2) return name;

        StringBuilder masked = new StringBuilder(name);
        masked.setCharAt(1, '*');
        return masked.toString();
    }

    public void populateList() {
        this.listView = (ListView) findViewById(R.id.listview);

        if (registeredNames != null) {
            // Masking is done on this array copy, so the entries in registeredNames keep their
            // original text.
            String[] registeredNamesList = new String[registeredNames.size()];
            registeredNamesList = registeredNames.toArray(registeredNamesList);

            // Each entry is masked in place before the array reaches the adapter.
            for (int i = 0; i < registeredNamesList.length; i++)
                registeredNamesList[i] = maskName(registeredNamesList[i]);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    registeredNamesList);

            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_event_list);

        initViews();

        extras = getIntent().getExtras();
        title = "已報名名單";
        setToolbarTitle(title);
        ((NtlApplication) getApplication()).resetQueue(title);


        // Unchecked cast from the Serializable extra. If the key is absent the list is null, and
        // populateList leaves the list view without an adapter.
        registeredNames = (List<String>) getIntent().getExtras().getSerializable("RegisterList");

        populateList();
    }
}
