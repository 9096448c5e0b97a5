/*
 * Shows each SelectableFilterOption as a labelled checkbox. A check change is written back into
 * that option's selected flag, so the caller can read the choices from getFilters afterwards.
 * Recycled rows reuse their CheckBox through a ViewHolder kept in the view's tag.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * 查詢過濾的類別
 */
public class FilterAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	
	public List<SelectableFilterOption> filters;
	public List<SelectableFilterOption> getFilters(){ return filters; }
	
	public FilterAdapter(Context context, List<SelectableFilterOption> filters){
		this.inflater = LayoutInflater.from(context);
		
		this.filters = filters;
	}
	
	@Override
	public int getCount() {
		// Unlike getCount in the other adapters, this one has no null check, so filters must be
		// non-null from construction on.
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder{
		public CheckBox checkBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_news_query_filter_item, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.checkBox.setText(filters.get(position).label);
		// A new listener is installed on every bind and replaces the one from the row's earlier
		// position. A recycled checkbox therefore updates the option at its current position.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FilterAdapter.this.filters.get(position).selected = isChecked;
			}
		});
		
		return convertView;
	}

}
