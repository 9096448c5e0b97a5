/*
 * Shows a list of plain topic-name strings, one row each, in the same topic_item layout that
 * TopicListAdapter uses. The list starts null and is set through setTopicNames; a null list means
 * zero rows and a null getItem. The holder keeps both a title view and a count view, but getView
 * fills only the title. The count view therefore keeps whatever text the layout gives it.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class TopicNameAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<String> topicNames;

    public TopicNameAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list by reference. The list view shows the new names after it is told the data
     * changed.
     */
    public void setTopicNames(List<String> topicNames) {
        this.topicNames = topicNames;
    }

    @Override
    public int getCount() {
        return (topicNames != null)?topicNames.size():0;
    }

    @Override
    public Object getItem(int position) {
        return (topicNames != null)?topicNames.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicCountViewHolder viewHolder = null;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.topic_item, null);
            viewHolder = new TopicCountViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.topic_title);
            viewHolder.countView = (TextView)convertView.findViewById(R.id.topic_count_view);
            convertView.setTag(viewHolder);

        }else
        {
            viewHolder = (TopicCountViewHolder)convertView.getTag();
        }

        String topicName = topicNames.get(position);
        viewHolder.titleView.setText(topicName);
        return convertView;
    }

    public class TopicCountViewHolder
    {
        public TextView titleView;
        public TextView countView;
    }
}
