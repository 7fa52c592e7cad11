/*
 * Holds an image id, used to fetch a thumbnail, together with the display name shown for a row in
 * PathListAdapter.
 */
package com.talvaro.wstoolkit.adapter;

public class PathInfo {

    private String imgId;

    private String pathName;

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

}
