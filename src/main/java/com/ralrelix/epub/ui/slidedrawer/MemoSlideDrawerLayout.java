/*
 * Side drawer that shows one annotation for editing and saves it back to storage. initView must
 * run first: it inflates the layout, keeps the spine id and the owning DrawerLayout, and wires the
 * save button. bindAnnotation must then run before any save click, because the click handler reads
 * the annotation field and this class sets it nowhere else. The edit box and the annotation's cfi
 * field round-trip: bindAnnotation fills the box from getCfi, and save writes the box text back
 * through setCfi.
 */
package com.ralrelix.epub.ui.slidedrawer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import annotation.Annotation;

import com.ralrelix.assetreader.R;
import com.ralrelix.epub.ui.MemoView;

import java.util.Date;

import app.epub.reader.EpubReaderActivity;

import app.reading.store.AnnotationDao;

public class MemoSlideDrawerLayout extends LinearLayout {
	public MemoView lineView;
	public TextView titleView;
	public EditText memoEditText;
	public Button saveButton;
	public String spineId;
	public Annotation annotation;
	public DrawerLayout drawer;
	
	public MemoSlideDrawerLayout(Context context) {
		super(context);
	}
	
	public MemoSlideDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MemoSlideDrawerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Each call adds another inflated copy of the layout, so call it once per instance.
	 */
	public void initView(EpubReaderActivity activity, DrawerLayout drawer, String id) {
		LayoutInflater mInflater = LayoutInflater.from(activity);
		this.addView(mInflater.inflate(R.layout.epub_memo_slide_drawer, null));
		this.spineId = id;
		this.drawer = drawer;
		titleView = (TextView) findViewById(R.id.memoTextView);
		memoEditText = (EditText) findViewById(R.id.memoEditText);
		lineView = (MemoView) findViewById(R.id.memoLineView);
		saveButton = (Button) findViewById(R.id.memoSaveBtn);
		// Save stores the edited text and a fresh timestamp, persists the annotation under the
		// spine id and book serial id, then closes this drawer.
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				annotation.setCfi(memoEditText.getText().toString());
				Date now = new Date(); 
				// The save time, in the annotation's own date format.
				annotation.setTimestamp(annotation.dateFormat.format(now));
				AnnotationDao dao = new AnnotationDao();
				dao.updateAnnotation(spineId, annotation.getBookSerialId(), annotation);
				MemoSlideDrawerLayout.this.drawer.closeDrawer(MemoSlideDrawerLayout.this);
			}
			
		});
	}
	
	/**
	 * The annotation's label must be a color string that Color.parseColor accepts, such as
	 * "#FF0000"; any other value throws IllegalArgumentException before the memo text is filled
	 * in.
	 */
	public void bindAnnotation(Annotation a, int scrollHeight, int margin, float density) {
		this.annotation = a;
		lineView.init(scrollHeight, margin, density);
		titleView.setText(annotation.getChapterTitle());
		titleView.setTextColor(Color.parseColor(annotation.getLabel()));
		memoEditText.setText(annotation.getCfi());
	}
}
