package app.download;

/**
 * One option of a selection field in an activity registration form: the text shown (also its
 * key, which CatalogData.indexOf matches against a shown label) and the option's value.
 */
public class FieldOption {
    public String key;
    public String value;

    public FieldOption(String text, String value) {
        this.key = text;
        this.value = value;
    }

    public String getLabel() {
        return this.key;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
