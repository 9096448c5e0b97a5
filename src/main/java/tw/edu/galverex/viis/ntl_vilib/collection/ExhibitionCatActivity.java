/*
 * Runs the top level of a collection browser. On create, a background task loads the exhibition
 * categories, and each category's name becomes one list row. A keyword box and a button send the
 * user to a book search. Tapping a category copies its exhibitions into the static
 * LibraryNavigator.exhibitions list and opens ExhibitionSecondActivity, which reads that shared
 * list rather than intent extras. The list view is only built once the task's callback delivers a
 * non-empty result.
 */
package tw.edu.galverex.viis.ntl_vilib.collection;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import task.ExhibitionCatLoadTask;
import app.task.TaskCallback;

import data.ExhibitionCat;
import data.ExhibitionViewItem;

import exhibition.ExhibitionAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.NtlApplication;
import tw.edu.galverex.viis.ntl_vilib.R;
import tw.edu.galverex.viis.ntl_vilib.SearchBookListItemPage;

public class ExhibitionCatActivity extends BaseDrawerActivity {
    // List of exhibition categories
    public List<ExhibitionCat> exhibitionCats;
    /**
     * Holds one row per entry of exhibitionCats, in the same order, so a row position is also a
     * valid category index.
     */
    public List<ExhibitionViewItem> viewItems;
    public ExhibitionAdapter adapter;
    public ListView listView;
    public EditText queryEditText;
    public ImageView keywordButton;

    /**
     * The result only arrives through the callback. A null or empty result leaves the list without
     * an adapter and shows no message.
     */
    public final void loadExhibitions() {
        ExhibitionCatLoadTask task = new ExhibitionCatLoadTask(this);
        task.setCallback(new TaskCallback() {
            @Override
            public void onComplete() {
                exhibitionCats = task.getResult();

                if (exhibitionCats != null && exhibitionCats.size() > 0) {
                    viewItems = new ArrayList<>();
                    for (int i = 0; i < exhibitionCats.size(); i++) {
                        ExhibitionViewItem item = new ExhibitionViewItem();
                        item.title = exhibitionCats.get(i).exhibitioncat;
                        viewItems.add(item);
                    }

                    setupListView();
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes its window token from whichever view currently has focus. It does nothing when no view
     * is focused.
     */
    public final void hideKeyboard(View view) {
        view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public final void setupListView() {
        listView = findViewById(R.id.listView);
        adapter = new ExhibitionAdapter(this, viewItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works because setupListView is only reached after viewItems was built from
                // exhibitionCats index by index.
                List<ExhibitionCat.Exhibition> exhibitions = exhibitionCats.get(position).exhibition;
                if (exhibitions != null && exhibitions.size() > 0) {
                    // Clearing first keeps only the tapped category's exhibitions in the shared
                    // list, not those left over from an earlier tap. ExhibitionSecondActivity
                    // clears the list again when it finishes.
                    LibraryNavigator.exhibitions.clear();
                    LibraryNavigator.exhibitions.addAll(exhibitions);

                    // The bundle stays empty because the exhibitions travel through the static
                    // list.
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(ExhibitionCatActivity.this, ExhibitionSecondActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // A category with no exhibitions shows a short toast instead of opening an
                    // empty screen.
                    Toast.makeText(ExhibitionCatActivity.this, "此分類無子項目", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void searchKeyword(String keyword) {
        // Starting from the raw keyword means that if UTF-8 encoding throws, the unencoded text is
        // used.
        String encoded = keyword;
        String newUrl;

        // Encode the keyword
        try {
            encoded = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Build the search URL
        newUrl = LibraryNavigator.booksInCollectionApi + "&keyword=" + encoded;

        // Start the new activity
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();

        // The extras are looked up by these exact string keys, so renaming a key here alone would
        // break the lookup on the receiving screen.
        mBundle.putString("searchBookUrl", newUrl);
        mBundle.putString("subtituteTitle", getString(R.string.btn_book_collections));

        mIntent.putExtras(mBundle);
        mIntent.setClass(this, SearchBookListItemPage.class);
        startActivity(mIntent);
    }

    /**
     * The Enter key and the search button follow the same path. Each searches only when the box is
     * non-empty and then hides the keyboard either way.
     */
    public final void setupSearchListeners() {
        queryEditText = findViewById(R.id.edit_query);
        queryEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A single Enter press sends both a down and an up event, so matching only
                // ACTION_DOWN runs one search per press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!TextUtils.isEmpty(queryEditText.getText())) {
                        searchKeyword(queryEditText.getText().toString());
                    }
                    hideKeyboard(queryEditText);
                    // Returning true consumes the Enter event so the text box does not handle it
                    // further. Returning false lets every other key reach the box.
                    return true;
                }
                return false;
            }
        });

        keywordButton = findViewById(R.id.btn_keyword_query);
        keywordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(queryEditText.getText())) {
                    searchKeyword(queryEditText.getText().toString());
                }
                hideKeyboard(queryEditText);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_cat);
        initViews();
        setToolbarTitle(getString(R.string.btn_book_collections));

        NtlApplication app = (NtlApplication) getApplication();
        app.resetQueue(getString(R.string.btn_book_collections));

        // The load runs asynchronously, so the search listeners work before the category list
        // appears.
        loadExhibitions();
        setupSearchListeners();
    }
}
