package com.cyrilin.a5echaractersheet.Models;

/**
 * A background card in the background list.
 */
public class Background {
    private String name, skills;
    /**
     * Starts false for every new card.
     */
    private boolean selected;

    // The description, feature, proficiency and equipment texts are passed in, but only the name
    // and the skill text are shown.
    public Background(String name, String desc, String entriesName, String entries1, String insetName, String entries2,
                      String skills, String tools, String languages, String equipment, String entries3) {
        this.name = name;
        this.skills = skills;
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
