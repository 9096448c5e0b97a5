/*
 * Holds the title, subtitle and add-button views of one book row, looked up once from the inflated
 * view so BookListAdapter can bind and tag them without searching again.
 */
package app.bookmenu;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tw.edu.galverex.viis.ntl_vilib.R;

public class BookViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;       // Book title.
    public final TextView subtitleView;    // Subtitle.
    public final ImageButton addButton;    // Add button.

    public BookViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.title_view);
        subtitleView = view.findViewById(R.id.sub_title_view);
        addButton = view.findViewById(R.id.add_button);
    }
}
