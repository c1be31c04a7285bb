package com.lorrenix.proapp.entities;

/**
 * A file sent in a temp-media upload: its name and Base64 content.
 */
public class MediaObject {

    private String name;
    private String data;

    public MediaObject() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(String data) {
        this.data = data;
    }
}
