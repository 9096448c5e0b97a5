/*
 * Shows the signed-in user's interest topics in a list and lets them open matching books, edit or
 * delete a topic, or add one. Each onResume rebuilds the list adapter, then loads topics through
 * InterestingTopicListTask, or shows a login dialog when Session has no user id; a successful
 * login triggers the same load. The task's callback replaces the topics list and the id-to-name
 * map. The adapter reads both directly from the activity's fields, so notifyDataSetChanged is
 * enough to redraw. Deleting goes through a confirm dialog and DeleteInterestTask, then reloads
 * the list and shows the returned message.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.download.ContentIndex;
import app.download.Session;
import app.asset.store.AesUtils;
import app.task.InterestingTopicListTask;
import app.task.DeleteInterestTask;
import app.task.LoginTask;
import app.task.TaskCallback;
import util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InterestingTopicActivity extends BaseDrawerActivity {
    /**
     * Maps class ids found in each topic's entries to display names; filled by the list task and
     * used to build each row's class line.
     */
    public HashMap<String, String> topicNameMap = new HashMap<String, String>();
    /**
     * Topics shown by the adapter and indexed by list position on click; a completed load replaces
     * the whole list rather than adding to it.
     */
    public List<ContentIndex> topics = new ArrayList<ContentIndex>();
    public ListView listView;
    public TopicAdapter topicAdapter;
    /**
     * Set by isLoggedIn; its region value is sent as the token in the book search and delete
     * requests, so those rely on a login check having run first.
     */
    public Session loginSession;
    public String title;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interest_topic_activity_layout);
        this.initViews();
        title = getString(R.string.btn_my_interest_topic);
        setToolbarTitle(title);
        ((NtlApplication) getApplication()).resetQueue(title);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter is created before loading starts, so the load callback always has an adapter
        // to notify; a new adapter on each resume shows the current topics list until the fetch
        // replaces it.
        this.initListView();
        this.checkLoginAndLoad();
    }

    public final void checkLoginAndLoad(){
        if (this.isLoggedIn())
        {
            this.fetchTopics();
        } else {
            this.showLoginDialog();
        }
    }

    public final void fetchTopics()
    {
        // Runs on the thread pool executor rather than AsyncTask's default serial one, so it need
        // not wait behind other serially executed tasks; both fields are swapped before notifying
        // so rows never pair new topics with the old name map.
        final InterestingTopicListTask task = new InterestingTopicListTask(this);
        task.addListener(new TaskCallback() {
            @Override public void onComplete() {
                topics = task.getInterests();
                topicNameMap = task.getClassNames();
                topicAdapter.notifyDataSetChanged();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final boolean isLoggedIn(){
        // Also refreshes the cached session field that later requests read; a session without a
        // user id counts as logged out.
        loginSession = Session.getInstance();
        return (loginSession != null && loginSession.getUserId() != null);
    }

    public final void initListView()
    {
        this.listView = (ListView) findViewById(R.id.interestingTopicListView);
        this.topicAdapter = new TopicAdapter();
        this.listView.setAdapter(this.topicAdapter);
        this.listView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View v,int position,long id)
            {
                // A topic's title value serves as its id in the search request, the same value the
                // delete request uses.
                openTopicBooks(topics.get(position).getTitle());
            }
        });
    }

    public final void openTopicBooks(String topicId){
        // Example: region R and topic 12 give the base URL followed by
        // /api/BooksInMyInterests.asp?token=R&id=12.
        String searchUrl = LibraryNavigator.getBaseUrl() + "/api/BooksInMyInterests.asp?"
                + "token=" + loginSession.getRegion() + "&id=" + topicId;
        Intent intent = new Intent(InterestingTopicActivity.this, SearchBookListItemPage.class);
        Bundle data = new Bundle();
        data.putString("searchBookUrl", searchUrl);
        data.putString("subtituteTitle",  getString(R.string.btn_my_interest_topic));
        data.putInt("nowPage", 1);
        // Page size comes from the status preferences, where it is stored as a string and parsed
        // here; it is 20 when unset.
        SharedPreferences settings = getSharedPreferences("status", MODE_PRIVATE);
        data.putInt("pageSize", Integer
                .parseInt(settings.getString("itemCountInOnePage", "20")));
        intent.putExtras(data);
        InterestingTopicActivity.this.startActivity(intent);
    }

    /**
     * Reads the activity's topics and topicNameMap on every call instead of holding its own copy,
     * so swapping those fields and notifying is how the list refreshes.
     */
    public class TopicAdapter extends BaseAdapter
    {
        public LayoutInflater inflater;

        public class ViewHolder {
            public TextView seqText;
            public TextView keywordText;
            public TextView classesText;
            public ImageView editButton;
        }

        public TopicAdapter()
        {
            super();
            this.inflater = LayoutInflater.from(InterestingTopicActivity.this);
        }

        @Override
        public int getCount()
        {
            return topics.size();
        }

        @Override
        public ContentIndex getItem(int position)
        {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;
            // Rows are recycled: the row is inflated and its child views cached in a ViewHolder
            // tag only the first time, and later binds reuse the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.interests_item_layout,null);
                holder.seqText = (TextView)convertView.findViewById(R.id.seq);
                holder.keywordText = (TextView)convertView.findViewById(R.id.keyword);
                holder.classesText = (TextView)convertView.findViewById(R.id.classes);
                holder.editButton = (ImageView)convertView.findViewById(R.id.editBtn);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // Both lines are made visible again because a recycled row may have had them hidden by
            // an earlier item with an empty keyword or no class names.
            holder.keywordText.setVisibility(View.VISIBLE);
            holder.classesText.setVisibility(View.VISIBLE);
            // Numbering is one-based, so position 0 shows "1. ".
            String seqStr = String.format(Locale.getDefault(),"%d. ", position + 1);
            holder.seqText.setText(seqStr);
            ContentIndex item = getItem(position);
            String keyword = buildKeywordLabel(item),
                    classNames = buildClassNames(item);

            // An empty label hides its line instead of leaving a blank gap in the row.
            if (keyword.length() == 0){
                holder.keywordText.setVisibility(View.GONE);
            } else {
                holder.keywordText.setText(keyword);
            }

            if (classNames.length() == 0){
                holder.classesText.setVisibility(View.GONE);
            } else {
                holder.classesText.setText(classNames);
            }

            // A fresh listener is bound on every call, so a recycled row acts on the item it shows
            // now, not the one it first showed.
            holder.editButton.setOnClickListener(new EditButtonListener(this, item));
            return convertView;
        }

        /**
         * Takes the keyword from the interest's author field and prefixes a label; a null or empty
         * value gives an empty string, which getView treats as hide.
         */
        public final String buildKeywordLabel(ContentIndex interest){
            String keyword = interest.getAuthor();
            String label = "";
            if (keyword != null && keyword.length() != 0){
                label = "關鍵字：" + keyword;
            }
            return label;
        }

        /**
         * Joins the names of the entry ids that have a name in topicNameMap, separated by 、; ids
         * without a name are skipped. Example: entries [a, b, c] with names only for a and c give
         * "A、C"; no names at all give an empty string.
         */
        public final String buildClassNames(ContentIndex interest){
            List<String> interestIds = interest.getEntries();
            int length = interestIds.size();
            String names = "";
            for (int i = 0; i < length; i++){
                if (topicNameMap.get(interestIds.get(i)) != null){
                    if (names.length() > 0){
                        names = names.concat("、");
                    }
                    names = AppUtil.newBuilder(names).append(topicNameMap.get(interestIds.get(i))).toString();
                }
            }
            return names;
        }

        public class EditButtonListener implements View.OnClickListener
        {
            public final ContentIndex item;
            public final TopicAdapter adapter;
            public EditButtonListener(TopicAdapter adapter, ContentIndex item){
                super();
                this.adapter = adapter;
                this.item = item;
            }

            @Override
            public void onClick(View v){
                // The adapter's inflater was built from the activity, so this dialog and the edit
                // screen below use the activity as their context.
                new AlertDialog.Builder(adapter.inflater.getContext())
                        .setTitle(R.string.interesting_edit_title)
                        .setItems(new String[]{"修改興趣主題", "刪除", "取消"}, new EditMenuListener())
                        .show();

            }

            public class EditMenuListener implements DialogInterface.OnClickListener {

                public EditMenuListener() {
                }

                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // Index follows the item array: 0 opens the edit screen with the whole item as
                    // the interest extra, 1 asks to confirm a delete, and 2 or any other index
                    // just closes the menu.
                    switch (index) {
                        case 0:
                            Intent intent = new Intent(adapter.inflater.getContext(),
                                    AddInterestingTopicActivity.class);
                            intent.putExtra("interest",item);
                            adapter.inflater.getContext().startActivity(intent);
                            break;

                        case 1:
                            adapter.showDeleteConfirm(item.getTitle());
                        default :
                            return;
                    }
                }
            }
        }

        /**
         * Nothing is deleted unless the positive button is pressed; the negative button only
         * closes the dialog.
         */
        public final void showDeleteConfirm(final String id){
            new AlertDialog.Builder(InterestingTopicActivity.this)
            .setTitle(R.string.common_tips)
            .setMessage("是否確定要刪除此興趣主題？")
            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    deleteInterest(id);
                }
            }).setNegativeButton(R.string.common_cancel, null).show();
        }

        public final void deleteInterest(final String id)
        {
            // Started with plain execute, so this task runs on AsyncTask's serial executor, unlike
            // the list loads.
            final DeleteInterestTask task = new DeleteInterestTask(InterestingTopicActivity.this, id, loginSession.getRegion());
            task.addListener(new TaskCallback() {

                @Override
                public void onComplete() {
                    //Refresh the interest list.
                    InterestingTopicActivity.this.fetchTopics();
                    // The reload is started before the message is shown, so the list can refresh
                    // while the user reads the result.
                    showMessage(task.getResult());
                }
            });
            task.execute();
        }
        public final void showMessage(String msg){
            new AlertDialog.Builder(InterestingTopicActivity.this)
                    .setTitle(R.string.common_tips)
                    .setMessage(msg)
                    .setPositiveButton(R.string.common_i_know, null).show();

        }

    };

    /**
     * Prefills the form from the saved credentials file when it exists, then shows a dialog that
     * back or an outside touch can't dismiss; the only ways out are logging in or cancelling,
     * which closes this screen.
     */
    public void showLoginDialog()
    {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.login_dialog,null);
        String srcPath = this.getApplication().getFilesDir().getAbsolutePath() + "/tmp.data";
        final CheckBox keepCb = (CheckBox) dialogView.findViewById(R.id.keepCb);
        //check if exist encrypted file
        File tmp = new File(srcPath);
        if (tmp.exists()) {
            //load file
            byte[] content = AesUtils.readFile(tmp);
            byte[] rawData;
            try {
                // The file decrypts to account and password joined by a comma; any failure,
                // including a missing second part, lands in the catch, which leaves the password
                // empty and the box unchecked.
                rawData = AesUtils.decrypt(content);
                String original = new String(rawData);
                String[] account = original.split(",");
                final EditText accountEdit = (EditText) dialogView.findViewById(R.id.account);
                final EditText passEdit = (EditText) dialogView.findViewById(R.id.pw);
                accountEdit.setText(account[0]);
                passEdit.setText(account[1]);
                // The checked state is what LoginTask later receives as its keep flag.
                keepCb.setChecked(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = ((EditText)dialogView.findViewById(R.id.account)).getText().toString();
                String pass =((EditText)dialogView.findViewById(R.id.pw)).getText().toString();
                final LoginTask task = new LoginTask(InterestingTopicActivity.this, id, pass, keepCb.isChecked(), false);
                task.addListener(new TaskCallback() {

                    @Override
                    public void onComplete() {
                        // Nothing more is shown if the task already reported an error. A
                        // successful login still needs a user id in the session before topics
                        // load, otherwise a system error toast asks the user to log in again; a
                        // failed login toasts that the account or password is wrong.
                        if (!task.isErrorShown()) {
                            if (task.isLoggedIn()) {
                                if(Session.getInstance().getUserId()!=null)
                                    fetchTopics();
                                else
                                    Toast.makeText(InterestingTopicActivity.this, "系統錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(InterestingTopicActivity.this, "帳號密碼有錯誤，請重新登入", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                task.execute();
            }
        });
        builder.setNegativeButton(R.string.login_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the screen, since topics can't be shown without a login.
                InterestingTopicActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Opens the add screen with no interest extra, the same screen the edit menu opens with one.
     */
    public void onAddTopicBtnClick(View view){
        Intent intent = new Intent(this, AddInterestingTopicActivity.class);
        startActivity(intent);
    }
}
