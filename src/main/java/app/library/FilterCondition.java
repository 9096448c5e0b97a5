/*
 * Holds one filter read from a Filter element: its attributes and its Option choices.
 */
package app.library;

import java.util.ArrayList;

public class FilterCondition {
    public String name;
    public String text;
    public int selectedIndex;
    public boolean multiple;
    public boolean selectAll;
    public String description;
    public ArrayList<FilterOption> options;
}
