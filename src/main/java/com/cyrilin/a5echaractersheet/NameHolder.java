package com.cyrilin.a5echaractersheet;

/**
 * Names offered by the random-name button of BasicActivity.
 */
public class NameHolder {
    /**
     * There are 24 names, so a valid index runs from 0 to 23.
     */
    public static String[] name = {
            "Aldric", "Brenna", "Corwin", "Dara", "Elric", "Fenna", "Garrick", "Hilde",
            "Ivo", "Jora", "Kellan", "Lyra", "Merrick", "Nessa", "Orin", "Perrin",
            "Quinn", "Rowan", "Sable", "Tamsin", "Ulric", "Vela", "Wren", "Yorick"
    };
}
