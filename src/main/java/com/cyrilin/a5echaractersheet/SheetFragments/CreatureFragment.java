/*
 * Renders a character as a read-only stat block by adding views in code, one below another, to the
 * statsLayout of an inflated layout. The character JSONObject is taken in onCreate from the static
 * SheetActivity.character, and the spell toggle and caster level come from the static fields
 * SheetActivity.spell and SpellsFragment.spellLevel. onCreateView then builds the block in a fixed
 * order: name and class heading, armor/hit points/speed, ability scores, saving
 * throws/skills/senses, racial features with an optional spellcasting paragraph, and finally an
 * Actions list. Most numbers add a "base" and a "custom" field and pass through the Fun helper,
 * which turns a score into a modifier and formats values with a sign.
 */
package com.cyrilin.a5echaractersheet.SheetFragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;
import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The fragment holds only the character reference and a helper instance. Every view is rebuilt
 * from the JSON each time onCreateView runs, and nothing built here is cached between calls, so
 * changes to the character appear the next time the view is created.
 */
public class CreatureFragment extends Fragment {

    /**
     * This points to the same object held in SheetActivity.character when onCreate ran. It stays
     * null when the fragment has no arguments, and onCreateView reads it throughout without a null
     * check.
     */
    private JSONObject character;
    /**
     * This helper is shared by every calculation in onCreateView. modifierInt turns an ability
     * score (base plus custom) into the modifier used in saves, skills, hit points and attacks,
     * and signaler formats a number for display with its sign.
     */
    Fun fun = new Fun();

    /**
     * The Fragment framework needs this public no-argument constructor to recreate the fragment
     * after a configuration change or process restart, so it must stay even though newInstance is
     * the normal entry point.
     */
    public CreatureFragment() {
    }

    /**
     * The Bundle's contents are never read by this class. It only has to be non-null, because
     * onCreate copies the shared character only when getArguments() returns something, and
     * onCreateView would otherwise meet a null character.
     */
    public static CreatureFragment newInstance(Bundle args) {
        CreatureFragment fragment = new CreatureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a presence check only. When the fragment is created without arguments, character
        // stays null and every opt call in onCreateView would then be made on null.
        if (getArguments() != null) {
            character = SheetActivity.character;
        }
    }

    /**
     * The block is built top to bottom, and views are added in the order they should appear. Three
     * SpannableStringBuilders collect multi-line sections; in each, the start of a label is
     * recorded in strLength and that span alone is bolded after the label is appended. The stats
     * layout and its six ability TextViews come from XML, and every other widget is created here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /**
         * Inflate the layout for this fragment
         */
        View view = inflater.inflate(R.layout.fragment_creature, container, false);
        // Children are added in code rather than declared in XML. Gravity LEFT together with
        // TEXT_ALIGNMENT_GRAVITY on each TextView keeps all the text left-aligned.
        LinearLayout statsLayout = view.findViewById(R.id.statsLayout);
        statsLayout.setGravity(Gravity.LEFT);

        // One LayoutParams instance is handed to every TextView and ImageView added below. Each
        // child fills the width and wraps its height, and a change to this object would reach all
        // of them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        /**
         * Heading: name (size 40), then race and class line (size 18)
         */
        TextView nameTextView = new TextView(getContext());
        nameTextView.setLayoutParams(params);
        nameTextView.setTextIsSelectable(true);
        // optString returns an empty string when "name" is absent, so the heading is then blank
        // instead of failing.
        nameTextView.setText(character.optString("name"));
        nameTextView.setTextSize(40);
        nameTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        nameTextView.setGravity(Gravity.LEFT);
        nameTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        // The name uses the eaves font in bold at size 40. The class line, combat block and lists
        // below use scala.
        nameTextView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.eaves), Typeface.BOLD);
        nameTextView.setPadding(0, 16, 0, 0);
        statsLayout.addView(nameTextView);

        // The line is assembled as "subrace race, subclass class (level". For example, subraceName
        // "High", raceName "Elf", subclassName "Evocation" and className "Wizard" give "High Elf,
        // Evocation Wizard (" before the level is added. Absent fields become empty strings, which
        // leaves extra spaces but no text.
        StringBuilder classBuilder = new StringBuilder(
                character.optString("subraceName") + " " + character.optString("raceName") + ", " +
                        character.optString("subclassName") + " " + character.optString("className") + " (");

        // A non-empty "level" inside class_copied takes priority. Only when it is missing or empty
        // does the top-level "level" close the parenthesis, so with top-level level 5 and no
        // copied level the line ends "(5)".
        if (character.optJSONObject("class_copied").optString("level", "").equals("")) {
            classBuilder.append(character.optString("level")).append(")");
        } else {
            classBuilder.append(character.optJSONObject("class_copied").optString("level")).append(")");
        }

        // names() returns null for an object with no keys, so this check skips both a missing
        // multiclasses object and an empty one. Inside the loop each key is the class name that
        // gets printed.
        if (character.optJSONObject("multiclasses") != null && character.optJSONObject("multiclasses").names() != null) {
            for (int i = 0; i < character.optJSONObject("multiclasses").names().length(); i++) {
                String itemName = character.optJSONObject("multiclasses").names().optString(i);
                classBuilder.append(", ");
                // A subclass prefix is written only when the entry has a non-empty subclassName.
                // For example, key "Fighter" at level 2 with subclass "Champion" appends ",
                // Champion Fighter (2)", and without a subclass it appends ", Fighter (2)".
                if (!character.optJSONObject("multiclasses").optJSONObject(itemName).optString("subclassName", "").equals(""))
                    classBuilder.append(character.optJSONObject("multiclasses").optJSONObject(itemName).optString("subclassName")).append(" ");
                classBuilder.append(itemName).append(" (").append(character.optJSONObject("multiclasses").optJSONObject(itemName).optString("level")).append(")");
            }
        }

        TextView classTextView = new TextView(getContext());
        classTextView.setText(classBuilder.toString());
        classTextView.setTextIsSelectable(true);
        classTextView.setLayoutParams(params);
        classTextView.setTextSize(18);
        classTextView.setTextColor(Color.BLACK);
        classTextView.setGravity(Gravity.LEFT);
        classTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        // The race/class line is italic scala in black, which sets it apart from the
        // primary-colored combat text below. The bottom padding of 16 separates it from the
        // divider that follows.
        classTextView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.scala), Typeface.ITALIC);
        classTextView.setPadding(0, 0, 0, 16);
        statsLayout.addView(classTextView);

        /**
         * Horizontal ImageView
         */

        ImageView horizontalLine = new ImageView(getContext());
        horizontalLine.setLayoutParams(params);
        // Picasso loads the divider drawable into the ImageView asynchronously, so the line may
        // appear a moment after the rest of the block. The same resource is reused for the
        // dividers after the combat, ability and saves sections.
        Picasso.get().load(R.drawable.linha).into(horizontalLine);
        horizontalLine.setPadding(0, 0, 16, 0);
        statsLayout.addView(horizontalLine);

        // This builder collects Armor Class, Hit Points and Speed as three lines. The variable is
        // reassigned later for the features and the actions, so each of those blocks starts from
        // an empty builder.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        /**
         * General Combat Info: AC, HP, Speed
         */
        int strLength = stringBuilder.length();
        stringBuilder.append("Armor Class: ");
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from growing over text inserted at its edges, so
        // the value appended right after "Armor Class: " stays regular weight.
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Armor class is the sum of three integers in the "ac" object, with absent fields counted
        // as 0. For example, value 12, bonus 2 and custom 1 print as 15.
        stringBuilder.append(String.valueOf(
                character.optJSONObject("ac").optInt("value") +
                        character.optJSONObject("ac").optInt("bonus") +
                        character.optJSONObject("ac").optInt("custom")));
        // The first matching note wins. Any equipped armor other than "-" is shown lowercased, for
        // example "Chain Mail" gives " (chain mail armor)". Otherwise a Monk or Barbarian class
        // gets unarmored defense, and one of the four listed races gets natural armor. When
        // nothing matches, no note follows the number.
        if (!character.optString("eArmor").equals("-"))
            stringBuilder.append(" (").append(character.optString("eArmor").toLowerCase()).append(" armor)");
        else if ((character.optString("className").equals("Monk") || character.optString("className").equals("Barbarian")))
            stringBuilder.append(" (unarmored defense)");
        else if (character.optString("raceName").equals("Lizardfolk") || character.optString("raceName").equals("Locathah") ||
                character.optString("raceName").equals("Loxodon") || character.optString("raceName").equals("Tortle"))
            stringBuilder.append(" (natural armor)");
        stringBuilder.append("\n");
        // The mark is moved to the new line's start before the next label is appended, so the next
        // bold span does not reach back over the armor text.
        strLength = stringBuilder.length();

        stringBuilder.append("Hit Points: ");
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Maximum hit points add base, bonus and custom from maxHp. The parenthesis shows the
        // level, the hd string and the level multiplied by the Constitution modifier. For example,
        // level 5, hd "d10" and a modifier of 2 give "5d10" followed by 10 formatted by
        // fun.signaler.
        stringBuilder.append(String.valueOf(
                character.optJSONObject("maxHp").optInt("base") +
                        character.optJSONObject("maxHp").optInt("bonus") +
                        character.optJSONObject("maxHp").optInt("custom", 0)))
                .append(" (").append(character.optString("level")).append(character.optString("hd"))
                .append(fun.signaler(character.optInt("level") * fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")))).append(")");
        stringBuilder.append("\n");
        strLength = stringBuilder.length();

        stringBuilder.append("Speed: ");
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only movement modes with a non-zero value are listed, in the fixed order walk, climb,
        // swim, fly. If every mode is 0 or absent, the line shows just the bold "Speed: " label.
        String speed = "";

        if (character.optJSONObject("speed").optInt("walk", 0) != 0)
            speed = "Walk: " + character.optJSONObject("speed").optInt("walk", 0) + "ft.";

        // Each later mode checks whether anything was written already and adds ", " only in that
        // case. For example, walk 30 and swim 20 produce "Walk: 30ft., Swim: 20ft.", and climb
        // alone produces "Climb: 15ft." with no leading comma.
        if (character.optJSONObject("speed").optInt("climb", 0) != 0) {
            if (speed.equals(""))
                speed += "Climb: " + character.optJSONObject("speed").optInt("climb", 0) + "ft.";
            else
                speed += ", Climb: " + character.optJSONObject("speed").optInt("climb", 0) + "ft.";
        }

        if (character.optJSONObject("speed").optInt("swim", 0) != 0) {
            if (speed.equals(""))
                speed += "Swim: " + character.optJSONObject("speed").optInt("swim", 0) + "ft.";
            else
                speed += ", Swim: " + character.optJSONObject("speed").optInt("swim", 0) + "ft.";
        }

        if (character.optJSONObject("speed").optInt("fly", 0) != 0) {
            if (speed.equals(""))
                speed += "Fly: " + character.optJSONObject("speed").optInt("fly", 0) + "ft.";
            else
                speed += ", Fly: " + character.optJSONObject("speed").optInt("fly", 0) + "ft.";
        }

        // Speed is the last line of the block and adds no trailing newline, so the TextView ends
        // right after it.
        stringBuilder.append(speed);

        // The spanned builder is passed directly as the text, which keeps the bold labels. A plain
        // String would lose the spans.
        TextView combatInfo = new TextView(getContext());
        combatInfo.setText(stringBuilder);
        combatInfo.setTextIsSelectable(true);
        combatInfo.setLayoutParams(params);
        combatInfo.setTextSize(18);
        combatInfo.setTextColor(getResources().getColor(R.color.colorPrimary));
        combatInfo.setGravity(Gravity.LEFT);
        combatInfo.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        combatInfo.setTypeface(ResourcesCompat.getFont(getContext(), R.font.scala));
        combatInfo.setPadding(0, 0, 0, 0);
        statsLayout.addView(combatInfo);
        /**
         * Horizontal ImageView
         */
        ImageView horizontalLine2 = new ImageView(getContext());
        horizontalLine2.setLayoutParams(params);
        Picasso.get().load(R.drawable.linha).into(horizontalLine2);
        horizontalLine2.setPadding(0, 16, 16, 0);
        statsLayout.addView(horizontalLine2);

        /**
         * STR, DEX, CON, INT, WIS, CHA modifiers
         */
        View statsView = getLayoutInflater().inflate(R.layout.stats, null);
        statsLayout.addView(statsView);

        /**
         * STR, DEX, CON, INT, WIS, CHA modifiers
         */
        TextView str = statsView.findViewById(R.id.str);
        TextView dex = statsView.findViewById(R.id.dex);
        TextView con = statsView.findViewById(R.id.con);
        TextView intel = statsView.findViewById(R.id.intel);
        TextView wis = statsView.findViewById(R.id.wis);
        TextView cha = statsView.findViewById(R.id.cha);

        // Each ability shows the total score followed by its modifier in parentheses, with no
        // space between them. For example, base 13 plus custom 1 prints "14(" and the signed
        // modifier for 14, then ")". The same pattern repeats for the other five abilities, and
        // the keys run str, dex, con, int, wis, cha.
        str.setText(
                (character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom"))) + ")");
        dex.setText(
                (character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom"))) + ")");
        con.setText(
                (character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom"))) + ")");
        intel.setText(
                (character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))) + ")");
        wis.setText(
                (character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))) + ")");
        cha.setText(
                (character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) +
                        "(" + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))) + ")");


        /**
         *  Horizontal ImageView
         */
        ImageView horizontalLine3 = new ImageView(getContext());
        horizontalLine3.setLayoutParams(params);
        Picasso.get().load(R.drawable.linha).into(horizontalLine3);
        horizontalLine3.setPadding(0, 16, 16, 0);
        // This divider keeps the 16-pixel top padding used after the combat block, separating the
        // ability grid from the lines below.
        statsLayout.addView(horizontalLine3);

        /**
         * Saving | Skill Proficiency | Senses
         */
        SpannableStringBuilder saveBuilder = new SpannableStringBuilder();

        // At this point the builder is empty, so the mark is 0. The skills and senses sections
        // reset it themselves before appending their labels.
        strLength = saveBuilder.length();

        // optString yields an empty string when "save" is absent, so the whole Saving throws line,
        // label included, is left out for a character without that key.
        if (!Objects.equals(character.optString("save"), "")) {

            saveBuilder.append("Saving throws: ");
            saveBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, saveBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String savings = "";

            // A proficient save adds proficiency (base plus custom) to the ability modifier. For
            // example, proficiency 2 and a Dexterity modifier of 3 give "Dex " followed by 5 with
            // its sign. Abilities whose flag is false or absent are skipped.
            if (character.optJSONObject("save").optBoolean("str"))
                savings += "Str " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                        fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")));
            // The Dex through Cha branches check whether savings is still empty to decide whether
            // to prefix ", ". The first proficient save therefore never starts with a comma,
            // whichever ability it is.
            if (character.optJSONObject("save").optBoolean("dex"))
                if (savings.equals(""))
                    savings += "Dex " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")));
                else
                    savings += ", Dex " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")));
            if (character.optJSONObject("save").optBoolean("con"))
                if (savings.equals(""))
                    savings += "Con " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")));
                else
                    savings += ", Con " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")));
            if (character.optJSONObject("save").optBoolean("int"))
                if (savings.equals(""))
                    savings += "Int " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")));
                else
                    savings += ", Int " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")));
            if (character.optJSONObject("save").optBoolean("wis"))
                if (savings.equals(""))
                    savings += "Wis " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
                else
                    savings += ", Wis " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
            if (character.optJSONObject("save").optBoolean("cha"))
                if (savings.equals(""))
                    savings += "Cha " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")));
                else
                    savings += ", Cha " + fun.signaler(character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                            fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")));

            // If the save object marks no ability true, the label is still written, followed
            // directly by the newline.
            saveBuilder.append(savings);
            saveBuilder.append("\n");
        }

        // As with saves, an absent "skills" key makes optString return an empty string and removes
        // the whole Skills line.
        if (!Objects.equals(character.optString("skills"), "")) {

            strLength = saveBuilder.length();
            saveBuilder.append("Skills: ");
            saveBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, saveBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Proficiency is read once here and reused by every skill below. Expertise doubles
            // this value rather than the total bonus.
            int prof = character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom");
            // Each skill gets its own string, which stays empty unless the character has it. Later
            // skills look at all earlier strings to decide whether they need a leading ", ", and
            // all eighteen are joined in the append chain at the end.
            String acrobatics = "", animal = "", athletics = "", arcana = "", deception = "", history = "",
                    insight = "", intimidation = "", investigation = "", medicine = "", nature = "",
                    perception = "", performance = "", persuasion = "", religion = "", sleightOfHand = "", stealth = "",
                    survival = "";

            // A skill value of 1 adds proficiency once and 2 adds it twice. Any other value,
            // including an absent key read as 0, leaves the skill out. For example, a Dexterity
            // modifier of 2 with proficiency 3 gives 5 for 1 and 8 for 2.
            if (character.optJSONObject("skills").optInt("acrobatics", 0) == 1)
                acrobatics = "Acrobatics " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("acrobatics", 0) == 2)
                acrobatics = "Acrobatics " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof * 2);

            // This key contains a space ("animal handling"), as does "sleight of hand" further
            // down, so the stored skills object has to use those exact keys. The comma test here
            // looks only at acrobatics, the one skill that comes earlier.
            if (character.optJSONObject("skills").optInt("animal handling", 0) == 1)
                if (acrobatics.equals(""))
                    animal = "Animal Handling " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
                else
                    animal = ", Animal Handling " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("animal handling", 0) == 2)
                if (acrobatics.equals(""))
                    animal = "Animal Handling " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);
                else
                    animal = ", Animal Handling " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);

            // The list order is the order of these blocks, not alphabetical: athletics comes after
            // animal handling and before arcana. Reordering the blocks would also require updating
            // every later emptiness check.
            if (character.optJSONObject("skills").optInt("athletics", 0) == 1)
                if (acrobatics.equals("") && animal.equals(""))
                    athletics = "Athletics " + fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + prof);
                else
                    athletics = ", Athletics " + fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("athletics", 0) == 2)
                if (acrobatics.equals("") && animal.equals(""))
                    athletics = "Athletics " + fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + prof * 2);
                else
                    athletics = ", Athletics " + fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + prof * 2);
 
            // Each block repeats the same test over all skills placed before it. A new skill
            // inserted in the middle must be added to the checks of every block that follows it,
            // or a comma could be missing or doubled.
            if (character.optJSONObject("skills").optInt("arcana", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals(""))
                    arcana = "Arcana " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
                else
                    arcana = ", Arcana " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("arcana", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals(""))
                    arcana = "Arcana " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);
                else
                    arcana = ", Arcana " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("deception", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals(""))
                    deception = "Deception " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
                else
                    deception = ", Deception " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("deception", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals(""))
                    deception = "Deception " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);
                else
                    deception = ", Deception " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("history", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals(""))
                    history = "History " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
                else
                    history = ", History " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("history", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals(""))
                    history = "History " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);
                else
                    history = ", History " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("insight", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals(""))
                    insight = "Insight " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
                else
                    insight = ", Insight " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("insight", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals(""))
                    insight = "Insight " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);
                else
                    insight = ", Insight " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("intimidation", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals(""))
                    intimidation = "Intimidation " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
                else
                    intimidation = ", Intimidation " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("intimidation", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals(""))
                    intimidation = "Intimidation " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);
                else
                    intimidation = ", Intimidation " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("investigation", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals(""))
                    investigation = "Investigation " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
                else
                    investigation = ", Investigation " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("investigation", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals(""))
                    investigation = "Investigation " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);
                else
                    investigation = ", Investigation " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("medicine", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals(""))
                    medicine = "Medicine " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
                else
                    medicine = ", Medicine " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("medicine", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals(""))
                    medicine = "Medicine " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);
                else
                    medicine = ", Medicine " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("nature", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals(""))
                    nature = "Nature " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
                else
                    nature = ", Nature " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("nature", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals(""))
                    nature = "Nature " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);
                else
                    nature = ", Nature " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("perception", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals(""))
                    perception = "Perception " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
                else
                    perception = ", Perception " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("perception", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals(""))
                    perception = "Perception " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);
                else
                    perception = ", Perception " + fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("performance", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals(""))
                    performance = "Performance " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
                else
                    performance = ", Performance " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("performance", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals(""))
                    performance = "Performance " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);
                else
                    performance = ", Performance " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("persuasion", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals(""))
                    persuasion = "Persuasion " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
                else
                    persuasion = ", Persuasion " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("persuasion", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals(""))
                    persuasion = "Persuasion " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);
                else
                    persuasion = ", Persuasion " + fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("religion", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals(""))
                    religion = "Religion " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
                else
                    religion = ", Religion " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("religion", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals(""))
                    religion = "Religion " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);
                else
                    religion = ", Religion " + fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("sleight of hand", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals(""))
                    sleightOfHand = "Sleight of Hand " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof);
                else
                    sleightOfHand = ", Sleight of Hand " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("sleight of hand", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals(""))
                    sleightOfHand = "Sleight of Hand " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof * 2);
                else
                    sleightOfHand = ", Sleight of Hand " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof * 2);

            if (character.optJSONObject("skills").optInt("stealth", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals("") && sleightOfHand.equals(""))
                    stealth = "Stealth " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof);
                else
                    stealth = ", Stealth " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof);
            else if (character.optJSONObject("skills").optInt("stealth", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals("") && sleightOfHand.equals(""))
                    stealth = "Stealth " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof * 2);
                else
                    stealth = ", Stealth " + fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + prof * 2);

            // Survival puts proficiency before the modifier in the sum, unlike the other skills.
            // The total is the same: proficiency 2 and modifier 1 give 3 for 1 and 5 for 2.
            if (character.optJSONObject("skills").optInt("survival", 0) == 1)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals("") && sleightOfHand.equals("") && stealth.equals(""))
                    survival = "Survival " + fun.signaler(prof + fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
                else
                    survival = ", Survival " + fun.signaler(prof + fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
            else if (character.optJSONObject("skills").optInt("survival", 0) == 2)
                if (acrobatics.equals("") && animal.equals("") && athletics.equals("") && arcana.equals("") && deception.equals("") && history.equals("") && insight.equals("") && intimidation.equals("") && investigation.equals("") && medicine.equals("") && nature.equals("") && perception.equals("") && performance.equals("") && persuasion.equals("") && religion.equals("") && sleightOfHand.equals("") && stealth.equals(""))
                    survival = "Survival " + fun.signaler(prof * 2 + fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
                else
                    survival = ", Survival " + fun.signaler(prof * 2 + fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));

            // Because only the first non-empty skill string lacks a comma, joining them in this
            // fixed order produces a clean list such as "Arcana +5, Stealth +4" when only those
            // two are set.
            saveBuilder.append(acrobatics).append(animal).append(athletics).append(arcana).append(deception).append(history)
                    .append(insight).append(intimidation).append(investigation).append(medicine).append(nature).append(perception)
                    .append(performance).append(persuasion).append(religion).append(sleightOfHand).append(stealth).append(survival);

            saveBuilder.append("\n");
        }

        // This is a presence test. Any "vision" value whose string form is not empty opens the
        // Senses line, and that line then always ends with a passive Perception score.
        if (!character.optString("vision", "").equals("")) {

            // Despite its name, this flag is true once any sense has been written. Later parts use
            // it to decide whether ", " must come first.
            boolean first = false;
            strLength = saveBuilder.length();

            saveBuilder.append("Senses: ");
            saveBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, saveBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String vision = "";
            // The number is tested with optInt but printed with optString, so a stored string such
            // as "60" prints exactly as stored, and a zero or absent value is skipped.
            if (character.optJSONObject("vision").optInt("darkvision") != 0) {
                vision += "Darkvision  " + character.optJSONObject("vision").optString("darkvision") + "ft.";
                first = true;
            }
            if (character.optJSONObject("vision").optInt("truesight") != 0) {
                if (first) vision += ", ";
                vision += "Truesight " + character.optJSONObject("vision").optString("truesight") + "ft.";
                first = true;
            }

            // Passive Perception is 10 + the WIS modifier + proficiency, doubled with expertise.
            // It is a plain score, so it is printed without a sign.
            if (character.optJSONObject("skills").optInt("perception", 0) == 1) {
                if (first) vision += ", ";
                // For example, proficiency 2 and a Wisdom modifier of 3 give 15 when the character
                // is proficient, 17 with expertise, and 13 in the else branch below.
                vision += "passive Perception " + (character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom") +
                        fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + 10);
            } else if (character.optJSONObject("skills").optInt("perception", 0) == 2) {
                if (first) vision += ", ";
                vision += "passive Perception " + ((character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom")) * 2 +
                        fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + 10);
            } else {
                if (first) vision += ", ";
                vision += "passive Perception " + (fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + 10);
            }
            // The senses go in as plain text after the bold label, and the newline ends the last
            // line of this builder.
            saveBuilder.append(vision);
            saveBuilder.append("\n");

        }

        TextView saveInfo = new TextView(getContext());
        saveInfo.setText(saveBuilder);
        saveInfo.setTextIsSelectable(true);
        saveInfo.setLayoutParams(params);
        saveInfo.setTextSize(18);
        saveInfo.setTextColor(getResources().getColor(R.color.colorPrimary));
        saveInfo.setGravity(Gravity.LEFT);
        saveInfo.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        saveInfo.setTypeface(ResourcesCompat.getFont(getContext(), R.font.scala));
        saveInfo.setPadding(0, 0, 0, 0);
        // An extra 10 pixels between lines, with a multiplier of 1, spaces out the three lines of
        // this block, which can wrap heavily when many skills are listed.
        saveInfo.setLineSpacing(10, 1);
        statsLayout.addView(saveInfo);
        /**
         *
         * Horizontal ImageView
         */

        ImageView horizontalLine4 = new ImageView(getContext());
        horizontalLine4.setLayoutParams(params);
        Picasso.get().load(R.drawable.linha).into(horizontalLine4);
        horizontalLine4.setPadding(0, 0, 16, 0);
        // This divider has no top padding, unlike the two before it, so it sits directly under the
        // saves block.
        statsLayout.addView(horizontalLine4);

        // A fresh builder holds racial features and the spellcasting paragraph. Resetting
        // strLength to 0 makes the first feature's name the start of its bold span.
        stringBuilder = new SpannableStringBuilder();
        strLength = stringBuilder.length();

        // Each race feature becomes a bold name, one line per entry, and a blank line after it.
        // With no raceFeats array, this builder holds only the spellcasting text, if any.
        if (character.optJSONArray("raceFeats") != null) {
            for (int i = 0; i < character.optJSONArray("raceFeats").length(); i++) {
                JSONObject json = character.optJSONArray("raceFeats").optJSONObject(i);
                stringBuilder.append(json.optString("name"));
                // The span runs from the mark set after the previous feature to the end of this
                // name, so only the name is bold and not the earlier text.
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                String feature = "";
                // Entries are joined with newlines, and a newline is placed before every entry
                // except the first. For two text entries "A" and "B" the result is "A\nB".
                for (int x = 0; x < json.optJSONArray("entries").length(); x++) {
                    if (x != 0) feature += "\n";
                    // optString gives the string form of any element, so an entry that is a nested
                    // JSON object starts with "{" and is not printed. Only plain text entries
                    // reach the sheet.
                    if (!json.optJSONArray("entries").optString(x).startsWith("{"))
                        feature += json.optJSONArray("entries").optString(x);
                }
                stringBuilder.append("\n").append(feature).append("\n\n");
                // The mark is moved to the end after the trailing blank line, so the next feature
                // name, or the "Spellcasting." heading, starts its own bold span.
                strLength = stringBuilder.length();
            }
        }

        /**  Spellcasting description if using spells */
        if (SheetActivity.spell) {

            // The ordinal suffix is chosen from the caster level: 1, 2 and 3 give st, nd and rd,
            // and anything else gives th. For example, level 5 reads "5th-level".
            String suffix;

            // The switch compares the level as a string, so the same suffix logic can be reused
            // for slot levels later. Level 11 matches no case and gets "th".
            switch (String.valueOf(SpellsFragment.spellLevel)) {
                case "1":
                    suffix = "st";
                    break;
                case "2":
                    suffix = "nd";
                    break;
                case "3":
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }

            String spellCasterName = "";
            int prof = character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom");
            // Spell save DC is 8 plus proficiency plus the modifier of the casting ability. For
            // example, proficiency 3 and a modifier of 4 give DC 15, and the attack bonus printed
            // below is 7.
            int dc = 8 + prof;
            // The ability key stored in spells.ability, such as "wis", is used as the key of the
            // character's ability object, so it must match one of the six ability keys read above.
            dc += fun.modifierInt(character.optJSONObject(character.optJSONObject("spells").optString("ability")).optInt("base") +
                    character.optJSONObject(character.optJSONObject("spells").optString("ability")).optInt("custom"));

            // This gives the full ability name for the sentence. A key outside the six cases
            // leaves spellCasterName empty, and the sentence then reads "spellcasting ability is
            // (".
            switch (character.optJSONObject("spells").optString("ability")) {
                case "str":
                    spellCasterName = "Strength";
                    break;
                case "dex":
                    spellCasterName = "Dexterity";
                    break;
                case "con":
                    spellCasterName = "Constitution";
                    break;
                case "int":
                    spellCasterName = "Intelligence";
                    break;
                case "wis":
                    spellCasterName = "Wisdom";
                    break;
                case "cha":
                    spellCasterName = "Charisma";
                    break;
            }

            // The intro line reads, for example, "Name is a 5th-level spellcaster, it's
            // spellcasting ability is Wisdom (spell save DC 15, +7 to hit with spell attacks)".
            // The to-hit part is proficiency plus the ability modifier, formatted by fun.signaler.
            StringBuilder spellDescription = new StringBuilder(character.optString("name") + " is a " + SpellsFragment.spellLevel + suffix +
                    "-level spellcaster, it's spellcasting ability is " + spellCasterName +
                    " (spell save DC " + dc + ", " + fun.signaler(prof + fun.modifierInt(
                    character.optJSONObject(character.optJSONObject("spells").optString("ability")).optInt("base") +
                            character.optJSONObject(character.optJSONObject("spells").optString("ability")).optInt("custom"))) +
                    " to hit with spell attacks). And has the following spells prepared:");

            spellDescription.append("\n\n");

            // The list holds the maximum slot counts read from keys max0 through max8, one entry
            // per spell level starting with cantrips. An absent key is read as 0.
            List<Integer> slots = new ArrayList<>();
            boolean desc = false;

            // The list is filled only when a slots object exists. The loop below checks the same
            // condition, so slots.get(i) is never reached on an empty list.
            if (character.optJSONObject("slots") != null)
                for (int i = 0; i < 9; i++)
                    slots.add(character.optJSONObject("slots").optInt("max" + i));

            /** adds the slots and spells to the description */
            if (character.optJSONObject("slots") != null)
                for (int i = 0; i < 9; i++) {

                    // first stays true until a checked spell is written at this level. It controls
                    // the comma between spell names and, afterwards, whether the level line is
                    // added at all.
                    boolean first = true;

                    // Levels whose stored maximum is 0 or -99 get no line at all, even when spells
                    // are checked at that level.
                    if (slots.get(i) != 0 && slots.get(i) != -99) {
                        StringBuilder spellSlots = new StringBuilder();

                        // The suffix variable from the caster line is reused here for the slot
                        // level, for example "2nd level". The caster line has already been built
                        // at this point, so overwriting it does no harm.
                        switch (String.valueOf(i)) {
                            case "1":
                                suffix = "st";
                                break;
                            case "2":
                                suffix = "nd";
                                break;
                            case "3":
                                suffix = "rd";
                                break;
                            default:
                                suffix = "th";
                                break;
                        }

                        // Level 0 is labeled "Cantrips" and described as "at will" instead of a
                        // slot count. Every other level shows its count, as in "3rd level (2
                        // slots): ".
                        if (i == 0)
                            spellSlots.append("Cantrips");
                        else {
                            spellSlots.append(i);
                            spellSlots.append(suffix);
                            spellSlots.append(" level");
                        }

                        String qntSlots;

                        if (i == 0)
                            qntSlots = "at will";
                        else
                            qntSlots = slots.get(i) + " slots";

                        spellSlots.append(" (").append(qntSlots).append("): ");

                        // spellList is expected to be an array of per-level arrays that matches
                        // the slot index. Only entries whose "checked" flag is true are listed,
                        // separated by ", ".
                        for (int x = 0; x < character.optJSONArray("spellList").optJSONArray(i).length(); x++)
                            if (character.optJSONArray("spellList").optJSONArray(i).optJSONObject(x).optBoolean("checked")) {
                                if (!first) spellSlots.append(", ");
                                else first = false;
                                spellSlots.append(character.optJSONArray("spellList").optJSONArray(i).optJSONObject(x).optString("name"));
                                // desc records that at least one checked spell was found on any
                                // shown level. The Spellcasting paragraph is emitted only when
                                // this is true, so a caster with nothing checked gets no
                                // paragraph.
                                desc = true;
                            }
                        // if there is at least one spell on this level
                        if (!first)
                            spellDescription.append(spellSlots).append("\n");

                    }
                }
            /** If at least one spell is prepared */
            if (desc) {

                // strLength still points just past the last race feature, or at 0 when there were
                // none, so only the "Spellcasting." heading becomes bold.
                stringBuilder.append("Spellcasting.");
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append("\n");

                stringBuilder.append(spellDescription.toString()).append("\n");

            }

        }

        // Features and spellcasting are shown in black, unlike the primary-colored stat lines
        // above, and the TextView is added even when the builder is empty.
        TextView feat = new TextView(getContext());
        feat.setText(stringBuilder);
        feat.setTextIsSelectable(true);
        feat.setLayoutParams(params);
        feat.setTextSize(18);
        feat.setTextColor(Color.BLACK);
        feat.setGravity(Gravity.LEFT);
        feat.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        feat.setTypeface(ResourcesCompat.getFont(getContext(), R.font.scala));
        feat.setPadding(0, 0, 0, 0);
        statsLayout.addView(feat);

        /**
         * Title Actions
         */

        TextView attackTitle = new TextView(getContext());
        // This heading uses the eaves font at size 32, the same family as the character name but
        // smaller and not bold.
        attackTitle.setText("Actions");
        attackTitle.setTextIsSelectable(true);
        attackTitle.setLayoutParams(params);
        attackTitle.setTextSize(32);
        attackTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
        attackTitle.setGravity(Gravity.LEFT);
        attackTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        attackTitle.setTypeface(ResourcesCompat.getFont(getContext(), R.font.eaves));
        attackTitle.setPadding(0, 0, 0, 0);
        statsLayout.addView(attackTitle);

        /**
         * Horizontal ImageView
         */

        ImageView horizontalLine5 = new ImageView(getContext());
        horizontalLine5.setLayoutParams(params);
        // The divider under the Actions heading loads a different drawable, linha2, instead of the
        // one used between stat sections.
        Picasso.get().load(R.drawable.linha2).into(horizontalLine5);
        horizontalLine5.setPadding(0, 0, 0, 16);
        statsLayout.addView(horizontalLine5);

        // A third fresh builder holds the action list, and strLength is reset so the first attack
        // name starts the first bold span.
        stringBuilder = new SpannableStringBuilder();
        strLength = stringBuilder.length();

        // When the attacks array is absent, this whole block is skipped, including the generic
        // Spellcasting action below, and the final TextView is empty.
        if (character.optJSONArray("attacks") != null) {
            for (int i = 0; i < character.optJSONArray("attacks").length(); i++) {

                JSONObject attack = character.optJSONArray("attacks").optJSONObject(i);
                // Proficiency is added to the attack roll, and to the save DC, only for attacks
                // marked proficient. Otherwise it counts as 0.
                int prof = 0;
                if (attack.optBoolean("proficient"))
                    prof = character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom");

                // The attack's "bonus" field names the ability used, such as "str", and its
                // modifier becomes the to-hit contribution. The same key picks the save name in
                // the switch below.
                int tohit = fun.modifierInt(character.optJSONObject(attack.optString("bonus")).optInt("base") + character.optJSONObject(attack.optString("bonus")).optInt("custom"));
                // An attack that forces a save uses a DC of 8 plus proficiency plus the ability
                // modifier. For example, proficient with a +3 Strength modifier and proficiency 2
                // gives DC 13.
                int dc = 8 + prof + tohit;

                String spellCasterName = "";

                switch (attack.optString("bonus")) {
                    case "str":
                        spellCasterName = "Strength";
                        break;
                    case "dex":
                        spellCasterName = "Dexterity";
                        break;
                    case "con":
                        spellCasterName = "Constitution";
                        break;
                    case "int":
                        spellCasterName = "Intelligence";
                        break;
                    case "wis":
                        spellCasterName = "Wisdom";
                        break;
                    case "cha":
                        spellCasterName = "Charisma";
                        break;
                }

                // Average damage is flat bonus + dice × (sides + 1) / 2, rounded down. Example:
                // damage [2, 6, 3] gives 3 + 7 = 10, and [1, 8, 0] gives 4.
                int dmg = attack.optJSONArray("damage").optInt(2) + attack.optJSONArray("damage").optInt(0) * (attack.optJSONArray("damage").optInt(1) + 1) / 2;
                // The dice text is count "d" sides, taken from positions 0 and 1 of the damage
                // array, so [2, 6, 3] starts as "2d6".
                String damage = attack.optJSONArray("damage").optInt(0) + "d" + attack.optJSONArray("damage").optInt(1);
                // A flat bonus of 0 is left out, so [1, 8, 0] shows as "1d8" rather than "1d8+0",
                // and a negative one keeps only its own sign, as in "1d8-1".
                if (attack.optJSONArray("damage").optInt(2) != 0)
                    damage += fun.signaler(attack.optJSONArray("damage").optInt(2));
                String type = attack.optString("type");
                // The range is printed as stored. It is used only in the to-hit text, not in the
                // save text.
                String range = attack.optString("range");

                // Appends " ft." unless the range already ends in "ft" or "ft.".
                if (!range.toLowerCase().trim().endsWith("ft") && !range.toLowerCase().trim().endsWith("ft.")) range += " ft.";

                // A "save" attack prints a DC line with no roll, and any other attack prints a
                // to-hit line. For example, a proficient attack with proficiency 2, modifier 3 and
                // damage [1, 8, 3] shows 5 formatted by fun.signaler, then " to hit, reach 5 ft.,
                // one target. Hit: 7(1d8" and 3 formatted by fun.signaler, then ") slashing
                // damage.".
                String attackDesc = (attack.optBoolean("save")) ?
                        "Target must pass on a DC " + dc + " " + spellCasterName + " save or suffer " + dmg + "(" + damage + ") " + type + " damage." :
                        fun.signaler(prof + tohit) + " to hit, reach " + range + ", one target. Hit: " + dmg + "(" + damage + ") " + type + " damage.";


                stringBuilder.append(attack.optString("name"));
                // The span runs from the end of the previous attack's text to the end of this
                // name, so each attack name is bold and its description is not.
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                stringBuilder.append("\n").append(attackDesc).append("\n\n");

                // The mark is moved past this attack's trailing blank line so that the next name,
                // or the Spellcasting action, starts a new bold span.
                strLength = stringBuilder.length();

            }

            // When the spell toggle is on, a generic Spellcasting action follows the attacks,
            // whether or not any spell is checked. Its heading has no period, unlike the feature
            // heading above.
            if (SheetActivity.spell) {
                stringBuilder.append("Spellcasting");
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), strLength, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.append("\n").append(character.optString("name") + " casts a cantrip or a spell it has prepared.").append("\n\n");
            }

        }

        TextView featTextView = new TextView(getContext());
        featTextView.setText(stringBuilder);
        featTextView.setTextIsSelectable(true);
        featTextView.setLayoutParams(params);
        featTextView.setTextSize(18);
        featTextView.setTextColor(Color.BLACK);
        featTextView.setGravity(Gravity.LEFT);
        featTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        featTextView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.scala));
        featTextView.setPadding(0, 8, 0, 0);
        // The top padding of 8 separates the action list from the divider image, and the TextView
        // is added even when no attacks exist.
        statsLayout.addView(featTextView);

        // The built hierarchy is returned to the framework. Because every child was created inside
        // this call, recreating the view rebuilds it entirely from the current character JSON.
        return view;
    }

}
