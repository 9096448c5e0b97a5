/*
 * Holds a named, coded date window with start and end dates and an enabled flag; unlike the other
 * model classes it does not implement Serializable.
 */
package app.model2;

import java.util.Date;

public class Schedule {
    public String name;
    public String code;
    /**
     * The setters keep the Date objects passed in, so later changes to those instances show
     * through here; no check keeps startDate before endDate.
     */
    public Date startDate;
    public Date endDate;
    /**
     * Boxed Boolean, so getEnabled may return null, and unboxing that in a condition throws
     * NullPointerException.
     */
    public Boolean enabled;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
