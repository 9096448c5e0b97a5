/*
 * Empty AppCompatActivity subclass that adds no behavior of its own.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;

@Deprecated
public class PlaceholderActivity extends AppCompatActivity {}
