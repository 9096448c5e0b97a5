/*
 * Lets the user pick a date range from a fixed list and returns it to the calling activity.
 * onCreate reads the previously chosen position from the intent, builds the option list and hands
 * both to HistoryFilterAdapter. The query button reads the adapter's selection and turns it into a
 * start and end date formatted yyyy/MM/dd. It then finishes with RESULT_OK, carrying
 * filterSelectedPosition, startDate and endDate.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.library.HistoryFilterAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 此Activity對應到QueryFilter layout
 *
 */
public class HistoryFilterActivity extends BaseDrawerActivity {
    public final String TAG = "HistoryFilterActivity";
    public List<String> filterOptions;
    /**
     * Position passed in by the caller and used as the adapter's initial selection.
     */
    public int selectedPosition;
    public HistoryFilterAdapter adapter;
    public Button queryButton; //查詢按鈕
    public ListView filterList;
    public Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_filter);

        initViews(); // initViews() after setContentView()

        setToolbarTitle("篩選項目");

        extras = getIntent().getExtras();
        // The starting intent must carry extras; if the key is missing, getInt yields 0, the 請選擇
        // entry.
        selectedPosition = extras.getInt("filterSelectedPosition");

        initFilterOptions();
        initFilterList();
    }

    /**
     * List order matters: the click handler maps each index to a range, so adding or reordering
     * entries needs matching changes there.
     */
    public final void initFilterOptions() {
        filterOptions = new ArrayList<String>();
        filterOptions.add("請選擇");
        filterOptions.add("當月");
        filterOptions.add("近一個月");
        filterOptions.add("近兩個月");
        filterOptions.add("近三個月");
        filterOptions.add("近半年");
        filterOptions.add("近一年");
    }

    public final void initFilterList() {
        queryButton = (Button)findViewById(R.id.btn_query);
        filterList = (ListView)findViewById(R.id.list_filter);

        // With no options, neither the adapter nor the button listener is set, so the button does
        // nothing.
        if (filterOptions == null || filterOptions.size() == 0) {
            return;
        }

        adapter = new HistoryFilterAdapter(this, filterOptions, selectedPosition);
        filterList.setAdapter(adapter);

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedIndex = adapter.getSelectedIndex();

                // end is always today. start comes from the same calendar instance, which each
                // branch changes only after end has been formatted.
                Calendar calendar = Calendar.getInstance();
                Date today = calendar.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                String end = sdf.format(today);

                String start = "";
                // Index 0 leaves start empty while end is still today.
                if (selectedIndex == 0) {    //請選擇
                    start = "";
                }
                else if (selectedIndex == 1) {   //當月
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // Moves to day 1 of the current month and keeps the time of day, which the
                    // date-only format ignores.
                    calendar.set(year, month, 1);
                    Date startDay = calendar.getTime();

                    start = sdf.format(startDay);
                }
                else if (selectedIndex == 2) {   //近一個月
                    // Calendar.add keeps the day of the month and clamps it when the target month
                    // is shorter, e.g. one month back from the 31st into a 30-day month gives the
                    // 30th. Indexes 3 to 6 subtract 2, 3, 6 and 12 months the same way.
                    calendar.add(Calendar.MONTH, -1);

                    Date startDay = calendar.getTime();
                    start = sdf.format(startDay);
                }
                else if (selectedIndex == 3) {   //近兩個月
                    calendar.add(Calendar.MONTH, -2);

                    Date startDay = calendar.getTime();
                    start = sdf.format(startDay);
                }
                else if (selectedIndex == 4) {   //近三個月
                    calendar.add(Calendar.MONTH, -3);

                    Date startDay = calendar.getTime();
                    start = sdf.format(startDay);
                }
                else if (selectedIndex == 5) {   //近半年
                    calendar.add(Calendar.MONTH, -6);

                    Date startDay = calendar.getTime();
                    start = sdf.format(startDay);
                }
                else if (selectedIndex == 6) {   //近一年
                    // Twelve months back gives the same day in the previous year, except that 29
                    // February clamps to the 28th.
                    calendar.add(Calendar.MONTH, -12);

                    Date startDay = calendar.getTime();
                    start = sdf.format(startDay);
                }

                // The caller also receives the index, so it can reopen this screen with the same
                // selection.
                Intent intent = new Intent();
                intent.putExtra("filterSelectedPosition", selectedIndex);
                intent.putExtra("startDate", start);
                intent.putExtra("endDate", end);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
