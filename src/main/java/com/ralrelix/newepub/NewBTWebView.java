/*
 * Shows one spine item of a book in a WebView and splits it into screen-sized pages. The activity
 * calls initialize and setScreenMetrics, then setPageObject. That loads the item's HTML, injects
 * the bundled CSS and scripts, and hands the markup to the WebView. After loading, a chain of
 * JavaScript calls made through loadUrl takes over: the page's answers come back through the
 * WebViewCallback methods, which set the writing mode, lay out the page, count pages and scroll to
 * the requested page. Work that touches the WebView is posted to the UI thread, so loading and
 * relayout can run on background threads.
 */
package com.ralrelix.newepub;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import codec.ByteTransform;
import app.welderia.FileUtils;
import jsbridge.JsBridge;
import jsbridge.WebViewCallback;
import app.pagecache.PageCache;

import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.Asset;
import com.ralrelix.epub.domain.EpubMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBTWebView extends WebView implements WebViewCallback,
		View.OnTouchListener {

	/**
	 * Screen density factor used to turn physical pixels into logical (CSS) pixels and back;
	 * setScreenMetrics sets it.
	 */
	public float density;
	/**
	 * Screen width in logical pixels, e.g. 1080 px at density 3 gives 360; it is also the width of
	 * one horizontal page.
	 */
	public int logicalWidth;
	public int logicalHeight;
	/**
	 * Screen height as first given; onWritingMode derives the working height from it so the 0.9
	 * reduction is never applied twice.
	 */
	public int savedScreenHeight;
	public int currentPage;
	public int pageCount;
	public boolean roundScale;
	/**
	 * Fit scale for fixed-layout pages, set by applyViewportMeta; loadSpineItem resets it to 1 for
	 * each item.
	 */
	public double film_zf;
	public double docHeight;
	public double docWidth;
	public double screenWidth;
	public double screenHeight;
	public float pixelScale;
	/**
	 * Last reported highlight position; setupHighlights sends it to the page and onHighlightInfo
	 * updates it.
	 */
	public int lastOffset;
	public int lastLength;
	public int lastPassed;
	public int spineIndex;

	public NewEpubActivity activity;
	public Context context;
	public JsBridge jsBridge;
	public boolean fixedLayout;
	public boolean verticalWriting;
	public final String rangyCoreScript = "rangy-core.js";
	public final String rangySerializerScript = "rangy-serializer.js";
	public final String jqueryScript = "jquery.js";
	public final String selectionScript = "android.selection.js";
	public final String multicolumnScript = "multicolumn.js";
	public final String baseCssFile = "base.css";
	public final String mediaOverlayScript = "epub_media_overlay.js";
	public final String epubAdditionScript = "epub-addition.js";
	public final String additionScript = "addition.js";
	public final String mainScript = "main.js";
	public PagePosition pageObject;
	public boolean hasCover = false;
	public List<EpubMedia> mediaDataList;
	public String activeClass;
	public String fileBaseUrl;
	public PaginationListener paginationListener;
	public String mediaOverlayId;
	public Asset asset;
	public AbstractDRMHelper drmHelper;
	public String serialId;
	public String coverHref;
	/**
	 * Cache of the injected style and script markup, built on the first call to getJsCode and
	 * reused for every later spine item.
	 */
	public StringBuffer jsBuffer;

	public NewBTWebView(Context context) {
		super(context);
	}

	public NewBTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewBTWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reads width and height from the page's viewport meta tag and, when both are positive, fits
	 * the page to the screen. It sets film_zf to the smaller of the two axis ratios, rounded to
	 * two decimals. For example, a 600x800 page on a 1080x1600 screen gives ratios 1.8 and 2.0, so
	 * the scale is 1.8, the initial scale is 180 and the view becomes 1080x1440. It returns the
	 * HTML with the meta content rewritten to just those two numbers.
	 */
	public final String applyViewportMeta(String response) {
		String metaValue = "";
		Pattern pattern = Pattern
                .compile("meta.*\"viewport\".*?/.*?>");
		Matcher matcher = pattern.matcher(response);

		// Finding a viewport meta tag marks the layout fixed, even before any size is parsed from
		// it.
		if (matcher.find()) {
			 // get The Whole meta_viewport's value
			metaValue = matcher.group(0);
			this.fixedLayout = true;
		}

		if (metaValue.length() > 0) {
			// Takes the first run of digits after "height"; a value that fails to parse leaves
			// docHeight as it was.
			Pattern h_pattern = Pattern.compile("height.\\S*.\\d+");
			Matcher h_matcher = h_pattern.matcher(metaValue);
			if (h_matcher.find()) {
				String h = h_matcher.group(0);

				Pattern height_pattern = Pattern.compile("\\d+");
				Matcher n_matcher = height_pattern.matcher(h);

				if (n_matcher.find()) {
					String heightValue = n_matcher.group(0);
					try {
						this.docHeight = Double.parseDouble(heightValue);
					} catch (Exception e) {
                    }

				}
			}

			Pattern w_pattern = Pattern.compile("width.\\S*.\\d+");
			Matcher w_matcher = w_pattern.matcher(metaValue);

			if (w_matcher.find()) {
				String width = w_matcher.group(0);

				Pattern width_pattern = Pattern.compile("\\d+");
				Matcher numberMatcher = width_pattern.matcher(width);

				if (numberMatcher.find()) {
					String widthValue = numberMatcher.group(0);
					try {
						this.docWidth = Double.parseDouble(widthValue);
					} catch (Exception e) {
                    }

				}
			}

		}

		// Both sizes must be positive. loadSpineItem zeroes them before each call, so a page
		// without a usable viewport keeps reflowing text.
		if (this.docHeight > 0 && this.docWidth > 0) {
			this.fixedLayout = true;

			activity.runOnUiThread(new Runnable() {

				public void run() {
					NewBTWebView.this.getSettings().setLoadWithOverviewMode(
							true);
					NewBTWebView.this.getSettings().setUseWideViewPort(true);
				}
			});

			double h_k = this.screenHeight / this.docHeight;
			double w_k = this.screenWidth / this.docWidth;

			this.film_zf = h_k < w_k ? h_k : w_k;

			// With roundScale, the value rounds up to two decimals (1.401 becomes 1.41); otherwise
			// it rounds half-up (1.401 becomes 1.40).
			if (this.roundScale)
				this.film_zf = new BigDecimal(this.film_zf).setScale(2, BigDecimal.ROUND_CEILING)
						.doubleValue();
			else {
				this.film_zf = new BigDecimal(this.film_zf).setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
			}

			activity.runOnUiThread(new Runnable() {

				public void run() {
					// setInitialScale takes a percentage, so a scale of 1.41 becomes 141.
					NewBTWebView.this.setInitialScale((int) (NewBTWebView
							.this.film_zf * 100.0D));
					ViewGroup.LayoutParams lp = NewBTWebView.this
							.getLayoutParams();

					lp.width = (int) (NewBTWebView.this.docWidth * NewBTWebView.this.film_zf);
					lp.height = (int) (NewBTWebView.this.docHeight * NewBTWebView.this.film_zf);

					NewBTWebView.this.setLayoutParams(lp);
				}
			});
            // Only the content attribute inside the matched tag changes; the replace on the whole
            // response swaps exactly that tag text.
            String newVP = metaValue.replaceAll("content=\"(.*?)\"", "content=\"height=" + this.docHeight + ",width="+this.docWidth+"\"");
            response = response.replace(metaValue, newVP);
		}

		return response;
	}

	/**
	 * Receives the document extent from the page and recomputes the page count before
	 * repositioning. The first two values are the ones passed to computePageCount.
	 */
	@Override
	public void onDocumentSize(final float xStart, float xEnd,
			float yStart, float yEnd) {
		this.pageCount = computePageCount(xStart, xEnd);

		updatePagination();
	}

	/**
	 * In horizontal mode, pages are the document width divided by one logical page width and
	 * rounded up, e.g. 3240 / 360 = 9. In vertical mode the second argument is divided by the
	 * logical height instead. The result is forced to 1 for a zero count, a fixed layout, or the
	 * first spine item when a cover exists.
	 */
	public int computePageCount(float x, float y) {
		double ceil;
		if (isVerticalWriting())
            ceil = Math.ceil(y * 1.0D / this.logicalHeight);
        else
            ceil = Math.ceil(x * 1.0D / this.logicalWidth);
		int count = (int) ceil;
		// 固定版式或封面页只算一页
		return count == 0 || this.fixedLayout || this.spineIndex == 0 && this.hasCover ? 1 : count;
	}

	/**
	 * Parses the media elements reported by the page into mediaDataList. It then turns each
	 * element's rect string into screen rectangles by scaling each edge by density and pixelScale.
	 */
	@Override
	public void onMediaElement(String text) {
        try {
		    JsonFactory factory = new JsonFactory();
		    ObjectMapper objMapper = new ObjectMapper(factory);
            objMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
	  				false);
		    factory.setCodec(objMapper);
		    JsonParser jp = factory.createJsonParser(text);

		        JsonToken current = jp.nextToken();
		        // Skips tokens until the array of media objects starts; unknown properties on
		        // EpubMedia are ignored by the mapper configuration.
		        while(current != JsonToken.END_OBJECT){
                    if (current == JsonToken.START_ARRAY) {
                        mediaDataList = objMapper.readValue(jp, objMapper.getTypeFactory().
                                    constructCollectionType(List.class, EpubMedia.class));
                        break;
                    }
                    current = jp.nextToken();
                }

            for (EpubMedia media : mediaDataList) {
                // A rect string can hold several JSON rectangles separated by semicolons; each
                // becomes its own paint rect. For example, left 10 at density 3 and pixelScale 1
                // gives 30.
                String[] rectStr = media.getRect().split(";");
                for (String perRect : rectStr){
                    JSONObject json = new JSONObject(perRect);
                    int left = (int) (json.getInt("left") * this.density * this.pixelScale);
                    int right = (int) (json.getInt("right") * this.density * this.pixelScale);
                    int top = (int) (json.getInt("top") * this.density * this.pixelScale);
                    int bottom = (int) (json.getInt("bottom") * this.density * this.pixelScale);
                    media.addPaintRect(new Rect(left, top, right, bottom));
                }
            }

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the page's report of the current highlight position on the UI thread. A jump of ten
	 * or more in lastPassed since the stored value resets the highlights. Otherwise it works out
	 * which page holds the highlight and scrolls there if it differs from the current page.
	 */
	@Override
	public void onHighlightInfo(final String infoText) {

		activity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					JSONObject json = new JSONObject(infoText);
					int lastPassed = Integer.valueOf(json
							.getString("lastPassed"));
					int lastOffset = Integer.valueOf(json
							.getString("lastOffset"));
					int lastLength = Integer.valueOf(json
							.getString("lastLength"));
					double left = Double.valueOf(json.getString("left"))
							.doubleValue();
					double top = Double.valueOf(json.getString("top"))
							.doubleValue();
					double width = Double.valueOf(json.getString("width"))
							.doubleValue();
					double height = Double.valueOf(json.getString("height"))
							.doubleValue();

					if (Math.abs(lastPassed
							- NewBTWebView.this.lastPassed) >= 10) {
						NewBTWebView.this.setupHighlights(true);
					} else if (NewBTWebView.this.verticalWriting) {
						// Vertical text pages along the y axis, so the page index comes from top;
						// a top exactly equal to one page height is ignored.
						if (top != NewBTWebView.this.logicalHeight) {
							int index = (int) Math.floor(top / NewBTWebView.this.logicalHeight);
							if (index != NewBTWebView.this.currentPage) {
								NewBTWebView.this.scrollToPage(index);
								NewBTWebView.this.currentPage = index;
							}
						}
					} else {
						// Horizontal page index is the left edge in logical pixels divided by the
						// page width, e.g. left 1100 with width 360 gives page 3.
						int index = (int) Math.floor(left / NewBTWebView.this.logicalWidth);
						if (index != NewBTWebView.this.currentPage) {
							NewBTWebView.this.scrollToPage(index);
							NewBTWebView.this.currentPage = index;
						}
					}
					// The new position is stored after the comparison above, because that
					// comparison needs the previous value.
					NewBTWebView.this.lastPassed = lastPassed;
					NewBTWebView.this.lastOffset = lastOffset;
					NewBTWebView.this.lastLength = lastLength;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Switches between horizontal and vertical text. Horizontal mode uses 90% of the saved height,
	 * e.g. 1920 becomes 1728 and 576 logical pixels at density 3. Vertical mode uses the full
	 * height. It informs the activity and then lays the page out again.
	 */
	@Override
	public void onWritingMode(boolean verticalWriting) {
		this.verticalWriting = verticalWriting;
		if (!verticalWriting) {
			setScreenHeight((int) Math.ceil(this.savedScreenHeight * 0.9D));
		} else {
			setScreenHeight(savedScreenHeight);
		}
		activity.setReturnWritingMode(verticalWriting);

		refreshPageLayout();
	}

    @Override
    public void tsjiJSError(String message)
    {
    }

    /**
     * Builds the markup injected before the page's body. base.css comes first, then five scripts,
     * ending with main.js. The multicolumn, media overlay, epub-addition and addition scripts are
     * passed through ByteTransform; base.css and main.js are copied as stored.
     */
    private String getJsCode() {
        // 注入JS代码
        // 添加样式
        if(this.jsBuffer != null)
            return this.jsBuffer.toString();
        this.jsBuffer = new StringBuffer();

        this.appendAsset("<style type=\"text/css\">\n",
                "\n</style>", this.baseCssFile, false);

        this.appendAsset("<script>\n", "\n</script>",
				multicolumnScript, true);

        this.appendAsset("<script>\n", "\n</script>",
				mediaOverlayScript, true);

        this.appendAsset("<script>\n", "\n</script>",
				epubAdditionScript, true);

        this.appendAsset("<script>\n", "\n</script>",
				additionScript, true);

        this.appendAsset("<script>\n", "\n</script>",
				mainScript, false);

        return this.jsBuffer.toString();

    }

	/**
	 * Appends one asset file from the APK's assets, wrapped in the given prefix and suffix, to
	 * jsBuffer. When the flag is set, the file's bytes go through ByteTransform.transform first.
	 * Read errors are printed and the stream is closed afterwards in either case.
	 */
	public final void appendAsset(String pre, String suf, String f,
                             boolean b) {
		InputStream is = null;
		try {
			jsBuffer.append(pre);
			is = getResources().getAssets().open(f);
			String temp = "";
			StringBuilder build = new StringBuilder();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int num_byte = 10000;
            // Reads in chunks of 10000 bytes until the stream reports nothing available or returns
            // end of stream.
            while (is.available() > 0) {
                byte[] buf = new byte[num_byte];
                int num = is.read(buf);
                if (num == -1) {
                    break;
                }
                bytes.write(buf, 0, num);
            }

			String script = new String(bytes.toByteArray());
			if (b) {
				String _script = new String(ByteTransform.transform(script.getBytes()));
				jsBuffer.append(_script);
			} else {
				jsBuffer.append(script);
			}
			jsBuffer.append(suf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

    public void setDensityDpi(float density)
    {
      this.density = density;
    }

	public List<EpubMedia> getMediaDataList() {
		return mediaDataList;
	}

	public PagePosition getPageObject() {
		return this.pageObject;
	}

	public boolean isVerticalWriting() {
		return this.verticalWriting;
	}

	/**
	 * Runs HL.highlight in the page with the given text placed inside single quotes.
	 */
	public void highlightText(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				NewBTWebView.this.loadUrl("javascript:HL.highlight('" + text
						+ "');");
			}
		});
	}

	/**
	 * Sends the stored highlight position to the page's HL.setup as a JSON string of string
	 * values, the form onHighlightInfo reads back. When reset is true, an empty object is sent
	 * instead.
	 */
	public void setupHighlights(final boolean reset) {
		JSONObject json = new JSONObject();
		try {
			json.put("lastPassed", String.valueOf(this.lastPassed));
			json.put("lastOffset", String.valueOf(this.lastOffset));
			json.put("lastLength", String.valueOf(this.lastLength));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String info = json.toString();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (reset) {
					NewBTWebView.this.loadUrl("javascript:HL.setup('" + "{}"
							+ "');");
				} else {
					NewBTWebView.this.loadUrl("javascript:HL.setup('" + info
							+ "');");
				}
			}
		});
	}

	/**
	 * Divides by densityDpi / 160, so on a 480 dpi display a value of 3.0 becomes 1.0.
	 * updatePagination uses it to derive pixelScale from the WebView zoom.
	 */
	public float pxToDp(float px, Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		return px / (dm.densityDpi / 160f);
	}
	
	/**
	 * Must run before any spine item loads. It stores the activity, asset and DRM helper used by
	 * loadSpineItem, enables JavaScript and registers the JsBridge under its own interface name.
	 */
	public void initialize(NewEpubActivity activity, Asset asset, String baseUrl, AbstractDRMHelper drmHelper) {
		this.activity = activity;
        this.context = activity;
        this.asset = asset;
        this.serialId = asset.getSerialId();
        this.fileBaseUrl = baseUrl;
        this.drmHelper = drmHelper;
        // hasCover depends only on this value being non-null; it later makes spine item 0 a single
        // centred page.
        this.coverHref = asset.getOpf().getModifiedDate();
        if(coverHref != null){
            this.hasCover = true;
        }
        this.fixedLayout = activity.isFixedLayout();
        this.setOnTouchListener(this);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        // 初始化Jsbridge
        jsBridge = new JsBridge(activity, this);
        this.addJavascriptInterface(jsBridge,jsBridge.getInterfaceName());
	}
	
	/**
	 * Consumes move events so dragging never scrolls the content; page changes happen only through
	 * scrollToPage. All other events pass on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		return false;
	}
	
    /**
     * Repeats a scroll after layout settles: it redraws after 100 ms and scrolls again after 300
     * ms. A non-zero left wins over top, and when both are zero nothing is scrolled. The Handler
     * is tied to the calling thread's looper.
     */
    public void scrollAfterLayout(final int left, final int top)
    {
        Handler h = new Handler();

        h.postDelayed(new Runnable()
        {
          public void run()
          {
        	NewBTWebView.this.invalidate();
          }
        }
        , 100L);
        h.postDelayed(new Runnable()
        {
          public void run()
          {
            if (left != 0)
              NewBTWebView.this.scrollTo(left, 0);
            else if (top != 0)
              NewBTWebView.this.scrollTo(0, top);
          }
        }
        , 300L);
    }
	
    /**
     * Loads one spine item. It reads the HTML, or wraps full text in minimal HTML for non-EPUB
     * assets, resets fixed-layout state and applies the viewport fit. It then injects the styles
     * and scripts before the body and loads the result with a base URL so relative links resolve.
     * After the page finishes, it asks the page for its writing mode, which starts the layout
     * chain.
     */
    public void loadSpineItem(int spineIndex)
    {
        this.spineIndex = spineIndex;
        if (spineIndex < 0)
        {
          return;
        }

        if (this.pageObject != null) {
            this.currentPage = this.pageObject.getPageIndex();
        }
        String relativePath = this.asset.getOpf().getGuideItems().get(spineIndex);
        try {
            relativePath = URLDecoder.decode(relativePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.toString();
        }
        String head = "";
        int headEnd = 0;
        String html_p = "";
        // Base directory of the item inside the package, e.g. "Text/ch1.xhtml" gives "Text/".
        if (relativePath.lastIndexOf("/") > -1)
          html_p = relativePath.substring(0, 
            relativePath.lastIndexOf("/") + 1);
        String pageText = null;
        String base_url;
        if(this.activity.isEpub) {
            try {
                String contentPath = this.activity.getOpfRoot() + relativePath;
                byte[] content = this.drmHelper.convertFile(PageCache.tag, contentPath).getData();
                pageText = new String(content);
                // The user id inside the root path is URL-encoded so the file URL stays valid when
                // the id holds reserved characters.
                String witeBaseUrl = "file://" + this.activity.getOpfRoot().replace(this.asset.getUserId(), URLEncoder.encode(this.asset.getUserId()));
                base_url = witeBaseUrl + html_p;
            } catch (Exception e) {
                e.printStackTrace();
                base_url = null;
            }

            // If the converted content is empty or holds no "html" text, the raw file is read from
            // disk with a base URL built from fileBaseUrl.
            if(TextUtils.isEmpty(pageText) || !pageText.contains("html")){
                File pageFile = new File(this.activity.getOpfRoot() + relativePath);
                pageText = new String(FileUtils.readBytes(pageFile));
                base_url = "file://"
                        + this.fileBaseUrl + html_p;
            }
        } else {
            final String spineHref = this.asset.getOpf().getGuideItems().get(spineIndex);
            // Non-EPUB items map to a text file with the same stem under "fulltext/", e.g.
            // "p1.xhtml" becomes "fulltext/p1.txt".
            String fullTextHref = spineHref.substring(0, spineHref.lastIndexOf(".")) + ".txt";
            File fullTextFile = new File(this.activity.getOpfRoot() + "fulltext/" + fullTextHref);
            if (fullTextFile.exists()) {
                byte[] pageByte;
                try {
                    final String key = PageCache.tag;
                    pageByte = this.drmHelper.convertFile(key, fullTextFile.getAbsolutePath()).getData();
                } catch (Exception e) {
                    e.printStackTrace();
                    pageByte = null;
                }
                if (pageByte != null) {
                    pageText = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + new String(pageByte) + "</body></html>";
                    base_url = "file:///android_asset/sample_pdf_base_url.xhtml";
                } else {
                    base_url = null;
                }
            } else {
                base_url = null;
            }
            if (pageText == null)
                return;
        }
        // Clearing these before applyViewportMeta means a size or fixed layout from the previous
        // item cannot carry over to this one.
        this.docWidth = 0.0D;
        this.docHeight = 0.0D;

        this.fixedLayout = false;

        this.activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            NewBTWebView.this.setInitialScale(0);
          }
        });
        this.film_zf = 1.0D;
        this.fixedLayout = false;
        // 计算是否为横固兼容模式
        pageText = applyViewportMeta(pageText);
        pageText = pageText.replace("<title/>", "<title></title>");
        // Removes every aside element, including ones that span lines.
        pageText = pageText.replaceAll("<aside.*?>(.|\\n)*?</aside>", "");
        final boolean hasVideo = pageText.contains("<video");

        int headStart = -1;
        // When the page has a closing html tag, anything after it is dropped, and head holds
        // everything before the closing head tag. If no closing head tag is found, head is empty
        // and headEnd is 0.
        if(pageText.contains("</html>")){
            if(pageText.contains("class=\"vrtl\"")){
                // 强制横排
                pageText = pageText.replace("class=\"vrtl\"", "class=\"hrtl\"");
            }
            pageText = pageText.substring(0, pageText.indexOf("</html>") + 7);
            headEnd = pageText.indexOf("</head>");
            if (headEnd == -1)
                headEnd = pageText.indexOf("</HEAD>");
            if (headEnd == -1)
                headEnd = 0;
            head = pageText.substring(0, headEnd);
        }
        if (pageText.contains("<head>"))
          headStart = pageText.indexOf("<head>");
        else if (pageText.contains("<HEAD>"))
          headStart = pageText.indexOf("<HEAD>");
        else {
          Matcher headMatcher = Pattern.compile("<head[\\s>]", Pattern.CASE_INSENSITIVE).matcher(pageText);
          if (headMatcher.find())
            headStart = headMatcher.start();
        }
        int bodyEnd = pageText.indexOf("</body>");
        if (bodyEnd == -1)
            bodyEnd = pageText.length();
        final StringBuffer builder = new StringBuffer();
        // The output is filled only when an opening head tag was found; otherwise an empty
        // document is loaded.
        if (headStart > -1)
        {
            // 在</head>之前注入样式和脚本
            builder.append(head);
            builder.append(getJsCode());
            builder.append(pageText.substring(headEnd, bodyEnd));
            // Adds a hidden marker element just before the closing body tag, after the page's own
            // content.
            builder.append("<jaltetix id=\"surplus_\" style='opacity:0.0;'>12</jaltetix>");
            builder.append(pageText.substring(bodyEnd));
        }
        final String finalBase_url = base_url;
        this.activity.runOnUiThread(new Runnable()
        {
            public void run() {
                // Video pages get hardware layers. Other pages switch to software layers only once
                // a page position has been set.
                if(hasVideo) {
                    // 加载视频
                    NewBTWebView.this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    if (NewBTWebView.this.pageObject != null)
                        NewBTWebView.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                NewBTWebView.this.loadDataWithBaseURL(finalBase_url, builder.toString(), "text/html", "utf-8", null);


                // The client is installed after loading starts, so its callback reacts only when
                // the finished URL is the base URL or about:blank.
                NewBTWebView.this.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, finalBase_url);
                        if ((!finalBase_url.equals(url)) && (!url.equals("about:blank")))
                        {
                            return;
                        }
                        NewBTWebView.this.loadUrl("javascript:requestWritingMode();");
                        return;
                    }
                });
            }
          });
    }
    
    /**
     * Re-applies layout styles on a background thread. It removes hyperlinks and, unless the
     * layout is fixed, centres the cover or sets image and page-size rules, then applies the
     * colour and highlight styles. After a 250 ms pause it asks the page for its document size,
     * which leads to onDocumentSize and pagination.
     */
    public void refreshPageLayout()
    {
      new Thread()
      {
        public void run()
        {
          NewBTWebView.this.activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              NewBTWebView.this.loadUrl("javascript:removeHyperLink();");
            }
          });
          if (!NewBTWebView.this.fixedLayout)
            NewBTWebView.this.activity.runOnUiThread(new Runnable()
            {
              public void run()
              {
            	  
                if (NewBTWebView.this.hasCover && NewBTWebView.this.spineIndex == 0)
                {
                  NewBTWebView.this.loadUrl("javascript:setCoverCenter()");
                  NewBTWebView.this.loadUrl("javascript:addCSSRule('img', 'max-width: 100vw;max-height: 100vh;object-fit: contain;')");
                }
                else
                {
                  // Images are limited to the page size minus 40, e.g. a 360x640 page gives 320
                  // and 600.
                  NewBTWebView.this.loadUrl("javascript:addImgRule('" + (NewBTWebView.this.logicalWidth - 40) + "', '" + (NewBTWebView.this.logicalHeight - 40) + "');");
                  NewBTWebView.this.loadUrl("javascript:addHtmlRule('" + NewBTWebView.this.logicalWidth + "', '0', '" + NewBTWebView.this.logicalHeight + "', '0', '0', '0', '0');");
                }
                NewBTWebView.this.applyColorMode();

                NewBTWebView.this.applyHighlightStyle();
              }
              
            });
          NewBTWebView.this.sleepMillis(250L);
          NewBTWebView.this.activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              NewBTWebView.this.loadUrl("javascript:getDocumentWidthHeight();");
            }
          });
        }
      }
      .start();
    }

    /**
     * Scrolls to the page stored in pageObject and notifies the listener; pageObject must already
     * be set. If the activity's media overlay map has an entry for the current spine item, it
     * clears mediaDataList and asks the page for its media elements.
     */
    public final void updatePagination()
    {
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          // pixelScale is the WebView zoom divided by the display's density factor; onMediaElement
          // uses it to scale rects.
          NewBTWebView.this.pixelScale = NewBTWebView.this.pxToDp(NewBTWebView.this.getScale(), NewBTWebView.this.context);
          NewBTWebView.this.scrollToPage(NewBTWebView.this.pageObject.getPageIndex());
        }
      });
      this.pageObject.getPageIndex();
      if (this.paginationListener != null)
        this.paginationListener.onPageChanged();
      if (this.activity.getMediaOverlay() != null) {
        String str = this.activity.getMediaOverlay().get(this.asset.getOpf().getSpineItems().get(this.spineIndex));
        this.mediaDataList = null;
        if (str != null)
        {
          this.activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              NewBTWebView.this.loadUrl("javascript:getMediaElement();");
            }
          });
        }
      }
    }
    
    /**
     * Scroll offsets are in physical pixels: page width in logical pixels times density times
     * page. For example, 360 * 3 * 2 = 2160 for page 2. It scrolls at once and again after layout.
     */
    public void scrollToPage(int page)
    {
      if (!this.verticalWriting)
      {
        int horizontalScrollWidth = (int)(this.logicalWidth * this.density * page);
        scrollHorizontal(horizontalScrollWidth);
        scrollAfterLayout(horizontalScrollWidth, 0);
      }
      else
      {
        int verticalScrollHeight = (int)(this.logicalHeight * this.density * page);
        scrollVertical(verticalScrollHeight);
        scrollAfterLayout(0, verticalScrollHeight);
      }
    }

    public final void scrollHorizontal(int dX)
    {
        scrollTo(dX, 0);
    }

    public final void scrollVertical(int dY)
    {
        scrollTo(0, dY);
    }
    
    public void resetLastPosition()
    {
      this.lastPassed = 0;
      this.lastOffset = 0;

      this.lastLength = 0;
    }

    public void setActiveClass(String name)
    {
      this.activeClass = name;
    }

    public void setOnPagenationListener(PaginationListener listener)
    {
      this.paginationListener = listener;
    }

    /**
     * Reloads the spine item on a new thread only when the spine changes or no position was set
     * before. Within the same item, it updates the position and repaginates directly.
     */
    public void setPageObject(final PagePosition pos)
    {
      if ((this.pageObject == null) || (this.pageObject.getSpineIndex() != pos.getSpineIndex()))
      {
        this.pageObject = pos;

        new Thread()
        {
          public void run()
          {
        	  
            NewBTWebView.this.loadSpineItem(pos.getSpineIndex());
          }
        }
        .start();
      } else {
        this.pageObject = pos;
        this.spineIndex = pos.getSpineIndex();
        this.currentPage = pos.getPageIndex();
        updatePagination();
      }
    }

    /**
     * Stores the height in pixels and its logical equivalent, so density must be set first, as
     * setScreenMetrics does.
     */
    public void setScreenHeight(int h)
    {
      this.screenHeight = h;
      this.logicalHeight = ((int)(h / this.density));
    }

    public void setScreenWidth(int w)
    {
      this.screenWidth = w;
      this.logicalWidth = ((int)(w / this.density));
    }
    /**
     * Saves the original height for onWritingMode, then sets density before both sizes because
     * they divide by it.
     */
    public void setScreenMetrics(int height, int width, float density)
    {
      this.savedScreenHeight = height;
      setDensityDpi(density);
      setScreenHeight(height);
      setScreenWidth(width);
    }
    public void clearMediaOverlayHighlight()
    {
      if (this.mediaOverlayId != null)
        this.activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            NewBTWebView.this.loadUrl("javascript:mediaOverlayRemoveHighLight('" + NewBTWebView.this.mediaOverlayId + "', '" + NewBTWebView.this.activeClass + "');");
          }
        });
      super.invalidate();
    }

    /**
     * Passes both the previous and the new overlay id to the page so it can move the active class,
     * then remembers the new id. The class defaults to "my-media-overlay-active" when none was
     * set.
     */
    public void highlightMediaOverlay(final String id)
    {
      if (this.activeClass == null)
        this.activeClass = "my-media-overlay-active";
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          NewBTWebView.this.loadUrl("javascript:mediaOverlayHighLight('" + NewBTWebView.this.mediaOverlayId + "', '" + id + "', '" + NewBTWebView.this.activeClass + "');");
        }
      });
      this.mediaOverlayId = id;
    }

    /**
     * Calls loadUrl directly, so callers must already be on the UI thread, as refreshPageLayout's
     * runnable is.
     */
    public void applyColorMode()
    {
      NewSettingDrawerLayout.ColorMode mode = this.activity.getColorMode();
      this.loadUrl("javascript:addCSSRule('body', 'background-color :" + mode.getHexColor() + "');");
      this.loadUrl("javascript:addCSSTextColorRule('" + mode.getTextColor() + "');");
    }

    /**
     * Reads the highlightColor preference from "status": 1 makes mark elements transparent, and 0
     * or any other value makes them yellow.
     */
    public final void applyHighlightStyle()
    {
      final int highlightColor = this.activity.getSharedPreferences("status", Context.MODE_PRIVATE).getInt("highlightColor", 0);
      this.activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          String cssString = "javascript:addCSSRule('mark', 'padding: 0; background-color:yellow;')";
          switch (highlightColor)
          {
            case 0:
              cssString = "javascript:addCSSRule('mark', 'padding: 0; background-color:yellow;')";
              break;
            case 1:
              cssString = "javascript:addCSSRule('mark', 'padding: 0; background-color:transparent;')";
          }
          NewBTWebView.this.loadUrl(cssString);
        }
      });
    }

    public void sleepMillis(long ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    public interface PaginationListener {
        void onPageChanged();
    }
}
