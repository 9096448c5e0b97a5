/*
 * Lists the categories received in the intent as selectable options. The query button copies the
 * adapter's options into FilterStore, marks it dirty and closes the screen.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import app.library.FilterAdapter;
import app.library.SelectableFilterOption;
import app.library.FilterStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick from the categories passed as "categoryNames". The choice goes back through
 * FilterStore, not a result intent.
 */
public class NewsQueryFilterActivity extends BaseDrawerActivity {

    public Bundle extras;

    public List<SelectableFilterOption> categories;

    public ListView filterList;

    public Button queryButton;

    public final void setupFilterList() {
        queryButton = (Button) findViewById(R.id.btn_query);

        filterList = (ListView) findViewById(R.id.list_filter);

        // With a null or empty list the button gets no listener, so pressing it does nothing and
        // FilterStore stays unchanged.
        if (categories != null && categories.size() != 0) {

            final FilterAdapter adapter = new FilterAdapter(this, categories);
            filterList.setAdapter(adapter);

            queryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Both fields are set before finish(), so they are in place when
                    // NewsListItemPage resumes and onRestart checks them.
                    FilterStore.dirty = true;
                    FilterStore.pendingItems = adapter.getFilters();
                    finish();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_query_filter);

        initViews();
        setToolbarTitle("篩選項目");

        extras = this.getIntent().getExtras();
        // An unchecked cast. The extra must hold an ArrayList of SelectableFilterOption.
        categories = (ArrayList<SelectableFilterOption>) extras.getSerializable("categoryNames");

        setupFilterList();
    }
}
