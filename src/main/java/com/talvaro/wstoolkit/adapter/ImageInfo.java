/*
 * Holds one image's path, size, display name, id and modification time as a plain bean, together
 * with whether the user picked it and the checkbox that shows that choice. An adapter can flip the
 * flag and reach the matching view through the same object. Size, display name and update time
 * have only setters, and toString is the one place that reads them.
 */
package com.talvaro.wstoolkit.adapter;

import android.widget.CheckBox;

/**
 * One album image read from the MediaStore, and whether it is picked.
 */
public class ImageInfo {

    private String path;

    /**
     * Size in KiB.
     */
    private int size;

    private String displayName;

    private String imageId;

    private long updateTime;

    /**
     * Picked state, kept separately from checkBox: setCheck does not touch the checkbox, so a
     * caller that changes one must update the other itself.
     */
    private boolean check;

    /**
     * The grid cell's checkbox that shows this image's state.
     */
    private CheckBox checkBox;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public String toString() {
        // Leaves out check and checkBox, so the text shows only the image's own fields; a size of
        // 4 prints as 4KiB.
        return "ImageInfo{path=" + path + ", size=" + size + "KiB, displayName=" + displayName
                + ", imageId=" + imageId + ", updateTime=" + updateTime + "}";
    }
}
