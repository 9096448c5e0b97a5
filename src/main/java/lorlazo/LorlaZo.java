/*
 * Test screen for the DAISY web player. onCreate parses a Big5 ncc.html under the path
 * FileUtils.getExternalFilesPath returns, if the file exists, and configures a WebView with
 * JavaScript and DOM storage. Half a second later it loads the bundled player page, pointed at the
 * local server address. The chapter button sends the text field's value to the page's onItemChange
 * function.
 */
package lorlazo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.Nullable;

import app.welderia.FileUtils;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.edu.galverex.viis.ntl_vilib.R;

public class LorlaZo extends Activity {
  public WebView webView;
  public Handler handler;
  public EditText input;

  public final void parseNcc() {
    /* 把 ncc.html 用 jsoup 解開, 讀出章節名稱的部份 */
    String nccFilename = FileUtils.getExternalFilesPath(this) + "Download/braille_to_daisy/ncc.html";
    try {
      Document doc;
      File input_file = new File(nccFilename);
      // A missing file is skipped silently, and read errors are only printed.
      if (input_file.exists()){
        doc = Jsoup.parse(input_file, "big5", "");
        Element body = doc.body();
        Elements links = body.select("a[href]"); // 選取所有連結
                    
        for(Element item_a: links){  // 逐項連結處理....
          String label = item_a.text();
          String linksrc = item_a.parent().id();
        }
        String title = doc.title();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void onChangeChapterClick(View v) {
    // 跳脫輸入中的引號, 避免注入 JavaScript
    String chapter = input.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
    webView.loadUrl("javascript:onItemChange('" + chapter + "');");
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lorlazo);

    
    parseNcc();
    
    webView = (WebView) findViewById(R.id.webView);
    input = (EditText) findViewById(R.id.input);
    WebSettings webSettings = webView.getSettings();
    
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setAllowFileAccess(true);

    WebView.setWebContentsDebuggingEnabled(true);

    handler = new Handler();
    Thread thread = new Thread() {
      @Override
      public void run() {
        super.run();
        // The handler was created on the main thread, so the load runs there even though the
        // posting thread is a background one.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The ncc query names localhost:5001, the address LorlaZoService's server is built on.
            webView.loadUrl("file:///android_asset/lorlazo/daisytest.html?ncc=localhost:5001/braille_to_daisy/ncc.html");
          }
        }, 500);
      }
    };
    thread.start(); // 0.5秒後載入頁面....
  }
}
