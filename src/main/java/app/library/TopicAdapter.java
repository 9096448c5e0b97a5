/*
 * Lists Category entries with a title and a count. The topics and the display type are set through
 * setters after construction, and an adapter with no topics reports zero rows. getView caches the
 * row's TextViews in a TopicHolder tag, builds the title from the type, and fills the count from
 * the category's code or from its children's codes.
 */
package app.library;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;
import app.download.Category;

public class TopicAdapter extends BaseAdapter {
	public LayoutInflater inflater;

	public List<Category> topics;
	public String type;

	/**
	 * adapter for Topic/Category List
	 */
	public TopicAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setTopics(List<Category> topics) {
		this.topics = topics;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCount() {
		if (topics != null) {
			return topics.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		if (topics != null) {
			return topics.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		TopicHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.topic_item, null);

            holder = new TopicHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.topic_title);
            holder.countView = (TextView) convertView.findViewById(R.id.topic_count_view);
			holder.countTextView = (TextView) convertView.findViewById(R.id.ItemCountText);

			convertView.setTag(holder);
		} else {
			holder = (TopicHolder) convertView.getTag();
		}

		Category category = topics.get(position);
		String title;
		// For type "2" the id is prefixed to the name: id "A1" and name "Maths" give "A1Maths".
		// Other types show the name only, and null or empty parts become "".
		if ("2".equals(type)) {
			title = (TextUtils.isEmpty(category.getId()) ? "" : category.getId())
					+ (!TextUtils.isEmpty(category.getName()) ? category.getName() : "");
		} else {
			title = !TextUtils.isEmpty(category.getName()) ? category.getName() : "";
		}
		holder.titleView.setText(title);

		// An empty or "0" code on a category with children is replaced by the sum of the child
		// codes. For example, children "3", "" and "5" show "8", with the empty code skipped.
		// Non-empty child codes must be numeric for Integer.valueOf.
		if(TextUtils.isEmpty(category.getCode()) || "0".equals(category.getCode()) ) {
			if (category.getChildren() != null && category.getChildren().size() != 0) {
				// sum the counts of the child categories
				int count = 0;
				for (int i = 0; i < category.getChildren().size(); i++) {
					if (!TextUtils.isEmpty(category.getChildren().get(i).getCode())) {
						count += Integer.valueOf(category.getChildren().get(i).getCode());
					}
				}
				title = String.valueOf(count);
				holder.countTextView.setText(title);
			} else {
				// Without children the raw code is shown, which may be empty or "0".
				holder.countTextView.setText(category.getCode());
			}
		} else {
			holder.countTextView.setText(category.getCode());
		}
		// Set visible on every bind, so a recycled row always shows its count.
		holder.countTextView.setVisibility(View.VISIBLE);
		return convertView;
	}
	
	public class TopicHolder {
		public TextView titleView;
    	public TextView countView;
		public TextView countTextView;
    }
}
