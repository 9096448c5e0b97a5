/*
 * Lists two new-book sources and opens the shared book result screen with a new-books API URL for
 * the one tapped. The row labels are set directly on the adapter's topicNames field, and their
 * order must match the position switch in the click handler.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.library.TopicNameAdapter;
import app.task.UrlBuilder;

import java.util.ArrayList;

public class NewBook extends BaseDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_book);
        initViews();

        setToolbarTitle(getString(R.string.btn_new_books));
        ((NtlApplication) getApplication()).resetQueue(getString(R.string.btn_new_books));

        ArrayList<String> topicNames = new ArrayList<String>();
        topicNames.add("本館");
        topicNames.add("外館");
        TopicNameAdapter topicNameAdapter = new TopicNameAdapter(this);
        topicNameAdapter.topicNames = topicNames;
        ListView listView = (ListView) findViewById(R.id.book_list_view);
        listView.setAdapter(topicNameAdapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String url = null;
                // Position 0 requests isLocalLibrary=true and position 1 requests false; any other
                // position leaves url null, so nothing is started.
                switch (position) {
                    case 0:
                        ((NtlApplication) getApplication()).resetQueue("本館");
                        url = UrlBuilder.buildUrl(new StringBuilder(), "/API/NewBooksList.asp?isLocalLibrary=true");
                        break;
                    case 1:
                        ((NtlApplication) getApplication()).resetQueue("外館");
                        url = UrlBuilder.buildUrl(new StringBuilder(), "/API/NewBooksList.asp?isLocalLibrary=false");
                        break;
                }
                if (url != null) {
                    Intent intent = new Intent();
                    Bundle data = new Bundle();
                    data.putString("searchBookUrl", url);
                    // Both sources use the same generic new books title on the result screen.
                    data.putString("subtituteTitle", getString(R.string.btn_new_books));
                    intent.putExtras(data);
                    intent.setClass(NewBook.this, SearchBookListItemPage.class);
                    NewBook.this.startActivity(intent);
                }
            }
        });
    }
}
