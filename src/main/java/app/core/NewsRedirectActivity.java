/*
 * Relays a news notification to HomeActivity: it reads the "news" extra, passes it on as NEWS_ID
 * and closes itself.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tw.edu.galverex.viis.ntl_vilib.HomeActivity;

public class NewsRedirectActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        String newsId = null;
        if (getIntent().getExtras() != null) {
            newsId = (String) getIntent().getExtras().get( "news");
        }
      Intent i = new Intent(this, HomeActivity.class);
      i.putExtra("NEWS_ID", newsId);
      // CLEAR_TOP with SINGLE_TOP closes the activities above an existing HomeActivity and hands
      // it this intent instead of stacking a new one.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
      finish();
    }
}
