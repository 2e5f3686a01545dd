/*
 * Collects the character's name and alignment as the first build step, keeping them in the "build"
 * preferences. It also prepares four static JSON objects that the other build screens fill in.
 * onCreate creates any missing object, gives the background, class and race objects empty skills,
 * tools and langs entries, then restores the saved name and alignment into the views. Nine radio
 * buttons share one listener that enforces a single choice and saves the chosen tag. The
 * background button moves on only when both a name and an alignment are set, and onPause copies
 * both into basicChar.
 */
package com.cyrilin.a5echaractersheet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicActivity extends AppCompatActivity {

    private SharedPreferences buildPrefs;

    /**
     * Static, so these objects last as long as the process and are shared with other activities.
     * They are created only when null, so coming back to this screen keeps data already stored in
     * them.
     */
    public static JSONObject basicChar, backChar, raceChar, classChar;
    private EditText editName;
    private ImageView randomName;
    /**
     * One Random instance is reused for every name pick.
     */
    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);

        buildPrefs = getSharedPreferences("build", MODE_PRIVATE);

        if (basicChar == null)
            basicChar = new JSONObject();

        if (backChar == null)
            backChar = new JSONObject();

        if (classChar == null)
            classChar = new JSONObject();

        if (raceChar == null)
            raceChar = new JSONObject();

        JSONObject skills, tools, langs;

        // An empty object is put only where a builder object lacks the key, so returning to this
        // screen keeps what later screens chose. The empty objects are shared, but every adapter
        // drops or replaces its own object before writing to it.
        skills = new JSONObject();
        tools = new JSONObject();
        langs = new JSONObject();

        try {
            if (!backChar.has("skills")) backChar.put("skills", skills);
            if (!classChar.has("skills")) classChar.put("skills", skills);
            if (!raceChar.has("skills")) raceChar.put("skills", skills);
            if (!backChar.has("tools")) backChar.put("tools", tools);
            if (!classChar.has("tools")) classChar.put("tools", tools);
            if (!raceChar.has("tools")) raceChar.put("tools", tools);
            if (!backChar.has("langs")) backChar.put("langs", langs);
            if (!classChar.has("langs")) classChar.put("langs", langs);
            if (!raceChar.has("langs")) raceChar.put("langs", langs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView backgroundButton;

        backgroundButton = findViewById(R.id.back1Btn);

        editName = findViewById(R.id.editName);
        randomName = findViewById(R.id.randomName);

        editName.setText(buildPrefs.getString("name", ""));

        // nextInt(length) gives a uniform index from 0 to length - 1 into NameHolder.name. The
        // pick only fills the field and is saved like typed text.
        randomName.setOnClickListener(v -> editName.setText(NameHolder.name[random.nextInt(NameHolder.name.length)]));

        RadioButton lg, ln, le, ng, nn, ne, cg, cn, ce;

        lg = findViewById(R.id.LGID);
        ln = findViewById(R.id.LNID);
        le = findViewById(R.id.LEID);
        ng = findViewById(R.id.NGID);
        nn = findViewById(R.id.NNID);
        ne = findViewById(R.id.NEID);
        cg = findViewById(R.id.CGID);
        cn = findViewById(R.id.CNID);
        ce = findViewById(R.id.CEID);

        RadioButton[] radioButtons = {
                lg, ln, le,
                ng, nn, ne,
                cg, cn, ce
        };

        // Every checked button is cleared before the tapped one is checked, so exactly one of the
        // nine stays selected. The tapped button's tag, set below, is stored as the alignment.
        View.OnClickListener clickListener = view -> {
            for (RadioButton radioButton : radioButtons) {
                if (radioButton.isChecked()) {
                    radioButton.setChecked(false);
                }
            }

            ((RadioButton) view).setChecked(true);

            buildPrefs.edit().putString("alignment", view.getTag().toString()).apply();
        };

        // The name is saved only when this check passes, and onPause writes it into basicChar.
        backgroundButton.setOnClickListener(v -> {
            // When both values are missing, only the name message is shown, because the alignment
            // message requires a non-empty name.
            if (!Objects.equals(buildPrefs.getString("alignment", ""), "") && !editName.getText().toString().equals("")) {
                Intent themePage = new Intent(BasicActivity.this, BackgroundActivity.class);
                buildPrefs.edit().putString("name", editName.getText().toString()).apply();
                startActivity(themePage);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else if (!editName.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please select an alignment.", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Please choose a name.", Toast.LENGTH_LONG).show();
            }
        });

        // These tags are the values the listener saves, and they must match the case labels of the
        // restore switch below.
        lg.setTag("LG");
        ln.setTag("LN");
        le.setTag("LE");
        ng.setTag("NG");
        nn.setTag("NN");
        ne.setTag("NE");
        cg.setTag("CG");
        cn.setTag("CN");
        ce.setTag("CE");

        lg.setOnClickListener(clickListener);
        ln.setOnClickListener(clickListener);
        le.setOnClickListener(clickListener);
        ng.setOnClickListener(clickListener);
        nn.setOnClickListener(clickListener);
        ne.setOnClickListener(clickListener);
        cg.setOnClickListener(clickListener);
        cn.setOnClickListener(clickListener);
        ce.setOnClickListener(clickListener);

        // An empty or unknown stored value matches no case, so no button starts checked.
        switch (buildPrefs.getString("alignment", "")) {
            case "LG":
                lg.setChecked(true);
                break;
            case "LN":
                ln.setChecked(true);
                break;
            case "LE":
                le.setChecked(true);
                break;
            case "NG":
                ng.setChecked(true);
                break;
            case "NN":
                nn.setChecked(true);
                break;
            case "NE":
                ne.setChecked(true);
                break;
            case "CG":
                cg.setChecked(true);
                break;
            case "CN":
                cn.setChecked(true);
                break;
            case "CE":
                ce.setChecked(true);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // MainActivity is opened with activities above it cleared, then super.onBackPressed
        // finishes this screen.
        startActivity(new Intent(BasicActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Runs on every pause, so basicChar receives the field's current text even if it was
            // never saved to preferences. The alignment is read back from preferences and is ""
            // when none has been picked.
            basicChar.put("name", editName.getText());
            basicChar.put("alignment", buildPrefs.getString("alignment", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
