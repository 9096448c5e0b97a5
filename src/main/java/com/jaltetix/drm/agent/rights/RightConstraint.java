/*
 * Plain holder for one rights constraint: an int count, defaulting to 0, plus interval and
 * permission strings, each with a getter and setter.
 */
package com.jaltetix.drm.agent.rights;

public class RightConstraint {
private int count;
private String interval;
private String permission;
public int getCount() {
	return count;
}
public String getInterval() {
	return interval;
}
public String getPermission() {
	return permission;
}
public void setCount(int count) {
	this.count = count;
}
public void setInterval(String interval) {
	this.interval = interval;
}
public void setPermission(String permission) {
	this.permission = permission;
}

}
