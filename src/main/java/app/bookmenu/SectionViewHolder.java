/*
 * Holds the two text views of the list's header row: its title and a summary that BookListAdapter
 * fills with the item count.
 */
package app.bookmenu;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tw.edu.galverex.viis.ntl_vilib.R;

public class SectionViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final TextView summaryView;

    public SectionViewHolder(View view) {
        super(view);
        this.titleView = view.findViewById(R.id.title_view);
        this.summaryView = view.findViewById(R.id.txt_summary);
    }
}
