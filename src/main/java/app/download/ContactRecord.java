/*
 * Holds three strings, a label, a summary and a reference, as public fields with plain getters and
 * setters that neither check nor derive values.
 */
package app.download;

public class ContactRecord {
    public String label;
    public String summary;
    public String reference;

    public String getSummary() {
        return summary;
    }

    public String getLabel() {
        return label;
    }

    public String getReference() {
        return reference;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
