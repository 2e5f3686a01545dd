/*
 * Gathers helpers used across the screens: ability modifier math, reading and writing the two
 * private JSON files, and merging content from the enabled sources. Source content flows from
 * readSourceFile into fromSource, which skips disabled sources and joins one named array from each
 * enabled one. The public wrappers choose which array, and racesFromSource also sorts the result
 * by name. When a file can't be read, the readers return "[]" or the bundled SRD instead of
 * throwing.
 */
package com.cyrilin.a5echaractersheet.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrilin.a5echaractersheet.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: ability modifiers, the stored character and source files, and the content of
 * the enabled sources.
 */
public class Fun {

    private static final String CHAR_FILE = "characters.json";
    private static final String SOURCE_FILE = "sources.json";

    public int modifierInt(int score) {
        // Floor rather than integer division, so odd scores below 10 round down. Example: 15 gives
        // floor(2.5) = 2, and 9 gives floor(-0.5) = -1, where plain int division would give 0.
        return (int) Math.floor((double) (score - 10) / 2);
    }

    public String modifier(int score) {
        return signaler(modifierInt(score));
    }

    // Zero prints without a sign, because callers compare the text with "0".
    public String signaler(int value) {
        // Example: 2 gives "+2", 0 gives "0", and -1 gives "-1", its sign coming from
        // String.valueOf.
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    public String readCharFile(Context context) {
        try {
            return read(context.openFileInput(CHAR_FILE));
        } catch (IOException e) {
            // A missing or unreadable file reads as an empty array, so callers can always parse
            // the result.
            return "[]";
        }
    }

    public void writeCharFile(String json, Context context) {
        write(json, CHAR_FILE, context);
    }

    /**
     * The stored sources, or the bundled SRD when nothing is stored yet or the list is empty,
     * since a download can only merge into a non-empty list.
     */
    public String readSourceFile(Context context) {
        String json;
        try {
            json = read(context.openFileInput(SOURCE_FILE));
            // An empty or unparsable stored list falls through to the bundled SRD.
            if (new JSONArray(json).length() > 0)
                return json;
        } catch (IOException | JSONException e) {
            // nothing stored yet
        }
        SharedPreferences sourcePref = context.getSharedPreferences("source", Context.MODE_PRIVATE);
        // The key is written only when absent, so a later choice to turn the SRD off is not
        // overwritten on the next read.
        if (!sourcePref.contains("srd"))
            sourcePref.edit().putBoolean("srd", true).apply();
        try {
            return read(context.getResources().openRawResource(R.raw.srd));
        } catch (IOException e) {
            return "[]";
        }
    }

    public void writeSourceFile(String json, Context context) {
        write(json, SOURCE_FILE, context);
    }

    public JSONArray racesFromSource(Context context, SharedPreferences sourcePref) throws JSONException {
        JSONArray races = fromSource(context, sourcePref, "races");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < races.length(); i++)
            list.add(races.getJSONObject(i));
        // The same comparison as Race.BY_NAMEASC, so RaceAdapter can index this array by list position.
        Collections.sort(list, (a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        return new JSONArray(list);
    }

    public JSONArray backsFromSource(Context context, SharedPreferences sourcePref) throws JSONException {
        return fromSource(context, sourcePref, "backgrounds");
    }

    public JSONArray classesFromSource(Context context, SharedPreferences sourcePref) throws JSONException {
        return fromSource(context, sourcePref, "classes");
    }

    public JSONArray featsFromSource(Context context, SharedPreferences sourcePref) throws JSONException {
        return fromSource(context, sourcePref, "feats");
    }

    public JSONArray spellsFromSource(Context context, SharedPreferences sourcePref) throws JSONException {
        return fromSource(context, sourcePref, "spells");
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Joins the key's array of every enabled source, in file order. It is parsed afresh on each
     * call, because callers change the objects they get.
     */
    private JSONArray fromSource(Context context, SharedPreferences sourcePref, String key) {
        JSONArray out = new JSONArray();
        try {
            JSONArray sources = new JSONArray(readSourceFile(context));
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                JSONArray content = source.optJSONArray(key);
                // The preference key is the lowercased acronym, so an acronym "SRD" reads "srd".
                // Without a stored preference, the source's own "on" flag decides, and that
                // defaults to false.
                if (content == null || !sourcePref.getBoolean(source.optString("acronym").toLowerCase(), source.optBoolean("on", false)))
                    continue;
                for (int j = 0; j < content.length(); j++)
                    out.put(content.getJSONObject(j));
            }
        } catch (JSONException e) {
            // On a JSON error the content merged so far is still returned.
            e.printStackTrace();
        }
        return out;
    }

    private String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails, and decoding as UTF-8 only
        // after the whole stream is read keeps multi-byte characters from being split across
        // buffers.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
    }

    private void write(String json, String file, Context context) {
        // MODE_PRIVATE overwrites the file, so each write replaces its whole content.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
