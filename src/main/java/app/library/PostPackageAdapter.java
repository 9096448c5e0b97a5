/*
 * Renders a list of maps, one per row, showing a numbered title, apply, process and return dates,
 * a media type, a failure status and a cancel button. Each field and its label are shown or hidden
 * by whether the key is present and, for dates, non-empty, so one recycled row can display records
 * with different fields. Tapping cancel passes the row position to the host
 * PostPackageListItemPage, which must be the context the adapter was built with.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.edu.galverex.viis.ntl_vilib.PostPackageListItemPage;
import tw.edu.galverex.viis.ntl_vilib.R;

public class PostPackageAdapter extends BaseAdapter {

    public LayoutInflater inflater;

    public List<Map<String, Object>> items;

    public Context context;

    public PostPackageAdapter(Context cxt, List<Map<String, Object>> arrList) {
        this.context = cxt;
        this.inflater = LayoutInflater.from(cxt);
        this.items = arrList;
    }

    @Override
    public int getCount() {
        // items must be non-null, as size is called on it directly.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View conView, ViewGroup parent) {

        // Views are looked up once per inflated row and cached in the tag; every view's visibility
        // is set again below, so a reused row keeps nothing from its previous record.
        ViewHolder holder = null;

        if (conView == null) {
            conView = inflater.inflate(R.layout.list_postpackage_item_adapter, null);

            holder = new ViewHolder();
            holder.title = (TextView) conView
                    .findViewById(R.id.Post_Title);
            holder.applyDate = (TextView) conView
                    .findViewById(R.id.Apply_date);
            holder.processDate = (TextView) conView
                    .findViewById(R.id.Process_date);
            holder.postNo = (TextView) conView
                    .findViewById(R.id.Post_No);
            holder.applyDateTitle = (TextView) conView
                    .findViewById(R.id.Apply_date_title);
            holder.processDateTitle = (TextView) conView
                    .findViewById(R.id.Process_date_title);
            holder.cancelButton = (ImageButton) conView
                    .findViewById(R.id.cancelBtn);
            holder.mediaTypeTitle = (TextView) conView
                    .findViewById(R.id.media_type_title);
            holder.mediaType = (TextView) conView
                    .findViewById(R.id.txt_media_type);

            holder.statusTitle = (TextView) conView
                    .findViewById(R.id.procee_status_title);

            holder.status = (TextView) conView
                    .findViewById(R.id.txt_process_status);
            holder.returnDate = (TextView) conView
                    .findViewById(R.id.Return_date);
            holder.returnDateTitle = (TextView) conView
                    .findViewById(R.id.Return_date_title);

            conView.setTag(holder);
        } else {
            holder = (ViewHolder) conView.getTag();
        }


        Map<String,Object> map = items.get(position);

        // Replaced on every bind so a recycled row reports its current position; the cast fails at
        // tap time if the context is not a PostPackageListItemPage.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostPackageListItemPage) context).onCaseClicked(position);
            }
        });

        // Title decides the number, the title and the three labels; later checks may hide a label
        // again, so the order of these blocks matters. Position 0 is numbered 1. with a trailing
        // space.
        if (map.containsKey("Title")) {
            holder.postNo.setText(Integer.toString(position + 1)
                    + ". ");
            holder.title.setText(map.get("Title").toString());
            holder.title.setVisibility(View.VISIBLE);
            holder.applyDateTitle.setVisibility(View.VISIBLE);
            holder.processDateTitle.setVisibility(View.VISIBLE);
            holder.postNo.setVisibility(View.VISIBLE);
            holder.statusTitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.title.setVisibility(View.GONE);
            holder.applyDateTitle.setVisibility(View.GONE);
            holder.processDateTitle.setVisibility(View.GONE);
            holder.postNo.setVisibility(View.GONE);
            holder.statusTitle.setVisibility(View.GONE);

        }

        // An empty or missing date hides both the value and its label. The label is never made
        // visible here, so with ApplyDate but no Title the value shows without its label.
        if (map.containsKey("ApplyDate") && map.get("ApplyDate").toString().length() > 0) {
            holder.applyDate.setText(map.get(
                    "ApplyDate").toString());
            holder.applyDate.setVisibility(View.VISIBLE);
        }
        else {
            holder.applyDate.setVisibility(View.GONE);
            holder.applyDateTitle.setVisibility(View.GONE);
        }

        if (map.containsKey("ProcessDate") && map.get("ProcessDate").toString().length() > 0) {
            holder.processDate.setText(map.get("ProcessDate").toString());
            holder.processDate.setVisibility(View.VISIBLE);
        }
        else {
            holder.processDate.setVisibility(View.GONE);
            holder.processDateTitle.setVisibility(View.GONE);
        }

        // Unlike the other dates, the return date shows its own label, so it appears even without
        // a Title.
        if (map.containsKey("ReturnDate") && map.get("ReturnDate").toString().length() > 0) {
            holder.returnDate.setText(map.get("ReturnDate").toString());
            holder.returnDate.setVisibility(View.VISIBLE);
            holder.returnDateTitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.returnDate.setVisibility(View.GONE);
            holder.returnDateTitle.setVisibility(View.GONE);
        }

        if (map.containsKey("MediaType")) {
                holder.mediaType.setText(map.get("MediaType").toString());
                holder.mediaType.setVisibility(View.VISIBLE);
                holder.mediaTypeTitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.mediaType.setVisibility(View.GONE);
            holder.mediaTypeTitle.setVisibility(View.GONE);
        }

        // Without FailType both status and label hide; with it, the label keeps whatever
        // visibility the Title block gave it.
        if (map.containsKey("FailType")) {
            holder.status.setText(map.get("FailType").toString());
            holder.status.setVisibility(View.VISIBLE);
        }
        else {
            holder.statusTitle.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
        }

        // Hidden when caseId is missing or null, or when type is failed; INVISIBLE, unlike GONE,
        // keeps the button's space. A non-null caseId requires a type entry, since type is read
        // with no presence check.
        if (!map.containsKey("caseId") || map.get("caseId") == null || map.get("type").toString().equals("failed")) {
            holder.cancelButton.setVisibility(View.INVISIBLE);

        }
        else {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }

        return conView;
    }

    public class ViewHolder {
        public TextView title, applyDate, processDate, postNo;
        public TextView applyDateTitle, processDateTitle, returnDateTitle;
        public TextView mediaType, mediaTypeTitle;
        public TextView statusTitle, status;
        public TextView returnDate;
        public ImageButton cancelButton;

    }
}
