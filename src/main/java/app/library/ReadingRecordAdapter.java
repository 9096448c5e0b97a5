/*
 * Lists plain title strings, one TextView per row, from a list given through setTitles. Until a
 * list is set, getCount returns 0 and getItem returns null. Rows are reused through a ViewHolder
 * held in the view's tag.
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

public class ReadingRecordAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public List<String> titles;
	public Context context;

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	public ReadingRecordAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		int retVal = 0;
		
		if(this.titles != null) {
			retVal = this.titles.size();
		}
		
		return retVal;
	}

	@Override
	public Object getItem(int position) {
		Object retVal = null;
		
		if(this.titles != null) {
			retVal = this.titles.get(position);
		}

		return retVal;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public class ViewHolder {

	 	public TextView titleView;          
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(
					R.layout.adapter_reading_record, null);
			
			holder = new ViewHolder();
 			holder.titleView = (TextView) convertView
				.findViewById(R.id.txt_title);
			
			convertView.setTag(holder);
		} else {
			// Reusing the tagged holder avoids another findViewById on recycled rows. The title is
			// still set on every bind, so no stale text stays on a reused row.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 書名
		String title = this.titles.get(position);	
		
		holder.titleView.setText(title);

		return convertView;
	}

}
