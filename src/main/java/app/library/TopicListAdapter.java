/*
 * Lists topics given as KeyValue pairs, one row per pair, showing only the value as the row title.
 * The key stays with the item returned by getItem. The list comes in through the constructor and
 * may be null, in which case the adapter shows no rows. Rows reuse a holder tagged on the view.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.download.KeyValue;
import tw.edu.galverex.viis.ntl_vilib.R;

public class TopicListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<KeyValue> topics;
    
    public TopicListAdapter(Context ctx, List<KeyValue> list)
    {
        this.inflater = LayoutInflater.from(ctx);
        this.topics = list;
    }

    @Override
    public int getCount() {
        return (topics == null)?0:topics.size();
    }

    @Override
    public Object getItem(int position) {
        return (topics != null)?topics.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so a topic's key is reachable only through getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicViewHolder viewHolder = null;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.topic_item, null);
            viewHolder = new TopicViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.topic_title);
            convertView.setTag(viewHolder);

        }else
        {
            viewHolder = (TopicViewHolder) convertView.getTag();
        }

        KeyValue topic = topics.get(position);
        viewHolder.titleView.setText(topic.getValue());
        return convertView;
    }

    public class TopicViewHolder
    {
        public TextView titleView;
    }
}
