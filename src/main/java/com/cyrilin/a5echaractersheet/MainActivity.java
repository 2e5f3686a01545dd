package com.cyrilin.a5echaractersheet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Adapters.MainAdapter;
import com.cyrilin.a5echaractersheet.Models.Char;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: lists the saved characters and starts the character builder and the sources
 * screen.
 */
public class MainActivity extends AppCompatActivity {

    // Nothing in this app can buy, so the free version's limits stay in force.
    public static boolean bought;
    public static int seen;

    private RecyclerView recyclerView;
    private SharedPreferences sourcePref;
    Fun fun = new Fun();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sourcePref = getSharedPreferences("source", MODE_PRIVATE);

        recyclerView = findViewById(R.id.charRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        TextView newChar = findViewById(R.id.newCharBtn);
        TextView sources = findViewById(R.id.sourcesBtn);

        newChar.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, BasicActivity.class)));
        sources.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, SourcesActivity.class)));

        // The tutorial is shown on the first run only.
        if (sourcePref.getBoolean("FirstRun", true)) {
            // The flag is cleared before the tutorial starts, so a second launch goes straight to
            // the list.
            sourcePref.edit().putBoolean("FirstRun", false).apply();
            startActivity(new Intent(MainActivity.this, TutorialActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SheetActivity's buy dialog leaves wannaBuy set and closes the sheet.
        if (sourcePref.getBoolean("wannaBuy", false)) {
            // The flag is cleared first, so coming back from the store does not open it again.
            sourcePref.edit().putBoolean("wannaBuy", false).apply();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        }

        // Rows follow the order of the stored array, since a row's index is its character's index.
        List<Char> charList = new ArrayList<>();
        try {
            // With no file stored, readCharFile gives "[]", so the list is just empty. If parsing
            // fails partway, the rows read so far are kept.
            JSONArray array = new JSONArray(fun.readCharFile(this));
            for (int i = 0; i < array.length(); i++) {
                JSONObject character = array.getJSONObject(i);
                // For example, level 2, "Dwarf" and "Cleric" give "Level 2 Dwarf Cleric".
                charList.add(new Char(character.optString("name"), "Level " + character.optInt("level") + " " +
                        character.optString("raceName") + " " + character.optString("className"), i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is rebuilt on every resume, so characters saved or changed on other screens
        // show up on return.
        recyclerView.setAdapter(new MainAdapter(this, charList));
    }
}
