/*
 * Feeds a list of Loan records to an Android list view, one row per loan, showing the loan's
 * branch text in a single TextView. Callers set or replace the list and then have the view redraw.
 * A null list shows zero rows. Rows are recycled through a holder kept in the view's tag, so
 * findViewById runs once per inflated row.
 */
package app.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.download.Loan;
import tw.edu.galverex.viis.ntl_vilib.R;

public class BorrowHistoryAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<Loan> borrowRecords;

    public BorrowHistoryAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public List<Loan> getBorrowRecords() {
        return borrowRecords;
    }

    public void setBorrowRecords(List<Loan> borrowRecords) {
        this.borrowRecords = borrowRecords;
    }

    /**
     * Takes the new list only when it has at least one loan. An empty list keeps the current rows
     * and shows a short not-found toast instead. A null argument throws NullPointerException at
     * size().
     */
    public void replaceBorrowRecords(List<Loan> loans)
    {
        if(loans.size()>0)
            this.borrowRecords = loans;
        else
            Toast.makeText(context, "查無此資料，請重試", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getCount() {
        return (borrowRecords != null)?borrowRecords.size():0;
    }

    @Override
    public Object getItem(int position) {
        return (borrowRecords != null)?borrowRecords.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BorrowRecordViewHolder viewHolder = null;
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.adapter_borrow_history, null);
            viewHolder = new BorrowRecordViewHolder();
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.txt_title);
            convertView.setTag(viewHolder);

        }else
        {
            viewHolder = (BorrowRecordViewHolder)convertView.getTag();
        }

        // There is no null check here because getCount returns 0 for a null list, so the list view
        // asks for no row then.
        Loan book = borrowRecords.get(position);
        viewHolder.titleView.setText(book.getBranch());
        return convertView;
    }

    public class BorrowRecordViewHolder
    {
        public TextView titleView;
    }

}
