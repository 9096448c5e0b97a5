/*
 * Shows a two-row menu of the member's reading records and opens the matching screen. onCreate
 * sets up the drawer, toolbar and app queue, then initListView fills the adapter with the readable
 * and unreadable lend-list titles. Row 0 opens LendListActivity and row 1 opens
 * BorrowHistoryActivity.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ebook.LendListActivity;

import java.util.ArrayList;
import java.util.List;

import app.library.ReadingRecordAdapter;

/**
 * 會員功能中的閱讀紀錄
 */

public class ReadingRecordActivity extends BaseDrawerActivity {
    public String title;

    public ListView listView;
    public ReadingRecordAdapter adapter;
    public List<String> menuItems;

    public final void initListView() {
        listView = (ListView) this.findViewById(R.id.reading_listview);

        adapter = new ReadingRecordAdapter(this);
        menuItems = new ArrayList<>();
        // The order of these two entries must match the position checks in the click listener.
        // Swapping them would send each row to the other screen.
        menuItems.add(getString(R.string.lend_list_readable));
        menuItems.add(getString(R.string.lend_list_unreadable));
        adapter.setTitles(menuItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen is chosen by position, not by the title text, and any other position
                // does nothing.
                String selectedItem = menuItems.get(position);
                //當選的是目前借閱
                if (position == 0) {
                    //進入目前借閱頁面
                    Intent intent = new Intent();
                    intent.setClass(ReadingRecordActivity.this, LendListActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    //進入過往借閱頁面
                    Intent intent = new Intent();
                    intent.setClass(ReadingRecordActivity.this, BorrowHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_record);

        title = "閱讀紀錄";

        initViews();
        setToolbarTitle(title);

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(title);

        initListView();
    }
}
