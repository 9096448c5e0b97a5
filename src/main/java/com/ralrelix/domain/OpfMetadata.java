/*
 * Serializable EPUB package metadata: identifier, title, author, manifest, spine and guide item
 * lists, and two property maps. The rendition map drives the layout queries. Each query reads one
 * key and compares it with equals on the constant, so a missing key gives false, null or AUTO
 * rather than an error. Those queries need the rendition map to be set first.
 */
package com.ralrelix.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class OpfMetadata
implements Serializable
{
    /**
     * Fixed so that objects serialized earlier still deserialize after compatible changes to the
     * class.
     */
    public static final long serialVersionUID = 5571601356091096228L;
    public String author;
    public List<String> guideItems;
    public String identifier;
    public List<String> manifestItems;
    /**
     * Stored and returned as given; no query in this class reads it.
     */
    public Map<String, String> metaProperties;
    public String modifiedDate;
    public String navPath;
    public String coverId;
    public Map<String, String> renditionProperties;
    public List<String> spineItems;
    public String title;

    public OpfMetadata()
    {
    }

    public void setNavPath(String s)
    {
        navPath = s;
    }

    /**
     * setManifestItems and setManifestItemsList write the same field, as do the guide and spine
     * pairs, so whichever call runs last wins.
     */
    public void setManifestItems(List<String> list)
    {
        manifestItems = list;
    }

    public void setCoverId(String s)
    {
        coverId = s;
    }

    public void setManifestItemsList(List<String> list)
    {
        manifestItems = list;
    }

    /**
     * Throws NullPointerException if setRenditionProperties has not stored a map, as do the other
     * rendition queries.
     */
    public String getMediaActiveClass()
    {
        return renditionProperties.get("media:active-class");
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getModifiedDate()
    {
        return modifiedDate;
    }

    public boolean isFixedLayout()
    {
        // Only the exact value "pre-paginated" counts as fixed layout; any other value or a
        // missing key gives false.
        return "pre-paginated".equals(renditionProperties.get("rendition:layout"));
    }

    public List<String> getGuideItems()
    {
        return guideItems;
    }

    public List<String> getSpineItems()
    {
        return spineItems;
    }

    public Map<String, String> getMetaProperties()
    {
        return metaProperties;
    }

    public Map<String, String> getRenditionProperties()
    {
        return renditionProperties;
    }

    public String getNavPath()
    {
        return navPath;
    }

    public String getOrientation()
    {
        return renditionProperties.get("rendition:orientation");
    }

    public boolean isRightToLeft()
    {
        // Compares "rtl" exactly, so "RTL" or a missing key gives false.
        return "rtl".equals(renditionProperties.get("page-progression-direction"));
    }

    /**
     * Maps the four known values to their enums; null or any other string, for example "auto",
     * becomes AUTO.
     */
    public Spread getSpread()
    {
        String s = renditionProperties.get("rendition:spread");
        if("landscape".equals(s))
            return Spread.LANDSCAPE;
        if("portrait".equals(s))
            return Spread.PORTRAIT;
        if("both".equals(s))
            return Spread.BOTH;
        if("none".equals(s))
            return Spread.NONE;
        else
            return Spread.AUTO;
    }

    public String getCoverId()
    {
        return coverId;
    }

    public List<String> getManifestItems()
    {
        return manifestItems;
    }

    public void setIdentifier(String s)
    {
        identifier = s;
    }

    public void setTitle(String s)
    {
        title = s;
    }

    public void setAuthor(String s)
    {
        author = s;
    }

    public void setModifiedDate(String s)
    {
        modifiedDate = s;
    }

    public void setGuideItems(List<String> list)
    {
        guideItems = list;
    }

    public void setGuideItemsList(List<String> list)
    {
        guideItems = list;
    }

    public void setSpineItems(List<String> list)
    {
        spineItems = list;
    }

    public void setSpineItemsList(List<String> list)
    {
        spineItems = list;
    }

    public void setMetaProperties(Map<String, String> map)
    {
        metaProperties = map;
    }

    public void setRenditionProperties(Map<String, String> map)
    {
        renditionProperties = map;
    }

    public enum Spread
    {
        NONE,
        LANDSCAPE,
        PORTRAIT,
        BOTH,
        AUTO
    }

}
