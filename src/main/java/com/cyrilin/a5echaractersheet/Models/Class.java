/*
 * Holds one class card's name, short text, summary and image url, plus a selection flag that
 * starts false and changes only through setSelected; ClassActivity fills description from the
 * source's "short" text and details from its summary lines.
 */
package com.cyrilin.a5echaractersheet.Models;

/**
 * A class card in the class list. An empty url hides the image.
 */
public class Class {
    private String name, description, details, url;
    private boolean selected;

    public Class(String name, String description, String details, String url) {
        this.name = name;
        this.description = description;
        this.details = details;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public String getURL() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
