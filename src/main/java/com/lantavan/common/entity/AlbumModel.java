package com.lantavan.common.entity;

import java.io.Serializable;

/**
 * A photo album (MediaStore bucket): its name and photo count.
 */
public class AlbumModel implements Serializable {
    private String name;
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
