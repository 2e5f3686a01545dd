package com.cyrilin.a5echaractersheet.Models;

/**
 * A content source in the Sources list. json is its index in the stored source array.
 */
public class Source {
    private String name, acro;
    /**
     * Fun.fromSource looks up a source's on/off setting under its "acronym" field, lower-cased.
     */
    private boolean checked;
    /**
     * Must match the source's position in the stored source array.
     */
    private int json;

    public Source(String name, String acro, boolean checked, int json) {
        this.name = name;
        this.acro = acro;
        this.checked = checked;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public String getAcro() {
        return acro;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getJson() {
        return json;
    }

    public void setJson(int json) {
        this.json = json;
    }
}
