/*
 * Activity base that adds no behavior to AppCompatActivity; onCreate only forwards to the
 * superclass.
 */
package app.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

@Deprecated
public class CompatBaseActivity extends AppCompatActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
