/*
 * Serializable list of Section objects in order, with a title.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionGroup implements Serializable {

    public String title;
    public List<Section> sections;

    /**
     * Creates the list on first use, so getSections returns null until a section is added or
     * setSections is called; sections keep the order they were added in, and duplicates are
     * allowed.
     */
    public void addSection(Section section){
        if(sections == null){
            sections = new ArrayList<>();
        }
        sections.add(section);
    }

    public List<Section> getSections() {
        return sections;
    }

    public String getTitle() {
        return title;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
