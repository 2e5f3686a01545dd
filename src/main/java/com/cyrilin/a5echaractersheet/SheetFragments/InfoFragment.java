/*
 * Builds the Info tab as a column of views made in code: headings, labelled values read from the
 * character JSON, and a read-only text of features and feats. Each field's kind decides both how
 * show renders the stored value and how store parses edited text back, so the two must stay in
 * step. Long-click edits write straight into the JSON object taken from SheetActivity.character in
 * onCreate, so no copy has to be passed back to the activity.
 */
package com.cyrilin.a5echaractersheet.SheetFragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Info tab: background, features and feats, proficiencies and equipment. Long-clicking a field
 * edits it in SheetActivity.character, which the activity saves when it stops.
 */
public class InfoFragment extends Fragment {

    // How a field is kept in the character: a string, a list of strings, the keys of an object, or
    // a number.
    private static final int TEXT = 0, LIST = 1, KEYS = 2, NUMBER = 3;

    /**
     * Set in onCreate only when the fragment has arguments, so it must be created through
     * newInstance; onCreateView reads it without a null check.
     */
    private JSONObject character;
    private LinearLayout infoLayout;

    public InfoFragment() {
    }

    /**
     * Only the presence of args matters here; onCreate never reads their contents.
     */
    public static InfoFragment newInstance(Bundle args) {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            character = SheetActivity.character;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are appended in call order, so the order of the heading and field calls below is
        // the order on screen.
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        infoLayout = view.findViewById(R.id.infoLayout);

        heading("Background");
        field("Background", "backgroundName", TEXT);
        // The label falls back to "Feature" when the character has no bgFeatureTitle.
        field(character.optString("bgFeatureTitle", "Feature"), "bgFeature", TEXT);
        field("Personality Trait", "trait", TEXT);
        field("Ideal", "ideal", TEXT);
        field("Bond", "bond", TEXT);
        field("Flaw", "flaw", TEXT);

        heading("Features and Feats");
        // Unlike the fields, this text has no long-click listener, so features and feats can't be
        // edited here.
        TextView features = new TextView(getContext());
        features.setText(features());
        infoLayout.addView(features);

        heading("Proficiencies");
        field("Languages", "langs", KEYS);
        field("Tools", "tools", KEYS);
        field("Armor", "armor", LIST);
        field("Weapons", "weapons", LIST);

        heading("Equipment");
        field("Items", "items", LIST);
        field("Gold", "gold", NUMBER);
        return view;
    }

    private void heading(String text) {
        TextView title = new TextView(getContext());
        title.setText(text);
        title.setTextSize(22);
        title.setTextColor(getResources().getColor(R.color.colorPrimary));
        title.setPadding(0, 24, 0, 8);
        infoLayout.addView(title);
    }

    private void field(String label, String key, int kind) {
        TextView title = new TextView(getContext());
        title.setText(label);
        title.setTypeface(null, Typeface.BOLD);
        infoLayout.addView(title);
        TextView value = new TextView(getContext());
        value.setText(show(key, kind));
        value.setPadding(0, 0, 0, 16);
        // The dialog is prefilled with show's text, and after Apply the value is re-read from the
        // character, so it shows the normalized form: trimmed lines, blank lines dropped, and
        // lowercased language and tool names. Returning true consumes the long click.
        value.setOnLongClickListener(v -> {
            EditText editText = new EditText(getContext());
            editText.setText(show(key, kind));
            if (kind == NUMBER)
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(label + (kind == LIST || kind == KEYS ? " (one per line):" : ":"));
            builder.setView(editText);
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Apply", (dialog, which) -> {
                try {
                    // A JSONException here is only logged, and the value view is refreshed anyway.
                    store(key, kind, editText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                value.setText(show(key, kind));
            });
            builder.create().show();
            return true;
        });
        infoLayout.addView(value);
    }

    /**
     * Example: items ["Rope", "Torch"] shows as "Rope\nTorch"; gold 25 shows as "25"; a missing
     * key shows as "".
     */
    private String show(String key, int kind) {
        StringBuilder text = new StringBuilder();
        if (kind == LIST) {
            JSONArray array = character.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++)
                text.append(i > 0 ? "\n" : "").append(array.optString(i));
        } else if (kind == KEYS) {
            JSONObject object = character.optJSONObject(key);
            // Only keys that are set count: true for languages, 1 or 2 for tools.
            if (object != null)
                for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // Example: langs {"common": true, "elvish": false} shows "common"; tools
                    // {"lute": 2, "dice": 0} shows "lute".
                    if (object.optBoolean(name) || object.optInt(name) > 0)
                        text.append(text.length() > 0 ? "\n" : "").append(name);
                }
        } else {
            text.append(character.optString(key));
        }
        return text.toString();
    }

    private void store(String key, int kind, String text) throws JSONException {
        if (kind == TEXT) {
            character.put(key, text);
        } else if (kind == NUMBER) {
            // An empty entry stores 0; other text is parsed as a decimal int.
            character.put(key, text.equals("") ? 0 : Integer.parseInt(text));
        } else if (kind == LIST) {
            JSONArray array = new JSONArray();
            // Example: "Rope\n\n  Torch " stores ["Rope", "Torch"].
            for (String line : text.split("\n"))
                if (!line.trim().equals(""))
                    array.put(line.trim());
            character.put(key, array);
        } else {
            // The edited text replaces the whole object, so a name left out of the text is
            // dropped. Example: old tools {"lute": 2} and the text "Lute\nDice" give {"lute": 2,
            // "dice": 1}.
            JSONObject old = character.optJSONObject(key), object = new JSONObject();
            // A kept tool keeps its proficiency or expertise; a new one is proficient.
            for (String line : text.split("\n")) {
                String name = line.trim().toLowerCase();
                if (name.equals(""))
                    continue;
                if (key.equals("langs"))
                    object.put(name, true);
                else
                    object.put(name, old == null ? 1 : Math.max(old.optInt(name), 1));
            }
            character.put(key, object);
        }
    }

    // One line per character level, then the feats not yet moved into those levels.
    private String features() {
        StringBuilder text = new StringBuilder();
        // Each inner array holds the features gained at one level, with index i meaning level i +
        // 1. Example: [[{name: "Spellcasting"}], [], [{name: "Channel"}]] gives "Level 1:
        // Spellcasting\nLevel 3: Channel"; entries that are not objects are skipped.
        JSONArray levels = character.optJSONArray("multiFeatures");
        for (int i = 0; levels != null && i < levels.length(); i++) {
            JSONArray row = levels.optJSONArray(i);
            for (int j = 0; row != null && j < row.length(); j++) {
                JSONObject feature = row.optJSONObject(j);
                if (feature != null)
                    text.append(text.length() > 0 ? "\n" : "").append("Level ").append(i + 1).append(": ").append(feature.optString("name"));
            }
        }
        // Feats come after all level lines, each shown by its name.
        JSONArray feats = character.optJSONArray("feats");
        for (int i = 0; feats != null && i < feats.length(); i++)
            text.append(text.length() > 0 ? "\n" : "").append("Feat: ").append(feats.optJSONObject(i).optString("name"));
        return text.toString();
    }
}
