/*
 * Builds the race-selection step of the character builder. It reads an array of race JSON objects
 * through Fun and turns each one into a Race with six ability bonuses, a list of subrace labels
 * and an image address. The races are then sorted by name and handed to a RaceAdapter in a
 * RecyclerView. Two text buttons move between steps: one goes back to ClassActivity, and one goes
 * forward to AttributesActivity, but only after a race index has been stored under "race" in the
 * "build" preferences. The race list is a static field that is replaced with a new list on each
 * onCreate.
 */
package com.cyrilin.a5echaractersheet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Adapters.RaceAdapter;
import com.cyrilin.a5echaractersheet.Models.Race;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RaceAdapter adapter;
    private SharedPreferences buildPrefs;
    /**
     * Static, so it can be reached without an instance. Each onCreate assigns a fresh list, so a
     * reference kept from an earlier instance still points at the old list.
     */
    public static List<Race> raceList;
    private SharedPreferences sourcePref;

    Fun fun = new Fun();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race);

        // The "build" file holds the choices for the character being made. The "source" file holds
        // the per-source flags, which are passed to Fun when races are loaded.
        buildPrefs = getSharedPreferences("build", MODE_PRIVATE);
        sourcePref = getSharedPreferences("source", MODE_PRIVATE);

        //building race list
        raceList = new ArrayList<>();

        // A JSONException ends the loop at the failing entry. Races already added stay in the
        // list, and the screen still opens with them.
        try {
            JSONArray arr = fun.racesFromSource(this, sourcePref);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject race = arr.getJSONObject(i);
                boolean hasSubraces;

                // Only the presence of a "subraces" array sets the flag, so an empty array still
                // counts as having subraces.
                if (race.optJSONArray("subraces") == null) {
                    hasSubraces = false;
                } else {
                    hasSubraces = true;
                }

                int[] bonuses;
                if (race.optJSONArray("ability") != null) {
                    // Only the first object of "ability" is read, in the order str, dex, con, int,
                    // wis, cha. A missing key gives 0, so {"dex":2} yields {0,2,0,0,0,0}.
                    bonuses = new int[]{
                            race.optJSONArray("ability").optJSONObject(0).optInt("str", 0),
                            race.optJSONArray("ability").optJSONObject(0).optInt("dex", 0),
                            race.optJSONArray("ability").optJSONObject(0).optInt("con", 0),
                            race.optJSONArray("ability").optJSONObject(0).optInt("int", 0),
                            race.optJSONArray("ability").optJSONObject(0).optInt("wis", 0),
                            race.optJSONArray("ability").optJSONObject(0).optInt("cha", 0)
                    };
                } else {
                    // A race without an "ability" array gets no bonuses at all.
                    bonuses = new int[]{0, 0, 0, 0, 0, 0};
                }

                String[] subs;
                if (race.optJSONArray("subraces") != null) {
                    // Each subrace becomes one display label. It holds the subrace's name and,
                    // when the subrace has an "ability" array, ". " followed by its non-zero
                    // bonuses.
                    subs = new String[race.optJSONArray("subraces").length()];
                    for (int k = 0; k < race.optJSONArray("subraces").length(); k++) {
                        subs[k] = race.optJSONArray("subraces").optJSONObject(k).optString("name");

                        if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability") != null) {
                            subs[k] = subs[k] + ". ";

                            // Each ability object forms one group. Groups are joined with "; " and
                            // bonuses inside a group with ", ", so name "Hill" with ability
                            // [{"wis":1},{"str":1,"con":2}] gives "Hill. Wis +1; Str +1, Con +2".
                            for (int m = 0; m < race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").length(); m++) {
                                // preS records whether this group already holds a bonus, so the ",
                                // " separator goes only between bonuses and never before the
                                // first.
                                boolean preS = false;
                                if (m > 0)
                                    subs[k] = subs[k] + "; ";

                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("str", 0) != 0) {
                                    preS = true;
                                    subs[k] = subs[k] + "Str +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("str");
                                }
                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("dex", 0) != 0) {
                                    if (preS)
                                        subs[k] = subs[k] + ", ";

                                    preS = true;
                                    subs[k] = subs[k] + "Dex +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("dex");
                                }
                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("con", 0) != 0) {
                                    if (preS)
                                        subs[k] = subs[k] + ", ";

                                    preS = true;
                                    subs[k] = subs[k] + "Con +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("con");
                                }
                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("int", 0) != 0) {
                                    if (preS)
                                        subs[k] = subs[k] + ", ";

                                    preS = true;
                                    subs[k] = subs[k] + "Int +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("int");
                                }
                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("wis", 0) != 0) {
                                    if (preS)
                                        subs[k] = subs[k] + ", ";

                                    preS = true;
                                    subs[k] = subs[k] + "Wis +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("wis");
                                }
                                if (race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("cha", 0) != 0) {
                                    if (preS)
                                        subs[k] = subs[k] + ", ";

                                    // Cha is the last key checked, so nothing after it needs preS
                                    // to be set.
                                    subs[k] = subs[k] + "Cha +" + race.optJSONArray("subraces").optJSONObject(k).optJSONArray("ability").optJSONObject(m).optInt("cha");
                                }
                            }
                        }
                    }
                } else {
                    // A race without subraces gets an empty array rather than null.
                    subs = new String[0];
                }

                //image links are redirected to a mirror host
                String imgUrl = "";
                // optString returns the empty string for a missing "URL", so such races keep
                // imgUrl empty.
                if (!race.optString("URL").equals("")) {
                    imgUrl = race.optString("URL");
                    Log.d("tagnose", imgUrl);
                    // Both host spellings are replaced by the same mirror path, and the rest of
                    // the address is kept unchanged.
                    if (imgUrl.contains("5etools.com")) {
                        imgUrl = imgUrl.replace("5etools.com", "raw.githubusercontent.com/example-user/Images/main");
                    }
                    if (imgUrl.contains("5e.tools")) {
                        imgUrl = imgUrl.replace("5e.tools", "raw.githubusercontent.com/example-user/Images/main");
                    }
                }

                // Race receives the name, the six bonuses in the order read above, the subrace
                // flag, the "short" text, the subrace labels and the image address.
                raceList.add(new Race(race.optString("name"), bonuses[0], bonuses[1], bonuses[2], bonuses[3], bonuses[4], bonuses[5],
                        hasSubraces, race.optString("short"), subs, imgUrl));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //finding RecyclerView to pass reference
        recyclerView = findViewById(R.id.backRecycler);

        //setting layout to RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //recycler view has a fixed size
        recyclerView.setHasFixedSize(true);

        // Sorting happens before the adapter is built, so adapter positions follow name order
        // rather than the order in the source data.
        Collections.sort(raceList, Race.BY_NAMEASC);

        //defining adapter
        adapter = new RaceAdapter(this, raceList);
        //passing race list to recyclerView
        recyclerView.setAdapter(adapter);

        TextView class2Button = findViewById(R.id.class2Btn);
        TextView att1Button = findViewById(R.id.att1Btn);

        class2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RaceActivity.this, ClassActivity.class);
                // CLEAR_TOP reuses a ClassActivity already in the back stack and closes the
                // activities above it, this one included. The left-slide animation marks a step
                // backward.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        att1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // -1 is the default when nothing is stored under "race", so the user stays on this
                // screen until a race has been chosen.
                if (buildPrefs.getInt("race", -1) == -1) {
                    Toast.makeText(getApplicationContext(), "Please select a race.", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(RaceActivity.this, AttributesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // MainActivity is started with CLEAR_TOP before the normal back handling finishes this
        // activity.
        backToMain();
        super.onBackPressed();
    }

    public void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs the static raceChar object of BasicActivity each time this screen is paused.
        Log.d("TAGAA", BasicActivity.raceChar.toString());
    }

}
