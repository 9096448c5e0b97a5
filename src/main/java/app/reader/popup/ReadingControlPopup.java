/*
 * Hosts the reading settings: screen brightness, simplified or traditional text, text zoom steps
 * and background colour. Each control forwards its choice to the hosting EpubReaderActivity. In
 * fixed-layout mode every section except brightness is hidden, and the text-conversion section is
 * also hidden when page turning is not allowed. textSize and bgColor hold the current choices, and
 * setTextSize and setBgColor let the activity sync them without firing callbacks.
 */
package app.reader.popup;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ralrelix.assetreader.R;

import app.epub.reader.EpubReaderActivity;

public class ReadingControlPopup extends PopupWindow {
	public View rootView;
	public Context context;
	public EpubReaderActivity callback;

	public ImageView simplifiedBtn, traditionalBtn;
	public ImageView oldBgBtn, dayBgBtn, nightBgBtn;
	public ImageView smallerBtn, biggerBtn;
	public SeekBar brightnessBar;
	/**
	 * Zoom percentage; steps of 20 move it from 100 down to 0 or up to 200, the values at which
	 * updateTextButtons disables a button.
	 */
	public int textSize = 100;
	public final int textSizeStep = 20;
	public final int minTextSize = 0;
	public final int maxTextSize = 200;

	/**
	 * Holds "old", "white" or "black", exactly as passed to setBackground.
	 */
	public String bgColor = "white";

	public ReadingControlPopup(final Context context) {
		super(context);
		rootView = View.inflate(context, R.layout.epub_control, null);
		this.setContentView(rootView);
		this.context = context;
		// The cast throws ClassCastException unless the popup is created from an
		// EpubReaderActivity.
		this.callback = (EpubReaderActivity)context;
		
		// Every setup method after brightness queries callback.isFixedLayoutMode, so callback must
		// be assigned first.
		setupBrightness();
		setupTransButtons();
		setupTextSizeButtons();
		setupBackgroundButtons();
	}

	/**
	 * 屏幕亮度
	 */
	public final void setupBrightness() {
		//设置模式为手动调节
		Settings.System.putInt(context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		
		brightnessBar = (SeekBar)rootView.findViewById(R.id.brightnessSeekBar);
		// The bar starts at the current system brightness; if that setting is missing, it keeps
		// its existing progress.
		try {
			brightnessBar.setProgress(Settings.System.getInt(context.getContentResolver(), "screen_brightness"));
		} catch (Settings.SettingNotFoundException e) {
			e.toString();
		}
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int v = progress;
				// Values of 10 or less are raised to 10, so dragging to 0 still gives a window
				// brightness of 10/255, about 0.04.
				if (v <= 10) {
					v = 10;
				}
				// The system-wide setting is written as well as the window attribute below.
				Settings.System.putInt(context.getContentResolver(), "screen_brightness", v);
				//设置当前窗口，非全局的
				WindowManager.LayoutParams wl = callback.getWindow().getAttributes();
				// For example, progress 128 gives 128/255, about 0.50.
				wl.screenBrightness = v / 255F;
				callback.getWindow().setAttributes(wl);
			}
		});
	}

	/**
	 * 背景色
	 */
	public final void setupBackgroundButtons() {
		oldBgBtn = (ImageView)rootView.findViewById(R.id.bgColorBtnOld);
		oldBgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bgColor = "old";
				callback.setBackground(bgColor);
			}
		});
		dayBgBtn = (ImageView) rootView.findViewById(R.id.bgColorBtnDay);
		dayBgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bgColor = "white";
				callback.setBackground(bgColor);
			}
		});
		nightBgBtn = (ImageView)rootView.findViewById(R.id.bgColorBtnNight);
		nightBgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bgColor = "black";
				callback.setBackground(bgColor);
			}
		});
		
		//固定版面时隐藏分割线和背景色设置
		boolean fixedLayout = callback.isFixedLayoutMode();
		// The listeners stay attached; only the section and its separator are hidden.
		if(fixedLayout){
			LinearLayout sepLine = (LinearLayout)rootView.findViewById(R.id.backgroundColorSepLine);
			sepLine.setVisibility(View.GONE);
			
			RelativeLayout backgroundLL = (RelativeLayout)rootView.findViewById(R.id.backgroundColorLL);
			backgroundLL.setVisibility(View.GONE);
		}
	}

	/**
	 * 字号大小按钮
	 */
	public final void setupTextSizeButtons() {
		smallerBtn = (ImageView)rootView.findViewById(R.id.textSizeSmallerBtn);
		smallerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No clamp is applied here; the limits rely on updateTextButtons making the button
				// unclickable once it reaches 0 or 200.
				textSize = textSize - textSizeStep;
				callback.setTextZoom(textSize);
				updateTextButtons();
			}			
		});
		biggerBtn = (ImageView)rootView.findViewById(R.id.textSizeBiggerBtn);
		biggerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textSize = textSize + textSizeStep;
				callback.setTextZoom(textSize);
				updateTextButtons();
			}			
		});

		//固定版面时隐藏分割线和字号设置
		boolean fixedLayout = callback.isFixedLayoutMode();
		if(fixedLayout){
			LinearLayout sepLine = (LinearLayout)rootView.findViewById(R.id.textSizeSepLine);
			sepLine.setVisibility(View.GONE);
			
			RelativeLayout textSizeLL = (RelativeLayout)rootView.findViewById(R.id.textSizeLL);
			textSizeLL.setVisibility(View.GONE);
		}
	}

	public final void setupTransButtons() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons: true for the simplified button, false for the
				// traditional one. The choice is highlighted, passed to the activity, and the
				// popup closes.
				boolean b = (v == simplifiedBtn);
				highlightTransMode(b);
				callback.setSimplified(b);
				dismiss();
			}
		};
		simplifiedBtn = (ImageView)rootView.findViewById(R.id.transSmplified);
		simplifiedBtn.setOnClickListener(listener);
		traditionalBtn = (ImageView)rootView.findViewById(R.id.transTraditional);
		traditionalBtn.setOnClickListener(listener);
		
		//固定版面或不允许时隐藏分割线和简繁转换设置
		boolean fixedLayout = callback.isFixedLayoutMode();
		boolean allow = callback.allowsPageTurn();
		if(fixedLayout||!allow){
			LinearLayout sepLine = (LinearLayout)rootView.findViewById(R.id.transModeSepLine);
			sepLine.setVisibility(View.GONE);
			
			RelativeLayout transLL = (RelativeLayout)rootView.findViewById(R.id.transModeLL);
			transLL.setVisibility(View.GONE);
		}
	}

	public final void updateTextButtons() {
		smallerBtn.setClickable(true);
		biggerBtn.setClickable(true);
		// Both buttons are re-enabled first; then only the button at an exact bound is disabled,
		// e.g. 200 disables the bigger button.
		if (maxTextSize == textSize) {
			biggerBtn.setClickable(false);
		}
		if (minTextSize == textSize) {
			smallerBtn.setClickable(false);
		}
	}

	public void setBgColor(String bgColor) {
		// Only stores the value; setBackground is not called.
		this.bgColor = bgColor;
	}

	public void highlightTransMode(boolean simp) {
		// The selected button gets a grey background and the other becomes transparent.
		simplifiedBtn.setBackgroundColor(simp ? Color.parseColor("#737373") : Color.TRANSPARENT);
		traditionalBtn.setBackgroundColor(simp ? Color.TRANSPARENT : Color.parseColor("#737373"));
	}

	/**
	 * Updates the buttons only; it does not call setTextZoom.
	 */
	public void setTextSize(int size) {
		textSize = size;
		updateTextButtons();
	}
}
