/*
 * Shows one exhibition's detail. It takes the title and sub-exhibition list from intent extras and
 * the HTML body from LibraryNavigator.cachedName. It renders the title, wraps the body in a full
 * HTML page for the WebView, and lists each sub-exhibition by its label. Tapping a row passes that
 * sub-exhibition's id to LibraryNavigator.openCollectionBooks. onDestroy clears the cached text
 * once the screen is really finishing.
 */
package tw.edu.galverex.viis.ntl_vilib.collection;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import data.ExhibitionCat;
import data.ExhibitionViewItem;

import exhibition.ExhibitionAdapter;

import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.BaseDrawerActivity;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;
import tw.edu.galverex.viis.ntl_vilib.R;

public class ExhibitionSubjectActivity extends BaseDrawerActivity {
    public int exhibitionId;
    public String title;
    public String content;
    public Bundle extras;

    public List<ExhibitionCat.ExhibitionSub> subs;
    public List<ExhibitionViewItem> viewItems;
    public ExhibitionAdapter adapter;
    public ListView listView;
    public TextView titleView;
    public TextView subtitleView;
    public WebView webView;

    public final void buildViewItems() {
        // The list is null when the extras or the "listExhibitionSub" key are missing, and then no
        // list is shown.
        if (subs != null && subs.size() > 0) {
            viewItems = new ArrayList<>();
            for (int i = 0; i < subs.size(); i++) {
                ExhibitionViewItem item = new ExhibitionViewItem();
                item.title = subs.get(i).label;
                viewItems.add(item);
            }

            setupListView();
        }
    }

    public final void setupListView() {
        listView = findViewById(R.id.listView);
        adapter = new ExhibitionAdapter(this, viewItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows were built from subs in order, so the position indexes it directly.
                ExhibitionCat.ExhibitionSub exhibitionSub = subs.get(position);
                LibraryNavigator.openCollectionBooks(ExhibitionSubjectActivity.this,exhibitionSub.subexhibitionid,false);
            }
        });
    }

    /**
     * Wraps content in place, so calling this a second time would wrap the already wrapped page
     * again.
     */
    public final void loadContent() {
        titleView = findViewById(R.id.subject_title);
        titleView.setText(title);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // For example, the content "<p>Hi</p>" becomes an html page whose body is "<p>Hi</p>",
        // with a UTF-8 meta tag in the head. A null content is concatenated as the text "null".
        content = "<html><head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "</head><body>" + content + "</body></html>";
        // With a null base URL, relative links and image paths in the body have no base to resolve
        // against.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_subject);
        initViews();
        setToolbarTitle("主題詳細頁");

        extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the "id" key is absent.
            exhibitionId = extras.getInt("id");
            title = extras.getString("name");
            content = LibraryNavigator.cachedName;
            subs = (List<ExhibitionCat.ExhibitionSub>) extras.getSerializable("listExhibitionSub");
        }

        // This runs even when the extras are null, in which case title and content are still null.
        loadContent();

        buildViewItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the cached text, unless the screen is only being recreated
        if (isFinishing()) LibraryNavigator.cachedName = "";
    }
}
