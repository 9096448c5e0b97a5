/*
 * Plain holder for one filter choice: display text, query value and checked flag.
 */
package app.library;

public class FilterOption {
    public String text;
    public String value;
    public boolean checked;
}
