package com.cyrilin.a5echaractersheet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.cyrilin.a5echaractersheet.Adapters.SourceAdapter;
import com.cyrilin.a5echaractersheet.Models.Source;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourcesActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public List<Source> sourceList;
    public SharedPreferences sourcePref;
    public SharedPreferences buildPref;
    public CheckBox allButton;
    public TextView allText;
    public Button download;

    private final Fun fun = new Fun();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_sources);

        sourcePref = getSharedPreferences("source", MODE_PRIVATE);
        buildPref = getSharedPreferences("build", MODE_PRIVATE);

        Uri data = getIntent().getData();

        recyclerView = findViewById(R.id.sourcesRecycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        sourceList = new ArrayList<>();

        // A source missing "name" or "acronym" makes getString throw, which ends the loop. Sources
        // read before it stay in the list.
        try {
            JSONArray arr = new JSONArray(fun.readSourceFile(this));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jobj = arr.optJSONObject(i);
                // A saved preference under the lowercased acronym takes priority; the file's own
                // "on" flag is used only when nothing is saved. The loop index is passed in as
                // well.
                sourceList.add(new Source(jobj.getString("name"), jobj.getString("acronym"), sourcePref.getBoolean(jobj.getString("acronym").toLowerCase(), jobj.optBoolean("on")), i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only intent data starting with "a5ecs" triggers an import. A normal launch goes straight
        // to building the list.
        if (data != null && data.toString().startsWith("a5ecs")) {
            //Creating Dialog Window
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK relaunches this activity in a cleared task, so onCreate reads the updated
                    // source file again.
                    Intent intent = new Intent(SourcesActivity.this, SourcesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.setView(R.layout.down_dialog);
            // The dialog can't be cancelled and both buttons start disabled. It therefore stays
            // open until the request either succeeds or fails.
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();
            dialog.show();

            // These views exist only after show() has inflated the dialog layout, which is why the
            // lookups come after it.
            final TextView dialogText = dialog.findViewById(R.id.dialogText);
            final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
            progressBar.setMax(100);

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);

            //the part after "a5ecs://" is the download address
            String url = "https://" + data.toString().substring(8);
            Log.d("TAGNMOSE", data.toString().substring(8));

            RequestQueue queue = Volley.newRequestQueue(this);

            // A one-element array lets the anonymous class and the lambdas, which can only capture
            // final locals, still change the flag the progress thread reads.
            final boolean[] done = {false};

            Runnable runnable = new Runnable() {
                int progressStatus = 0;
                int ticks = 0;

                private int doWork() {
                    return ticks * 2;
                }

                public void run() {
                    // Each pass adds ticks*2 and then waits 700 ms. The bar reads 0, 2, 6, 12, 20,
                    // 30, 42, 56, 72, 90, reaching 90 after ten passes (about 7 seconds) and
                    // stopping there unless the response arrives first.
                    while (progressStatus < 90 && !done[0]) {
                        progressStatus += doWork();
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        progressBar.setProgress(progressStatus);
                        ticks++;
                    }
                    // This jump to 100 happens only when the request finished first. If the loop
                    // ended at 90, the callbacks set the final value.
                    if (done[0]) {
                        progressBar.setProgress(100);
                    }
                }
            };

            new Thread(runnable).start();

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, response -> {

                        // Setting done first ends the progress loop at its next check.
                        done[0] = true;
                        progressBar.setProgress(100);
                        dialogText.setText("All Done!");
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                        String json = response.toString();

                        try {
                            JSONArray newSources = new JSONArray(json);
                            JSONArray savedSources = new JSONArray(fun.readSourceFile(getApplicationContext()));

                            // Merges by case-insensitive acronym. A match replaces the stored
                            // entry and moves it to the end. An unmatched new source is appended
                            // when the scan reaches the last stored entry, and only such new
                            // sources are switched on in the preferences. For example, stored
                            // [SRD, PHB] and new [phb, XGE] give [SRD, phb, XGE], with "xge"
                            // enabled.
                            for (int k = 0; k < newSources.length(); k++) {
                                for (int l = 0; l < savedSources.length(); l++) {
                                    if (newSources.optJSONObject(k).optString("acronym").toLowerCase().equals(savedSources.optJSONObject(l).optString("acronym").toLowerCase())) {
                                        savedSources.remove(l);
                                        savedSources.put(newSources.optJSONObject(k));
                                        break;
                                    } else if (l == savedSources.length() - 1) {
                                        savedSources.put(newSources.optJSONObject(k));

                                        String acronym = savedSources.optJSONObject(savedSources.length() - 1).optString("acronym").toLowerCase();
                                        sourcePref.edit().putBoolean(acronym, true).apply();
                                    }
                                }
                            }

                            // When more than one source is stored, the first entry whose acronym
                            // is exactly "SRD" is dropped; this check is case-sensitive. In the
                            // example above the result is [phb, XGE].
                            if (savedSources.length() > 1) {
                                for (int l = 0; l < savedSources.length(); l++) {
                                    if (savedSources.optJSONObject(l).optString("acronym").equals("SRD")) {
                                        savedSources.remove(l);
                                        break;
                                    }
                                }
                            }

                            // The merged array overwrites the stored file. The list on screen
                            // changes only after OK restarts the activity.
                            fun.writeSourceFile(savedSources.toString(), getApplicationContext());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Nothing was saved, so the dialog ends as a failed download does.
                            dialogText.setText("Download Failed!");
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        }
                        queue.stop();

                    }, error -> {
                        Log.d("TAGP", error.toString());

                        // On failure the bar stays at 90 and only Cancel is enabled, so the user
                        // can close the dialog but can't trigger the restart.
                        progressBar.setProgress(90);
                        dialogText.setText("Download Failed!");
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        // The queue serves this one request, so its threads end with it.
                        queue.stop();
                    }
            );

            queue.add(jsonArrayRequest);
        }


        final SourceAdapter adapter = new SourceAdapter(this, sourceList);

        recyclerView.setAdapter(adapter);

        allButton = findViewById(R.id.allButton);
        allText = findViewById(R.id.allText);

        // Tapping the label acts as a tap on the box and runs the box's listener below.
        allText.setOnClickListener(view -> allButton.performClick());

        // The master box is checked only when every listed source is saved as on. The first source
        // that is saved as off, or has no saved value, clears it, and an empty list leaves it
        // unchecked.
        boolean state = false;

        for (Source s : sourceList) {
            if (sourcePref.getBoolean(s.getAcro().toLowerCase(), false)) {
                state = true;
            } else {
                state = false;
                break;
            }
        }

        if (state) {
            allButton.setChecked(true);
        } else {
            allButton.setChecked(false);
        }

        // The click has already toggled the box, so its new state is written to every source's
        // model and preference. The adapter then redraws all rows.
        allButton.setOnClickListener(view -> {
            if (!allButton.isChecked()) {
                for (Source s : sourceList) {
                    s.setChecked(false);
                    sourcePref.edit().putBoolean(s.getAcro().toLowerCase(), false).apply();
                }
            } else {
                for (Source s : sourceList) {
                    s.setChecked(true);
                    sourcePref.edit().putBoolean(s.getAcro().toLowerCase(), true).apply();
                }
            }
            adapter.notifyDataSetChanged();
        });

        download = findViewById(R.id.downloadBtn);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/forum/viewtopic.php?p=57#p57"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling. It resets the four static character objects on
        // BasicActivity, clears every "build" preference and starts MainActivity in a fresh task,
        // which discards the character in progress.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        BasicActivity.basicChar = new JSONObject();
        BasicActivity.backChar = new JSONObject();
        BasicActivity.classChar = new JSONObject();
        BasicActivity.raceChar = new JSONObject();

        buildPref.edit().clear().apply();

        startActivity(intent);
    }
}
