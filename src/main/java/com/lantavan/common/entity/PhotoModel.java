package com.lantavan.common.entity;

import java.io.Serializable;

/**
 * A photo of the picker: the original file, its resized copy, and the type (0 = the camera tile
 * at the head of the grid, 1 = a photo).
 */
public class PhotoModel implements Serializable {
    private String originalPath;
    private String thumbPath;
    private int type = 1;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
