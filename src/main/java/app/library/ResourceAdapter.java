/*
 * Shows a list of map-based resources as numbered rows, with each row's text taken from the map's
 * "title" entry. The list can be swapped through setItems, and a null list counts as empty. Views
 * are recycled through a ResourceHolder tag.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.R;

public class ResourceAdapter extends BaseAdapter {

	public class ResourceHolder {
		public TextView numberView;
		public TextView titleView;
	}

	public final LayoutInflater inflater;
	public List<Map<String, Object>> items;

	public ResourceAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if (items != null) {
			cnt = items.size();
		}
		return cnt;
	}

	/**
	 * Returns the map itself, narrowing the BaseAdapter return type.
	 */
	@Override
	public Map<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResourceHolder holder;
		if (convertView == null) {
			holder = new ResourceHolder();
			convertView = inflater.inflate(R.layout.online_resource_item, null);
			holder.numberView = (TextView) convertView.findViewById(R.id.itemNoText);
			holder.titleView = (TextView) convertView.findViewById(R.id.itemTitleText);
			convertView.setTag(holder);
		} else {
			holder = (ResourceHolder) convertView.getTag();
		}
		final Map<String, Object> item = items.get(position);
		// The number is the position plus one, formatted with the default locale, e.g. position 0
		// shows "1.".
		holder.numberView.setText(String.format(Locale.getDefault(), "%d.", position + 1));
		// The "title" value may be of any type and is shown through its toString; a missing entry
		// raises a NullPointerException.
		holder.titleView.setText((item.get("title")).toString());
		return convertView;
	}

	public void setItems(List<Map<String, Object>> resources) {
		this.items = resources;
	}
}
