/*
 * Models one node of a category tree that can hold child categories, with a flag recording whether
 * the node is expanded. addChild creates the child list lazily and does no duplicate check.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

public class Category {
    public String id;
    public String name;
    public String code;
    public List<Category> children;
    public boolean expanded;

    public void addChild(Category category) {
        // children stays null until the first addChild or setChildren, so getChildren on a leaf
        // returns null rather than an empty list.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(category);
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<Category> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Concatenating children calls the list's toString, which prints each child through this
        // same method, so the whole subtree appears nested; a leaf shows sub=null.
        return "id=" + id + ", name=" + name + ", sub=" + children;
    }
}
