/*
 * Shows a list of BookMeta entries in an Android list view, one row per entry with its description
 * text. The list starts null and is set later through setMediaTypes. While it is null, the adapter
 * reports zero rows and getItem returns null. Each inflated row keeps its TextView in a holder
 * stored as the view's tag, so recycled rows skip findViewById.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.download.BookMeta;
import tw.edu.galverex.viis.ntl_vilib.R;

public class MediaTypeAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<BookMeta> mediaTypes;

    public MediaTypeAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list by reference only. The list view shows the new entries after it is told the
     * data changed.
     */
    public void setMediaTypes(List<BookMeta> mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    @Override
    public int getCount() {
        return (mediaTypes != null)?mediaTypes.size():0;
    }

    @Override
    public Object getItem(int position) {
        return (mediaTypes != null)?mediaTypes.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaTypeViewHolder viewHolder = null;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.adapter_book_media_type, null);
            viewHolder = new MediaTypeViewHolder();
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.media_type_name);
            convertView.setTag(viewHolder);

        }else
        {
            viewHolder = (MediaTypeViewHolder)convertView.getTag();
        }

        BookMeta meta = mediaTypes.get(position);
        viewHolder.nameView.setText(meta.getDescription());

        return convertView;
    }

    public class MediaTypeViewHolder
    {
        public TextView nameView;
    }
}
