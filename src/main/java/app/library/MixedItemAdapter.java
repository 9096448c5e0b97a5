/*
 * Shows a list of Items as two kinds of rows: section items become white header rows with black
 * text that take no long clicks, and other items become entries with a title and subtitle. Each
 * non-null item gets a freshly inflated row, so a header layout is never rebound as an entry or
 * the reverse.
 */
package app.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import data.EntryItem;
import data.Item;
import data.SectionItem;

import java.util.ArrayList;

import tw.edu.galverex.viis.ntl_vilib.Personal;
import tw.edu.galverex.viis.ntl_vilib.R;

public class MixedItemAdapter extends ArrayAdapter<Item> {
    public Context context;
    public ArrayList<Item> items;
    public LayoutInflater inflater;
    public Personal personal;


    public MixedItemAdapter(Context cxt, ArrayList<Item> it) {
        super(cxt, 0, it);
        this.context = cxt;
        this.items = it;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item outItem = items.get(position);
        if (outItem != null) {
            if (outItem.isSection()) {
                final SectionItem so = (SectionItem) outItem;
                convertView = inflater.inflate(R.layout.list_item_section, null);

                // Setting even a null click listener marks the view clickable, so a header
                // consumes its own taps; setLongClickable(false) must follow
                // setOnLongClickListener(null), which would otherwise leave it long-clickable.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                convertView.setBackgroundColor(Color.WHITE);

                final TextView sectionTitle = (TextView) convertView.findViewById(R.id.list_item_section_text);
                sectionTitle.setText(so.getTitle());
                sectionTitle.setTextColor(Color.BLACK);
            } else {
                // Every non-section item is cast to EntryItem; the null checks allow a layout
                // without the title or summary view.
                final EntryItem eo = (EntryItem) outItem;
                convertView = inflater.inflate(R.layout.list_item_entry, null);
                final TextView textTitle_Name = (TextView) convertView.findViewById(R.id.list_item_entry_title);
                final TextView textSubtitle_Name = (TextView) convertView.findViewById(R.id.list_item_entry_summary);

                if (textTitle_Name != null)
                    textTitle_Name.setText(eo.title);

                if (textSubtitle_Name != null)
                    textSubtitle_Name.setText(eo.subtitle);


            }
        }

        // For a null item the incoming convertView is returned unchanged, and it may be null.
        return convertView;

    }
}
