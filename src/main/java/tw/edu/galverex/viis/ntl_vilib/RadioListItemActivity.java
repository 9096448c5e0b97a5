/*
 * Shows a fixed list of three radio channel categories once the user is logged in, and opens
 * OnlineRadioActivity for the tapped category. onCreate loads the list at once if loggedIn is set;
 * otherwise it shows the login prompt and loads after a successful login. onNewIntent handles a
 * reused instance by closing an open drawer and, when the user is not logged in, prompting again.
 * The tapped row position is sent as the "position" extra.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import data.EntryItem;
import data.Item;

import java.util.ArrayList;
import java.util.List;

import app.library.ItemListAdapter;

/**
 * 廣播電台
 * 使用者選擇頻道類別後開啟線上廣播
 */
public class RadioListItemActivity extends BaseDrawerActivity {

    /**
     * Starts empty and is filled only by loadItems. onNewIntent uses its emptiness to tell whether
     * the list has already been loaded.
     */
    public List<Item> items = new ArrayList<>();
    public ItemListAdapter adapter;
    public ListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_list_item);
        initViews();

        /** set title */
        String title = getResources().getString(R.string.btn_broadcast);
        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);

        // check if logged in
        if(loggedIn) {
            // load List Items
            loadItems();
        } else {
            // prompt Modal to Login
            showLogin(new LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                    // A login that does not succeed leaves the screen without a list.
                    if(success)
                        loadItems();
                }
            });
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END))
            closeDrawer();

        // When an existing instance is reused, this prompt loads the list after a successful
        // login only if it has not been loaded yet.
        if(!loggedIn) {
            // prompt Modal to Login
            showLogin(new LoginCallback() {
                @Override
                public void onLoginResult(boolean success) {
                    if(success && items.isEmpty())
                        loadItems();
                }
            });
        }
    }

    /**
     * Appends to items rather than replacing it, so each call adds three more rows. The login path
     * in onNewIntent loads only when items is empty.
     */
    public final void loadItems() {
        items.add(new EntryItem("即時新聞台", null));
        items.add(new EntryItem("兒童/青少年頻道", null));
        items.add(new EntryItem("一般成人頻道", null));

        adapter = new ItemListAdapter(this, items);

        listView = (ListView) findViewById(R.id.list_radio);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Position is the row index in the order the entries were added: 0 for the first
                // category, 1 for the second, 2 for the third.
                bundle.putInt("position", position);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                mIntent.setClass(RadioListItemActivity.this, OnlineRadioActivity.class);
                startActivity(mIntent);
            }
        });
    }
}
