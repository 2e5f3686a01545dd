/*
 * Shows downloaded sources as rows with a name, an acronym and a checkbox. The checkbox state is
 * kept in the private "source" shared preferences, keyed by the lower-cased acronym. Each bind
 * reads the saved flag into both the checkbox and the Source model, and a checkbox click flips the
 * model flag and writes the new value. A long press runs two confirmation dialogs, then removes
 * the source from the stored JSON array and from the list at the same index, shifting each later
 * source's stored index down by one.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Models.Source;
import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.ViewHolder> {

    List<Source> listSources;
    Context context;
    Fun fun = new Fun();
    /**
     * Fetched again on every bind rather than once in the constructor; the click listeners read
     * this field when they run.
     */
    private SharedPreferences sourcePrefs;

    public SourceAdapter(Context context, List<Source> listSources) {
        this.context = context;
        this.listSources = listSources;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.source, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        sourcePrefs = context.getSharedPreferences("source", Context.MODE_PRIVATE);
        final Source currentSource = listSources.get(i);
        viewHolder.name.setText(currentSource.getName());
        viewHolder.acro.setText(currentSource.getAcro());
        // Example: acronym "ABC" is stored under the key "abc". A missing key reads as false, so a
        // source that was never toggled starts unchecked.
        if (sourcePrefs.getBoolean(currentSource.getAcro().toLowerCase(), false)) {
            viewHolder.aSwitch.setChecked(true);
            currentSource.setChecked(true);
        } else {
            viewHolder.aSwitch.setChecked(false);
            currentSource.setChecked(false);
        }
        viewHolder.aSwitch.setOnClickListener(view -> {
            // The new value is the inverse of the model flag, not of the checkbox, so the flag set
            // during bind must match the saved preference for the toggle to write the right value.
            if (currentSource.isChecked()) {
                sourcePrefs.edit().putBoolean(currentSource.getAcro().toLowerCase(), false).apply();
                currentSource.setChecked(false);
            } else {
                sourcePrefs.edit().putBoolean(currentSource.getAcro().toLowerCase(), true).apply();
                currentSource.setChecked(true);
            }
        });
        viewHolder.itemView.setOnLongClickListener(view -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Do you want to delete " + listSources.get(i).getName() + "?");
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder sureBuilder = new AlertDialog.Builder(context);
                    sureBuilder.setTitle("Are you sure?");
                    sureBuilder.setMessage("This source would have to be downloaded again.");
                    sureBuilder.setNegativeButton("Cancel", null);
                    sureBuilder.setPositiveButton("I am sure.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Element i is removed from the freshly read array and the array
                                // is written back. On a JSONException nothing is written, yet the
                                // list entry below is still removed.
                                JSONArray jsonArray = new JSONArray(fun.readSourceFile(context));
                                jsonArray.remove(i);
                                fun.writeSourceFile(jsonArray.toString(), context);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            listSources.remove(i);
                            // Following sources move up one slot in the stored array
                            for (int a = i; a < listSources.size(); a++) {
                                listSources.get(a).setJson(listSources.get(a).getJson() - 1);
                            }
                            // Rebinds all rows so the long-press listeners capture the shifted
                            // positions.
                            notifyDataSetChanged();
                        }
                    });
                    sureBuilder.create().show();
                }
            });
            alert.setNegativeButton("No", null);
            alert.create().show();
            // Returning true consumes the long press, so the row's ordinary click, which toggles
            // the checkbox, does not also fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return listSources.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        TextView acro;
        CheckBox aSwitch;

        ViewHolder(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.sourceName);
            acro = v.findViewById(R.id.sourceID);
            aSwitch = v.findViewById(R.id.sourceButton);
            // A tap anywhere on the row is forwarded to the checkbox, which toggles and runs the
            // listener set in onBindViewHolder.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aSwitch.performClick();
                }
            });
        }
    }
}
