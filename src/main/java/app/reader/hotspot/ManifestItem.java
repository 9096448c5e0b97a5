package app.reader.hotspot;

import java.io.Serializable;

/**
 * One manifest entry that a hotspot opens. enabled starts true. When built by the parser, href is
 * prefixed with the JALTETIX base path unless the media type contains x-url.
 */
public class ManifestItem implements Serializable {
    public String text;
    public String href;
    public String name;
    public String itemId;
    public String mediaType;
    public boolean enabled = true;

    /**
     * name and itemId stay null here; the parser sets them afterwards.
     */
    public ManifestItem(String text, String href, String mediaType) {
        this.href   = href;
        this.text   = text;
        this.mediaType = mediaType;
    }

    public ManifestItem(String itemId) {
        this.itemId = itemId;
    }

    public String getHref() {
        return href;
    }

    public String getItemId() {
        return itemId;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getMediaType() {
        return mediaType;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
