package com.cyrilin.a5echaractersheet.Models;

/**
 * A background card in the background list. free1 is the skill proficiency text shown on the card.
 */
public class Background {
    private String name, desc, entAss1, entries1, entAss2, entries2, free1, free2, free3, trail, entries3;
    private boolean selected;

    public Background(String name, String desc, String entAss1, String entries1, String entAss2, String entries2,
                      String free1, String free2, String free3, String trail, String entries3) {
        this.name = name;
        this.desc = desc;
        this.entAss1 = entAss1;
        this.entries1 = entries1;
        this.entAss2 = entAss2;
        this.entries2 = entries2;
        this.free1 = free1;
        this.free2 = free2;
        this.free3 = free3;
        this.trail = trail;
        this.entries3 = entries3;
    }

    public String getName() {
        return name;
    }

    public String getSkills() {
        return free1;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
