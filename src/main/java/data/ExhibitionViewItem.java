/*
 * Plain holder of three public strings: an id, a title and a size.
 */
package data;

public class ExhibitionViewItem
{
    public String id;
    public String title;
    public String size;
}
