/*
 * Joins five strings in order; a null argument appears as the text "null".
 */
package app.core;

public final class StringConcatenator {
  public static String concatenate(String s1, String s2, String s3, String s4, String s5) {
    return s1 + s2 + s3 + s4 + s5;
  }
}
