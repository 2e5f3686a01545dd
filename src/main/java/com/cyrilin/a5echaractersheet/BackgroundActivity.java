/*
 * Builds the background-selection screen. onCreate turns each background object from
 * fun.backsFromSource into a Background model, flattening its nested "entries" and "entry" arrays
 * into display strings. It then hands the finished list to a BackgroundAdapter on a RecyclerView.
 * The forward button opens ClassActivity only once the "build" preferences hold a background value
 * other than the default 99, and the back button returns to BasicActivity. If exactly one
 * background is loaded, a dialog offering outside content appears once, tracked by the downloadAsk
 * flag in the "source" preferences. System back goes to MainActivity.
 */
package com.cyrilin.a5echaractersheet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Adapters.BackgroundAdapter;
import com.cyrilin.a5echaractersheet.Models.Background;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private BackgroundAdapter adapter;
    /**
     * buildPrefs ("build") is read for the chosen background. sourcePref ("source") is passed to
     * the loader and holds the downloadAsk flag.
     */
    private SharedPreferences buildPrefs, sourcePref;

    /**
     * Filled in the order of the source array, one Background per array element, and handed to the
     * adapter as its data.
     */
    public List<Background> backgrounds;

    Fun fun = new Fun();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared outside the background loop so Equipment text from items 1 to 3 can build up in
        // it across the switches below; it is cleared after each Background is built.
        String equipment = "";
        setContentView(R.layout.activity_background);

        buildPrefs = getSharedPreferences("build", MODE_PRIVATE);
        sourcePref = getSharedPreferences("source", MODE_PRIVATE);

        backgrounds = new ArrayList<>();

        try {
            // backsFromSource gets this activity and the source preferences and returns the JSON
            // array of background objects read by the loop below.
            JSONArray array = fun.backsFromSource(BackgroundActivity.this, sourcePref);

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String bName = jsonObject.optString("name");
                // desc gets the free text of the background, entries1 the text of an
                // "entries"-type block and entries2 the text of an "inset"-type block.
                StringBuilder desc = new StringBuilder(), entries1 = new StringBuilder(), entries2 = new StringBuilder();
                String entriesName = "", insetName = "", skills, tools, languages;

                // The loop walks the top-level "entries" array: the first element becomes the
                // description, later plain strings are appended to it, and the first object
                // element ends the loop, so only one of entriesName/entries1 or insetName/entries2
                // is ever filled per background.
                for (int j = 0; j < jsonObject.optJSONArray("entries").length(); j++) {
                    if (j == 0) {
                        desc = new StringBuilder(jsonObject.optJSONArray("entries").optString(j));
                    }
                    else {
                        // org.json's optString renders a nested object as its JSON text, so a
                        // leading "{" is how an object entry is told apart from a plain string.
                        // String entries after the first are joined to the description with a
                        // blank line.
                        if (!jsonObject.optJSONArray("entries").optString(j).startsWith("{")) {
                            desc.append("\n\n");
                            desc.append(jsonObject.optJSONArray("entries").optString(j));
                        }
                        else {
                            if (jsonObject.optJSONArray("entries").optJSONObject(j).optString("type").equals("entries")) {
                                entriesName = jsonObject.optJSONArray("entries").optJSONObject(j).optString("name");

                                for (int k = 0; k < jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").length(); k++) {
                                    // Object items are written as a blank line, their name, then
                                    // each of their own entries on a new line, and plain strings
                                    // are appended as they are. For example, a string "A" followed
                                    // by an object named "B" with entries ["x","y"] gives
                                    // "A\n\nB\nx\ny".
                                    if (jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optString(k).startsWith("{")) {
                                        entries1.append("\n\n");
                                        entries1.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optString("name"));
                                        for (int l = 0; l < jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optJSONArray("entries").length(); l++) {
                                            entries1.append("\n");
                                            entries1.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optJSONArray("entries").optString(l));
                                        }
                                    }
                                    else {
                                        entries1.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optString(k));
                                    }
                                }
                                break;
                            }
                            else if (jsonObject.optJSONArray("entries").optJSONObject(j).optString("type").equals("inset")){
                                insetName = jsonObject.optJSONArray("entries").optJSONObject(j).optString("name");
                                for (int k = 0; k < jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").length(); k++) {
                                    // Same flattening as the "entries" branch above, written into
                                    // entries2 with insetName as its heading.
                                    if (jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optString(k).startsWith("{")) {
                                        entries2.append("\n\n");
                                        entries2.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optString("name"));
                                        for (int l = 0; l < jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optJSONArray("entries").length(); l++) {
                                            entries2.append("\n");
                                            entries2.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optJSONObject(k).optJSONArray("entries").optString(l));
                                        }
                                    }
                                    else {
                                        entries2.append(jsonObject.optJSONArray("entries").optJSONObject(j).optJSONArray("entries").optString(k));
                                    }
                                }
                                break;
                            }
                            else {
                                // stop at the first block of an unknown type
                                break;
                            }
                        }
                    }
                }

                // The first item of the first "entry" element is always read as skills without
                // checking its name, and a missing "entry" array or items list throws a
                // NullPointerException, which the JSONException catch does not handle.
                skills = jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(0).optString("entry");

                // A list with only the skills item takes the default branch.
                switch (jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(1) == null ? "" : jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("name")) {
                    // Item 1 decides the starting values: the category it names takes its text,
                    // the other one starts from equipment, which is still empty at this point
                    // because equipment is reset after every background.
                    case "Languages":
                        languages = jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("entry");
                        tools = equipment;
                        break;
                    case "Tool Proficiencies":
                        tools = jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("entry");
                        languages = equipment;
                        break;
                    // The equipment text is added to equipment, and tools and languages start empty.
                    case "Equipment":
                        equipment = equipment + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(1).optString("entry");
                        tools = "";
                        languages = "";
                        break;
                    default:
                        tools = equipment;
                        languages = equipment;
                        break;
                }

                // Items 2 and 3 are checked for null first because optJSONObject returns null past
                // the end of the list, and a name matching none of the cases is ignored. For
                // example, items [skills, Tool Proficiencies "X", Languages "Y"] give tools "X"
                // from item 1 and languages "" + "Y" = "Y" from item 2.
                if (jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(2) != null)
                    switch (jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(2).optString("name")) {
                        // Later items append to the current value with no separator, so a value
                        // that started from equipment is extended directly.
                        case "Languages":
                            languages = languages + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(2).optString("entry");
                            break;
                        case "Tool Proficiencies":
                            tools = tools + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(2).optString("entry");
                            break;
                        case "Equipment":
                            equipment = equipment + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(2).optString("entry");
                            break;
                    }

                // Item 3 is handled like item 2, and items past index 3 are never read.
                if (jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(3) != null)
                    switch (jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(3).optString("name")) {
                        case "Languages":
                            languages = languages + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(3).optString("entry");
                            break;
                        case "Tool Proficiencies":
                            tools = tools + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(3).optString("entry");
                            break;
                        case "Equipment":
                            equipment = equipment + jsonObject.optJSONArray("entry").optJSONObject(0).optJSONArray("items").optJSONObject(3).optString("entry");
                            break;
                    }

                // entries3 gathers every "entry" element after the first one, which holds the
                // items list, as a heading name followed by its text.
                StringBuilder entries3 = new StringBuilder();

                for (int j = 1; j < jsonObject.optJSONArray("entry").length(); j++) {
                    entries3.append("\n\n");
                    entries3.append(jsonObject.optJSONArray("entry").optJSONObject(j).optString("name"));

                    for (int k = 0; k < jsonObject.optJSONArray("entry").optJSONObject(j).optJSONArray("entry").length(); k++) {
                        // String parts go on their own line. Object parts are printed only when
                        // their type is "table", and other object types add nothing.
                        if (!jsonObject.optJSONArray("entry").optJSONObject(j).optJSONArray("entry").optString(k).startsWith("{")) {
                            entries3.append("\n");
                            entries3.append(jsonObject.optJSONArray("entry").optJSONObject(j).optJSONArray("entry").optString(k));
                        } else {
                            if (jsonObject.optJSONArray("entry").optJSONObject(j).optJSONArray("entry").optJSONObject(k).optString("type").equals("table")) {
                                JSONObject jsonElement = jsonObject.optJSONArray("entry").optJSONObject(j).optJSONArray("entry").optJSONObject(k);
                                // row 0 prints the column labels, the rest print the table rows
                                for (int row = 0; row <= jsonElement.optJSONArray("rows").length(); row++) {
                                    if (row == 0) {
                                        int col = 0;
                                        entries3.append("\n\n");
                                        while (col < jsonElement.optJSONArray("colLabels").length()) {
                                            // next equals col's value after the increment, so it
                                            // reaches the label count only on the last column,
                                            // which is written without a trailing " - ". For
                                            // example, labels ["d6","Trait"] give "d6 - Trait".
                                            int next = col++ + 1;
                                            if (next == jsonElement.optJSONArray("colLabels").length()) {
                                                entries3.append(jsonElement.optJSONArray("colLabels").optString(col - 1));
                                            } else {
                                                entries3.append(jsonElement.optJSONArray("colLabels").optString(col - 1));
                                                entries3.append(" - ");
                                            }
                                        }
                                    } else {
                                        int col = 0;
                                        entries3.append("\n");
                                        // Every data row is printed with the column count of row
                                        // 0. This follows the same last-column rule, so a row
                                        // ["1","Brave"] prints "1 - Brave".
                                        while (col < jsonElement.optJSONArray("rows").optJSONArray(0).length()) {
                                            int next = col++ + 1;
                                            if (next == jsonElement.optJSONArray("rows").optJSONArray(0).length()) {
                                                entries3.append(jsonElement.optJSONArray("rows").optJSONArray(row - 1).optString(col - 1));
                                            } else {
                                                entries3.append(jsonElement.optJSONArray("rows").optJSONArray(row - 1).optString(col - 1));
                                                entries3.append(" - ");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                }

                // The argument order must match the Background constructor: name, description,
                // entries block, inset block, the three proficiency strings, equipment and the
                // extra sections.
                Background background = new Background(bName, desc.toString(), entriesName, entries1.toString(), insetName, entries2.toString(),
                        skills, tools, languages, equipment, entries3.toString());
                backgrounds.add(background);
                // Resets equipment so it is not carried into the next background.
                equipment = "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The RecyclerView is wired only after parsing finishes, so the adapter receives the
        // complete list.
        recyclerView = findViewById(R.id.backRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tells the RecyclerView that its own size does not change with adapter content, so item
        // changes do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);

        adapter = new BackgroundAdapter(BackgroundActivity.this, backgrounds);
        recyclerView.setAdapter(adapter);

        TextView back, fwd;

        back = findViewById(R.id.basic1Btn);
        fwd = findViewById(R.id.class1Btn);

        back.setOnClickListener(v -> {
            Intent themePage = new Intent(BackgroundActivity.this, BasicActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing BasicActivity in
            // the task instead of stacking another copy on top.
            themePage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(themePage);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        fwd.setOnClickListener(v -> {
            // 99 is the value getInt returns when nothing is stored under "background", so the
            // screen advances only after a background value has been written.
            if (!Objects.equals(buildPrefs.getInt("background", 99), 99)) {
                Intent themePage = new Intent(BackgroundActivity.this, ClassActivity.class);
                themePage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(themePage);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                Toast.makeText(getApplicationContext(), "Please select a background.", Toast.LENGTH_LONG).show();
            }
        });

        // Shown only when exactly one background was parsed and the flag is still at its default
        // of true.
        if (backgrounds.size() == 1 && sourcePref.getBoolean("downloadAsk", true)) {
            // The flag is cleared before the dialog appears, so the offer is made at most once
            // whichever button is pressed or if the dialog is cancelled.
            sourcePref.edit().putBoolean("downloadAsk", false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(BackgroundActivity.this);
            builder.setMessage("Looks like you only have 1 background available, do you want to download some custom content from our forum?");

            builder.setPositiveButton("Take me there!", (dialog, which) -> {
                // ACTION_VIEW with a web Uri hands the page to whatever app handles links, usually
                // a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://charsheet-forum.example/forum/viewtopic.php?p=57#p57")));
            });

            // A null listener means "Later" only dismisses the dialog.
            builder.setNeutralButton("Later", null);

            builder.setCancelable(true);
            builder.create().show();
        }

    }

    /**
     * Returns to MainActivity, clearing any activities stacked above it in the task.
     */
    public void backToMain() {
        Intent themePage = new Intent(BackgroundActivity.this, MainActivity.class);
        themePage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BackgroundActivity.this.startActivity(themePage);
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started first, then super.onBackPressed finishes this activity.
        backToMain();
        super.onBackPressed();
    }

}
