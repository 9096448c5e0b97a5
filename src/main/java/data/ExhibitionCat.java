/*
 * Serializable tree of public fields: a category name over a list of exhibitions, each with id,
 * note, name and sub-entries carrying a label, an order number and an id string.
 */
package data;

import java.io.Serializable;
import java.util.List;

public class ExhibitionCat implements Serializable
{
    public String exhibitioncat;

    public List<Exhibition> exhibition;

    public class Exhibition implements Serializable
    {
        public int id;
        public String note;
        public String name;
        public List<ExhibitionSub> exhibitionsub;
    }

    public class ExhibitionSub implements Serializable
    {
        public String label;
        public int orderseq;
        public String subexhibitionid;
    }
}
