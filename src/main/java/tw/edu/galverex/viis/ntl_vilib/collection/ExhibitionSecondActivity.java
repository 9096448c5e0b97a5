/*
 * Shows the second level of the collection browser. It lists the exhibitions that
 * ExhibitionCatActivity placed in LibraryNavigator.exhibitions, one row per exhibition name.
 * Tapping a row sends the exhibition's id, name and sub-list as extras to
 * ExhibitionSubjectActivity, and sends its note through the static LibraryNavigator.cachedName.
 * The screen reuses the category layout and hides its filter zone.
 */
package tw.edu.galverex.viis.ntl_vilib.collection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import data.ExhibitionCat;
import data.ExhibitionViewItem;

import exhibition.ExhibitionAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

public class ExhibitionSecondActivity extends BaseDrawerActivity {
    public Bundle extras;
    public List<ExhibitionCat.Exhibition> exhibitions;
    public List<ExhibitionViewItem> viewItems;
    public ExhibitionAdapter adapter;
    public ListView listView;
    public LinearLayout filterZone; // zone for filters

    public final void buildViewItems() {
        // If the shared list is empty when this screen opens, no adapter is set and the list stays
        // blank.
        if (exhibitions != null && exhibitions.size() > 0) {
            viewItems = new ArrayList<>();
            for (int i = 0; i < exhibitions.size(); i++) {
                ExhibitionViewItem item = new ExhibitionViewItem();
                item.title = exhibitions.get(i).name;
                viewItems.add(item);
            }

            setupListView();
        }
    }

    public final void setupListView() {
        filterZone = findViewById(R.id.filter_zone);
        // The filter zone belongs to the shared category layout and is hidden on this screen.
        filterZone.setVisibility(View.GONE);

        listView = findViewById(R.id.listView);
        adapter = new ExhibitionAdapter(this, viewItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows were built from exhibitions in order, so the position indexes it directly.
                ExhibitionCat.Exhibition exhibition = exhibitions.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("id", exhibition.id);
                bundle.putString("name", exhibition.name);
                // The note is passed through a static field rather than the bundle.
                // ExhibitionSubjectActivity reads it back as the HTML body.
                LibraryNavigator.cachedName = exhibition.note;
                // The cast requires the sub-list's runtime class to implement Serializable,
                // otherwise a ClassCastException is thrown here.
                bundle.putSerializable("listExhibitionSub", (Serializable) exhibition.exhibitionsub);

                Intent intent = new Intent(ExhibitionSecondActivity.this, ExhibitionSubjectActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_cat);
        initViews();
        setToolbarTitle(getString(R.string.btn_book_collections));

        extras = getIntent().getExtras();
        // This field keeps a reference to the shared list, not a copy, so clearing it in onDestroy
        // also empties this field.
        exhibitions = LibraryNavigator.exhibitions;

        buildViewItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the cached exhibitions, unless the screen is only being recreated
        if (isFinishing()) LibraryNavigator.exhibitions.clear();
    }
}
