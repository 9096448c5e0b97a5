/*
 * Feeds a list from the questionnaires field. getCount and getItem allow a null list. getView
 * inflates each row once, keeps its three TextViews in a ViewHolder tag and refills them for every
 * position it is asked to show.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import data.questionnaire.Questionnaire;

import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

/**
 * Rows of the questionnaire list: number, subject and the online period. Uses the row layout of
 * the activity list.
 */
public class QuestionnaireListAdapter extends BaseAdapter {
	public List<Questionnaire> questionnaires;

	public LayoutInflater inflater;

	public QuestionnaireListAdapter(Context context, List<Questionnaire> result){
		this.inflater = LayoutInflater.from(context);

		this.questionnaires = result;
	}

	/**
	 * 設定問卷列表
	 */
	public void setItems(List<Questionnaire> questionnaires) {
		// Only swaps the reference; the list redraws after the caller calls notifyDataSetChanged.
		this.questionnaires = questionnaires;
	}

	@Override
	public int getCount() {
	    if (questionnaires != null) {
	        return questionnaires.size();
	    } else {
	        return 0;
	    }
	}

	@Override
	public Object getItem(int position) {
        // getView reads the list without this null check. It is only asked for positions below
        // getCount, which is 0 for a null list.
        if (questionnaires != null) {
		    return questionnaires.get(position);
		} else {
		    return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so the same id points at a different questionnaire after
		// setItems swaps the list.
		return position;
	}

	public class ViewHolder{
	    public TextView itemNoView;
	    public TextView titleView;
	    public TextView dateView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		QuestionnaireListAdapter.ViewHolder holder;

		// A recycled row already carries its ViewHolder as its tag, so findViewById runs only for
		// newly inflated rows.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adapter_list_activity_detail, null);
			holder = new ViewHolder();
			holder.itemNoView = (TextView) convertView.findViewById(R.id.txt_item_no);
			holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
			holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
			convertView.setTag(holder);
		} else {
			holder = (QuestionnaireListAdapter.ViewHolder)convertView.getTag();
		}
		// 編號
        holder.itemNoView.setText(Integer.toString(position + 1) + ". ");
        // 問卷名稱
		holder.titleView.setText(questionnaires.get(position).Subject);
		// 日期
		holder.dateView.setText(questionnaires.get(position).OnlineDate + "~" + questionnaires.get(position).OfflineDate);

		return convertView;
	}

}
