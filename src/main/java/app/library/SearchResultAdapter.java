/*
 * Shows book search results with one row per Book. Each row holds a one-based index, title,
 * publish year, publisher, author, call number, and a media-type label with a matching icon.
 * Results can be replaced with setResults or appended with addResults. getCount and getItem count
 * a null list as empty. Rows are reused through a ViewHolder in the view's tag, so each bind
 * writes every field to overwrite the earlier book's values.
 */
package app.library;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.Book;

import java.util.ArrayList;
import java.util.List;

import tw.edu.galverex.viis.ntl_vilib.R;

public class SearchResultAdapter extends BaseAdapter {
	
	public List<Book> results;
	public LayoutInflater inflater;
	
	public List<Book> getResults(){ return results; }
	
	/**
	 * 新增書籍
	 */
	public void addResults(List<Book> searchResult) { 
	    // Creating the list on first use lets results be appended after constructing with null.
	    // Otherwise the new books are added to the existing list object.
	    if (this.results == null) {
	        this.results = new ArrayList<Book>();
	    }
	    this.results.addAll(searchResult);
	}
	
	/**
	 * 設定書籍
	 */
	public void setResults(List<Book> results) {	   
        this.results = results;
	}
	
	public SearchResultAdapter(Context context, List<Book> result){
		this.inflater = LayoutInflater.from(context);
		
		this.results = result;
	}
	
	@Override
	public int getCount() {
	    if (results != null){
	        return results.size();	
	    }
	    else {
	        return 0;
	    }
	}

	@Override
	public Object getItem(int position) {
	    if (results != null)
	        return results.get(position);
	    else {
	        return null;
	    }
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder{
		public TextView titleView;
		
		public TextView publishYearView;
		public TextView publisherView;		
		public TextView statusView;
		public TextView mediaTypeView;
		public TextView authorView;
		public ImageView iconView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		SearchResultAdapter.ViewHolder holder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.queryfilter_adapter, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.Title);
			holder.publishYearView = (TextView) convertView.findViewById(R.id.PublishYear);
			holder.publisherView = (TextView) convertView.findViewById(R.id.Publisher);
			holder.iconView = (ImageView) convertView.findViewById(R.id.datatype_icon);
			holder.authorView = (TextView) convertView.findViewById(R.id.Author);
			holder.statusView = (TextView) convertView.findViewById(R.id.Status);
			holder.mediaTypeView = (TextView) convertView.findViewById(R.id.MediaType);
			convertView.setTag(holder);
		} else {
			holder = (SearchResultAdapter.ViewHolder)convertView.getTag();
		}
				
				
		Book entry = results.get(position);
		
		//資料類別存放於狀態欄位
		String mediaType = TextUtils.isEmpty(entry.getStatus()) ? "" : entry.getStatus() ;
		holder.mediaTypeView.setText("資料類別:" + mediaType);
		// The icon is cleared first, so a recycled row does not keep an earlier book's icon when
		// no prefix matches.
		holder.iconView.setImageDrawable(null);
				
		// Prefixes are tested in order and the first match wins. Some types share an icon: "紙本點字書"
		// and "點字書" both use icon_2, and "國字書" and "一般圖書資料" both use icon_9.
		if(mediaType.startsWith("電子點字書")){				
			holder.iconView.setImageResource(R.drawable.icon_1);				
		} else if(mediaType.startsWith("紙本點字書")){				
			holder.iconView.setImageResource(R.drawable.icon_2);				
			
		} else if(mediaType.startsWith("有聲書(DAISY)")){				
			holder.iconView.setImageResource(R.drawable.icon_3);				
			
		} else if(mediaType.startsWith("有聲書(CD)")){				
			holder.iconView.setImageResource(R.drawable.icon_4);				
			
		} else if(mediaType.startsWith("有聲書(MP3)")){				
			holder.iconView.setImageResource(R.drawable.icon_5);				
			
		} else if(mediaType.startsWith("有聲書(錄音帶)")){				
			holder.iconView.setImageResource(R.drawable.icon_6);				
			
		} else if(mediaType.startsWith("大字書")){				
			holder.iconView.setImageResource(R.drawable.icon_8);				
			
		} else if(mediaType.startsWith("國字書")){				
			holder.iconView.setImageResource(R.drawable.icon_9);				
		} else if(mediaType.startsWith("視聽資料")){				
			holder.iconView.setImageResource(R.drawable.icon_10);				
		} else if(mediaType.startsWith("一般圖書資料")){				
			holder.iconView.setImageResource(R.drawable.icon_9);				
		} else if(mediaType.startsWith("點字書")){				
			holder.iconView.setImageResource(R.drawable.icon_2);	
			
		} else if(mediaType.startsWith("電子書")){				
			holder.iconView.setImageResource(R.drawable.icon_15);	
		}

        // An index of 0 counts as absent and adds no prefix, while index 3 gives "3. " before the
        // title.
        String index = entry.getIndex() != 0 ? entry.getIndex() + ". " : "";                
		String title = (entry.getTitle() != null ) ? entry.getTitle() : "";
		holder.titleView.setText(index + title);
		// The publish year text is taken from the book's language field.
		String publishYear = (entry.getLanguage() != null ) ? entry.getLanguage() : "";
		holder.publishYearView.setText("出版年: " + publishYear);

        String publisher = TextUtils.isEmpty(entry.getPublisher()) ? "" : entry.getPublisher() ;            
        holder.publisherView.setText("出版社: " + publisher); 

		// 顯示索書號
		if (entry.getShelfMark() != null && entry.getShelfMark().length() > 0) {
			// The call number is shown in blue when present, and the text is cleared when it is
			// null or empty.
			holder.statusView.setText(entry.getShelfMark());
			holder.statusView.setTextColor(Color.BLUE);
		} else {
			holder.statusView.setText(null);
		}

		String author = (entry.getAuthor() != null ) ? entry.getAuthor() : "";
		holder.authorView.setText("作者: " + author);
		
		return convertView;
	}	

}
