/*
 * Lets the user set a character's six ability scores by one of four methods, then builds and saves
 * the finished character. Standard array and 4d6 rolls each keep six values that the user reorders
 * by swapping a row with the one above. Point buy spends a 27-point budget on scores from 8 to 15,
 * and custom steps scores freely down to 1. Each method keeps its own fields, and its update
 * method mirrors them into the "build" preferences and syncs panel visibility with the checked
 * radio button. On finish, saveAtt copies the checked method's scores to the shared str..cha keys.
 * createChar then reads those keys with the static basicChar, backChar, classChar and raceChar
 * objects, builds one JSON character, appends it to the stored list and resets the build state.
 */
package com.cyrilin.a5echaractersheet;

import static com.cyrilin.a5echaractersheet.BasicActivity.backChar;
import static com.cyrilin.a5echaractersheet.BasicActivity.basicChar;
import static com.cyrilin.a5echaractersheet.BasicActivity.classChar;
import static com.cyrilin.a5echaractersheet.BasicActivity.raceChar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every plus, minus, swap and roll button of the four methods;
 * onClick dispatches on the view id.
 */
public class AttributesActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Helper used here to read and write the character file, list the classes for the chosen
     * sources and give the armor class modifier values.
     */
    Fun fun = new Fun();
    /**
     * Points left in the 27-point budget. updatePUI recomputes it and lockButtons reads it, so it
     * must be current before any plus button is locked or unlocked.
     */
    private int pointsPB;
    /**
     * Method selectors in one RadioGroup; their checked state is restored from and saved to the
     * std, pointBuy, roll and custom preference booleans.
     */
    private RadioButton std, pointBuy, roll, custom;
    /**
     * One panel per method; updateRadio shows the panel whose radio button is checked and hides
     * the rest.
     */
    private ConstraintLayout stdLayout, pointsLayout, rollLayout, customLayout;
    private TextView strS, dexS, conS, intS, wisS, chaS;
    /**
     * Standard array scores, first loaded as 15, 14, 13, 12, 10, 8. They are only ever swapped
     * between rows, so the same six numbers stay in play.
     */
    private int strSA, dexSA, conSA, intSA, wisSA, chaSA;
    /**
     * Swap buttons for the standard array; each swaps its row with the row above, which is why
     * strength has none.
     */
    private ImageView dexUP, conUP, intUP, wisUP, chaUP;
    private TextView strP, dexP, conP, intP, wisP, chaP, points;
    /**
     * Point-buy scores; lockButtons, not onClick, keeps them between 8 and 15.
     */
    private int strPB, dexPB, conPB, intPB, wisPB, chaPB;
    private ImageView strPlus, dexPlus, conPlus, intPlus, wisPlus, chaPlus;
    private ImageView strMinus, dexMinus, conMinus, intMinus, wisMinus, chaMinus;
    private Random random;
    /**
     * roller rerolls all six scores at once; the other views show the rolled scores with their
     * modifiers.
     */
    private TextView strR, dexR, conR, intR, wisR, chaR, roller;
    /**
     * Rolled scores; they stay at 8 until the first roll.
     */
    private int strRA, dexRA, conRA, intRA, wisRA, chaRA;
    /**
     * Swap buttons for the rolled scores, working like the standard array ones.
     */
    private ImageView dexRUP, conRUP, intRUP, wisRUP, chaRUP;
    private TextView strC, dexC, conC, intC, wisC, chaC;
    private ImageView strCPlus, dexCPlus, conCPlus, intCPlus, wisCPlus, chaCPlus;
    private ImageView strCMinus, dexCMinus, conCMinus, intCMinus, wisCMinus, chaCMinus;
    /**
     * Custom scores, starting at 12 with a floor of 1 and no ceiling.
     */
    private int strCA, dexCA, conCA, intCA, wisCA, chaCA;
    /**
     * buildPrefs holds the in-progress build and is cleared once a character is saved; sourcePref
     * is passed to fun to pick the class list.
     */
    private SharedPreferences buildPrefs, sourcePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attributes);
        buildPrefs = getSharedPreferences("build", MODE_PRIVATE);
        sourcePref = getSharedPreferences("source", MODE_PRIVATE);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        std = findViewById(R.id.stdArray);
        pointBuy = findViewById(R.id.pointBuy);
        roll = findViewById(R.id.fourd6);
        custom = findViewById(R.id.custom);
        // Restores the previously chosen method. With nothing stored, no button is checked, and
        // finish asks the user to pick one.
        std.setChecked(buildPrefs.getBoolean("std", false));
        pointBuy.setChecked(buildPrefs.getBoolean("pointBuy", false));
        roll.setChecked(buildPrefs.getBoolean("roll", false));
        custom.setChecked(buildPrefs.getBoolean("custom", false));
        TextView racebtn = findViewById(R.id.race2Btn);
        TextView finishbtn = findViewById(R.id.finishBtn);
        TextView from = findViewById(R.id.fromID);
        // Builds a summary of the racial bonuses stored by an earlier screen; strPlus 2 and
        // dexPlus -1 give "+2 STR, -1 DEX". Zero bonuses are skipped, positive ones get an
        // explicit plus sign and negative ones keep their own minus sign. A comma goes in only
        // when text already exists.
        String bonusText = "";
        if (buildPrefs.getInt("strPlus", 0) > 0)
            bonusText = "+" + buildPrefs.getInt("strPlus", 0) + " STR";
        else if (buildPrefs.getInt("strPlus", 0) < 0)
            bonusText = buildPrefs.getInt("strPlus", 0) + " STR";
        // Each else below pairs with the nearest if. The inner branch picks the separator, and the
        // outer else handles negative values.
        if (buildPrefs.getInt("dexPlus", 0) > 0)
            if (bonusText.equals(""))
                bonusText += "+" + buildPrefs.getInt("dexPlus", 0) + " DEX";
            else
                bonusText += ", +" + buildPrefs.getInt("dexPlus", 0) + " DEX";
        else if (buildPrefs.getInt("dexPlus", 0) < 0)
            if (bonusText.equals(""))
                bonusText += buildPrefs.getInt("dexPlus", 0) + " DEX";
            else
                bonusText += ", " + buildPrefs.getInt("dexPlus", 0) + " DEX";
        if (buildPrefs.getInt("conPlus", 0) > 0)
            if (bonusText.equals(""))
                bonusText += "+" + buildPrefs.getInt("conPlus", 0) + " CON";
            else
                bonusText += ", +" + buildPrefs.getInt("conPlus", 0) + " CON";
        else if (buildPrefs.getInt("conPlus", 0) < 0)
            if (bonusText.equals(""))
                bonusText += buildPrefs.getInt("conPlus", 0) + " CON";
            else
                bonusText += ", " + buildPrefs.getInt("conPlus", 0) + " CON";
        if (buildPrefs.getInt("intPlus", 0) > 0)
            if (bonusText.equals(""))
                bonusText += "+" + buildPrefs.getInt("intPlus", 0) + " INT";
            else
                bonusText += ", +" + buildPrefs.getInt("intPlus", 0) + " INT";
        else if (buildPrefs.getInt("intPlus", 0) < 0)
            if (bonusText.equals(""))
                bonusText += buildPrefs.getInt("intPlus", 0) + " INT";
            else
                bonusText += ", " + buildPrefs.getInt("intPlus", 0) + " INT";
        if (buildPrefs.getInt("wisPlus", 0) > 0)
            if (bonusText.equals(""))
                bonusText += "+" + buildPrefs.getInt("wisPlus", 0) + " WIS";
            else
                bonusText += ", +" + buildPrefs.getInt("wisPlus", 0) + " WIS";
        else if (buildPrefs.getInt("wisPlus", 0) < 0)
            if (bonusText.equals(""))
                bonusText += buildPrefs.getInt("wisPlus", 0) + " WIS";
            else
                bonusText += ", " + buildPrefs.getInt("wisPlus", 0) + " WIS";
        if (buildPrefs.getInt("chaPlus", 0) > 0)
            if (bonusText.equals(""))
                bonusText += "+" + buildPrefs.getInt("chaPlus", 0) + " CHA";
            else
                bonusText += ", +" + buildPrefs.getInt("chaPlus", 0) + " CHA";
        else if (buildPrefs.getInt("chaPlus", 0) < 0)
            if (bonusText.equals(""))
                bonusText += buildPrefs.getInt("chaPlus", 0) + " CHA";
            else
                bonusText += ", " + buildPrefs.getInt("chaPlus", 0) + " CHA";
        // The race name is appended only when some bonus exists; otherwise the label is set to the
        // empty text.
        if (!bonusText.equals(""))
            from.setText(bonusText + " from " + raceChar.optString("raceName"));
        else
            from.setText(bonusText);

        stdLayout = findViewById(R.id.stdLayout);
        pointsLayout = findViewById(R.id.pointsLayout);
        rollLayout = findViewById(R.id.rollLayout);
        customLayout = findViewById(R.id.customLayout);

        // Display names for skills, tools and languages. createChar lowercases each to look up
        // keys in the class, race and character JSON, so a name here must match those keys once
        // lowercased.
        final ArrayList<String> skills = new ArrayList<>();
        skills.add("Athletics");
        skills.add("Acrobatics");
        skills.add("Sleight of hand");
        skills.add("Stealth");
        skills.add("Arcana");
        skills.add("History");
        skills.add("Investigation");
        skills.add("Nature");
        skills.add("Religion");
        skills.add("Animal handling");
        skills.add("Insight");
        skills.add("Medicine");
        skills.add("Perception");
        skills.add("Survival");
        skills.add("Deception");
        skills.add("Intimidation");
        skills.add("Performance");
        skills.add("Persuasion");
        final ArrayList<String> tools = new ArrayList<>();
        tools.add("Artisan's tools");
        tools.add("Cartographer's tools");
        tools.add("Disguise kit");
        tools.add("Forgery kit");
        tools.add("Gaming set");
        tools.add("Herbalism kit");
        tools.add("Musical instrument");
        tools.add("Navigator's tools");
        tools.add("Poisoner's kit");
        tools.add("Thieves' tools");
        tools.add("Tinker's tools");
        tools.add("Vehicles (land)");
        tools.add("Vehicles (water)");
        final ArrayList<String> languages = new ArrayList<>();
        languages.add("Aarakocran");
        languages.add("Abyssal");
        languages.add("Aquan");
        languages.add("Auran");
        languages.add("Celestial");
        languages.add("Deep speech");
        languages.add("Draconic");
        languages.add("Druidic");
        languages.add("Dwarvish");
        languages.add("Elvish");
        languages.add("Gith");
        languages.add("Giant");
        languages.add("Gnomish");
        languages.add("Gnoll");
        languages.add("Goblin");
        languages.add("Grung");
        languages.add("Halfling");
        languages.add("Ignan");
        languages.add("Infernal");
        languages.add("Loxodon");
        languages.add("Minotaur");
        languages.add("Orc");
        languages.add("Primordial");
        languages.add("Quori");
        languages.add("Sylvan");
        languages.add("Terran");
        languages.add("Undercommon");
        languages.add("Vedalken");
        // Goes back to the race screen; CLEAR_TOP drops activities above an existing RaceActivity
        // instead of stacking a new one.
        racebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentRace = new Intent(AttributesActivity.this, RaceActivity.class);
                intentRace.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentRace);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        // Finishing requires a method to be chosen; otherwise nothing is saved and a toast asks
        // the user to distribute points.
        finishbtn.setOnClickListener(v -> {
            if (!std.isChecked() && !pointBuy.isChecked() && !roll.isChecked() && !custom.isChecked())
                Toast.makeText(getApplicationContext(), "Please distribute your ability points.", Toast.LENGTH_LONG).show();
            else {
                // saveAtt has to run first, because createChar reads the final scores from the
                // str..cha preference keys that saveAtt writes.
                saveAtt();
                JSONArray characters;
                try {
                    // Existing characters are read as a JSON array, and the new one is appended to
                    // them.
                    characters = new JSONArray(fun.readCharFile(getApplicationContext()));
                    createChar(characters, skills, tools, languages);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        characters = new JSONArray();
                        createChar(characters, skills, tools, languages);
                    } catch (JSONException exc){
                        exc.printStackTrace();
                    }
                }

                // Returns to MainActivity after the save attempt, whether or not it succeeded.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // Any method change runs updatePUI, which recomputes the point budget and ends in
        // updateRadio to swap the visible panel and store the choice.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updatePUI();
            }
        });

        strS = findViewById(R.id.strSID);
        dexS = findViewById(R.id.dexSID);
        conS = findViewById(R.id.conSID);
        intS = findViewById(R.id.intSID);
        wisS = findViewById(R.id.wisSID);
        chaS = findViewById(R.id.chaSID);
        dexUP = findViewById(R.id.dexSUP);
        conUP = findViewById(R.id.conSUP);
        intUP = findViewById(R.id.intSUP);
        wisUP = findViewById(R.id.wisSUP);
        chaUP = findViewById(R.id.chaSUP);

        strP = findViewById(R.id.strID);
        dexP = findViewById(R.id.dexID);
        conP = findViewById(R.id.conID);
        intP = findViewById(R.id.intID);
        wisP = findViewById(R.id.wisID);
        chaP = findViewById(R.id.chaID);
        points = findViewById(R.id.pointsID);
        strPlus = findViewById(R.id.strPlus);
        strMinus = findViewById(R.id.strMinus);
        dexPlus = findViewById(R.id.dexPlus);
        dexMinus = findViewById(R.id.dexMinus);
        conPlus = findViewById(R.id.conPlus);
        conMinus = findViewById(R.id.conMinus);
        intPlus = findViewById(R.id.intPlus);
        intMinus = findViewById(R.id.intMinus);
        wisPlus = findViewById(R.id.wisPlus);
        wisMinus = findViewById(R.id.wisMinus);
        chaPlus = findViewById(R.id.chaPlus);
        chaMinus = findViewById(R.id.chaMinus);

        strR = findViewById(R.id.strRID);
        dexR = findViewById(R.id.dexRID);
        conR = findViewById(R.id.conRID);
        intR = findViewById(R.id.intRID);
        wisR = findViewById(R.id.wisRID);
        chaR = findViewById(R.id.chaRID);
        dexRUP = findViewById(R.id.dexRUP);
        conRUP = findViewById(R.id.conRUP);
        intRUP = findViewById(R.id.intRUP);
        wisRUP = findViewById(R.id.wisRUP);
        chaRUP = findViewById(R.id.chaRUP);
        roller = findViewById(R.id.rollID);

        strC = findViewById(R.id.strCID);
        dexC = findViewById(R.id.dexCID);
        conC = findViewById(R.id.conCID);
        intC = findViewById(R.id.intCID);
        wisC = findViewById(R.id.wisCID);
        chaC = findViewById(R.id.chaCID);
        strCPlus = findViewById(R.id.strCPlus);
        strCMinus = findViewById(R.id.strCMinus);
        dexCPlus = findViewById(R.id.dexCPlus);
        dexCMinus = findViewById(R.id.dexCMinus);
        conCPlus = findViewById(R.id.conCPlus);
        conCMinus = findViewById(R.id.conCMinus);
        intCPlus = findViewById(R.id.intCPlus);
        intCMinus = findViewById(R.id.intCMinus);
        wisCPlus = findViewById(R.id.wisCPlus);
        wisCMinus = findViewById(R.id.wisCMinus);
        chaCPlus = findViewById(R.id.chaCPlus);
        chaCMinus = findViewById(R.id.chaCMinus);

        // Saved values come first, and the defaults seed a fresh build; the standard defaults are
        // the array 15, 14, 13, 12, 10, 8.
        strSA = buildPrefs.getInt("strS", 15);
        dexSA = buildPrefs.getInt("dexS", 14);
        conSA = buildPrefs.getInt("conS", 13);
        intSA = buildPrefs.getInt("intS", 12);
        wisSA = buildPrefs.getInt("wisS", 10);
        chaSA = buildPrefs.getInt("chaS", 8);

        // Point buy starts every score at 8, which costs nothing and leaves the full 27 points.
        strPB = buildPrefs.getInt("strP", 8);
        dexPB = buildPrefs.getInt("dexP", 8);
        conPB = buildPrefs.getInt("conP", 8);
        intPB = buildPrefs.getInt("intP", 8);
        wisPB = buildPrefs.getInt("wisP", 8);
        chaPB = buildPrefs.getInt("chaP", 8);

        // Rolled scores show 8 until the user presses roller.
        random = new Random();
        strRA = buildPrefs.getInt("strR", 8);
        dexRA = buildPrefs.getInt("dexR", 8);
        conRA = buildPrefs.getInt("conR", 8);
        intRA = buildPrefs.getInt("intR", 8);
        wisRA = buildPrefs.getInt("wisR", 8);
        chaRA = buildPrefs.getInt("chaR", 8);

        // Custom scores start at 12 each.
        strCA = buildPrefs.getInt("strC", 12);
        dexCA = buildPrefs.getInt("dexC", 12);
        conCA = buildPrefs.getInt("conC", 12);
        intCA = buildPrefs.getInt("intC", 12);
        wisCA = buildPrefs.getInt("wisC", 12);
        chaCA = buildPrefs.getInt("chaC", 12);

        // This value is recomputed by updatePUI at the end of onCreate.
        pointsPB = 27;

        // All point-buy, swap, roll and custom buttons share this activity's onClick.
        strPlus.setOnClickListener(this);
        strMinus.setOnClickListener(this);
        dexPlus.setOnClickListener(this);
        dexMinus.setOnClickListener(this);
        conPlus.setOnClickListener(this);
        conMinus.setOnClickListener(this);
        intPlus.setOnClickListener(this);
        intMinus.setOnClickListener(this);
        wisPlus.setOnClickListener(this);
        wisMinus.setOnClickListener(this);
        chaPlus.setOnClickListener(this);
        chaMinus.setOnClickListener(this);
        dexUP.setOnClickListener(this);
        conUP.setOnClickListener(this);
        intUP.setOnClickListener(this);
        wisUP.setOnClickListener(this);
        chaUP.setOnClickListener(this);
        roller.setOnClickListener(this);
        dexRUP.setOnClickListener(this);
        conRUP.setOnClickListener(this);
        intRUP.setOnClickListener(this);
        wisRUP.setOnClickListener(this);
        chaRUP.setOnClickListener(this);
        strCPlus.setOnClickListener(this);
        strCMinus.setOnClickListener(this);
        dexCPlus.setOnClickListener(this);
        dexCMinus.setOnClickListener(this);
        conCPlus.setOnClickListener(this);
        conCMinus.setOnClickListener(this);
        intCPlus.setOnClickListener(this);
        intCMinus.setOnClickListener(this);
        wisCPlus.setOnClickListener(this);
        wisCMinus.setOnClickListener(this);
        chaCPlus.setOnClickListener(this);
        chaCMinus.setOnClickListener(this);
        // Each update shows its scores, writes them to prefs, and syncs layout visibility with the
        // radio buttons. They run after the listeners are set, because setting a listener makes a
        // button clickable again and would undo the locks.
        updateSUI();
        updatePUI();
        updateRUI();
        updateCUI();
    }

    /**
     * Starts MainActivity with CLEAR_TOP before the default back handling finishes this screen.
     * Per-method values are already in buildPrefs, and onPause saves the final scores.
     */
    @Override
    public void onBackPressed() {
        backToMain();
        super.onBackPressed();
    }

    /**
     * CLEAR_TOP removes activities above an existing MainActivity, so it is brought back rather
     * than stacked again.
     */
    public void backToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows each standard score with its modifier, such as "15 (+2)". It stores all six under
     * strS..chaS so a later onCreate restores the order.
     */
    public void updateSUI() {
        strS.setText(strSA + " (" + modifier(strSA) + ")");
        dexS.setText(dexSA + " (" + modifier(dexSA) + ")");
        conS.setText(conSA + " (" + modifier(conSA) + ")");
        intS.setText(intSA + " (" + modifier(intSA) + ")");
        wisS.setText(wisSA + " (" + modifier(wisSA) + ")");
        chaS.setText(chaSA + " (" + modifier(chaSA) + ")");
        buildPrefs.edit().putInt("strS", strSA).apply();
        buildPrefs.edit().putInt("dexS", dexSA).apply();
        buildPrefs.edit().putInt("conS", conSA).apply();
        buildPrefs.edit().putInt("intS", intSA).apply();
        buildPrefs.edit().putInt("wisS", wisSA).apply();
        buildPrefs.edit().putInt("chaS", chaSA).apply();
        // Ends with updateRadio, as each update method does, so panel visibility and stored flags
        // match the checked method after every change.
        updateRadio();
    }

    public void updatePUI() {
        // Budget left is 27 minus each score's cost; 15, 14, 13 and three 8s cost 9 + 7 + 5 = 21,
        // leaving 6. It is computed before lockButtons, because each plus button unlocks only when
        // its next step fits in this remainder.
        pointsPB = 27 - (pointWorth(strPB) + pointWorth(dexPB) + pointWorth(conPB) + pointWorth(intPB) + pointWorth(wisPB) + pointWorth(chaPB));
        points.setText(pointsPB + " points");
        // All six rows are relocked after every change, since raising one score can make another
        // row's next step unaffordable.
        lockButtons(strPB, strPlus, strMinus);
        lockButtons(dexPB, dexPlus, dexMinus);
        lockButtons(conPB, conPlus, conMinus);
        lockButtons(intPB, intPlus, intMinus);
        lockButtons(wisPB, wisPlus, wisMinus);
        lockButtons(chaPB, chaPlus, chaMinus);
        strP.setText(strPB + " (" + modifier(strPB) + ")");
        dexP.setText(dexPB + " (" + modifier(dexPB) + ")");
        conP.setText(conPB + " (" + modifier(conPB) + ")");
        intP.setText(intPB + " (" + modifier(intPB) + ")");
        wisP.setText(wisPB + " (" + modifier(wisPB) + ")");
        chaP.setText(chaPB + " (" + modifier(chaPB) + ")");
        // Stored under strP..chaP, separate from the final str..cha keys that saveAtt writes.
        buildPrefs.edit().putInt("strP", strPB).apply();
        buildPrefs.edit().putInt("dexP", dexPB).apply();
        buildPrefs.edit().putInt("conP", conPB).apply();
        buildPrefs.edit().putInt("intP", intPB).apply();
        buildPrefs.edit().putInt("wisP", wisPB).apply();
        buildPrefs.edit().putInt("chaP", chaPB).apply();
        updateRadio();
    }

    /**
     * Same display and storage as updateSUI, for the rolled scores under strR..chaR.
     */
    public void updateRUI() {
        strR.setText(strRA + " (" + modifier(strRA) + ")");
        dexR.setText(dexRA + " (" + modifier(dexRA) + ")");
        conR.setText(conRA + " (" + modifier(conRA) + ")");
        intR.setText(intRA + " (" + modifier(intRA) + ")");
        wisR.setText(wisRA + " (" + modifier(wisRA) + ")");
        chaR.setText(chaRA + " (" + modifier(chaRA) + ")");
        buildPrefs.edit().putInt("strR", strRA).apply();
        buildPrefs.edit().putInt("dexR", dexRA).apply();
        buildPrefs.edit().putInt("conR", conRA).apply();
        buildPrefs.edit().putInt("intR", intRA).apply();
        buildPrefs.edit().putInt("wisR", wisRA).apply();
        buildPrefs.edit().putInt("chaR", chaRA).apply();
        updateRadio();
    }

    /**
     * Only minus buttons are locked here; custom scores have no upper limit.
     */
    public void updateCUI() {
        lockMinimum(strCA, strCMinus);
        lockMinimum(dexCA, dexCMinus);
        lockMinimum(conCA, conCMinus);
        lockMinimum(intCA, intCMinus);
        lockMinimum(wisCA, wisCMinus);
        lockMinimum(chaCA, chaCMinus);
        // Unlike the other methods, this text has no space before the bracket, such as "12(+1)".
        strC.setText(strCA + "(" + modifier(strCA) + ")");
        dexC.setText(dexCA + "(" + modifier(dexCA) + ")");
        conC.setText(conCA + "(" + modifier(conCA) + ")");
        intC.setText(intCA + "(" + modifier(intCA) + ")");
        wisC.setText(wisCA + "(" + modifier(wisCA) + ")");
        chaC.setText(chaCA + "(" + modifier(chaCA) + ")");
        buildPrefs.edit().putInt("strC", strCA).apply();
        buildPrefs.edit().putInt("dexC", dexCA).apply();
        buildPrefs.edit().putInt("conC", conCA).apply();
        buildPrefs.edit().putInt("intC", intCA).apply();
        buildPrefs.edit().putInt("wisC", wisCA).apply();
        buildPrefs.edit().putInt("chaC", chaCA).apply();
        updateRadio();
    }

    /**
     * Each of the four panels and preference flags follows its own radio button.
     */
    public void updateRadio() {
        if (std.isChecked()) {
            stdLayout.setVisibility(View.VISIBLE);
            buildPrefs.edit().putBoolean("std", true).apply();
        } else {
            stdLayout.setVisibility(View.GONE);
            buildPrefs.edit().putBoolean("std", false).apply();
        }
        if (pointBuy.isChecked()) {
            pointsLayout.setVisibility(View.VISIBLE);
            buildPrefs.edit().putBoolean("pointBuy", true).apply();
        } else {
            pointsLayout.setVisibility(View.GONE);
            buildPrefs.edit().putBoolean("pointBuy", false).apply();
        }
        if (roll.isChecked()) {
            rollLayout.setVisibility(View.VISIBLE);
            buildPrefs.edit().putBoolean("roll", true).apply();
        } else {
            rollLayout.setVisibility(View.GONE);
            buildPrefs.edit().putBoolean("roll", false).apply();
        }
        if (custom.isChecked()) {
            customLayout.setVisibility(View.VISIBLE);
            buildPrefs.edit().putBoolean("custom", true).apply();
        } else {
            customLayout.setVisibility(View.GONE);
            buildPrefs.edit().putBoolean("custom", false).apply();
        }
    }

    /**
     * Greys out and disables minus at the floor of 8. Plus gets the same treatment when the score
     * is 15 or the step to the next score costs more than pointsPB; at 13 with 1 point left,
     * moving to 14 costs 7 - 5 = 2, so plus is locked.
     */
    public void lockButtons(int points, ImageView plus, ImageView minus) {
        if (points == 8) {
            minus.setImageResource(R.drawable.addno_trans);
            minus.setClickable(false);
        } else {
            minus.setClickable(true);
            minus.setImageResource(R.drawable.addno_selector);
        }
        // The 15 check comes first; pointWorth(16) would return 100, which also exceeds the
        // budget.
        if (points != 15 && (pointWorth(points+1)-pointWorth(points) <= pointsPB)) {
            plus.setClickable(true);
            plus.setImageResource(R.drawable.add_selector);
        } else {
            plus.setImageResource(R.drawable.add_trans);
            plus.setClickable(false);
        }
    }

    /**
     * Locks the custom minus button at 1 so a score cannot go below that.
     */
    public void lockMinimum(int stat, ImageView minus) {
        if (stat == 1) {
            minus.setImageResource(R.drawable.addno_trans);
            minus.setClickable(false);
        } else {
            minus.setClickable(true);
            minus.setImageResource(R.drawable.addno_selector);
        }
    }

    /**
     * Modifier is floor((score - 10) / 2), returned as text with a plus sign when positive; 15
     * gives "+2", 10 gives "0" and 9 gives "-1".
     */
    public String modifier(int score) {
        // Dividing as a double and flooring rounds odd scores below 10 down; integer division
        // would turn -1/2 into 0 instead of -1.
        int mod = (int) Math.floor((double) (score - 10) / 2);
        String posMod;
        if (mod > 0)
            posMod = "+" + mod;
        else
            posMod = String.valueOf(mod);
        return posMod;
    }

    // 4d6, dropping the lowest die
    public int roll() {
        // Each die is 1 to 6, since nextInt(6) returns 0 to 5.
        int[] rolls = new int[4];
        rolls[0] = random.nextInt(6) + 1;
        rolls[1] = random.nextInt(6) + 1;
        rolls[2] = random.nextInt(6) + 1;
        rolls[3] = random.nextInt(6) + 1;
        // smallest starts above any die face, so the first die always replaces it. Rolls of 6, 3,
        // 5, 1 sum to 15, minus the lowest 1 gives 14; results range from 3 to 18.
        int smallest = 20, sum = 0;
        for (int roll : rolls) {
            sum += roll;
            if (roll < smallest)
                smallest = roll;
        }
        return sum - smallest;
    }

    /**
     * Copies the checked method's scores to the shared str..cha keys read by createChar; when no
     * method is checked, nothing is written.
     */
    public void saveAtt() {
        if (std.isChecked()) {
            buildPrefs.edit().putInt("str", strSA).apply();
            buildPrefs.edit().putInt("dex", dexSA).apply();
            buildPrefs.edit().putInt("con", conSA).apply();
            buildPrefs.edit().putInt("int", intSA).apply();
            buildPrefs.edit().putInt("wis", wisSA).apply();
            buildPrefs.edit().putInt("cha", chaSA).apply();
        } else if (pointBuy.isChecked()) {
            buildPrefs.edit().putInt("str", strPB).apply();
            buildPrefs.edit().putInt("dex", dexPB).apply();
            buildPrefs.edit().putInt("con", conPB).apply();
            buildPrefs.edit().putInt("int", intPB).apply();
            buildPrefs.edit().putInt("wis", wisPB).apply();
            buildPrefs.edit().putInt("cha", chaPB).apply();
        } else if (roll.isChecked()) {
            buildPrefs.edit().putInt("str", strRA).apply();
            buildPrefs.edit().putInt("dex", dexRA).apply();
            buildPrefs.edit().putInt("con", conRA).apply();
            buildPrefs.edit().putInt("int", intRA).apply();
            buildPrefs.edit().putInt("wis", wisRA).apply();
            buildPrefs.edit().putInt("cha", chaRA).apply();
        } else if (custom.isChecked()) {
            buildPrefs.edit().putInt("str", strCA).apply();
            buildPrefs.edit().putInt("dex", dexCA).apply();
            buildPrefs.edit().putInt("con", conCA).apply();
            buildPrefs.edit().putInt("int", intCA).apply();
            buildPrefs.edit().putInt("wis", wisCA).apply();
            buildPrefs.edit().putInt("cha", chaCA).apply();
        }
    }

    @Override
    public void onClick(View v) {
        // Plus and minus cases do no bounds check. They rely on lockButtons and lockMinimum having
        // made the button unclickable at its limit.
        switch (v.getId()) {
            case R.id.strPlus:
                strPB++;
                updatePUI();
                break;
            case R.id.strMinus:
                strPB--;
                updatePUI();
                break;
            case R.id.dexPlus:
                dexPB++;
                updatePUI();
                break;
            case R.id.dexMinus:
                dexPB--;
                updatePUI();
                break;
            case R.id.conPlus:
                conPB++;
                updatePUI();
                break;
            case R.id.conMinus:
                conPB--;
                updatePUI();
                break;
            case R.id.intPlus:
                intPB++;
                updatePUI();
                break;
            case R.id.intMinus:
                intPB--;
                updatePUI();
                break;
            case R.id.wisPlus:
                wisPB++;
                updatePUI();
                break;
            case R.id.wisMinus:
                wisPB--;
                updatePUI();
                break;
            case R.id.chaPlus:
                chaPB++;
                updatePUI();
                break;
            case R.id.chaMinus:
                chaPB--;
                updatePUI();
                break;
            // Swap cases move a score one row up; with str 15 and dex 14, dexSUP leaves str 14 and
            // dex 15. Repeated presses on lower rows let a value climb to the top.
            case R.id.dexSUP:
                // temp is declared in this case and reused by the later ones, because the whole
                // switch body is one scope; moving this case after them would mean moving the
                // declaration too.
                int temp = dexSA;
                dexSA = strSA;
                strSA = temp;
                updateSUI();
                break;
            case R.id.conSUP:
                temp = conSA;
                conSA = dexSA;
                dexSA = temp;
                updateSUI();
                break;
            case R.id.intSUP:
                temp = intSA;
                intSA = conSA;
                conSA = temp;
                updateSUI();
                break;
            case R.id.wisSUP:
                temp = wisSA;
                wisSA = intSA;
                intSA = temp;
                updateSUI();
                break;
            case R.id.chaSUP:
                temp = chaSA;
                chaSA = wisSA;
                wisSA = temp;
                updateSUI();
                break;
            case R.id.dexRUP:
                temp = dexRA;
                dexRA = strRA;
                strRA = temp;
                updateRUI();
                break;
            case R.id.conRUP:
                temp = conRA;
                conRA = dexRA;
                dexRA = temp;
                updateRUI();
                break;
            case R.id.intRUP:
                temp = intRA;
                intRA = conRA;
                conRA = temp;
                updateRUI();
                break;
            case R.id.wisRUP:
                temp = wisRA;
                wisRA = intRA;
                intRA = temp;
                updateRUI();
                break;
            case R.id.chaRUP:
                temp = chaRA;
                chaRA = wisRA;
                wisRA = temp;
                updateRUI();
                break;
            // Rerolls all six scores independently, so any earlier reordering is lost.
            case R.id.rollID:
                strRA = roll();
                dexRA = roll();
                conRA = roll();
                intRA = roll();
                wisRA = roll();
                chaRA = roll();
                updateRUI();
                break;
            // Custom plus buttons are never locked, so these scores can grow without limit.
            case R.id.strCPlus:
                strCA++;
                updateCUI();
                break;
            case R.id.strCMinus:
                strCA--;
                updateCUI();
                break;
            case R.id.dexCPlus:
                dexCA++;
                updateCUI();
                break;
            case R.id.dexCMinus:
                dexCA--;
                updateCUI();
                break;
            case R.id.conCPlus:
                conCA++;
                updateCUI();
                break;
            case R.id.conCMinus:
                conCA--;
                updateCUI();
                break;
            case R.id.intCPlus:
                intCA++;
                updateCUI();
                break;
            case R.id.intCMinus:
                intCA--;
                updateCUI();
                break;
            case R.id.wisCPlus:
                wisCA++;
                updateCUI();
                break;
            case R.id.wisCMinus:
                wisCA--;
                updateCUI();
                break;
            case R.id.chaCPlus:
                chaCA++;
                updateCUI();
                break;
            case R.id.chaCMinus:
                chaCA--;
                updateCUI();
                break;
        }
    }

    /**
     * Saves the checked method's scores whenever the screen leaves the foreground, including on
     * the way out after finish.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveAtt();
    }

    /**
     * Builds one character object from basicChar, backChar, classChar and raceChar plus the saved
     * scores and bonuses. It appends the object to characters, writes the whole array with fun,
     * then resets the four static objects and clears buildPrefs. Later puts to the same key
     * replace earlier ones, so the order of puts decides which source wins. Any JSONException goes
     * back to the finish handler.
     */
    private void createChar(JSONArray characters, ArrayList<String> skills, ArrayList<String> tools, ArrayList<String> languages) throws JSONException {
        JSONObject character = new JSONObject();
        character.put("name", basicChar.optString("name"));
        character.put("alignment", basicChar.optString("alignment"));
        // These empty objects are placeholders. spells is replaced below, and skills, tools, langs
        // and weapons are overwritten from the background and class.
        character.put("spells", new JSONObject());
        character.put("tools", new JSONObject());
        character.put("skills", new JSONObject());
        character.put("langs", new JSONObject());
        character.put("weapons", new JSONObject());
        character.put("background", backChar.optInt("background"));
        character.put("backgroundName", backChar.optString("backgroundName"));
        character.put("bgFeatureTitle", backChar.optString("bgFeatureTitle"));
        character.put("bgFeature", backChar.optString("bgFeature"));
        // This replaces the empty object put above. If backChar has no "skills", the value put is
        // null and JSONObject.put removes the key. That is why the loops below recreate the object
        // when optJSONObject returns null.
        character.put("skills", backChar.optJSONObject("skills"));
        character.put("trait", backChar.optString("trait"));
        character.put("ideal", backChar.optString("ideal"));
        character.put("bond", backChar.optString("bond"));
        character.put("flaw", backChar.optString("flaw"));
        // As with skills, a missing langs or tools in backChar removes the key, and the merge
        // loops below recreate it when needed.
        character.put("langs", backChar.optJSONObject("langs"));
        character.put("tools", backChar.optJSONObject("tools"));
        character.put("class", classChar.optInt("class"));
        character.put("className", classChar.optString("className"));
        character.put("hd", classChar.optString("hd"));
        character.put("subclass", classChar.optInt("subclass"));
        character.put("subclassName", classChar.optString("subclassName"));
        character.put("items", classChar.optJSONArray("items"));
        character.put("gold", classChar.optInt("gold"));
        character.put("save", classChar.optJSONObject("save"));
        character.put("armor", classChar.optJSONArray("armor"));
        // The class weapons array replaces the empty object put above. The race weapon loop below
        // relies on it being an array or absent.
        character.put("weapons", classChar.optJSONArray("weapons"));
        character.put("classTable", classChar.optJSONArray("classTable"));
        character.put("classFeatures", classChar.optJSONArray("classFeatures"));
        character.put("subclasses", classChar.optJSONArray("subclasses"));
        character.put("specific", classChar.optJSONObject("specific"));
        JSONObject spells;
        // Starts the class resource counter at its full amount; optInt yields 0 when amount is
        // missing.
        character.optJSONObject("specific").put("current", character.optJSONObject("specific").optInt("amount"));
        spells = new JSONObject();
        // Picks the spellcasting ability by class name; any name not listed, such as Bard,
        // Paladin, Sorcerer or Warlock, falls to cha.
        switch (character.optString("className")) {
            case "Cleric":
            case "Druid":
            case "Blood Hunter":
            case "Ranger":
                spells.put("ability", "wis");
                break;
            case "Wizard":
            case "Artificer":
            case "Rogue":
            case "Fighter":
                spells.put("ability", "int");
                break;
            default:
                spells.put("ability", "cha");
                break;
        }
        // Ten flags keyed "0" to "9", all starting false.
        spells.put("level", new JSONObject());
            spells.optJSONObject("level").put("0", false);
            spells.optJSONObject("level").put("1", false);
            spells.optJSONObject("level").put("2", false);
            spells.optJSONObject("level").put("3", false);
            spells.optJSONObject("level").put("4", false);
            spells.optJSONObject("level").put("5", false);
            spells.optJSONObject("level").put("6", false);
            spells.optJSONObject("level").put("7", false);
            spells.optJSONObject("level").put("8", false);
            spells.optJSONObject("level").put("9", false);
        character.put("spells", spells);
        // Merges class skills on top of the background ones. Only values 1 and 2 are copied, keyed
        // by the lowercased name, and a class value replaces a background value for the same
        // skill.
        for(String skill : skills) {
            if (classChar.optJSONObject("skills").optInt(skill.toLowerCase()) == 1) {
                if (character.optJSONObject("skills") == null)
                    character.put("skills", new JSONObject());
                character.optJSONObject("skills").put(skill.toLowerCase(), 1);
            }
            else if (classChar.optJSONObject("skills").optInt(skill.toLowerCase()) == 2) {
                if (character.optJSONObject("skills") == null)
                    character.put("skills", new JSONObject());
                character.optJSONObject("skills").put(skill.toLowerCase(), 2);
            }
        }
        // Class tools merge the same way as skills, values 1 and 2 only.
        for (String tool : tools) {
            if (classChar.optJSONObject("tools").optInt(tool.toLowerCase()) == 1) {
                if (character.optJSONObject("tools") == null)
                    character.put("tools", new JSONObject());
                character.optJSONObject("tools").put(tool.toLowerCase(), 1);
            }
            else if (classChar.optJSONObject("tools").optInt(tool.toLowerCase()) == 2) {
                if (character.optJSONObject("tools") == null)
                    character.put("tools", new JSONObject());
                character.optJSONObject("tools").put(tool.toLowerCase(), 2);
            }
        }
        // Race fields follow; as with the background, a null from an opt call removes its key.
        character.put("race", raceChar.optInt("race"));
        character.put("raceName", raceChar.optString("raceName"));
        character.put("size", raceChar.optString("size"));
        character.put("type", raceChar.optString("type"));
        character.put("speed", raceChar.optJSONObject("speed"));
        character.put("resist", raceChar.optJSONArray("resist"));
        character.put("immune", raceChar.optJSONArray("immune"));
        character.put("vision", raceChar.optJSONObject("vision"));
        character.put("attacks", raceChar.optJSONArray("attacks"));
        character.put("raceFeats", raceChar.optJSONArray("raceFeats"));
        character.put("subrace", raceChar.optInt("subrace"));
        character.put("subraceName", raceChar.optString("subraceName"));
        // optString returns "" when feats is absent or an empty string, and then an empty array is
        // stored. An array value has non-empty text such as "[]", so the array itself is used.
        if (raceChar.optString("feats", "").equals(""))
            character.put("feats", new JSONArray());
        else
            character.put("feats", raceChar.optJSONArray("feats"));
        // Race skills are merged after class skills, so the race value wins for a skill both set.
        for (String skill : skills) {
            if (raceChar.optJSONObject("skills").optInt(skill.toLowerCase()) == 1) {
                if (character.optJSONObject("skills") == null)
                    character.put("skills", new JSONObject());
                character.optJSONObject("skills").put(skill.toLowerCase(), 1);
            }
            else if (raceChar.optJSONObject("skills").optInt(skill.toLowerCase()) == 2) {
                if (character.optJSONObject("skills") == null)
                    character.put("skills", new JSONObject());
                character.optJSONObject("skills").put(skill.toLowerCase(), 2);
            }
        }
        for (String tool : tools) {
            if (raceChar.optJSONObject("tools").optInt(tool.toLowerCase()) == 1) {
                if (character.optJSONObject("tools") == null)
                    character.put("tools", new JSONObject());
                character.optJSONObject("tools").put(tool.toLowerCase(), 1);
            }
            else if (raceChar.optJSONObject("tools").optInt(tool.toLowerCase()) == 2) {
                if (character.optJSONObject("tools") == null)
                    character.put("tools", new JSONObject());
                character.optJSONObject("tools").put(tool.toLowerCase(), 2);
            }
        }
        // Languages merge like skills but as booleans; a false or missing race entry leaves the
        // character's entry untouched.
        for (String language : languages) {
            // Only languages the race marks true are added. Languages from the background stay
            // unless the key was removed above.
            if (raceChar.optJSONObject("langs").optBoolean(language.toLowerCase())) {
                if (character.optJSONObject("langs") == null)
                    character.put("langs", new JSONObject());
                character.optJSONObject("langs").put(language.toLowerCase(), true);
            }
        }
        // Appends each race armor entry not already in the character's list. With character
        // ["light","medium"] and race ["light","shields"], "light" matches at j=0. "shields"
        // misses at j=0 and j=1 and is appended at the last index, and the grown loop then meets
        // it at j=2 and stops.
        for (int i = 0; i < raceChar.optJSONArray("armor").length(); i++) {
            if (character.optJSONArray("armor") == null)
                character.put("armor", new JSONArray());
            // An empty list gets the entry directly, since the inner loop would not run for length
            // 0; the loop then finds it at j=0 and breaks.
            if (character.optJSONArray("armor").length() == 0)
                character.optJSONArray("armor").put(raceChar.optJSONArray("armor").optString(i));
            for (int j = 0; j < character.optJSONArray("armor").length(); j++) {
                if (raceChar.optJSONArray("armor").optString(i).equals(character.optJSONArray("armor").optString(j)))
                    break;
                if (j == character.optJSONArray("armor").length()-1)
                    character.optJSONArray("armor").put(raceChar.optJSONArray("armor").optString(i));
            }
        }
        // Weapons merge the same way as armor, into the class weapons array or a new one.
        for (int i = 0; i < raceChar.optJSONArray("weapons").length(); i++) {
            if (character.optJSONArray("weapons") == null)
                character.put("weapons", new JSONArray());
            if (character.optJSONArray("weapons").length() == 0)
                character.optJSONArray("weapons").put(raceChar.optJSONArray("weapons").optString(i));
            for (int j = 0; j < character.optJSONArray("weapons").length(); j++) {
                if (raceChar.optJSONArray("weapons").optString(i).equals(character.optJSONArray("weapons").optString(j)))
                    break;
                if (j == character.optJSONArray("weapons").length()-1)
                    character.optJSONArray("weapons").put(raceChar.optJSONArray("weapons").optString(i));
            }
        }

        JSONObject str = new JSONObject();
        JSONObject dex = new JSONObject();
        JSONObject con = new JSONObject();
        JSONObject inte = new JSONObject();
        JSONObject wis = new JSONObject();
        JSONObject cha = new JSONObject();
        // Each base score is the method's score plus the racial bonus; str 15 with strPlus 2 gives
        // 17, and missing keys count as 0.
        str.put("base",buildPrefs.getInt("str", 0)+buildPrefs.getInt("strPlus",0));
        dex.put("base",buildPrefs.getInt("dex",0)+buildPrefs.getInt("dexPlus",0));
        con.put("base",buildPrefs.getInt("con",0)+buildPrefs.getInt("conPlus",0));
        inte.put("base",buildPrefs.getInt("int",0)+buildPrefs.getInt("intPlus",0));
        wis.put("base",buildPrefs.getInt("wis",0)+buildPrefs.getInt("wisPlus",0));
        cha.put("base",buildPrefs.getInt("cha",0)+buildPrefs.getInt("chaPlus",0));
        character.put("str", str);
        character.put("dex", dex);
        character.put("con", con);
        character.put("int", inte);
        character.put("wis", wis);
        character.put("cha", cha);
        // Armor class is a fixed value plus a named ability bonus kept separately in bonusS and
        // bonus. Class decides first: Barbarian adds the con value from fun.modifierInt to 10, and
        // Monk adds the wis value. Other classes fall to the race: Lizardfolk, Loxodon, Locathah
        // and Tortle have their own base, and any other race uses 10 with dex.
        JSONObject ac = new JSONObject();
        switch (character.optString("className")) {
            case "Barbarian":
                ac.put("value", 10+fun.modifierInt(character.optJSONObject("con").optInt("base")));
                ac.put("bonusS", "dex");
                ac.put("bonus", fun.modifierInt(character.optJSONObject("dex").optInt("base")));
                break;
            case "Monk":
                ac.put("value", 10+fun.modifierInt(character.optJSONObject("wis").optInt("base")));
                ac.put("bonusS", "dex");
                ac.put("bonus", fun.modifierInt(character.optJSONObject("dex").optInt("base")));
                break;
            default:
                switch (character.optString("raceName")) {
                    case "Lizardfolk":
                        ac.put("value", 13);
                        ac.put("bonusS", "dex");
                        ac.put("bonus", fun.modifierInt(character.optJSONObject("dex").optInt("base")));
                        break;
                    case "Loxodon":
                        ac.put("value", 12);
                        ac.put("bonusS", "con");
                        ac.put("bonus", fun.modifierInt(character.optJSONObject("con").optInt("base")));
                        break;
                    case "Locathah":
                        ac.put("value", 12);
                        ac.put("bonusS", "dex");
                        ac.put("bonus", fun.modifierInt(character.optJSONObject("dex").optInt("base")));
                        break;
                    case "Tortle":
                        ac.put("value", 17);
                        ac.put("bonusS", "none");
                        ac.put("bonus", 0);
                        break;
                    default:
                        ac.put("value", 10);
                        ac.put("bonusS", "dex");
                        ac.put("bonus", fun.modifierInt(character.optJSONObject("dex").optInt("base")));
                        break;
                }
                break;
        }
        character.put("ac", ac);
        // Starts with no armor or shield equipped, shown as "-", at level 1 with 0 of 300 xp.
        character.put("eArmor", "-");
        character.put("eShield", "-");
        character.put("level", 1);
        character.put("xp", 0);
        character.put("maxXp", 300);
        character.put("inspiration", 0);
        JSONObject attack;
        JSONArray damage;
        attack = new JSONObject();
        damage = new JSONArray();
        // Adds one starting attack for each class name listed to the race attacks array put above;
        // other names get none. damage holds three integers, such as 1, 12, 0 for the greataxe.
        switch(character.optString("className")){
            case "Barbarian":
                attack.put("name", "Greataxe");
                damage.put(1).put(12).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "str");
                attack.put("type", "slashing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","5 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Cleric":
                attack.put("name", "Mace");
                damage.put(1).put(6).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "str");
                attack.put("type", "bludgeoning");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","5 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Druid":
                attack.put("name", "Scimitar");
                damage.put(1).put(6).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "slashing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","5 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Fighter":
            case "Paladin":
                attack.put("name", "Shortsword");
                damage.put(1).put(6).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "piercing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","5 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Monk":
                attack.put("name", "Unarmed Strike");
                damage.put(1).put(4).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "bludgeoning");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","5 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Ranger":
                attack.put("name", "Longbow");
                damage.put(1).put(8).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "piercing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","150/600 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Artificer":
                attack.put("name", "Light Crossbow");
                damage.put(1).put(8).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "piercing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","80/320 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Wizard":
            case "Bard":
            case "Rogue":
            case "Sorcerer":
                attack.put("name", "Dagger");
                damage.put(1).put(4).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "dex");
                attack.put("type", "piercing");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","20/60 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
            case "Warlock":
                attack.put("name", "Eldritch Blast");
                damage.put(1).put(10).put(0);
                attack.put("damage", damage);
                attack.put("bonus", "cha");
                attack.put("type", "force");
                attack.put("save",false);
                attack.put("proficient",true);
                attack.put("range","120 ft.");
                character.optJSONArray("attacks").put(attack);
                break;
        }
        JSONObject proficiency = new JSONObject();
        proficiency.put("base",2);
        character.put("proficiency",proficiency);
        JSONObject maxHp = new JSONObject();
        // Base hit points are the number after the first character of hd, so "d10" gives 10. The
        // bonus parses the con modifier text, which Integer.valueOf accepts with its plus sign.
        // With con 14 the total is 10 + 2 = 12 hp, since custom is not set here and counts as 0.
        maxHp.put("base", Integer.valueOf(classChar.optString("hd").substring(1)));
        maxHp.put("bonus",Integer.valueOf(modifier(character.optJSONObject("con").optInt("base"))));
        character.put("maxHp",maxHp);
        character.put("hp",character.optJSONObject("maxHp").optInt("base") + character.optJSONObject("maxHp").optInt("bonus") + character.optJSONObject("maxHp").optInt("custom", 0));
        character.put("currentHD", 1);
        JSONObject initiative = new JSONObject();
        // Initiative is the dex modifier, parsed back from modifier's text.
        initiative.put("base",Integer.parseInt(modifier(character.optJSONObject("dex").optInt("base"))));
        character.put("initiative", initiative);
        // Finds the entry matching className in the class list for the chosen sources; the loop
        // breaks at the first match.
        JSONArray classes = fun.classesFromSource(this, sourcePref);
        JSONObject copied = null;
        for (int i = 0; i < classes.length(); i++) {
            if (classes.optJSONObject(i).optString("name").equals(character.optString("className"))) {
                copied = classes.optJSONObject(i);
                copied.put("level", 1);
                // Subclass values -1 and 99 skip the subclass copy.
                if (!(character.optInt("subclass", -1) == -1) && !(character.optInt("subclass", -1) == 99)) {
                    copied.put("subclass", character.optInt("subclass"));
                    copied.put("subclassName", character.optString("subclassName"));
                    // Each subclass feature goes into the class feature list for its level, at
                    // index level - 1; a level 3 feature lands at index 2.
                    JSONArray subFeatures = copied.optJSONArray("subclasses").optJSONObject(character.optInt("subclass")).optJSONArray("subclassFeatures");
                    if (subFeatures != null)
                        for (int j = 0; j < subFeatures.length(); j++)
                            copied.optJSONArray("classFeatures").optJSONArray(subFeatures.optJSONObject(j).optInt("level") - 1).put(subFeatures.optJSONObject(j));
                }
                break;
            }
        }
        // If no class matched, copied is null and this put removes the key.
        character.put("class_copied", copied);
        // When the class entry has choice 1, the subclass features are also appended to the
        // character's own classFeatures, taken from the classChar arrays, by the same level - 1
        // rule.
        if (copied.optInt("choice") == 1) {
            JSONArray subFeatures = character.optJSONArray("subclasses").optJSONObject(character.optInt("subclass")).optJSONArray("subclassFeatures");
            for (int i = 0; i < subFeatures.length(); i++)
                character.optJSONArray("classFeatures").optJSONArray(subFeatures.optJSONObject(i).optInt("level") - 1).put(subFeatures.optJSONObject(i));
        }
        // The whole array, earlier characters included, is written back in one call.
        characters.put(character);
        fun.writeCharFile(characters.toString(), getApplicationContext());
        // Resetting the static objects and clearing buildPrefs, including racial bonuses and
        // method flags, makes the next build start empty.
        basicChar = new JSONObject();
        backChar = new JSONObject();
        classChar = new JSONObject();
        raceChar = new JSONObject();
        buildPrefs.edit().clear().apply();
    }

    // point-buy cost of an ability score; scores outside 8-15 cannot be afforded
    public int pointWorth(int points){
        // Costs rise by 1 per point up to 13 (5 points) and by 2 for 14 and 15. The 100 fallback
        // exceeds the whole 27-point budget.
        switch (points){
            case 8:
                return 0;
            case 9:
                return 1;
            case 10:
                return 2;
            case 11:
                return 3;
            case 12:
                return 4;
            case 13:
                return 5;
            case 14:
                return 7;
            case 15:
                return 9;
            default:
                return 100;
        }
    }
}
