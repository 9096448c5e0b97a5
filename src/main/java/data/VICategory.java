package data;

import java.io.Serializable;

/**
 * category and its total count
 */

public class VICategory implements Serializable
{
    /**
     * total is the count paired with this category; it defaults to 0.
     */
    public String category;
    public int total;
}
