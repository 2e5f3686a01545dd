/*
 * Builds the class step of the character builder. Every class entry of the enabled sources, read
 * through Fun, becomes a Class card whose details sum up hit die, saving throws, armor and
 * weapons, and ClassAdapter shows the list. The forward button goes on to the race step only once
 * a value other than -1 is stored under "class" in the "build" preferences. The back button
 * returns to the background step, and the system back key leaves for the main screen.
 */
package com.cyrilin.a5echaractersheet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Adapters.ClassAdapter;
import com.cyrilin.a5echaractersheet.Models.Class;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class step of the builder, between BackgroundActivity and RaceActivity.
 */
public class ClassActivity extends AppCompatActivity {

    /**
     * buildPrefs is read only for the chosen class index; sourcePref is passed to Fun, which uses
     * it to decide which sources contribute classes.
     */
    private SharedPreferences buildPrefs, sourcePref;
    public List<Class> classList;

    Fun fun = new Fun();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class);

        buildPrefs = getSharedPreferences("build", MODE_PRIVATE);
        sourcePref = getSharedPreferences("source", MODE_PRIVATE);

        // Kept in source order, since ClassAdapter indexes the source array by list position.
        classList = new ArrayList<>();

        try {
            JSONArray arr = fun.classesFromSource(this, sourcePref);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject cls = arr.getJSONObject(i);
                // Example: hd "8", proficiency keys wis and cha, and armor ["light", "medium"]
                // give "Hit Die: 8\nSaves: wis, cha\nArmor: light, medium\nWeapons: …". A missing
                // armor or weapons array leaves that entry empty.
                String details = "Hit Die: " + cls.optString("hd") + "\nSaves: " + joined(cls.optJSONObject("proficiency").names()) +
                        "\nArmor: " + joined(cls.optJSONArray("armor")) + "\nWeapons: " + joined(cls.optJSONArray("weapons"));
                classList.add(new Class(cls.optString("name"), cls.optString("short"), details, cls.optString("URL")));
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, so the list keeps only the classes read before it.
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.backRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ClassAdapter(this, classList));

        TextView back2Button = findViewById(R.id.back2Btn);
        TextView race1Button = findViewById(R.id.race1Btn);

        back2Button.setOnClickListener(v -> {
            Intent intent = new Intent(ClassActivity.this, BackgroundActivity.class);
            // CLEAR_TOP goes back to a BackgroundActivity already in the stack instead of stacking
            // a new one above this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        race1Button.setOnClickListener(v -> {
            // -1 is the default when nothing is stored, meaning no class has been picked yet.
            if (buildPrefs.getInt("class", -1) == -1) {
                Toast.makeText(getApplicationContext(), "Please select a class.", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(ClassActivity.this, RaceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Joins the entries with ", ", so ["simple", "martial"] becomes "simple, martial"; a null or
     * empty array gives "".
     */
    private String joined(JSONArray array) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++)
            text.append(i > 0 ? ", " : "").append(array.optString(i));
        return text.toString();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // super finishes this screen after MainActivity has been started with CLEAR_TOP.
        super.onBackPressed();
    }
}
