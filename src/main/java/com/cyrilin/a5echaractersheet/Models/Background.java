package com.cyrilin.a5echaractersheet.Models;

/**
 * A background card in the background list.
 */
public class Background {
    private String name, skills;
    private boolean selected;

    // The description, feature, proficiency and equipment texts are passed in, but only the name
    // and the skill text are shown.
    public Background(String name, String desc, String entAss1, String entries1, String entAss2, String entries2,
                      String free1, String free2, String free3, String trail, String entries3) {
        this.name = name;
        this.skills = free1;
    }

    public String getName() {
        return name;
    }

    public String getSkills() {
        return skills;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
