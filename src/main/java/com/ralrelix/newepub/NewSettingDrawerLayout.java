/*
 * Settings drawer with three background-color buttons and font size plus and minus buttons that
 * write the choice straight to the reader activity. init inflates the drawer, binds the click
 * listeners and draws each button's state. It must run before any click, because the listeners and
 * update methods use the activity and buttons set there. Color clicks set the activity's ColorMode
 * and redraw which button shows as selected. Font clicks change fontSize by 25, redraw the buttons
 * and pass the new size to the activity.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralrelix.assetreader.R;

public class NewSettingDrawerLayout extends LinearLayout {

	public NewEpubActivity activity;
	public ImageButton brownButton,whiteButton,nightButton;
	public ImageButton fontPlusButton,fontMinusButton;
	/**
	 * Current text zoom percentage; init replaces it with the value passed in.
	 */
	public int fontSize = 100;
	public final int fontStep = 25;
	public final int minFontSize = 75;
	/**
	 * The limits are matched exactly, so a button is disabled only when fontSize lands on 75 or
	 * 250. Starting from 100, six plus clicks reach 250 and one minus click reaches 75.
	 */
	public final int maxFontSize = 250;
	
	//切换背景颜色
	public static enum ColorMode {  
	   /**
	    * Each mode carries a name, a background hex color and a text color.
	    */
	   WHITE("white","#FFFFFF","black"),BROWN("brown", "#F4EFDB", "black"), NIGHT("night","#000000","#cccccc");

	   private final String colorName;
	   private final String hexColor;
	   private final String textColor;

	   private ColorMode(String colorName,String hexColor,String textColor)
	   {
	      this.colorName = colorName;
	      this.hexColor = hexColor;
	      this.textColor = textColor;
	   }

	   public String getColorName() { return colorName; }
	
	   public String getHexColor() { return hexColor; }
	   
	   public String getTextColor() { return textColor; }
	}

	
	public NewSettingDrawerLayout(Context context) {
		super(context);
	}
	
	public NewSettingDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NewSettingDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void init(NewEpubActivity context, int textSize) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View settingDrawer = layoutInflater.inflate(R.layout.epub_setting_drawer, null);
		addView(settingDrawer);
		
		activity = context;
		// activity is assigned first because updateColorButtons reads the current mode from it.
		bindColorButtons(settingDrawer);
		updateColorButtons();
		// fontSize must be set before updateFontButtons, which compares it with the limits.
		fontSize = textSize;
		bindFontButtons(settingDrawer);
		updateFontButtons();
	}

	
	public final void bindColorButtons(View settingDrawer) {
		brownButton = (ImageButton) settingDrawer.findViewById(R.id.epub_setting_bg_brown);
		brownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setColorMode(ColorMode.BROWN);
				updateColorButtons();
			}
		});
		
		whiteButton = (ImageButton) settingDrawer.findViewById(R.id.epub_setting_bg_white);
		whiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setColorMode(ColorMode.WHITE);
				updateColorButtons();				
			}
		});
		
		nightButton = (ImageButton) settingDrawer.findViewById(R.id.epub_setting_bg_night);
		nightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setColorMode(ColorMode.NIGHT);
				updateColorButtons();
			}
		});
	}
	
	public final void bindFontButtons(View settingDrawer) {
		fontMinusButton = (ImageButton) settingDrawer.findViewById(R.id.epub_setting_font_minus);
		fontMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontSize -= fontStep;
				updateFontButtons();
				// The buttons are redrawn before the activity applies the new size.
				activity.setTextSize(fontSize);
			}
		});
		
		fontPlusButton = (ImageButton) settingDrawer.findViewById(R.id.epub_setting_font_plus);
		fontPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontSize += fontStep;
				updateFontButtons();
				activity.setTextSize(fontSize);
			}
		});
	}
	
	public final void updateColorButtons() {
		// Exactly one button gets its selected image; any mode other than brown or white shows
		// night as selected.
		if (activity.getColorMode() == ColorMode.BROWN) {
			brownButton.setImageResource(R.drawable.epub_setting_brown_on);
			whiteButton.setImageResource(R.drawable.epub_setting_white);
			nightButton.setImageResource(R.drawable.epub_setting_night);
		} else if (activity.getColorMode() == ColorMode.WHITE) {
			brownButton.setImageResource(R.drawable.epub_setting_brown);
			whiteButton.setImageResource(R.drawable.epub_setting_white_on);
			nightButton.setImageResource(R.drawable.epub_setting_night);
		} else {
			brownButton.setImageResource(R.drawable.epub_setting_brown);
			whiteButton.setImageResource(R.drawable.epub_setting_white);
			nightButton.setImageResource(R.drawable.epub_setting_night_on);
		}
	}
	
	
	public final void updateFontButtons() {
		// Both buttons are re-enabled first, then the one at a limit is switched off again.
		fontPlusButton.setClickable(true);
		fontMinusButton.setClickable(true);
		fontPlusButton.setImageResource(R.drawable.epub_setting_fontsize_plus);
		fontMinusButton.setImageResource(R.drawable.epub_setting_fontsize_minus);
		if (maxFontSize == fontSize) {
			fontPlusButton.setClickable(false);
			fontPlusButton.setImageResource(R.drawable.epub_setting_fontsize_plus_off);
		}
		if (minFontSize == fontSize) {
			fontMinusButton.setClickable(false);
			fontMinusButton.setImageResource(R.drawable.epub_setting_fontsize_minus_off);
		}
	}	
}
