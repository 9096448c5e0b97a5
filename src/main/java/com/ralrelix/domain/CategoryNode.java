/*
 * A node in a category tree with a name, URL, id and depth level. It holds a list of child nodes
 * of the same type, so the tree can nest to any depth, and it is Serializable with a fixed
 * serialVersionUID.
 */
package com.ralrelix.domain;

import java.io.Serializable;
import java.util.List;

public class CategoryNode implements Serializable {
	public static final long serialVersionUID = 574193364574535208L;
	public String name;
	public String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int level;
	public String id;
	public List<CategoryNode> children;
	public String getName() {
		return name;
	}
	public int getLevel() {
		return level;
	}
	public String getId() {
		return id;
	}
	public List<CategoryNode> getChildren() {
		return children;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setChildren(List<CategoryNode> children) {
		this.children = children;
	}
}
