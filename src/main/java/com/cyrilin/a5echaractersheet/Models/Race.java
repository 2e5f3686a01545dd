/*
 * Holds one race card: its name, description, image url, six ability-score bonuses and whether it
 * has subraces, plus a selection flag that starts false. Every field except selected is set once
 * in the constructor and only read afterwards. The static comparator sorts races by name, ignoring
 * case, to match the order of the sorted source JSON.
 */
package com.cyrilin.a5echaractersheet.Models;

import java.util.Comparator;

/**
 * A race card in the race list, with its ability bonuses and subrace labels.
 */
public class Race {
    private String name, desc, url;
    /**
     * Bonuses in the constructor's order: strength, dexterity, constitution, intelligence, wisdom,
     * charisma.
     */
    private int str, dex, con, intel, wis, cha;
    private boolean hasSubrace, selected;

    // Fun.racesFromSource sorts the source JSON with the same comparison, so list positions and
    // JSON positions agree.
    public static final Comparator<Race> BY_NAMEASC = (a, b) -> a.getName().compareToIgnoreCase(b.getName());

    public Race(String name, int str, int dex, int con, int intel, int wis, int cha, boolean hasSubrace, String desc, String[] subraces, String url) {
        this.name = name;
        this.str = str;
        this.dex = dex;
        this.con = con;
        this.intel = intel;
        this.wis = wis;
        this.cha = cha;
        this.hasSubrace = hasSubrace;
        this.desc = desc;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public int getStr() {
        return str;
    }

    public int getDex() {
        return dex;
    }

    public int getCon() {
        return con;
    }

    public int getIntel() {
        return intel;
    }

    public int getWis() {
        return wis;
    }

    public int getCha() {
        return cha;
    }

    /**
     * Reports only the flag passed in; the subrace names themselves are not kept on this object.
     */
    public boolean hasSubrace() {
        return hasSubrace;
    }

    public String getDesc() {
        return desc;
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
