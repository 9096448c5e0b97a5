/*
 * A settings screen: a list whose row labels come from a string-array resource and whose values
 * come from the private SharedPreferences file "status". Tapping a row flips an on/off checkbox,
 * opens a single-choice dialog, or starts another activity (voice settings or a bundled HTML
 * page). The dialogs write the chosen value back and refresh the adapter. onCreate must set prefs
 * and homepageOptions before onResume builds the list. The row positions tested in the click
 * handler and in SettingsAdapter.getView must stay in step with the order of that resource array.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

public class AboutActivity extends BaseDrawerActivity {
    public View rootView;
    public ListView listView;
    public SharedPreferences prefs;
    public SettingsAdapter adapter;
    /**
     * The choice marked in the open dialog; it is reset when a dialog is shown and read by that
     * dialog's positive button, so both dialog kinds share it.
     */
    public int selectedIndex;
    public String moreInfoTitle;

    /**
     * Option strings are stored verbatim under their preference keys, so a saved value must equal
     * one of them to be preselected next time.
     */
    public String[] pageSizeOptions = {"10","20","30"};

    /**
     * Filled in onCreate from string resources; the homepage preference stores the chosen label
     * text itself.
     */
    public String[] homepageOptions;
    public String[] secOptions = {"3","5","7","10","12"};
    public String[] sentenceOptions = {"1","2","3","5"};
    public String[] colorOptions = {"黃色","透明"};

    /**
     * Each reader returns the stored string, or a default when the key is missing: 20, the
     * find-books label, 5 and 3 for the four readers in turn.
     */
    public final String readItemCountSetting() {
        return prefs.getString("itemCountInOnePage", "20");
    }

    public final String readHomepageSetting() {
        return prefs.getString("indexOfHomepage", getString(R.string.btn_find_books));
    }

    public final String readSecSetting() {
        return prefs.getString("secOfForward", "5");
    }

    public final String readSentenceSetting() {
        return prefs.getString("sentenceOfForward", "3");
    }

    /**
     * Reads an int preference, the kind showChoiceDialog writes; it is 0 when unset.
     */
    public final int getHighlightColor() {
        return prefs.getInt("highlightColor", 0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moreInfoTitle = getString(R.string.btn_more_info);
        // Opened before the views and the list are built, because the adapter and every reader use
        // prefs.
        prefs = getSharedPreferences("status", MODE_PRIVATE);
        rootView = View.inflate(this, R.layout.about_activity_layout, null);
        setContentView(rootView);
        initViews();
        setToolbarTitle(moreInfoTitle);
        ((NtlApplication) getApplication()).resetQueue(moreInfoTitle);

        // choices for the start page setting
        homepageOptions = new String[]{
                getString(R.string.btn_personal2),
                getString(R.string.btn_find_books),
                getString(R.string.btn_new_books),
                getString(R.string.btn_news),
                getString(R.string.btn_topics),
                getString(R.string.btn_book_collections),
                getString(R.string.btn_resources),
                getString(R.string.btn_network_news),
                getString(R.string.btn_broadcast),
                getString(R.string.btn_more_info),
        };

        // Each creation of this screen resets saveSearchFilter to false.
        prefs.edit().putBoolean("saveSearchFilter", false).apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so values changed in other screens show when
        // returning here.
        initListView();
    }

    public final void openWebPage(int index) {
        String title = getString(index == 7 ? R.string.about_activity_sys_info : R.string.about_activity_privacy);
        String path = index == 7 ? "cp_sysInfo.html" : "cp_privacy.html";
        String url = "file:///android_asset/" + path;
        Intent i = new Intent(this, AssetsWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("htmlUrl", url);
        i.putExtras(bundle);
        startActivity(i);
    }

    public final void openFeedback() {
        Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
        startActivity(feedbackIntent);
    }

    /**
     * Preselects defaultValue when it is a valid position from 0 to options.length-1, and 0
     * otherwise: with two options, 1 stays 1 and 5 becomes 0. The positive button stores the
     * position as an int under key; the negative button just dismisses the dialog without writing.
     */
    public final void showChoiceDialog(int defaultValue, String title, String[] options, final String key) {

        //設定當前選擇
        selectedIndex = 0;
        for(int i=0;i<options.length;i++){
            if(i==defaultValue){
                selectedIndex = i;
            }
        }



        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putInt(key, selectedIndex).apply();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }


    /**
     * Preselects the option whose text equals defaultValue, or the first option if none match. The
     * positive button stores that option's text under key and then redraws the rows.
     */
    public final void showSettingDialog(String defaultValue, String title, final String[] options, final String key) {

        //設定當前選擇
        selectedIndex = 0;
        for(int i=0;i<options.length;i++){
            if(options[i].equals(defaultValue)){
                selectedIndex = i;
            }
        }



        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(options, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        });
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putString(key, options[selectedIndex]).apply();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    public final void initListView() {
        listView = (ListView) findViewById(R.id.aboutListView);
        adapter = new SettingsAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row 0 flips only the on-screen checkbox and its label to the new state; no
                // preference is written for it.
                if (position == 0) {
                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checkbox);
                    checkedTextView.setChecked(!checkedTextView.isChecked());
                    checkedTextView.setText(!checkedTextView.isChecked()?"關閉":"開啟");

                } else if (position == 1) {
                    // Row 1 flips the checkbox and saves its new state under sp as the string true
                    // or false.
                    CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checkbox);
                    checkedTextView.setChecked(!checkedTextView.isChecked());
                    checkedTextView.setText(!checkedTextView.isChecked()?"關閉":"開啟");
                    prefs.edit().putString("sp", String.valueOf(checkedTextView.isChecked())).apply();
                } else if (position == 2) {
                    // Rows 2 to 5 pass the current stored value so the dialog can preselect it,
                    // plus the option array and the key to write.
                    showSettingDialog(readItemCountSetting(), getString(R.string.about_activity_items_per_page_setting),pageSizeOptions, "itemCountInOnePage");
                } else if (position == 3) {
                    showSettingDialog(readHomepageSetting(),getString(R.string.about_activity_index_of_homepage),homepageOptions, "indexOfHomepage");
                } else if (position == 4) {
                    showSettingDialog(readSecSetting(), getString(R.string.about_activity_items_sec_setting),secOptions, "secOfForward");
                } else if (position == 5) {
                    showSettingDialog(readSentenceSetting(),getString(R.string.about_activity_items_sentence_setting),sentenceOptions, "sentenceOfForward");
                }  else if (position == 6) {

                    Intent i = new Intent(AboutActivity.this, VoiceSettingActivity.class);
                    Bundle bundle = new Bundle();
                    // Flags the voice screen to edit the app-wide setting.
                    bundle.putBoolean("isGlobalVoice",true);//是APP的設定
                    i.putExtras(bundle);
                    startActivity(i);
                } else if(position == 7 || position == 8) {
                    openWebPage(position);
                }
            }
        });

    }

    /**
     * Binds one row per entry of about_content_array. Rows 0 and 1 show a checkbox, rows 2 to 5
     * show their stored value, and the other rows show only a title.
     */
    public class SettingsAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public String[] items;

        public SettingsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            loadItems();
        }

        public final void loadItems() {
            // The row labels and the row count come from this resource, not from the option
            // arrays.
            items = getResources().getStringArray(R.array.about_content_array);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = inflater.inflate(R.layout.about_activity_item_layout, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.checkBox = (CheckedTextView) convertView.findViewById(R.id.checkbox);
                holder.countView = (TextView) convertView.findViewById(R.id.pageItemCount);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Views are recycled across positions, so checkbox visibility and value text are reset
            // on every bind, not only set for the rows that use them.
            holder.checkBox.setVisibility(position == 0 || position == 1 ? View.VISIBLE : View.GONE);
            holder.title.setText(items[position]);
            holder.countView.setText("");
            if (position == 1) {
                // A missing sp reads as the empty string, which is not "false", so this switch
                // shows as checked by default.
                boolean checked = !prefs.getString("sp", "").equals("false");
                holder.checkBox.setChecked(checked);
                holder.checkBox.setText(checked?"開啟":"關閉");

            } else if (position == 2) {
                holder.countView.setText(readItemCountSetting());
            } else if (position == 3) {
                holder.countView.setText(readHomepageSetting());
            } else if (position == 4) {
                holder.countView.setText(readSecSetting());
            } else if (position == 5) {
                holder.countView.setText(readSentenceSetting());
            }
            return convertView;
        }

        public class ItemHolder {
            public TextView title;
            public CheckedTextView checkBox;
            public TextView countView;
        }
    }
}
