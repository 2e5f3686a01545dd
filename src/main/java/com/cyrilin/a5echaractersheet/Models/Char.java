package com.cyrilin.a5echaractersheet.Models;

/**
 * A saved character as listed on the main screen. json is its index in the stored character array.
 */
public class Char {
    private String name, details;
    /**
     * Must match the character's position in the array that Fun.readCharFile returns.
     */
    private int json;

    public Char(String name, String details, int json) {
        this.name = name;
        this.details = details;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public int getJson() {
        return json;
    }

    public void setJson(int json) {
        this.json = json;
    }
}
