/*
 * Supplies list rows for ActivityDetail records, each showing a one-based number, the activity
 * name and a registration date range. The list can be replaced with setActivities or extended with
 * addActivities. getCount and getItem treat a null list as empty. Each row view is inflated once
 * and then reused through a ViewHolder kept in the view's tag.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import data.activity.ActivityDetail;

import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class ActivityAdapter extends BaseAdapter {
    public List<ActivityDetail> activities;
    
    /**
     * 取得活動列表
     */
    public List<ActivityDetail> getActivities() { return activities; }
    /**
     * 新增活動
     */
    public void addActivities(List<ActivityDetail> activities) { 
        // A null list is first replaced by a new ArrayList, so appending still works after
        // constructing with null. Otherwise the items are added to the same list object that was
        // passed in earlier.
        if (this.activities == null) {
            this.activities = new ArrayList<ActivityDetail>();
        }
        this.activities.addAll(activities);
    }
	/**
	 * 設定活動列表
	 */
	public void setActivities(List<ActivityDetail> activities) {
		this.activities = activities;				
	}
	
	public LayoutInflater inflater;
	
	public ActivityAdapter(Context context, List<ActivityDetail> result){
		this.inflater = LayoutInflater.from(context);
		
		this.activities = result;
	}
	
	@Override
	public int getCount() {
	    if (activities != null) {
	        return activities.size();
	    } else {
	        return 0;
	    }
	    
	}

	@Override
	public Object getItem(int position) {
        if (activities != null) {
		    return activities.get(position);
		} else {
		    return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id refers to a different activity once the list is
		// replaced or reordered.
		return position;
	}
	
	public class ViewHolder{
	    public TextView itemNoView;
	    public TextView titleView;
	    public TextView dateView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ActivityAdapter.ViewHolder holder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_list_activity_detail, null);
			holder = new ViewHolder();
			holder.itemNoView = (TextView) convertView.findViewById(R.id.txt_item_no);
			holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
			
			holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
			
			// With the holder in the tag, a recycled view skips the findViewById lookups on later
			// calls.
			convertView.setTag(holder);
		} else {
			holder = (ActivityAdapter.ViewHolder)convertView.getTag();
		}
		// 編號
        holder.itemNoView.setText(Integer.toString(position + 1) + ". ");
        // 活動名稱
		holder.titleView.setText(activities.get(position).activity_name);
		
		// 日期
		String date = activities.get(position).register_sdate + "~" + activities.get(position).register_edate;

		holder.dateView.setText(date);
		
		
		
		return convertView;
	}

}
