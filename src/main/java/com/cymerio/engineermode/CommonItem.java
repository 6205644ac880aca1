/*
 * Plain data holder for one CommonAdapter row: a key string, a string resource id for the label,
 * an optional summary, and flags for clickability, hiding, showing a checkbox and its checked
 * state. The fields are public and the adapter reads them directly; the getters and setters work
 * on the same fields.
 */
package com.cymerio.engineermode;

public class CommonItem {

    public String itemString = null;
    /**
     * Holds a string resource id, not text. The default 0 is not a usable id, so callers of the
     * no-argument constructor must set it before the item is bound.
     */
    public int itemShowName = 0;
    public String summary = null;
    public boolean viewUnClickable = false;
    public boolean isHide = false;
    public boolean needCheckBox = false;
    public boolean isChecked = false;


    public CommonItem (){

    }

    /**
     * Leaves summary null and every flag false, so the row shows only its label, stays clickable
     * and has no checkbox.
     */
    public CommonItem(String itemString, int itemShowName) {
        this.itemString = itemString;
        this.itemShowName = itemShowName;
    }

    public CommonItem(String itemString, int itemShowName, String summary, boolean viewUnClickable, boolean isHide, boolean needCheckBox, boolean isChecked) {
        this.itemString = itemString;
        this.itemShowName = itemShowName;
        this.summary = summary;
        this.viewUnClickable = viewUnClickable;
        this.isHide = isHide;
        this.needCheckBox = needCheckBox;
        this.isChecked = isChecked;
    }

    public int getItemShowName() {
        return itemShowName;
    }

    public void setItemShowName(int itemShowName) {
        this.itemShowName = itemShowName;
    }

    public String getItemString() {
        return itemString;
    }

    public void setItemString(String itemString) {
        this.itemString = itemString;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isViewUnClickable() {
        return viewUnClickable;
    }

    public void setViewUnClickable(boolean viewUnClickable) {
        this.viewUnClickable = viewUnClickable;
    }

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public boolean isNeedCheckBox() {
        return needCheckBox;
    }

    public void setNeedCheckBox(boolean needCheckBox) {
        this.needCheckBox = needCheckBox;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
