/*
 * Displays one saved character as a set of swipeable tab fragments and handles rests and level-ups
 * on it. The character comes from a JSON array file, at the index passed in the intent. onCreate
 * loads it into the static character object and fills in derived keys such as multiFeatures and
 * hasSpells. It shows four or five tabs, depending on whether a spellcasting feature exists.
 * Levelling up is a chain of dialogs, each started from the previous one's button or dismiss
 * listener: class choice, optional skills, hit points, optional ability or feat choice, optional
 * subclass, then a summary. Instance fields newClass, actualClass, level and features carry the
 * chosen class between those dialogs, and onStop writes the edited object back into its slot of
 * the file.
 */
package com.cyrilin.a5echaractersheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrilin.a5echaractersheet.SheetFragments.AttributesSheetFragment;
import com.cyrilin.a5echaractersheet.SheetFragments.BasicSheetFragment;
import com.cyrilin.a5echaractersheet.SheetFragments.CreatureFragment;
import com.cyrilin.a5echaractersheet.SheetFragments.InfoFragment;
import com.cyrilin.a5echaractersheet.SheetFragments.SpellsFragment;
import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.google.android.material.tabs.TabLayout;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields belong to the class, not to one screen, so opening another sheet replaces
 * character, spell, allClasses and sourcePrefs for every reader of SheetActivity.
 */
public class SheetActivity extends AppCompatActivity {

    /**
     * Mirrors whether the Spells tab is present; it is set together with TAB_TITLES in onCreate
     * and again in the adapter's getItem.
     */
    public static boolean spell;
    /**
     * The character being edited. Every dialog in this class changes this object in place, and
     * onStop writes it back at index jPos of the character file.
     */
    public static JSONObject character;
    /**
     * Names of the classes in the enabled sources, cleared and refilled at the end of onCreate.
     */
    public static ArrayList<String> allClasses = new ArrayList<>();
    /**
     * The "source" preferences file. Besides source settings it holds the featMessage, SecondRun,
     * bought and wannaBuy flags read or written here.
     */
    public static SharedPreferences sourcePrefs;
    /**
     * Level of the class that just levelled, not the total character level. It is set when the HP
     * dialog closes and used as a 1-based index into features by subClass and youGot.
     */
    public int level;
    /**
     * Name of the class that just levelled; it drives the automatic-feature switch and the summary
     * title.
     */
    public String actualClass;
    public TextView title;
    /**
     * Slot reused by the adapter's getItem for the fragment it is about to return.
     */
    Fragment fragment = null;
    int[] fragId = new int[5];
    boolean restart = false;
    public Fun fun = new Fun();
    boolean spells = false;
    /**
     * Class definitions from the enabled sources. Row positions in the level-up dialog are mapped
     * back into this array through choosableIndex.
     */
    JSONArray classes;
    /**
     * Holds "base" when the primary class was levelled, otherwise the multiclass key name. The
     * level-up Ok button sets it, and hpDialog, subClass and the summary read it, so they must run
     * after that button.
     */
    public String newClass;
    public static boolean showFeatMessage = true;
    /**
     * Per-level feature lists of the class being levelled. It is the very JSONArray stored under
     * classFeatures in class_copied or in the multiclass entry, so appending subclass features to
     * it edits the character directly.
     */
    public JSONArray features;
    /**
     * Set by youGot when a newly listed feature grants spellcasting. The summary's dismiss
     * listener then restarts the activity so the Spells tab appears.
     */
    boolean gotSpell = false;
    /**
     * True while a skills chooser is pending after taking a new multiclass. It makes the class
     * dialog skip hpDialog, so that the skills chooser can open it on dismiss instead.
     */
    boolean gotSkill = false;
    /**
     * Index of the character in the saved array; read from the intent and used again by onStop to
     * write back to the same slot.
     */
    private int jPos;
    private ViewPager viewPager;
    private TextView levelUp;
    /**
     * Tab titles. Its length is the adapter's page count, so it must be set before the adapter is
     * attached.
     */
    private String[] TAB_TITLES;
    /**
     * Intent extras reused as the argument bundle of every fragment, with the character JSON added
     * under "char".
     */
    private Bundle extras;
    private MoPubView moPubView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet);

        // The banner ad is loaded only when MainActivity.bought is false; onDestroy destroys the
        // view in either case.
        moPubView = findViewById(R.id.testAd);
        if (!MainActivity.bought) {
            moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            moPubView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
            moPubView.loadAd();
        }


        // jPos is the character's index in the saved character array. If there are no extras, it
        // stays at 0 and an empty bundle carries the character to the fragments.
        extras = getIntent().getExtras();
        if (extras != null) {
            jPos = extras.getInt("jPos");
        } else {
            extras = new Bundle();
        }
        // The file holds a JSON array of characters, and jPos picks one of them.
        try {
            character = new JSONArray(fun.readCharFile(this)).optJSONObject(jPos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sourcePrefs = getSharedPreferences("source", MODE_PRIVATE);

        // The feat-requirement hint keeps showing until featsDialog turns it off and saves false
        // under featMessage.
        showFeatMessage = sourcePrefs.getBoolean("featMessage", true);

        // The JSON text is taken here, before the normalization below, so fragments built from
        // extras receive the character as it was read from the file.
        extras.putString("char", character.toString());


        // One-time merge of subclass features into the per-level class feature arrays, for a
        // level-1 character whose subclass is already set. The copied flag is written even when
        // choice is not 1, so this block does not run again for the same character.
        if (!character.optBoolean("copied", false) && character.optInt("subclass") != -1 && character.optInt("level") == 1) {
            try {
                if (character.optInt("choice") == 1) {
                    // When the subclass is picked at level 1, each of its features is placed by
                    // its own level field. Example: a feature with level 3 goes into slot 2 of
                    // classFeatures.
                    JSONArray array = character.optJSONArray("subclasses").optJSONObject(character.optInt("subclass")).optJSONArray("subclassFeatures");
                    for (int i = 0; i < array.length(); i++) {
                        character.optJSONArray("classFeatures").optJSONArray(array.optJSONObject(i).optInt("level") - 1)
                                .put(array.optJSONObject(i));

                        // The same feature object is also appended to class_copied, the per-class
                        // copy that the level-up dialogs read, so both arrays list it.
                        character.optJSONObject("class_copied").optJSONArray("classFeatures").optJSONArray(array.optJSONObject(i).optInt("level") - 1)
                                .put(array.optJSONObject(i));
                    }
                }
                character.put("copied", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // With a "" fallback, optString returns "" only for a missing key; an existing object
        // comes back as its JSON text. So multiclasses is created only when it is absent.
        if (character.optString("multiclasses", "").equals("")) {
            try {
                character.put("multiclasses", new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // multiFeatures holds one array per total character level with the features shown on the
        // sheet. It leaves out the ASI and auto markers, which only drive the level-up flow.
        if (character.optInt("level") == 1) {
            JSONArray array = new JSONArray();
            // At level 1, slot 0 is rebuilt from classFeatures[0] on every open, replacing
            // whatever that slot held before.
            for (int i = 0; i < character.optJSONArray("classFeatures").optJSONArray(0).length(); i++) {
                if (!character.optJSONArray("classFeatures").optJSONArray(0).optJSONObject(i).optString("name").equals("ASI") &&
                        !character.optJSONArray("classFeatures").optJSONArray(0).optJSONObject(i).optString("name").equals("auto"))
                    array.put(character.optJSONArray("classFeatures").optJSONArray(0).optJSONObject(i));
            }

            try {
                if (character.optString("multiFeatures", "").equals("")) {
                    character.put("multiFeatures", new JSONArray());
                }
                character.optJSONArray("multiFeatures").put(0, array);

                // Feats stored under the feats key are moved into slot 0, and the key is then
                // removed.
                if (character.optJSONArray("feats") != null) {
                    for (int i = 0; i < character.optJSONArray("feats").length(); i++) {
                        character.optJSONArray("multiFeatures").optJSONArray(0).put(character.optJSONArray("feats").optJSONObject(i));
                    }
                    character.remove("feats");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (character.optString("multiFeatures", "").equals("")) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < character.optJSONArray("classFeatures").length(); i++) {
                    array.put(new JSONArray());
                    for (int j = 0; j < character.optJSONArray("classFeatures").optJSONArray(i).length(); j++) {
                        if (!character.optJSONArray("classFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("ASI") &&
                                !character.optJSONArray("classFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("auto"))

                            array.optJSONArray(i).put(character.optJSONArray("classFeatures").optJSONArray(i).optJSONObject(j));
                    }
                }
                character.put("multiFeatures", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Scans all levels for a feature named Spellcasting, Pact Magic, Eldritch Knight or Arcane
        // Trickster. The first match sets hasSpells. The inner break ends the inner loop, and the
        // check on spells below ends the outer one.
        if (!character.optString("multiFeatures", "").equals("")) {
            for (int i = 0; i < character.optJSONArray("multiFeatures").length(); i++) {
                if (character.optJSONArray("multiFeatures").optJSONArray(i) != null) {
                    for (int j = 0; j < character.optJSONArray("multiFeatures").optJSONArray(i).length(); j++) {
                        if (character.optJSONArray("multiFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("Spellcasting") ||
                                character.optJSONArray("multiFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("Pact Magic") ||
                                character.optJSONArray("multiFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("Eldritch Knight") ||
                                character.optJSONArray("multiFeatures").optJSONArray(i).optJSONObject(j).optString("name").equals("Arcane Trickster")) {
                            spells = true;
                            try {
                                character.put("hasSpells", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                if (spells) {
                    break;
                }
            }
        }


        // The tab set follows the stored flag, not only this scan, so a flag written during an
        // earlier level-up keeps the Spells tab.
        spells = character.optBoolean("hasSpells", false);

        // With spells, the Spells tab sits at index 2 and Info and Simple move to 3 and 4. The
        // adapter's getItem switch uses the same positions.
        if (spells) {
            TAB_TITLES = new String[]{"Basic", "Attributes", "Spells", "Info", "Simple"};
            spell = true;
        } else {
            TAB_TITLES = new String[]{"Basic", "Attributes", "Info", "Simple"};
            spell = false;
        }


        // The adapter reads spells and extras, so it is created only after both have their final
        // values.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
        tabs.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        title = findViewById(R.id.title);
        levelUp = findViewById(R.id.levelUP);

        // Title format: name, ", Level ", total level, race name and primary class name. updateUI
        // rebuilds it the same way.
        title.setText(character.optString("name") + ", Level " +
                character.optInt("level") + " " +
                character.optString("raceName") + " " +
                character.optString("className"));

        // The level button opens a popup with level up, long rest and short rest. Both rests write
        // into character and then call updateUI to redraw the pages.
        levelUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getApplicationContext(), levelUp);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.levelUPMenu:
                                // Level 20 is the cap. Below it, levelling is allowed when the
                                // character is under level 3, when MainActivity.bought is true, or
                                // when there is no network and the stored bought flag is true; in
                                // every other case the purchase dialog appears. Example: a free
                                // level 2 character can reach 3, but a free level 3 one gets the
                                // purchase dialog.
                                if (character.optInt("level") == 20) {
                                    Toast.makeText(SheetActivity.this, "You are at max level.", Toast.LENGTH_SHORT).show();
                                } else if (character.optInt("level") < 3 || (MainActivity.bought || (!fun.isNetworkAvailable(getApplicationContext()) && sourcePrefs.getBoolean("bought", false)))) {

                                    // Confirmation only; the actual change starts in
                                    // multiclassDialog, from the positive button.
                                    AlertDialog.Builder builderLevelUp = new AlertDialog.Builder(SheetActivity.this);
                                    builderLevelUp.setTitle("Are you sure you want to level up?");
                                    builderLevelUp.setMessage("This cannot be undone.");
                                    builderLevelUp.setIcon(R.drawable.ic_arrow_upward_black_24dp);

                                    builderLevelUp.setNegativeButton("Not now.", null);

                                    builderLevelUp.setPositiveButton("Yes, Level UP!", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // A JSONException from the level-up dialog is shown
                                                // as a toast as well as logged.
                                                multiclassDialog(character, SheetActivity.this);
                                            } catch (JSONException e) {
                                                Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_LONG).show();
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                    builderLevelUp.create().show();
                                } else {
                                    AlertDialog.Builder buyDialog = new AlertDialog.Builder(SheetActivity.this);
                                    buyDialog.setTitle("The free version only levels up until level 3.");
                                    buyDialog.setMessage("Do you want to try the full version?.");
                                    buyDialog.setPositiveButton("Yes, take me there.", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Records wannaBuy in the preferences and closes the
                                            // sheet; the lifecycle's onStop still saves the
                                            // character on the way out.
                                            sourcePrefs.edit().putBoolean("wannaBuy", true).apply();
                                            finish();
                                        }
                                    });
                                    buyDialog.setNegativeButton("Not now.", null);
                                    buyDialog.create().show();
                                }
                                return true;
                            case R.id.longRestMenu:
                                Toast.makeText(getApplicationContext(), "Long rested", Toast.LENGTH_SHORT).show();
                                try {
                                    // Long rest sets hp to maxHp base + bonus + custom; custom
                                    // counts as 0 when absent.
                                    character.put("hp", character.optJSONObject("maxHp").optInt("base") +
                                            character.optJSONObject("maxHp").optInt("bonus") + character.optJSONObject("maxHp").optInt("custom", 0));

                                    // Hit dice regain half the total level, rounded down by
                                    // integer division, and are capped at the total level.
                                    // Example: at level 5 with 1 die left, 1 + 2 = 3; with 4 left
                                    // the sum would be 6, capped to 5.
                                    character.put("currentHD", character.optInt("currentHD") + (int) Math.floor(character.optInt("level") / 2));
                                    if (character.optInt("currentHD") > (int) Math.floor(character.optInt("level"))) {
                                        character.put("currentHD", (int) Math.floor(character.optInt("level")));
                                    }

                                    // slots is created if missing, so that this refill and the
                                    // short-rest pact branch can write into it.
                                    if (character.optJSONObject("slots") == null) {
                                        character.put("slots", new JSONObject());
                                    }
                                    // Slots 1 to 9 are refilled from max1 to max9, but only when a
                                    // max1 value has been stored. Without max1 the fallback of 99
                                    // leaves every slot untouched.
                                    for (int i = 0; i < 9; i++) {
                                        if (character.optJSONObject("slots").optInt("max1", 99) != 99) {
                                            character.optJSONObject("slots").put(String.valueOf(i + 1), character.optJSONObject("slots").optInt("max" + (i + 1)));
                                        }
                                    }

                                    // Counts the multiclass entries. The loop below starts at -1
                                    // so that the primary class, from class_copied, is handled
                                    // first, then each multiclass by key index.
                                    int limit = 0;
                                    if (!character.optString("multiclasses", "").equals("") && character.optJSONObject("multiclasses").names() != null) {
                                        limit += character.optJSONObject("multiclasses").names().length();
                                    }

                                    for (int i = -1; i < limit; i++) {
                                        String mClass;
                                        int level;
                                        if (i == -1) {
                                            mClass = character.optJSONObject("class_copied").optString("name");
                                            level = character.optJSONObject("class_copied").optInt("level");
                                        } else {
                                            mClass = character.optJSONObject("multiclasses").names().optString(i);
                                            level = character.optJSONObject("multiclasses").optJSONObject(mClass).optInt("level");
                                        }

                                        // Each class refills its own resource object, creating it
                                        // first if missing. Sorcerer and Monk points equal that
                                        // class's own level, not the total level.
                                        switch (mClass) {
                                            case "Sorcerer":
                                                if (character.optJSONObject("sorcery") == null) {
                                                    character.put("sorcery", new JSONObject());
                                                }
                                                character.optJSONObject("sorcery").put("points", level);
                                                break;
                                            case "Bard":
                                                if (character.optJSONObject("bInspiration") == null) {
                                                    character.put("bInspiration", new JSONObject());
                                                }
                                                // Bardic inspiration uses fun.modifierInt of
                                                // Charisma base + custom, with a floor: any result
                                                // of 1 or less is stored as 1.
                                                if (fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) <= 1) {
                                                    character.optJSONObject("bInspiration").put("cInsp", 1);
                                                } else {
                                                    character.optJSONObject("bInspiration").put("cInsp", fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")));
                                                }
                                                break;
                                            // Barbarian, Paladin, Druid, Cleric and Fighter each
                                            // copy their stored maximum into the matching current
                                            // field: rages, lay and divine, wild, max, action and
                                            // indo.
                                            case "Barbarian":
                                                if (character.optJSONObject("rages") == null) {
                                                    character.put("rages", new JSONObject());
                                                }
                                                character.optJSONObject("rages").put("cRages", character.optJSONObject("rages").optInt("rages"));
                                                break;
                                            case "Paladin":
                                                if (character.optJSONObject("lay") == null) {
                                                    character.put("lay", new JSONObject());
                                                }
                                                character.optJSONObject("lay").put("cLay", character.optJSONObject("lay").optInt("lay"));
                                                character.optJSONObject("lay").put("cDivine", character.optJSONObject("lay").optInt("divine"));
                                                break;
                                            case "Druid":
                                                if (character.optJSONObject("wild") == null) {
                                                    character.put("wild", new JSONObject());
                                                }
                                                character.optJSONObject("wild").put("cWild", character.optJSONObject("wild").optInt("wild"));
                                                break;
                                            case "Cleric":
                                                if (character.optJSONObject("divinity") == null) {
                                                    character.put("divinity", new JSONObject());
                                                }
                                                character.optJSONObject("divinity").put("cMax", character.optJSONObject("divinity").optInt("max"));
                                                break;
                                            case "Monk":
                                                if (character.optJSONObject("ki") == null) {
                                                    character.put("ki", new JSONObject());
                                                }
                                                character.optJSONObject("ki").put("points", level);
                                                break;
                                            // Wizard recovery points are set to the Wizard class
                                            // level.
                                            case "Wizard":
                                                if (character.optJSONObject("recovery") == null) {
                                                    character.put("recovery", new JSONObject());
                                                }
                                                character.optJSONObject("recovery").put("points", (int) Math.floor(level));
                                                break;
                                            case "Fighter":
                                                if (character.optJSONObject("surge") == null) {
                                                    character.put("surge", new JSONObject());
                                                }
                                                character.optJSONObject("surge").put("cAction", character.optJSONObject("surge").optInt("action"));
                                                character.optJSONObject("surge").put("cIndo", character.optJSONObject("surge").optInt("indo"));
                                                break;
                                        }

                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // updateUI runs even when an exception stopped the refill partway,
                                // so the pages show whatever was written up to that point.
                                updateUI();
                                return true;
                            case R.id.shortRestMenu:
                                // Short rest refills only Cleric divinity, Druid wild, Fighter
                                // action (indo is left alone), Monk ki, Warlock slots and Wizard
                                // recovery. Hit points and hit dice do not change.
                                Toast.makeText(getApplicationContext(), "Short rested", Toast.LENGTH_SHORT).show();
                                try {
                                    if (character.optJSONObject("slots") == null) {
                                        character.put("slots", new JSONObject());
                                    }

                                    int limit = 0;
                                    if (!character.optString("multiclasses", "").equals("") && character.optJSONObject("multiclasses").names() != null) {
                                        limit += character.optJSONObject("multiclasses").names().length();
                                    }

                                    for (int i = -1; i < limit; i++) {
                                        String mClass;
                                        int level;
                                        if (i == -1) {
                                            mClass = character.optJSONObject("class_copied").optString("name");
                                            level = character.optJSONObject("class_copied").optInt("level");
                                        } else {
                                            mClass = character.optJSONObject("multiclasses").names().optString(i);
                                            level = character.optJSONObject("multiclasses").optJSONObject(mClass).optInt("level");
                                        }
                                        int classN;
                                        // Class names are first mapped to small codes; any class
                                        // not listed gets -1, and nothing is refilled for it.
                                        switch (mClass) {
                                            case "Cleric":
                                                classN = 0;
                                                break;
                                            case "Druid":
                                                classN = 1;
                                                break;
                                            case "Fighter":
                                                classN = 2;
                                                break;
                                            case "Monk":
                                                classN = 3;
                                                break;
                                            case "Warlock":
                                                classN = 4;
                                                break;
                                            case "Wizard":
                                                classN = 5;
                                                break;
                                            default:
                                                classN = -1;
                                                break;
                                        }
                                        switch (classN) {
                                            case 0:
                                                if (character.optJSONObject("divinity") == null) {
                                                    character.put("divinity", new JSONObject());
                                                }
                                                character.optJSONObject("divinity").put("cMax", character.optJSONObject("divinity").optInt("max"));
                                                break;
                                            case 1:
                                                if (character.optJSONObject("wild") == null) {
                                                    character.put("wild", new JSONObject());
                                                }
                                                character.optJSONObject("wild").put("cWild", character.optJSONObject("wild").optInt("wild"));
                                                break;

                                            case 2:
                                                if (character.optJSONObject("surge") == null) {
                                                    character.put("surge", new JSONObject());
                                                }
                                                character.optJSONObject("surge").put("cAction", character.optJSONObject("surge").optInt("action"));
                                                break;
                                            case 3:
                                                if (character.optJSONObject("ki") == null) {
                                                    character.put("ki", new JSONObject());
                                                }
                                                character.optJSONObject("ki").put("points", level);
                                                break;
                                            // Warlock rewrites all nine slots from max1 to max9,
                                            // without the max1 guard used on a long rest; a
                                            // missing max value becomes 0.
                                            case 4:
                                                character.optJSONObject("slots").put("1", character.optJSONObject("slots").optInt("max1"));
                                                character.optJSONObject("slots").put("2", character.optJSONObject("slots").optInt("max2"));
                                                character.optJSONObject("slots").put("3", character.optJSONObject("slots").optInt("max3"));
                                                character.optJSONObject("slots").put("4", character.optJSONObject("slots").optInt("max4"));
                                                character.optJSONObject("slots").put("5", character.optJSONObject("slots").optInt("max5"));
                                                character.optJSONObject("slots").put("6", character.optJSONObject("slots").optInt("max6"));
                                                character.optJSONObject("slots").put("7", character.optJSONObject("slots").optInt("max7"));
                                                character.optJSONObject("slots").put("8", character.optJSONObject("slots").optInt("max8"));
                                                character.optJSONObject("slots").put("9", character.optJSONObject("slots").optInt("max9"));
                                                break;
                                            case 5:
                                                if (character.optJSONObject("recovery") == null) {
                                                    character.put("recovery", new JSONObject());
                                                }
                                                character.optJSONObject("recovery").put("points", (int) Math.floor(level));
                                                break;

                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                updateUI();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                // The popup items come from R.menu.options_menu; any item id not handled above
                // returns false.
                inflater.inflate(R.menu.options_menu, popup.getMenu());
                popup.show();
            }
        });


        // The hint shows only once: SecondRun defaults to true and is set to false before the
        // dialog appears.
        if (sourcePrefs.getBoolean("SecondRun", true)) {
            sourcePrefs.edit().putBoolean("SecondRun", false).apply();
            AlertDialog.Builder tipDialog = new AlertDialog.Builder(SheetActivity.this);
            tipDialog.setTitle("Just a quick hint:");
            tipDialog.setMessage("Most things in the Character Sheet are usable by clicking and editable by long-clicking, take some time to figure out the different functions it has.");
            tipDialog.setPositiveButton("Got it!", null);
            tipDialog.create().show();
        }


        try {
            classes = fun.classesFromSource(SheetActivity.this, sourcePrefs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // allClasses is cleared before refilling, so it lists only the classes of the current
        // sources, with no leftovers from an earlier sheet.
        allClasses.clear();
        for (int i = 0; i < classes.length(); i++) {
            allClasses.add(classes.optJSONObject(i).optString("name"));
        }

    }

    /**
     * Saving here writes the character whenever the sheet leaves the screen. The file is read
     * again and only index jPos is replaced, so the other characters stay as they are on disk.
     */
    @Override
    protected void onStop() {
        super.onStop();
        JSONArray array;
        try {
            // Reading the file again, instead of keeping the array from onCreate, means changes
            // another screen made to other characters are kept.
            array = new JSONArray(fun.readCharFile(SheetActivity.this));
            array.put(jPos, character);
            fun.writeCharFile(array.toString(), SheetActivity.this);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the class choice for one level-up. show() does not wait for an answer, so
     * right after it the method raises the total level, proficiency bonus, maxXp and hit dice.
     * Cancel undoes those four changes. Ok raises the chosen class's own level and continues to
     * the skills or HP dialog.
     */
    private void multiclassDialog(JSONObject character, Context c) throws JSONException {
        if (character.optJSONObject("multiclasses") == null) {
            character.put("multiclasses", new JSONObject());
        }
        // When class_copied has no level yet, it takes the total level from before the increment
        // below, so the primary class level starts in step with the character level.
        if (character.optJSONObject("class_copied").optInt("level", 0) == 0) {
            character.optJSONObject("class_copied").put("level", character.optInt("level"));
        }

        AlertDialog.Builder builderM = new AlertDialog.Builder(c);
        builderM.setTitle("Select the class you want to level to:");

        // dialog_langs is expected to contain a LinearLayout whose first child is a ScrollView
        // wrapping a LinearLayout. Every lookup in this class reaches that row container through
        // getChildAt(0).getChildAt(0).
        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);
        final AlertDialog alertDialog;


        // selectedClasses holds picked row positions, and blockedClasses the rows that fail
        // requirements. reasons holds one text code per blocked row, in the same order, and
        // choosableIndex maps a row position to an index in classes.
        final ArrayList<Integer> selectedClasses = new ArrayList<>();
        final ArrayList<Integer> blockedClasses = new ArrayList<>();
        final ArrayList<String> reasons = new ArrayList<>();
        final ArrayList<Integer> choosableIndex = new ArrayList<>();

        // Ability keys in a fixed order; the requirement checks walk them in this order.
        final ArrayList<String> attributes = new ArrayList<>();
        attributes.add("str");
        attributes.add("dex");
        attributes.add("con");
        attributes.add("int");
        attributes.add("wis");
        attributes.add("cha");

        // Cancel reverts what the code after show() applied: it lowers the total level by one,
        // recomputes proficiency and maxXp for the lowered level, and removes one hit die.
        builderM.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    character.put("level", character.optInt("level") - 1);
                    int profBonus;
                    // Proficiency by total level: 1 to 4 give 2, 5 to 8 give 3, 9 to 12 give 4, 13
                    // to 16 give 5, 17 and up give 6. Example: level 10 passes the 5 and 9 tests
                    // and stops at 4.
                    if (character.optInt("level") >= 5) {
                        profBonus = 3;
                    } else {
                        profBonus = 2;
                    }
                    if (character.optInt("level") >= 9) {
                        profBonus = 4;
                    }
                    if (character.optInt("level") >= 13) {
                        profBonus = 5;
                    }
                    if (character.optInt("level") >= 17) {
                        profBonus = 6;
                    }

                    character.optJSONObject("proficiency").put("base", profBonus);

                    // maxXp is looked up from the level after the change; a level outside 1 to 20
                    // leaves it at 0. Example: dropping back to level 3 stores 2700.
                    int xp = 0;
                    switch (character.optInt("level")) {
                        case 1:
                            xp = 300;
                            break;
                        case 2:
                            xp = 900;
                            break;
                        case 3:
                            xp = 2700;
                            break;
                        case 4:
                            xp = 6500;
                            break;
                        case 5:
                            xp = 14000;
                            break;
                        case 6:
                            xp = 23000;
                            break;
                        case 7:
                            xp = 34000;
                            break;
                        case 8:
                            xp = 48000;
                            break;
                        case 9:
                            xp = 64000;
                            break;
                        case 10:
                            xp = 85000;
                            break;
                        case 11:
                            xp = 100000;
                            break;
                        case 12:
                            xp = 120000;
                            break;
                        case 13:
                            xp = 140000;
                            break;
                        case 14:
                            xp = 165000;
                            break;
                        case 15:
                            xp = 195000;
                            break;
                        case 16:
                            xp = 225000;
                            break;
                        case 17:
                            xp = 265000;
                            break;
                        case 18:
                            xp = 305000;
                            break;
                        case 19:
                            xp = 355000;
                            break;
                        case 20:
                            xp = 400000;
                            break;
                    }
                    character.put("maxXp", xp);


                    character.put("currentHD", character.optInt("currentHD") - 1);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Ok becomes clickable only after a row is picked, so selectedClasses.get(0) holds the
        // chosen row; row 0 is the primary class.
        builderM.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedClasses.get(0).equals(0)) {
                    try {
                        // Only the per-class level moves here; the total level was already raised
                        // when the dialog was shown.
                        character.optJSONObject("class_copied").put("level", character.optJSONObject("class_copied").optInt("level") + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    newClass = "base";
                } else {
                    // choosableIndex turns the picked row into the index of that class in classes.
                    String cClass = classes.optJSONObject(choosableIndex.get(selectedClasses.get(0))).optString("name");
                    try {
                        // First level in a new class stores the class definition under its name
                        // with level 1 and merges in its multiclass proficiencies. Levelling a
                        // multiclass already held only raises its level.
                        if (character.optJSONObject("multiclasses").optJSONObject(cClass) == null) {
                            character.optJSONObject("multiclasses").put(cClass, classes.optJSONObject(choosableIndex.get(selectedClasses.get(0))));
                            character.optJSONObject("multiclasses").optJSONObject(cClass).put("level", 1);
                            // optString on an object key returns its JSON text, so this test reads
                            // as "proficiencies exists and is not empty".
                            if (!classes.optJSONObject(choosableIndex.get(selectedClasses.get(0))).optJSONObject("multiclass").optString("proficiencies", "").equals("")) {
                                JSONObject multiProficiencies = classes.optJSONObject(choosableIndex.get(selectedClasses.get(0))).optJSONObject("multiclass").optJSONObject("proficiencies");
                                if (!multiProficiencies.optString("weapons", "").equals("")) {
                                    for (int i = 0; i < multiProficiencies.optJSONArray("weapons").length(); i++) {
                                        if (character.optJSONArray("weapons") == null) {
                                            character.put("weapons", new JSONArray());
                                        }
                                        // The duplicate check runs one step past the end: if no
                                        // existing weapon equals the new one, j reaches the length
                                        // and the weapon is appended. Example: weapons ["simple"]
                                        // plus "martial" checks j=0, finds no match, then j=1
                                        // equals the length and appends.
                                        for (int j = 0; j < character.optJSONArray("weapons").length() + 1; j++) {
                                            if (j == character.optJSONArray("weapons").length()) {
                                                character.optJSONArray("weapons").put(multiProficiencies.optJSONArray("weapons").optString(i));
                                                break;
                                            } else if (multiProficiencies.optJSONArray("weapons").optString(i).equals(character.optJSONArray("weapons").optString(j))) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Armor uses the same one-past-the-end duplicate check as weapons.
                                if (!multiProficiencies.optString("armor", "").equals("")) {
                                    for (int i = 0; i < multiProficiencies.optJSONArray("armor").length(); i++) {
                                        if (character.optJSONArray("armor") == null) {
                                            character.put("armor", new JSONArray());
                                        }
                                        for (int j = 0; j < character.optJSONArray("armor").length() + 1; j++) {
                                            if (j == character.optJSONArray("armor").length()) {
                                                character.optJSONArray("armor").put(multiProficiencies.optJSONArray("armor").optString(i));
                                                break;
                                            } else if (multiProficiencies.optJSONArray("armor").optString(i).equals(character.optJSONArray("armor").optString(j))) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Tools are an object keyed by name. A tool is set to 1 only when
                                // it is absent or 0, so a higher stored value is kept.
                                if (!multiProficiencies.optString("tools", "").equals("")) {
                                    for (int i = 0; i < multiProficiencies.optJSONArray("tools").length(); i++) {
                                        if (character.optJSONObject("tools") == null) {
                                            character.put("tools", new JSONObject());
                                        }
                                        if (character.optJSONObject("tools").optInt(multiProficiencies.optJSONArray("tools").optString(i), 0) == 0) {
                                            character.optJSONObject("tools").put(multiProficiencies.optJSONArray("tools").optString(i), 1);
                                        }
                                    }
                                }

                                // Skill proficiencies open a chooser for "choose" skills (default
                                // 1) taken from "from". gotSkill makes the HP dialog wait until
                                // that chooser is dismissed.
                                if (!multiProficiencies.optString("skills", "").equals("")) {
                                    ArrayList<String> choose = new ArrayList<>();
                                    for (int i = 0; i < multiProficiencies.optJSONObject("skills").optJSONArray("from").length(); i++) {
                                        choose.add(multiProficiencies.optJSONObject("skills").optJSONArray("from").optString(i));
                                    }
                                    int chooseN = multiProficiencies.optJSONObject("skills").optInt("choose", 1);
                                    gotSkill = true;
                                    skillsDialog(character, c, chooseN, choose);
                                }
                            }
                        } else {
                            int plevel = character.optJSONObject("multiclasses").optJSONObject(cClass).optInt("level", 0);
                            character.optJSONObject("multiclasses").optJSONObject(cClass).put("level", plevel + 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // newClass is set here, before hpDialog runs, because hpDialog reads the hit
                    // die and feature list through it.
                    newClass = cClass;
                }


                // With no skill chooser pending, the HP dialog opens now; otherwise skillsDialog's
                // dismiss listener opens it.
                if (!gotSkill) {
                    hpDialog(character, SheetActivity.this);
                }

            }
        });

        // The dialog is created before the rows are built, so the row listeners can reach its Ok
        // button.
        alertDialog = builderM.create();


        // Row 0 is the primary class with its class_copied level. The loop adds every other class
        // with its multiclass level, or "0" when not taken. It builds choosableIndex so the
        // primary class's index lands at position 0. Example: classes [Barbarian, Bard, Cleric]
        // with primary Bard give rows Bard, Barbarian, Cleric and choosableIndex [1, 0, 2].
        final ArrayList<String> labels = new ArrayList<>();
        labels.add(character.optString("className") + ". Level: " + character.optJSONObject("class_copied").optString("level"));
        for (int i = 0; i < classes.length(); i++) {
            String name = classes.optJSONObject(i).optString("name");
            // Class names are compared ignoring case, here and in the blocking loop below.
            if (classes.optJSONObject(i).optString("name").toLowerCase().equals(character.optString("className").toLowerCase())) {
                choosableIndex.add(0, i);
            } else {
                String level;
                if (character.optJSONObject("multiclasses") == null || character.optJSONObject("multiclasses").optJSONObject(name) == null) {
                    level = "0";
                } else {
                    level = character.optJSONObject("multiclasses").optJSONObject(name).optString("level", "0");
                }
                labels.add(name + ". Level: " + level);
                choosableIndex.add(i);
            }
        }

        // plus turns a class index into its row position. Classes before the primary one sit one
        // row lower (i + 1); those after it sit at i, because the primary row moved to 0. Example
        // with primary Bard at index 1: Barbarian at index 0 is row 1, Cleric at index 2 is row 2.
        int plus = 1;

        for (int i = 0; i < classes.length(); i++) {
            if (character.optString("className").toLowerCase().equals(classes.optJSONObject(i).optString("name").toLowerCase())) {
                plus -= 1;
            } else if (classes.optJSONObject(i).optJSONObject("multiclass") == null) {
                blockedClasses.add(i + plus);
                reasons.add("old");
            } else {
                // A class without a require object passes; otherwise the require rules below
                // decide.
                boolean passed = classes.optJSONObject(i).optJSONObject("multiclass").optJSONObject("require") == null;
                if (classes.optJSONObject(i).optJSONObject("multiclass").optJSONObject("require") != null) {
                    JSONObject req = classes.optJSONObject(i).optJSONObject("multiclass").optJSONObject("require");
                    if (req.optString("type") != null) {
                        // For type "and", abilities are checked in order. The first one below its
                        // minimum, compared with base + custom, sets passed to false, records its
                        // key as the reason and stops the loop. Keys that are absent, or hold "-",
                        // are skipped.
                        if (req.optString("type").equals("and")) {
                            for (String s : attributes) {
                                if (!req.optString(s, "-").equals("-")) {
                                    if (req.optInt(s) > character.optJSONObject(s).optInt("base") + character.optJSONObject(s).optInt("custom")) {
                                        passed = false;
                                        // reasons is filled in the same order as blockedClasses, so
                                        // the info icon looks up its text by the row's position in
                                        // blockedClasses.
                                        reasons.add(s);
                                        break;
                                    }
                                }
                                if (s.equals("cha")) {
                                    passed = true;
                                }
                            }

                        } else {
                            // For any type other than "and", meeting a single listed ability
                            // minimum is enough to pass. A class that is still blocked records
                            // the last listed ability as its reason.
                            String lacking = "";
                            for (String s : attributes) {
                                if (!req.optString(s, "-").equals("-")) {
                                    if (req.optInt(s) <= character.optJSONObject(s).optInt("base") + character.optJSONObject(s).optInt("custom")) {
                                        passed = true;
                                        break;
                                    }
                                    lacking = s;
                                }
                            }
                            if (!passed)
                                reasons.add(lacking);
                        }
                    }
                }
                // Failing classes are blocked by row position, using the same plus offset as the
                // "old" case.
                if (!passed) {
                    blockedClasses.add(i + plus);
                }
            }
        }

        // Each row is a TableRow from multi_box: child 0 is the check box, and child 1 is an info
        // icon that stays hidden unless the class is blocked.
        for (int i = 0; i < labels.size(); i++) {
            View row = LayoutInflater.from(c).inflate(R.layout.multi_box, null);
            CheckBox classBox = ((CheckBox) ((TableRow) row).getChildAt(0));
            classBox.setText(labels.get(i));
            classBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click toggles the row's tag in selectedClasses. The tag is an Integer, so
                    // remove(Object) removes that value, not the element at that position.
                    if (!selectedClasses.contains(v.getTag())) {
                        selectedClasses.add((Integer) v.getTag());
                    } else {
                        selectedClasses.remove(v.getTag());
                    }

                    // Once one row is picked, every other row is disabled, which leaves a single
                    // choice. Clearing it re-enables every row except the blocked ones and
                    // disables Ok again.
                    if (selectedClasses.size() >= 1) {
                        for (int j = 0; j < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); j++) {
                            if (selectedClasses.contains(j)) {
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setEnabled(true);
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setClickable(true);
                            } else {
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setEnabled(false);
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setClickable(false);
                            }
                        }
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                    } else {
                        for (int j = 0; j < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); j++) {
                            if (!blockedClasses.contains(j)) {
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setEnabled(true);
                                ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setClickable(true);
                            }
                        }
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                    }


                    // Walks the rows and stops at the first unchecked one; Ok is switched on only
                    // if the walk reaches the last row, that is, when every row is checked.
                    for (int j = 0; j < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); j++) {
                        if (((CheckBox) ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0)).isChecked()) {
                            if (j + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        } else break;
                    }
                }
            });
            // The tag is the row position, the same number used in selectedClasses, blockedClasses
            // and labels.
            classBox.setTag(i);

            // Only blocked rows other than the primary row get a tappable info icon.
            if (i >= 1 && blockedClasses.contains(i)) {
                ImageView icon = ((ImageView) ((TableRow) row).getChildAt(1));
                icon.setVisibility(View.VISIBLE);

                final int finalI = i;
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's position inside blockedClasses locates its reason code, since
                        // both lists were filled together.
                        String attReq = reasons.get(blockedClasses.indexOf(finalI));

                        switch (attReq) {
                            case "str":
                                attReq = "Strength";
                                break;
                            case "dex":
                                attReq = "Dexterity";
                                break;
                            case "con":
                                attReq = "Constitution";
                                break;
                            case "int":
                                attReq = "Intelligence";
                                break;
                            case "wis":
                                attReq = "Wisdom";
                                break;
                            case "cha":
                                attReq = "Charisma";
                                break;
                            case "old":
                                attReq = "This class is in an older version, try updating it.";
                        }

                        String toastMessage = attReq;

                        // Ability names get a "Not enough " prefix, while the "old" message begins
                        // with "T" and is shown as it is. Example: "str" becomes "Not enough
                        // Strength".
                        if (!toastMessage.startsWith("T")) {
                            toastMessage = "Not enough " + attReq;
                        }

                        Toast.makeText(c, toastMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }

            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(row);

        }

        // Buttons exist only once the dialog is shown, so Ok is disabled and the blocked rows are
        // locked here, in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);


                for (int j = 0; j < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); j++) {
                    if (blockedClasses.contains(j)) {
                        ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setEnabled(false);
                        ((TableRow) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(j)).getChildAt(0).setClickable(false);
                    }

                }


            }
        });
        alertDialog.setView(dialogLayout, 32, 32, 32, 32);
        // The dialog cannot be closed by back or outside taps, so only Cancel or Ok close it, and
        // they either revert or continue the level change.
        alertDialog.setCancelable(false);


        alertDialog.setView(dialogLayout, 32, 32, 32, 32);
        alertDialog.show();

        try {
            // Runs as soon as the dialog is on screen, before any button is pressed; Cancel
            // subtracts this level again.
            character.put("level", character.optInt("level") + 1);
            int profBonus;
            if (character.optInt("level") >= 5) {
                profBonus = 3;
            } else {
                profBonus = 2;
            }
            if (character.optInt("level") >= 9) {
                profBonus = 4;
            }
            if (character.optInt("level") >= 13) {
                profBonus = 5;
            }
            if (character.optInt("level") >= 17) {
                profBonus = 6;
            }

            // Proficiency and maxXp use the same tables as the Cancel path, applied to the raised
            // level. Example: going from 8 to 9 sets base 4 and maxXp 64000.
            character.optJSONObject("proficiency").put("base", profBonus);

            int xp = 0;
            switch (character.optInt("level")) {
                case 1:
                    xp = 300;
                    break;
                case 2:
                    xp = 900;
                    break;
                case 3:
                    xp = 2700;
                    break;
                case 4:
                    xp = 6500;
                    break;
                case 5:
                    xp = 14000;
                    break;
                case 6:
                    xp = 23000;
                    break;
                case 7:
                    xp = 34000;
                    break;
                case 8:
                    xp = 48000;
                    break;
                case 9:
                    xp = 64000;
                    break;
                case 10:
                    xp = 85000;
                    break;
                case 11:
                    xp = 100000;
                    break;
                case 12:
                    xp = 120000;
                    break;
                case 13:
                    xp = 140000;
                    break;
                case 14:
                    xp = 165000;
                    break;
                case 15:
                    xp = 195000;
                    break;
                case 16:
                    xp = 225000;
                    break;
                case 17:
                    xp = 265000;
                    break;
                case 18:
                    xp = 305000;
                    break;
                case 19:
                    xp = 355000;
                    break;
                case 20:
                    xp = 400000;
                    break;
            }
            character.put("maxXp", xp);


            // One extra hit die per level; Cancel removes it again.
            character.put("currentHD", character.optInt("currentHD") + 1);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offers the hit point gain for the class just levelled and adds it to maxHp base on Save. Its
     * dismiss listener then applies the class's automatic features for the new class level. After
     * that it moves on to the ASI choice or to subClass.
     */
    private void hpDialog(JSONObject character, Context c) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);
        alertDialog.setTitle("Select HP increment:");
        final Random random = new Random();

        int maxNumber;

        if (newClass.equals("base")) {
            // The first character of the hit die string is dropped and the rest is parsed as the
            // die size; e.g. "d10" gives 10. Multiclasses read hd from their own class entry.
            maxNumber = Integer.valueOf(character.optString("hd").substring(1));
        } else {
            maxNumber = Integer.valueOf(character.optJSONObject("multiclasses").optJSONObject(newClass).optString("hd").substring(1));
        }

        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.roll_dialog_hp, null);
        final TextView result = dialogLayout.findViewById(R.id.resultID);
        // The starting value is the fixed average: half the die, rounded down by integer division,
        // plus one. A d10 gives 6 and a d8 gives 5.
        result.setText(String.valueOf((int) Math.ceil((maxNumber / 2) + 1)));
        TextView healedText = dialogLayout.findViewById(R.id.healedID);
        // The Constitution modifier is only displayed next to the result; Save adds resultInt
        // alone.
        healedText.setText(fun.signaler(fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom", 0))) + " (Con Modifier)");


        // A one-element array, so the click listeners can change the amount that Save will add.
        final int[] resultInt = {Integer.valueOf(result.getText().toString())};

        final View.OnClickListener posClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A roll is uniform from 1 to the die size.
                int next = random.nextInt(maxNumber) + 1;
                String nextS = String.valueOf(next);
                result.setText(nextS);
                resultInt[0] = next;
            }
        };

        final View.OnClickListener negClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int next = (int) Math.ceil((maxNumber / 2) + 1);
                String nextS = String.valueOf(next);
                result.setText(nextS);
                resultInt[0] = Integer.valueOf(result.getText().toString());
            }
        };


        // Roll and Average get null listeners here and are rebound in onShow. Pressing them then
        // changes the value without closing the dialog, so only Save closes it.
        alertDialog.setPositiveButton("Roll", null);
        alertDialog.setNeutralButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    character.optJSONObject("maxHp").put("base", character.optJSONObject("maxHp").optInt("base") + resultInt[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setNegativeButton("Average", null);

        final AlertDialog dialog = alertDialog.create();


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog2) {

                // These replace the default listeners that would dismiss the dialog; they can only
                // be set once the buttons exist.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(posClick);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(negClick);
            }
        });

        // Runs after Save. It picks the primary class or newClass and loads that class's name,
        // feature list and class level into the shared fields used by the later dialogs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (newClass.equals("base")) {
                    actualClass = character.optString("className");
                    features = character.optJSONObject("class_copied").optJSONArray("classFeatures");
                    level = character.optJSONObject("class_copied").optInt("level");
                } else {
                    actualClass = newClass;
                    features = character.optJSONObject("multiclasses").optJSONObject(newClass).optJSONArray("classFeatures");
                    level = character.optJSONObject("multiclasses").optJSONObject(newClass).optInt("level");
                }

                // Walks the feature list of this class level (index level - 1). An "auto" entry
                // applies built-in changes for this class and level, and an "ASI" entry hands off
                // to asiDialog and ends the walk. Reaching the last entry without an ASI goes to
                // subClass.
                for (int i = 0; i < features.optJSONArray(level - 1).length(); i++) {
                    if (features.optJSONArray(level - 1).optJSONObject(i).optString("name").equals("auto")) {
//                        Autos
                        switch (actualClass) {
                            case "Barbarian":
                                // Barbarian gains +10 walking speed at level 5, and +4 to base
                                // Strength and Constitution at level 20.
                                if (level == 5) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 10);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 20) {
                                    try {
                                        character.optJSONObject("str").put("base", character.optJSONObject("str").optInt("base") + 4);
                                        character.optJSONObject("con").put("base", character.optJSONObject("con").optInt("base") + 4);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "Bard":
                                break;
                            case "Cleric":
                                break;
                            case "Druid":
                                // Druid sets the druidic language flag at class level 1.
                                if (level == 1) {
                                    try {
                                        character.optJSONObject("langs").put("druidic", true);
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                break;
                            case "Fighter":
                                break;
                            case "Monk":
                                // Monk walking speed rises by 10 at level 2, then by 5 at 6, 10,
                                // 14 and 18. Level 10 also adds disease and poison to immune, and
                                // level 14 sets all six saves.
                                if (level == 2) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 10);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 6) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 5);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 10) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 5);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 14) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 5);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 18) {
                                    try {
                                        character.optJSONObject("speed").put("walk", character.optJSONObject("speed").optInt("walk") + 5);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (level == 10) {
                                    character.optJSONArray("immune").put("disease");
                                    character.optJSONArray("immune").put("poison");
                                }
                                if (level == 14) {
                                    try {
                                        character.optJSONObject("save").put("str", true);
                                        character.optJSONObject("save").put("dex", true);
                                        character.optJSONObject("save").put("con", true);
                                        character.optJSONObject("save").put("int", true);
                                        character.optJSONObject("save").put("wis", true);
                                        character.optJSONObject("save").put("cha", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case "Paladin":
                                // Paladin adds disease to immune at level 3.
                                if (level == 3) {
                                    character.optJSONArray("immune").put("disease");
                                }
                                break;
                            case "Warlock":
                                break;
                            case "Wizard":
                                break;
                            // Rogue sets the Wisdom save for any auto entry, whatever the level.
                            case "Rogue":
                                try {
                                    character.optJSONObject("save").put("wis", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    // The ASI branch breaks out of the walk, so subClass is reached later, from
                    // the dismiss of att2Dialog or featsDialog, not from here.
                    if (features.optJSONArray(level - 1).optJSONObject(i).optString("name").equals("ASI")) {
                        asiDialog(character, c);
                        break;
                    } else {
                        if (i + 1 == features.optJSONArray(level - 1).length()) {
                            subClass(character, c);
                        }
                    }
                }
                // A level with no entries still goes on to subClass and the summary.
                if (features.optJSONArray(level - 1).length() == 0) {
                    subClass(character, c);
                }
                // Runs at once, before the follow-up dialog is answered; later steps call updateUI
                // again.
                updateUI();
            }
        });


        // The dialog cannot be cancelled, so the chain can only continue through Save.
        dialog.setCancelable(false);

        dialog.setView(dialogLayout, 32, 32, 32, 32);
        dialog.show();
    }

    /**
     * Asks whether this ASI goes to abilities or to a feat. v[0] holds the checked item; it starts
     * at 0 to match the preselected ability option.
     */
    private void asiDialog(JSONObject character, Context c) {
        final int[] v = {0};
        AlertDialog.Builder builderS = new AlertDialog.Builder(c);
        builderS.setTitle("Choose:");
        builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 leads to two single-point ability pickers, and choice 1 to the feat
                // chooser.
                if (v[0] == 0) {
                    attDialog(character, c);
                } else {
                    try {
                        featsDialog(character, c);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        builderS.setSingleChoiceItems(new String[]{"Ability Score Improvement", "One Feat"}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                v[0] = which;
            }
        });

        AlertDialog alertS = builderS.create();


        // The dialog cannot be cancelled, so one of the two paths always follows and the chain
        // reaches subClass.
        alertS.setCancelable(false);

        alertS.show();
    }

    /**
     * First of two ability pickers. Each adds 1 to one ability's base, and this one's dismiss
     * opens att2Dialog, so the same ability can be picked twice.
     */
    private void attDialog(JSONObject character, Context c) {
        final ArrayList<Integer> selectedAtt = new ArrayList<>();
        final ArrayList<String> choosableAtts = new ArrayList<>();
        // Labels show base + custom; the ability key is later rebuilt from the label text.
        choosableAtts.add("Strength (" + (character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom", 0)) + ")");
        choosableAtts.add("Dexterity (" + (character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom", 0)) + ")");
        choosableAtts.add("Constitution (" + (character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom", 0)) + ")");
        choosableAtts.add("Intelligence (" + (character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom", 0)) + ")");
        choosableAtts.add("Wisdom (" + (character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom", 0)) + ")");
        choosableAtts.add("Charisma (" + (character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom", 0)) + ")");

        AlertDialog.Builder builderL = new AlertDialog.Builder(c);
        builderL.setTitle("Choose the first attribute increase:");

        builderL.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selectedAtt.size(); i++) {

                    // The ability key is the first three letters of the lowercased label:
                    // "Strength (15)" gives "str". Only base is raised, and custom is left as it
                    // is.
                    int attValue = character.optJSONObject(choosableAtts.get(selectedAtt.get(i)).toLowerCase().substring(0, 3)).optInt("base");
                    try {
                        character.optJSONObject(choosableAtts.get(selectedAtt.get(i)).toLowerCase().substring(0, 3)).put("base", attValue + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        final AlertDialog alertL = builderL.create();


        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);


        final View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags are Integer row positions, so remove takes out the value. Picking a row
                // disables the others, and clearing it enables them all again.
                if (!selectedAtt.contains(v.getTag())) {
                    selectedAtt.add((Integer) v.getTag());
                } else {
                    selectedAtt.remove(v.getTag());
                }

                if (selectedAtt.size() >= 1) {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (selectedAtt.contains(i)) {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                        } else {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                } else {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {

                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            }
        };

        for (int i = 0; i < choosableAtts.size(); i++) {
            View box = LayoutInflater.from(c).inflate(R.layout.lang_box, null);
            CheckBox checkBox = (CheckBox) box;
            checkBox.setText(choosableAtts.get(i));

            checkBox.setOnClickListener(rowListener);
            checkBox.setTag(i);

            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(box);
        }


        // Ok stays disabled until a row is picked.
        alertL.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            }
        });


        alertL.setView(dialogLayout, 32, 32, 32, 32);


        // Dismiss follows Ok, so the second picker is built from values that already include the
        // first increase.
        alertL.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                att2Dialog(character, c);
            }
        });

        alertL.setCancelable(false);


        alertL.show();


    }

    /**
     * Second ability picker. It works like attDialog, except for the title and that its dismiss
     * continues to subClass.
     */
    private void att2Dialog(JSONObject character, Context c) {
        final ArrayList<Integer> selectedAtt = new ArrayList<>();
        final ArrayList<String> choosableAtts = new ArrayList<>();
        // Labels are read again after the first increase was written, so they show the updated
        // totals.
        choosableAtts.add("Strength (" + (character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom", 0)) + ")");
        choosableAtts.add("Dexterity (" + (character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom", 0)) + ")");
        choosableAtts.add("Constitution (" + (character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom", 0)) + ")");
        choosableAtts.add("Intelligence (" + (character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom", 0)) + ")");
        choosableAtts.add("Wisdom (" + (character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom", 0)) + ")");
        choosableAtts.add("Charisma (" + (character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom", 0)) + ")");

        AlertDialog.Builder builderL = new AlertDialog.Builder(c);
        builderL.setTitle("Choose the second attribute increase:");

        builderL.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < selectedAtt.size(); i++) {

                    int attValue = character.optJSONObject(choosableAtts.get(selectedAtt.get(i)).toLowerCase().substring(0, 3)).optInt("base");
                    try {
                        character.optJSONObject(choosableAtts.get(selectedAtt.get(i)).toLowerCase().substring(0, 3)).put("base", attValue + 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        final AlertDialog alertL = builderL.create();


        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);


        final View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedAtt.contains(v.getTag())) {
                    selectedAtt.add((Integer) v.getTag());
                } else {
                    selectedAtt.remove(v.getTag());
                }

                if (selectedAtt.size() >= 1) {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (selectedAtt.contains(i)) {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                        } else {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                } else {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {

                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            }
        };


        for (int i = 0; i < choosableAtts.size(); i++) {
            View box = LayoutInflater.from(c).inflate(R.layout.lang_box, null);
            CheckBox checkBox = (CheckBox) box;
            checkBox.setText(choosableAtts.get(i));

            checkBox.setOnClickListener(rowListener);
            checkBox.setTag(i);

            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(box);
        }

        alertL.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            }
        });

        alertL.setView(dialogLayout, 32, 32, 32, 32);

        alertL.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subClass(character, c);
            }
        });


        alertL.setCancelable(false);


        alertL.show();
    }

    /**
     * Lets the player pick one feat from the enabled sources and stores it as a feature of the
     * current total level. Its dismiss continues to subClass, as the ability path does.
     */
    private void featsDialog(JSONObject character, Context c) throws JSONException {
        final ArrayList<String> choosableFeats = new ArrayList<>();

        // Row i stands for allFeatsJSON index i, since rowNames copies the names in that order.
        final JSONArray allFeatsJSON = fun.featsFromSource(c, sourcePrefs);

        for (int i = 0; i < allFeatsJSON.length(); i++) {
            choosableFeats.add(allFeatsJSON.optJSONObject(i).optString("name"));
        }

        if (character.optJSONArray("feats") == null) {
            character.put("feats", new JSONArray());
        }

        final ArrayList<Integer> selectedFeats = new ArrayList<>();
        final ArrayList<Integer> alreadyFeats = new ArrayList<>();
        final ArrayList<String> rowNames = new ArrayList<>(choosableFeats);


        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Choose your feat:");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Feats are stored in multiFeatures at index total level - 1, the same slot the
                // level-up summary writes. The slot is created if it is missing.
                if (character.optJSONArray("multiFeatures").optJSONArray(character.optInt("level") - 1) == null) {
                    try {
                        character.optJSONArray("multiFeatures").put(character.optInt("level") - 1,
                                new JSONArray());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (int i = 0; i < selectedFeats.size(); i++) {
                    int f = selectedFeats.get(i);
                    StringBuilder msg = new StringBuilder();

                    // The stored text is the feat's ability line, if any, and a blank line,
                    // followed by its entries flattened by masterEntry. The new feature is {name,
                    // entries: [that one string]}.
                    if (!allFeatsJSON.optJSONObject(f).optString("ability", "").equals("")) {
                        msg.append(allFeatsJSON.optJSONObject(f).optString("ability"));
                        msg.append("\n\n");
                    }

                    masterEntry(allFeatsJSON.optJSONObject(f).optJSONArray("entries"), msg);

                    JSONObject newFeat = new JSONObject();
                    try {
                        JSONArray entries = new JSONArray();
                        entries.put(msg.toString());
                        newFeat.put("name", allFeatsJSON.optJSONObject(f).optString("name"));
                        newFeat.put("entries", entries);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    character.optJSONArray("multiFeatures").optJSONArray(character.optInt("level") - 1).put(newFeat);

                }
            }
        });


        final AlertDialog alertL = builder.create();


        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);


        // Same single-choice toggle as the other pickers, but each row is a ConstraintLayout whose
        // child 0 is the check box.
        final View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedFeats.contains(v.getTag())) {
                    selectedFeats.add((Integer) v.getTag());
                } else {
                    selectedFeats.remove(v.getTag());
                }

                if (selectedFeats.size() >= 1) {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (selectedFeats.contains(i)) {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                        } else {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(false);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(false);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                } else {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (!alreadyFeats.contains(i)) {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }


                // Ok is switched on here as well if the walk finds every row checked.
                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0)).isChecked()) {
                        if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        }
                    } else
                        break;
                }

            }
        };

        // Info icon handler. The icon's tag is an int array whose first element is the feat index.
        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertInfo = new AlertDialog.Builder(c);

                alertInfo.setPositiveButton("Close", null);


                int[] tags = (int[]) v.getTag();

                JSONObject feat = allFeatsJSON.optJSONObject(tags[0]);

                alertInfo.setTitle(feat.optString("name"));


                final AlertDialog dialog = alertInfo.create();
                LinearLayout layout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);
                layout.setPadding(32, 0, 32, 0);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);


                TextView text = new TextView(c);


                // The italic prerequisite line is added only when the feat has one; an empty
                // prerequisite leaves exactly "Prerequisite: ", which is skipped.
                SpannableStringBuilder prerequisite = new SpannableStringBuilder();
                prerequisite.append("Prerequisite: ").append(feat.optString("prerequisite"));
                prerequisite.setSpan(new StyleSpan(Typeface.ITALIC), 0, prerequisite.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(prerequisite);
                text.setLayoutParams(param);
                text.setTextSize(18);
                text.setTextColor(Color.BLACK);
                text.setGravity(Gravity.START);
                text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                text.setPadding(0, 16, 0, 16);


                if (!prerequisite.toString().equals("Prerequisite: ")) {
                    layout.addView(text);
                }

                StringBuilder msg = new StringBuilder();

                if (!feat.optString("ability", "").equals("")) {
                    msg.append(feat.optString("ability"));
                    msg.append("\n\n");
                }

                // The body is the ability line followed by the entries, built the same way as the
                // stored feat text.
                masterEntry(feat.optJSONArray("entries"), msg);

                text = new TextView(c);
                text.setText(msg);
                text.setLayoutParams(param);
                text.setTextSize(18);
                text.setTextColor(Color.BLACK);
                text.setGravity(Gravity.START);
                text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                text.setPadding(0, 16, 0, 16);

                layout.addView(text);


                dialog.setView(layout, 64, 32, 64, 32);
                dialog.setCancelable(true);

                dialog.show();
            }
        };

        for (int i = 0; i < rowNames.size(); i++) {
            View box = LayoutInflater.from(c).inflate(R.layout.subclass_row, null);
            ConstraintLayout boxCL = (ConstraintLayout) box;
            CheckBox checkBox = (CheckBox) boxCL.getChildAt(0);
            checkBox.setText(rowNames.get(i));

            checkBox.setOnClickListener(rowListener);
            checkBox.setTag(i);

            ImageView icon = ((ImageView) boxCL.getChildAt(1));

            icon.setTag(new int[]{i});
            icon.setOnClickListener(infoListener);

            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(boxCL);
        }

        alertL.setView(dialogLayout, 32, 32, 32, 32);
        alertL.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);


                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (alreadyFeats.contains(i)) {
                        ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0)).setEnabled(false);
                        ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0)).setClickable(false);
                        ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0)).setChecked(true);
                    }
                }

                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0)).isChecked()) {
                        if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        }
                    } else
                        break;
                }


                // The requirement reminder appears the first time this picker opens. It is then
                // switched off in memory and in the preferences by saving featMessage false.
                if (showFeatMessage) {
                    AlertDialog.Builder msg = new AlertDialog.Builder(c);
                    msg.setTitle("Check feat requirements.");
                    msg.setMessage("In order to keep feats with a flexible nature none will be blocked by default.\n" +
                            "Make sure you have the requirements and don't raise the attributes beyond 20, unless specifically allowed.");
                    msg.setPositiveButton("Ok", null);
                    msg.setCancelable(true);
                    msg.create();
                    msg.show();
                    showFeatMessage = false;
                    sourcePrefs.edit().putBoolean("featMessage", false).apply();
                }

            }
        });

        // Dismiss comes after Ok, since the dialog cannot be cancelled, and continues the chain in
        // subClass.
        alertL.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                subClass(character, c);
            }
        });


        alertL.setCancelable(false);


        alertL.show();
    }

    /**
     * Offers the subclass choice when the class level just reached equals that class's choice
     * level, then shows the summary. Otherwise it goes straight to the summary.
     */
    private void subClass(JSONObject character, Context c) {
        JSONObject chosen;
        // chosen is the class entry being levelled: class_copied for the primary class, otherwise
        // its object in multiclasses.
        if (newClass.equals("base")) {
            chosen = character.optJSONObject("class_copied");
        } else {
            chosen = character.optJSONObject("multiclasses").optJSONObject(newClass);
        }

        if (level == chosen.optInt("choice")) {
            final ArrayList<Integer> selectedSub = new ArrayList<>();
            final ArrayList<String> choosableSubs = new ArrayList<>();
            for (int i = 0; i < chosen.optJSONArray("subclasses").length(); i++) {
                choosableSubs.add(chosen.optJSONArray("subclasses").optJSONObject(i).optString("name"));
            }


            AlertDialog.Builder builderL = new AlertDialog.Builder(c);
            builderL.setTitle("Choose your subclass:");

            builderL.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String subClassName = "";
                    // Each subclass feature is appended to features at its own level index.
                    // Because features is chosen's classFeatures array, the class entry now lists
                    // them. Example: a feature with level 7 goes into features[6].
                    JSONArray subClassFeats = chosen.optJSONArray("subclasses").optJSONObject(selectedSub.get(0)).optJSONArray("subclassFeatures");
                    for (int i = 0; i < subClassFeats.length(); i++) {
                        features.optJSONArray(subClassFeats.optJSONObject(i).optInt("level") - 1).put(subClassFeats.optJSONObject(i));
                    }
                    try {
                        // For the primary class, the subclass index and name are also copied to
                        // the top level of character.
                        if (newClass.equals("base")) {
                            character.put("subclass", selectedSub.get(0));
                            character.put("subclassName", character.optJSONArray("subclasses").optJSONObject(selectedSub.get(0)).optString("name"));
                        }
                        chosen.put("subclass", selectedSub.get(0));
                        chosen.put("subclassName", chosen.optJSONArray("subclasses").optJSONObject(selectedSub.get(0)).optString("name"));

                        subClassName = chosen.optJSONArray("subclasses").optJSONObject(selectedSub.get(0)).optString("name");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (subClassName.equals("Eldritch Knight") || subClassName.equals("Arcane Trickster")) {
                        restart = true;
                    }


                }
            });

            final AlertDialog alertL = builderL.create();


            final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);


            final View.OnClickListener rowListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedSub.contains(v.getTag())) {
                        selectedSub.add((Integer) v.getTag());
                    } else {
                        selectedSub.remove(v.getTag());
                    }

                    // Single choice: once a row is picked the others are disabled, and clearing it
                    // enables all rows and disables Ok.
                    if (selectedSub.size() >= 1) {
                        for (int i = 0; i < choosableSubs.size(); i++) {
                            if (selectedSub.contains(i)) {
                                ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                                ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                            } else {
                                ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(false);
                                ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(false);
                            }
                        }
                        alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                    } else {
                        for (int i = 0; i < choosableSubs.size(); i++) {

                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                        }
                        alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                    }
                }
            };


            // Subclass descriptions by index, shown by the info icon whose tag holds that index.
            final String[] infoSubs = new String[chosen.optJSONArray("subclasses").length()];

            for (int i = 0; i < infoSubs.length; i++) {
                infoSubs[i] = chosen.optJSONArray("subclasses").optJSONObject(i).optString("desc");
            }

            final View.OnClickListener infoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertInfo = new AlertDialog.Builder(c);
                    alertInfo.setTitle(choosableSubs.get((Integer) v.getTag()));
                    alertInfo.setMessage(infoSubs[((Integer) v.getTag())]);
                    alertInfo.setPositiveButton("Close", null);
                    alertInfo.setCancelable(false);
                    AlertDialog dialog = alertInfo.create();
                    dialog.show();
                }
            };

            for (int i = 0; i < choosableSubs.size(); i++) {
                View box = LayoutInflater.from(c).inflate(R.layout.subclass_row, null);
                ConstraintLayout boxL = (ConstraintLayout) box;
                CheckBox checkBox = (CheckBox) boxL.getChildAt(0);
                checkBox.setText(choosableSubs.get(i));

                checkBox.setOnClickListener(rowListener);
                checkBox.setTag(i);

                ImageView infoIcon = (ImageView) boxL.getChildAt(1);
                infoIcon.setTag(i);
                infoIcon.setOnClickListener(infoListener);

                ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(box);
            }


            alertL.setView(dialogLayout, 32, 32, 32, 32);
            alertL.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            });

            // youGot runs after the subclass has been stored, so its summary includes the subclass
            // features of this level.
            alertL.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    youGot(character, SheetActivity.this);
                }
            });


            alertL.setCancelable(false);

            alertL.show();
        } else {
            youGot(character, this);
        }
        // Runs as soon as the dialogs are shown, so it redraws the state from before the answers;
        // youGot redraws again later.
        updateUI();
    }

    /**
     * Shows the features of the new class level, leaving out the ASI and auto markers, and on Ok
     * records them in multiFeatures at the total-level index. The dialog is shown only when at
     * least one feature is listed.
     */
    private void youGot(JSONObject character, Context c) {
        AlertDialog.Builder alertY = new AlertDialog.Builder(c);
        alertY.setTitle("You are a level " + level + " " + actualClass + " now, and you got:");

        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);

        // A one-element array, so the Ok listener can read and replace the list.
        final JSONArray[] thisLevel = {new JSONArray()};
        boolean defOk = true;

        // features is indexed by the class level, while multiFeatures below is indexed by the
        // total level. For a multiclass these two numbers differ.
        for (int i = 0; i < features.optJSONArray(level - 1).length(); i++) {
            if (!features.optJSONArray(level - 1).optJSONObject(i).optString("name").equals("ASI") &&
                    !features.optJSONArray(level - 1).optJSONObject(i).optString("name").equals("auto")) {
                thisLevel[0].put(features.optJSONArray(level - 1).optJSONObject(i));
                TextView fText = new TextView(c);
                String add = "\u2022 " + features.optJSONArray(level - 1).optJSONObject(i).optString("name");
                fText.setText(add);
                fText.setPadding(16, 16, 16, 16);
                fText.setTextSize(18);
                fText.setTextColor(Color.BLACK);

                // A listed feature with one of these names marks that this level-up granted
                // spellcasting.
                ArrayList<String> casterFeatures = new ArrayList<>();
                casterFeatures.add("Spellcasting");
                casterFeatures.add("Pact Magic");
                casterFeatures.add("Eldritch Knight");
                casterFeatures.add("Arcane Trickster");

                if (casterFeatures.contains(features.optJSONArray(level - 1).optJSONObject(i).optString("name"))) {
                    gotSpell = true;
                }

                layout.addView(fText);
                // The text always starts with a bullet, so it is never empty, and any listed
                // feature sets defOk to false.
                if (!fText.getText().toString().equals("")) {
                    defOk = false;
                }

            }
        }


        alertY.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // If multiFeatures is missing, it is only created, without this level's
                    // features.
                    if (character.optString("multiFeatures", "").equals("")) {
                        character.put("multiFeatures", new JSONArray());
                    } else {
                        if (thisLevel[0].equals(null)) {
                            thisLevel[0] = new JSONArray();
                        }
                        // The listed features for this level are written into multiFeatures at the
                        // total-level index, together with a feat already chosen for that row.
                        JSONArray chosen = character.optJSONArray("multiFeatures").optJSONArray(character.optInt("level") - 1);
                        for (int i = 0; chosen != null && i < chosen.length(); i++)
                            thisLevel[0].put(chosen.opt(i));
                        character.optJSONArray("multiFeatures").put(character.optInt("level") - 1,
                                thisLevel[0]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        AlertDialog dialogY = alertY.create();
        // On first gaining spellcasting, hasSpells is set and the character is written through
        // onStop. The activity then restarts without animation, so onCreate builds the five-tab
        // layout.
        dialogY.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!spells && gotSpell) {
                    spells = true;
                    try {
                        character.put("hasSpells", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onStop();
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                }

                updateUI();
            }
        });

        dialogY.setCancelable(false);
        dialogY.setView(layout, 32, 32, 32, 32);
        // With nothing listed the dialog is not shown, so neither its Ok nor its dismiss listener
        // runs, and multiFeatures is not updated for this level.
        if (!defOk) {
            dialogY.show();
        }

    }

    /**
     * Lets the player pick "amount" skills from the given list after taking a new multiclass, then
     * opens the HP dialog on dismiss.
     */
    private void skillsDialog(JSONObject character, Context c, int amount, ArrayList<String> skills) throws JSONException {
        // With a "" fallback, optString returns "" only for a missing key, so skills is created
        // only when absent.
        if (character.optString("skills", "").equals("")) {
            character.put("skills", new JSONObject());
        }

        final ArrayList<Integer> selectedSkills = new ArrayList<>();
        final ArrayList<Integer> alreadySkills = new ArrayList<>();
        final ArrayList<String> choosableSkills = new ArrayList<>(skills);

        // Skills already stored as 1 or 2 under their lowercase name are marked, so the picker
        // shows them checked and disabled.
        for (int i = 0; i < choosableSkills.size(); i++) {
            String skill = choosableSkills.get(i).toLowerCase();
            if (character.optJSONObject("skills").optInt(skill, 0) == 1 || character.optJSONObject("skills").optInt(skill, 0) == 2) {
                alreadySkills.add(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // The title uses the singular form for one skill; otherwise it shows the count, e.g.
        // "Choose 2 extra skills:".
        if (amount == 1) {
            builder.setTitle("Choose an extra skill:");
        } else {
            builder.setTitle("Choose " + amount + " extra skills:");
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    for (int i = 0; i < selectedSkills.size(); i++) {
                        // Each picked skill is set to 1 under its lowercase name.
                        String skillName = choosableSkills.get(selectedSkills.get(i)).toLowerCase();

                        character.optJSONObject("skills").put(skillName, 1);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final AlertDialog alertL = builder.create();


        final View dialogLayout = LayoutInflater.from(c).inflate(R.layout.dialog_langs, null);


        final View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedSkills.contains(v.getTag())) {
                    selectedSkills.add((Integer) v.getTag());
                } else {
                    selectedSkills.remove(v.getTag());
                }

                // Once "amount" rows are picked, every other row is disabled. Below that count,
                // every row except the already-held ones is enabled and Ok is off. Example: with
                // amount 2, Ok stays disabled after the first pick.
                if (selectedSkills.size() >= amount) {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (selectedSkills.contains(i)) {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                        } else {

                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                } else {
                    for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                        if (!alreadySkills.contains(i)) {
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                        }
                    }
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }


                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()) {
                        if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        }
                    } else
                        break;
                }

            }
        };

        for (int i = 0; i < choosableSkills.size(); i++) {
            View lang = LayoutInflater.from(c).inflate(R.layout.lang_box, null);
            ((CheckBox) lang).setText(choosableSkills.get(i));

            // Here the row is the check box itself, so the listener and the tag go on it directly.
            lang.setOnClickListener(rowListener);
            lang.setTag(i);


            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(lang);
        }

        alertL.setView(dialogLayout, 32, 32, 32, 32);
        alertL.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);


                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (alreadySkills.contains(i)) {
                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                        ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                        ((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).setChecked(true);
                    }
                }

                // If every row is checked, counting the pre-checked held skills, Ok is enabled at
                // once, so a list made only of held skills can still be confirmed.
                for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                    if (((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()) {
                        if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        }
                    } else
                        break;
                }

            }
        });

        // Clears gotSkill and continues to the HP step that the class dialog skipped.
        alertL.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                gotSkill = false;
                hpDialog(character, SheetActivity.this);
            }
        });

        alertL.setCancelable(false);


        alertL.show();

    }

    /**
     * Refreshes the title and rebuilds the pages; because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged recreates every fragment.
     */
    public void updateUI() {

        title.setText(character.optString("name") + ", Level " +
                character.optInt("level") + " " +
                character.optString("raceName") + " " +
                character.optString("className"));

        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();


    }


    /**
     * Flattens an entry array into text. Plain strings become one line each. An entry whose text
     * starts with "{" is treated as an object and rendered only when its type is "list"; other
     * object types add nothing.
     */
    public void masterEntry(JSONArray entries, StringBuilder msg) {
        for (int j = 0; j < entries.length(); j++) {
            if (!entries.optString(j).startsWith("{")) {
                msg.append(entries.optString(j));
                msg.append("\n");
            } else {
                if ("list".equals(entries.optJSONObject(j).optString("type"))) {
                    listEntry(entries.optJSONObject(j), msg);
                }
            }
        }
    }

    /**
     * Renders list items as bullet lines. String items are written as they are, and object items
     * of type "item" give "name. entry". The period is not doubled when the name already ends with
     * one: both "Alert" and "Alert." give "• Alert. text".
     */
    private void listEntry(JSONObject listObject, StringBuilder msg) {
        StringBuilder listB = new StringBuilder();
        for (int k = 0; k < listObject.optJSONArray("items").length(); k++) {
            if (listObject.optJSONArray("items").optString(k).startsWith("{")) {
                if (listObject.optJSONArray("items").optJSONObject(k).optString("type").equals("item")) {
                    listB.append("\n").append("\u2022 ");
                    listB.append(listObject.optJSONArray("items").optJSONObject(k).optString("name"));
                    if (!listB.toString().endsWith(".")) {
                        listB.append(". ");
                        listB.append(listObject.optJSONArray("items").optJSONObject(k).optString("entry"));
                        listB.append("\n");
                    } else {
                        listB.append(" ");
                        listB.append(listObject.optJSONArray("items").optJSONObject(k).optString("entry"));
                        listB.append("\n");
                    }
                }
            } else {
                listB.append("\n").append("\u2022 ");
                listB.append(listObject.optJSONArray("items").optString(k));
                listB.append("\n");
            }
        }
        msg.append(listB.toString());
    }


    /**
     * The ad view is destroyed whether or not an ad was ever loaded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        moPubView.destroy();
    }

    /**
     * Pager adapter for the sheet tabs; every fragment it builds gets the same extras bundle.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final Context mContext;

        public SectionsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        /**
         * With spells, positions 0 to 4 are Basic, Attributes, Spells, Info and Simple. Without
         * spells the Spells tab is dropped, and Info and Simple move to 2 and 3. These positions
         * must match TAB_TITLES.
         */
        @Override
        public Fragment getItem(int position) {

            if (spells) {
                TAB_TITLES = new String[]{"Basic", "Attributes", "Spells", "Info", "Simple"};
                spell = true;
                switch (position) {
                    case 0:
                        fragment = BasicSheetFragment.newInstance(extras);
                        fragId[0] = fragment.getId();
                        break;

                    case 1:

                        fragment = AttributesSheetFragment.newInstance(extras);
                        fragId[1] = fragment.getId();
                        break;

                    case 2:

                        fragment = SpellsFragment.newInstance(extras);
                        fragId[2] = fragment.getId();
                        break;

                    case 3:
                        fragment = InfoFragment.newInstance(extras);
                        fragId[3] = fragment.getId();
                        break;

                    case 4:
                        fragment = CreatureFragment.newInstance(extras);
                        fragId[4] = fragment.getId();
                        break;
                }
            } else {
                TAB_TITLES = new String[]{"Basic", "Attributes", "Info", "Simple"};
                spell = false;
                switch (position) {
                    case 0:

                        fragment = BasicSheetFragment.newInstance(extras);
                        fragId[0] = fragment.getId();
                        break;

                    case 1:

                        fragment = AttributesSheetFragment.newInstance(extras);
                        fragId[1] = fragment.getId();
                        break;

                    case 2:

                        fragment = InfoFragment.newInstance(extras);
                        fragId[3] = fragment.getId();
                        break;

                    case 3:

                        fragment = CreatureFragment.newInstance(extras);
                        fragId[4] = fragment.getId();
                        break;
                }
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }

        /**
         * The page count follows TAB_TITLES: four without spells, five with them.
         */
        @Override
        public int getCount() {

            return TAB_TITLES.length;
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, which
         * updateUI relies on.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

}
