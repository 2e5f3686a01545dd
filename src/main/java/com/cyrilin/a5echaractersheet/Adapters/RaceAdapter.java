/*
 * Shows the races as selectable cards in a RecyclerView. When a card is tapped, it walks the user
 * through a chain of dialogs that fill the shared BasicActivity.raceChar JSON object and the
 * "build" SharedPreferences. A tap clears raceChar and the ability-bonus counters, then passes the
 * base race JSON to subProcess, which copies speed, defences, vision, gear and traits and hands
 * off to attDialog, featsDialog, skillsDialog, langsDialog and toolsDialog in that order; each
 * step calls the next either directly or from its Ok button. On this first pass toolsDialog opens
 * subDialog when the race has subraces, and the chosen subrace then runs through the same chain a
 * second time, adding to what the base pass stored. The times counter is the shared state that
 * ends the chain after the subrace pass, and cancelling any of the choice dialogs clears the
 * selection, raceChar and the saved race index.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.BasicActivity;
import com.cyrilin.a5echaractersheet.Models.Race;
import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A race's adapter position is used three ways: as its index into the JSON array from
 * fun.racesFromSource, as the value saved under "race", and as the value stored in raceChar.
 * raceList must therefore be in the same order as that array.
 */
public class RaceAdapter extends RecyclerView.Adapter<RaceAdapter.ViewHolder>{
    /**
     * The rows shown. Each Race carries its own selected flag, and onBindViewHolder reads that
     * flag to choose between the outlined and the plain background.
     */
    private List<Race> raceList;
    private Context context;
    /**
     * Supplies the race and feat JSON arrays. They are read through sourcePref each time a tap or
     * a feat dialog needs them, not cached here.
     */
    Fun fun = new Fun();
    /**
     * The "build" preferences. They hold the chosen race index, the chosen subrace index and six
     * totals named like "strPlus". The field is assigned in onCreateViewHolder, so it is set
     * before any holder exists that could receive a click.
     */
    private SharedPreferences buildPrefs;
    /**
     * The "source" preferences, passed to fun whenever race or feat data is loaded.
     */
    private SharedPreferences sourcePref;
    /**
     * Running ability bonuses for the current pick. onClick zeroes them, attDialog adds the base
     * race's bonuses, and on the subrace pass it adds the subrace's bonuses on top. times counts
     * subProcess calls since the last tap: it is 1 during the base pass and 2 during the subrace
     * pass.
     */
    private int strPlus, dexPlus, conPlus, intPlus, wisPlus, chaPlus, times;

    public RaceAdapter(Context context, List<Race> raceList) {
        this.context = context;
        this.raceList = raceList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both preference handles are fetched again for every new holder. The click handler and
        // every dialog rely on these fields already being set.
        buildPrefs = context.getSharedPreferences("build", Context.MODE_PRIVATE);
        sourcePref = context.getSharedPreferences("source", Context.MODE_PRIVATE);
        // -1 means no race is saved. A saved index restores the highlight after the list is
        // rebuilt, so it must still be a valid position in raceList, or get throws.
        int position = buildPrefs.getInt("race", -1);

        if (position != -1) {
            raceList.get(position).setSelected(true);
        }

        // The view is inflated without attaching it, because the RecyclerView attaches the
        // holder's view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.race, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RaceAdapter.ViewHolder holder, int position) {
        String desc;

        holder.name.setText(raceList.get(position).getName());

        desc = "";

        // Each of the six abilities adds a fragment only when its bonus is non-zero. A positive
        // bonus gets an explicit plus sign, and a negative one keeps its own minus. For example,
        // Str 2, Dex 0 and Con -1 give "Str +2, Con -1".
        if (raceList.get(position).getStr() != 0) {
            if (raceList.get(position).getStr() > 0) {
                desc += "Str +" + raceList.get(position).getStr();
            }
            else {
                desc += "Str " + raceList.get(position).getStr();
            }
        }

        // The separator is added only if an earlier ability already wrote something, so the
        // summary never starts with a comma when Str is zero.
        if (raceList.get(position).getDex() != 0) {
            if (!desc.equals("")) {
                desc += ", ";
            }

            if (raceList.get(position).getDex() > 0) {
                desc += "Dex +" + raceList.get(position).getDex();
            }
            else {
                desc += "Dex " + raceList.get(position).getDex();
            }
        }

        if (raceList.get(position).getCon() != 0) {
            if (!desc.equals("")) {
                desc += ", ";
            }

            if (raceList.get(position).getCon() > 0) {
                desc += "Con +" + raceList.get(position).getCon();
            }
            else {
                desc += "Con " + raceList.get(position).getCon();
            }
        }

        if (raceList.get(position).getIntel() != 0) {
            if (!desc.equals("")) {
                desc += ", ";
            }

            if (raceList.get(position).getIntel() > 0) {
                desc += "Int +" + raceList.get(position).getIntel();
            }
            else {
                desc += "Int " + raceList.get(position).getIntel();
            }
        }

        if (raceList.get(position).getWis() != 0) {
            if (!desc.equals("")) {
                desc += ", ";
            }

            if (raceList.get(position).getWis() > 0) {
                desc += "Wis +" + raceList.get(position).getWis();
            }
            else {
                desc += "Wis " + raceList.get(position).getWis();
            }
        }

        if (raceList.get(position).getCha() != 0) {
            if (!desc.equals("")) {
                desc += ", ";
            }

            if (raceList.get(position).getCha() > 0) {
                desc += "Cha +" + raceList.get(position).getCha();
            }
            else {
                desc += "Cha " + raceList.get(position).getCha();
            }
        }

        // Some races are matched by display name so the card can describe a choice that the fixed
        // numbers in Race can't show. Changeling adds a free +1 to any ability after its listed
        // bonuses.
        if (raceList.get(position).getName().equals("Changeling")) {
            desc += ", Any +1";
        }

        // Half-Elf discards the summary built so far and replaces it with fixed text.
        if (raceList.get(position).getName().equals("Half-Elf")) {
            desc = "Cha + 2, Any other two unique +1";
        }

        // Simic Hybrid and Warforged keep their listed bonuses and add a free +1 at the end.
        if (raceList.get(position).getName().equals("Simic Hybrid") || raceList.get(position).getName().equals("Warforged")) {
            desc += ", Any other +1";
        }

        // The subrace note goes on its own line, unless the summary is empty, in which case the
        // note starts the text.
        if (raceList.get(position).hasSubrace()) {
            if (desc.equals("")) {
                desc += "(Has Subraces)";
            }
            else {
                desc += "\n(Has Subraces)";
            }
        }

        // A blank line separates the bonus summary from the race's description.
        desc += ("\n\n" + raceList.get(position).getDesc());
        holder.desc.setText(desc);

        String url = raceList.get(position).getURL();

        // An empty URL hides the image and moves the guideline to 0 so the text gets the full
        // width. Otherwise the guideline sits at the middle and Picasso loads the image with no
        // placeholder. Both branches set visibility and guideline because holders are reused
        // between rows.
        if (url.equals("")) {
            holder.imageView.setVisibility(View.GONE);
            holder.guideline.setGuidelinePercent(0F);
        }
        else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.guideline.setGuidelinePercent(0.5F);
            Picasso.get().load(url).noPlaceholder().into(holder.imageView);
        }

        // The highlight is taken from the model on every bind. Calling notifyDataSetChanged after
        // changing selected flags is therefore enough to redraw it, and setting the background in
        // both branches stops a reused holder from keeping another row's outline.
        if (raceList.get(position).isSelected()) {
            holder.layout.setBackground(context.getResources().getDrawable(R.drawable.outline_selected));
        }
        else {
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.inv));
        }

    }

    @Override
    public int getItemCount() {
        return raceList.size();
    }

    /**
     * Holds one race card's views and handles taps on the whole card. It reads and writes the
     * adapter's list, preferences and counters directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name;
        private TextView desc;
        private ConstraintLayout layout;
        private ImageView imageView;
        private Guideline guideline;

        /**
         * The row layout's children are found by id once, here, so that binding does not have to
         * search for them again.
         */
        ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.classNameID);
            layout = itemView.findViewById(R.id.classLayout);
            imageView = itemView.findViewById(R.id.imageView);
            desc = itemView.findViewById(R.id.classDesc);
            guideline = itemView.findViewById(R.id.guideline3);

            // The holder is its own listener, so a tap anywhere on the card starts the race chain.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            //Updates SelectedItem
            for (Race item : raceList) {
                item.setSelected(false);
            }
            // Only one race can be selected at a time: every flag is cleared first, then the
            // tapped card's flag is set.
            raceList.get(getAdapterPosition()).setSelected(true);

            // The index is saved straight away, before any dialog is answered. A cancel later in
            // the chain writes -1 back.
            buildPrefs.edit().putInt("race", getAdapterPosition()).apply();

            //Clears old racechar
            BasicActivity.raceChar = new JSONObject();

            try {
                // The race JSON is fetched at the card's own position. If reading it throws, the
                // exception is printed and the dialog chain never starts, but the selection change
                // and the redraw below still happen.
                JSONObject race = fun.racesFromSource(context, sourcePref).getJSONObject(getAdapterPosition());

                // "race" is read back from the preference written just above, so it equals the
                // card position.
                BasicActivity.raceChar.put("race", buildPrefs.getInt("race", -1));
                BasicActivity.raceChar.put("raceName", raceList.get(getAdapterPosition()).getName());

                // Only "M" maps to Medium. Any other value, including a missing size, becomes
                // Small.
                if (race.optString("size").equals("M")) {
                    BasicActivity.raceChar.put("size", "Medium");
                }
                else {
                    BasicActivity.raceChar.put("size", "Small");
                }

                // A missing or empty type falls back to Humanoid.
                if (!race.optString("type","").equals("")) {
                    BasicActivity.raceChar.put("type", race.optString("type"));
                }
                else {
                    BasicActivity.raceChar.put("type", "Humanoid");
                }

                //Resets ASI bonuses to 0 each time new race is selected
                strPlus = 0;
                dexPlus = 0;
                conPlus = 0;
                intPlus = 0;
                wisPlus = 0;
                chaPlus = 0;

                // The saved totals are zeroed as well as the fields, so the preferences don't hold
                // the previous race's bonuses while the new chain is running.
                buildPrefs.edit().putInt("strPlus", 0).apply();
                buildPrefs.edit().putInt("dexPlus", 0).apply();
                buildPrefs.edit().putInt("conPlus", 0).apply();
                buildPrefs.edit().putInt("intPlus", 0).apply();
                buildPrefs.edit().putInt("wisPlus", 0).apply();
                buildPrefs.edit().putInt("chaPlus", 0).apply();

                //Counts subProcess runs; only the first run leads on to the subrace dialog
                times = 0;

                // subProcess returns as soon as the first dialog is shown, so notifyDataSetChanged
                // below runs while the user is still choosing. The rest of the chain is driven by
                // dialog buttons.
                subProcess(race);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Redraws every card, which removes the old highlight and shows the new one.
            notifyDataSetChanged();
        }
    }

    /**
     * Lets the user pick one subrace of the base race. race must hold a "subraces" array, and each
     * entry must supply a name, a desc and an "ability" array whose first object holds the bonuses
     * shown next to the name. Ok stores the pick and sends that subrace object through subProcess,
     * which starts the second pass of the chain.
     */
    private void subDialog(JSONObject race) {
        //number of subraces available
        int horizontalLength = race.optJSONArray("subraces").length();
        // Names and descriptions are kept in parallel arrays indexed by subrace position. The
        // checkbox tag and the info icon tag both use that same index.
        final String[] choosableSubs = new String[horizontalLength];

        for (int i=0; i<horizontalLength; i++) {
            choosableSubs[i] = race.optJSONArray("subraces").optJSONObject(i).optString("name");
        }

        final String[] infoSubs = new String[horizontalLength];

        for (int i=0; i<horizontalLength; i++) {
            infoSubs[i] = race.optJSONArray("subraces").optJSONObject(i).optString("desc");
        }

        // Holds the row indexes of ticked boxes. The selector keeps at most one index here by
        // disabling every other box once one is ticked.
        final ArrayList<Integer> selectedSub = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose your subrace:");

        // Ok is only enabled after a subrace is ticked, so when it is pressed selectedSub holds
        // exactly one index.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    for (int i=0; i<selectedSub.size(); i++) {
                        // Every iteration writes the first element, which comes to a single write
                        // because the list holds one index. The index goes both to preferences and
                        // to raceChar, together with the subrace name.
                        buildPrefs.edit().putInt("subrace",selectedSub.get(0)).apply();
                        BasicActivity.raceChar.put("subrace", selectedSub.get(0));
                        BasicActivity.raceChar.put("subraceName", choosableSubs[selectedSub.get(0)]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The subrace object is looked up through the index just saved. subProcess
                    // raises times to 2, so the chain it starts ends at toolsDialog without
                    // reopening this dialog.
                    subProcess(race.optJSONArray("subraces").optJSONObject(buildPrefs.getInt("subrace", -1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // dialog_langs is a LinearLayout whose first child is a ScrollView wrapping another
        // LinearLayout. Rows are added to that inner layout and found again by position, so row i
        // always matches subrace i.
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

        View.OnClickListener subSelector = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTag returns an Object, so contains compares Integer values, and remove
                // resolves to remove(Object). That call deletes the matching index value rather
                // than the element at that position.
                if (!selectedSub.contains(v.getTag())) {
                    selectedSub.add((int) v.getTag());
                }
                else {
                    selectedSub.remove(v.getTag());
                }

                // Once a subrace is ticked, only its own checkbox, which is child 0 of the row,
                // stays enabled, and Ok is enabled. Unticking re-enables every box and disables Ok
                // again.
                if (selectedSub.size() >= 1) {
                    for (int i=0; i<choosableSubs.length; i++) {
                        if (selectedSub.contains(i)) {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                        }
                        else {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(false);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(false);
                        }
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                }
                else {
                    for (int i=0; i<choosableSubs.length; i++) {
                        ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                        ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            }
        };

        // The info icon carries the same index as its checkbox. It opens a non-cancelable dialog
        // with that subrace's name and description, which closes only through its Close button.
        View.OnClickListener infoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(choosableSubs[(int) v.getTag()]);
                builder.setMessage(infoSubs[(int) v.getTag()]);

                builder.setPositiveButton("Close" , null);
                builder.setCancelable(false);
                builder.create().show();
            }
        };

        for (int i=0; i<horizontalLength; i++) {
            // Each subclass_row is a ConstraintLayout with the checkbox at child 0 and the info
            // icon at child 1. The selector and the show logic reach them by those positions.
            final ConstraintLayout subView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.subclass_row, null);

            CheckBox subr = (CheckBox) subView.getChildAt(0);

            String subrace = "";
            // The bonus text reads only the first object of the subrace's "ability" array. It
            // lists each non-zero ability with a leading plus, so dex 1 and wis 1 give "Dex +1,
            // Wis +1".
            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("str", 0) != 0) {
                subrace += "Str +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("str", 0);
            }

            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("dex", 0) != 0) {
                if (!subrace.equals("")) {
                    subrace += ", ";
                }

                subrace += "Dex +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("dex", 0);
            }

            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("con", 0) != 0) {
                if (!subrace.equals("")) {
                    subrace += ", ";
                }

                subrace += "Con +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("con", 0);
            }

            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("int", 0) != 0) {
                if (!subrace.equals("")) {
                    subrace += ", ";
                }

                subrace += "Int +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("int", 0);
            }

            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("wis", 0) != 0) {
                if (!subrace.equals("")) {
                    subrace += ", ";
                }

                subrace += "Wis +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("wis", 0);
            }

            if (race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("cha", 0) != 0) {
                if (!subrace.equals("")) {
                    subrace += ", ";
                }

                subrace += "Cha +" + race.optJSONArray("subraces").optJSONObject(i).optJSONArray("ability").optJSONObject(0).optInt("cha", 0);
            }

            // Fixed race names override the computed text. The second Human subrace shows a free
            // bonus to any two abilities.
            if (race.optString("name").equals("Human") && i == 1) {
                subrace = "+1 Any two";
            }

            // Half-Elf subraces show only their name, because the bonus text is cleared.
            if (race.optString("name").equals("Half-Elf")) {
                subrace = "";
            }

            // The label is the name, a period and the bonus text. For example, a subrace named X
            // with con 2 reads "X. Con +2".
            subr.setText(choosableSubs[i] + ". " + subrace);

            subr.setOnClickListener(subSelector);
            subr.setTag(i);
            subView.getChildAt(1).setTag(i);

            // The info icon is shown except on Dragonborn, Half-Elf and Human rows and on the
            // first Tiefling row. Hidden icons get no listener.
            if (!race.optString("name").equals("Dragonborn") && !race.optString("name").equals("Half-Elf") && !race.optString("name").equals("Human") && !(race.optString("name").equals("Tiefling") && i==0)) {
                subView.getChildAt(1).setVisibility(View.VISIBLE);
                subView.getChildAt(1).setOnClickListener(infoListener);
            }
            else {
                subView.getChildAt(1).setVisibility(View.GONE);
            }

            ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(subView);
        }

        // The four 32s are the spacing around the custom view inside the dialog.
        dialog.setView(layout, 32,32,32,32);

        // AlertDialog only creates its buttons when the dialog is shown, so the positive button
        // can be disabled here but not right after create.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //Disables confirm until a subrace is picked
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            }
        });

        // Back or a tap outside cancels the whole race choice, not just the subrace. The selection
        // flags, raceChar and the saved race index are all reset, and the cards are redrawn
        // without a highlight.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                for (Race item : raceList) {
                    item.setSelected(false);
                }

                BasicActivity.raceChar = new JSONObject();
                buildPrefs.edit().putInt("race", -1).apply();

                notifyDataSetChanged();
            }
        });

        // Explicitly cancelable, so that the cancel listener above is the way out of the chain.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Copies one race or subrace JSON object into raceChar, merging it with what an earlier pass
     * stored, then moves on to attDialog. On the base pass raceChar was just emptied by the tap,
     * so each section starts fresh. On the subrace pass the existing objects and arrays are reused
     * and extended in place.
     */
    private void subProcess(JSONObject race) throws JSONException {
        // times is 1 after the base race's call and 2 after the subrace's. toolsDialog reads it to
        // decide whether to offer subraces.
        times++;

        JSONObject speed;

        // optString works as a presence test here. It gives "" for a missing key and the JSON text
        // of an object otherwise, so a stored speed object is reused and updated in place.
        if (!BasicActivity.raceChar.optString("speed", "").equals("")) {
            speed = BasicActivity.raceChar.optJSONObject("speed");
        }
        else {
            speed = new JSONObject();
        }

        // An object speed sets all four movement types, using walk 30 and 0 for the others when
        // missing. A plain number only sets walk, so any swim, fly or climb left over from the
        // base race stays, and a subrace without a speed keeps the base race's walk.
        if (race.optString("speed").startsWith("{")) {
            speed.put("walk",race.optJSONObject("speed").optInt("walk", 30));
            speed.put("swim",race.optJSONObject("speed").optInt("swim", 0));
            speed.put("fly",race.optJSONObject("speed").optInt("fly", 0));
            speed.put("climb",race.optJSONObject("speed").optInt("climb", 0));
        }
        else {
            // For example, a race with speed 25 sets walk to 25. A later object speed with no walk
            // key would set walk back to 30.
            speed.put("walk",race.optInt("speed", speed.optInt("walk", 30)));
        }

        // The put matters on the base pass, when speed is a new object. On later passes it stores
        // the same object again.
        BasicActivity.raceChar.put("speed", speed);

        JSONArray resist;

        // Resistances build up across passes: the subrace's entries are appended after the base
        // race's rather than replacing them. An array value adds each element as a string, and any
        // other value is appended as one string.
        if (!BasicActivity.raceChar.optString("resist", "").equals("")) {
            resist = BasicActivity.raceChar.optJSONArray("resist");
        }
        else {
            resist = new JSONArray();
        }

        if (race.optString("resist", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("resist").length(); i++) {
                resist.put(race.optJSONArray("resist").optString(i));
            }
        }
        else {
            // A value that is not an array, such as a single damage type, becomes a one-element
            // addition.
            resist.put(race.optString("resist"));
        }

        BasicActivity.raceChar.put("resist", resist);

        JSONArray immune;

        // Immunities follow the same rules as resistances: array elements are appended one by one,
        // and anything else is appended as a single string.
        if (!BasicActivity.raceChar.optString("immune", "").equals("")) {
            immune = BasicActivity.raceChar.optJSONArray("immune");
        }
        else {
            immune = new JSONArray();
        }

        if (race.optString("immune", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("immune").length(); i++) {
                immune.put(race.optJSONArray("immune").optString(i));
            }
        }
        else {
            immune.put(race.optString("immune"));
        }

        BasicActivity.raceChar.put("immune", immune);

        JSONObject vision = new JSONObject();
        if (!BasicActivity.raceChar.optString("vision", "").equals("")) {
            vision = BasicActivity.raceChar.optJSONObject("vision");
        }
        else {
            vision = new JSONObject();
        }

            // The subrace pass overwrites darkvision and truesight only where it names them, so a
            // missing key keeps the base race's value.
            vision.put("darkvision", race.optInt("darkvision", vision.optInt("darkvision", 0)));
            vision.put("truesight", race.optInt("truesight", vision.optInt("truesight", 0)));

        BasicActivity.raceChar.put("vision", vision);

        // Armor, attacks and weapons grow only from array values. Any other form in the race JSON
        // adds nothing, but the existing or new array is still stored.
        JSONArray armor;

        if (!BasicActivity.raceChar.optString("armor", "").equals("")) {
            armor = BasicActivity.raceChar.optJSONArray("armor");
        }
        else {
            armor = new JSONArray();
        }

        if (race.optString("armor", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("armor").length(); i++) {
                armor.put(race.optJSONArray("armor").optString(i));
            }
        }

        BasicActivity.raceChar.put("armor", armor);

        JSONArray attacks;

        if (!BasicActivity.raceChar.optString("attacks", "").equals("")) {
            attacks = BasicActivity.raceChar.optJSONArray("attacks");
        }
        else {
            attacks = new JSONArray();
        }

        // Attacks are copied as JSON objects, whereas armor and weapons are copied as strings.
        if (race.optString("attacks", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("attacks").length(); i++) {
                attacks.put(race.optJSONArray("attacks").optJSONObject(i));
            }
        }

        BasicActivity.raceChar.put("attacks", attacks);

        JSONArray weapons;

        if (!BasicActivity.raceChar.optString("weapons", "").equals("")) {
            weapons = BasicActivity.raceChar.optJSONArray("weapons");
        }
        else {
            weapons = new JSONArray();
        }

        if (race.optString("weapons", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("weapons").length(); i++) {
                weapons.put(race.optJSONArray("weapons").optString(i));
            }
        }

        BasicActivity.raceChar.put("weapons", weapons);

        // No race data is read for ac. This step only makes sure raceChar holds an "ac" object,
        // which is empty on the base pass.
        JSONObject ac = new JSONObject();
        if (!BasicActivity.raceChar.optString("ac", "").equals("")) {
            ac = BasicActivity.raceChar.optJSONObject("ac");
        }
        else {
            ac = new JSONObject();
        }

        BasicActivity.raceChar.put("ac", ac);

        JSONArray feats;

        if (!BasicActivity.raceChar.optString("raceFeats", "").equals("")) {
            feats = BasicActivity.raceChar.optJSONArray("raceFeats");
        }
        else {
            feats = new JSONArray();
        }

        // The race's "entries" array becomes raceFeats, with each element copied as a JSON object.
        // On the subrace pass the subrace's entries follow the base race's.
        if (race.optString("entries", "").startsWith("[")) {
            for (int i=0; i<race.optJSONArray("entries").length(); i++) {
                feats.put(race.optJSONArray("entries").optJSONObject(i));
            }
        }

        BasicActivity.raceChar.put("raceFeats", feats);

        // All synchronous work for this pass ends here. attDialog either shows a dialog or
        // continues straight on down the chain.
        attDialog(race);
    }

    /**
     * Adds the race's fixed ability bonuses to the running totals and saves them. When the race
     * offers a choice, it then asks which abilities get +1 before moving on to featsDialog.
     */
    private void attDialog(JSONObject race) {
        // Bonuses come from the first object of the "ability" array, and a missing ability adds 0.
        // The fields are reset only by a card tap, so the subrace pass adds onto the base values:
        // Dex 2 from the race plus Dex 1 from the subrace gives dexPlus 3.
        strPlus += race.optJSONArray("ability").optJSONObject(0).optInt("str", 0);
        dexPlus += race.optJSONArray("ability").optJSONObject(0).optInt("dex", 0);
        conPlus += race.optJSONArray("ability").optJSONObject(0).optInt("con", 0);
        intPlus += race.optJSONArray("ability").optJSONObject(0).optInt("int", 0);
        wisPlus += race.optJSONArray("ability").optJSONObject(0).optInt("wis", 0);
        chaPlus += race.optJSONArray("ability").optJSONObject(0).optInt("cha", 0);

        // Each total is written whole, replacing the saved value with the field's current sum.
        buildPrefs.edit().putInt("strPlus", strPlus).apply();
        buildPrefs.edit().putInt("dexPlus", dexPlus).apply();
        buildPrefs.edit().putInt("conPlus", conPlus).apply();
        buildPrefs.edit().putInt("intPlus", intPlus).apply();
        buildPrefs.edit().putInt("wisPlus", wisPlus).apply();
        buildPrefs.edit().putInt("chaPlus", chaPlus).apply();

        // The switch is the race's top-level boolean "choose". The count and the list of abilities
        // come from the "choose" object inside ability[0].
        if (race.optBoolean("choose", false)) {
            //Number of attributes to pick
            final int amountT = race.optJSONArray("ability").optJSONObject(0).optJSONObject("choose").optInt("count");

            //Selected attributes
            final ArrayList<Integer> selectedAtts = new ArrayList<>();
            final ArrayList<String> choosableAtts = new ArrayList<>();

            //Populates choosableAtts with the attributes on offer
            for (int i = 0; i<race.optJSONArray("ability").optJSONObject(0).optJSONObject("choose").optJSONArray("from").length(); i++) {
                String att = race.optJSONArray("ability").optJSONObject(0).optJSONObject("choose").optJSONArray("from").optString(i);
                // Names are shown with an uppercase first letter, so "wis" becomes "Wis".
                // Lowercasing it again and adding "Plus" later gives the preference key "wisPlus".
                choosableAtts.add(att.substring(0, 1).toUpperCase() + att.substring(1));
            }

            //Initiates dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Choose your attributes:");

            //Adds +1 to each selected attribute after pressing confirm on dialog
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    for (int i=0; i<selectedAtts.size(); i++) {
                        // Each pick raises its saved total by one directly in the preferences,
                        // without touching the strPlus-style fields. For example, a saved dexPlus
                        // of 2 with Dex picked becomes 3.
                        int plus = buildPrefs.getInt((choosableAtts.get(selectedAtts.get(i))).toLowerCase() + "Plus", 0);
                        buildPrefs.edit().putInt((choosableAtts.get(selectedAtts.get(i))).toLowerCase() + "Plus", plus+1).apply();
                    }

                    //Goes on to next process
                    try {
                        featsDialog(race);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            final AlertDialog dialog = builder.create();
            // The same dialog_langs layout is used. Here each row is a lang_box CheckBox itself,
            // so enabling and disabling act on the row view directly.
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

            View.OnClickListener attSelector = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Adds clicked attribute to/removes it from selectedAtts
                    if (!selectedAtts.contains(v.getTag())) {
                        selectedAtts.add((int) v.getTag());
                    }
                    else {
                        selectedAtts.remove(v.getTag());
                    }

                    // Reaching the count locks every unticked box and enables Ok; with a count of
                    // 2, ticking Str and Con disables the rest. Dropping below the count
                    // re-enables all boxes and disables Ok.
                    if (selectedAtts.size() >= amountT) {
                        for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                            if (selectedAtts.contains(i)) {
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                            } else {
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                            }
                        }
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                    } else {
                        //Re-enables all items while under the limit
                        for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                            ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                            ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                        }
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                    }
                }
            };

            // Tag i ties each box to index i of choosableAtts, which the Ok handler uses to build
            // the preference key.
            for (int i = 0; i < choosableAtts.size(); i++) {
                View l = LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                CheckBox ll = (CheckBox) l;
                ll.setText(choosableAtts.get(i));
                l.setOnClickListener(attSelector);
                l.setTag(i);

                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(l);
            }

            dialog.setView(layout, 32,32,32,32);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //Disables confirm until enough attributes are picked
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            });

            // Cancelling resets the selection flags, raceChar and the saved race index, then
            // redraws the cards without a highlight.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    for (Race item : raceList) {
                        item.setSelected(false);
                    }

                    BasicActivity.raceChar = new JSONObject();
                    buildPrefs.edit().putInt("race", -1).apply();

                    notifyDataSetChanged();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        } else {
            //if not choosable, goes directly to next process
            try {
                featsDialog(race);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces raceChar's "feats" with the feats picked for this race. If the race JSON has a
     * "feats" object with a non-zero "choose", every feat from the source is listed and the user
     * ticks that many. Otherwise an empty array is stored. Every branch ends by calling
     * skillsDialog.
     */
    private void featsDialog(JSONObject race) throws JSONException {
        final ArrayList<String> featNames = new ArrayList<>();
        // Feat indexes used below (checkbox tags and the help tag) index both featNames and
        // allFeatsJSON, so the two lists must stay in the same order.
        final JSONArray allFeatsJSON = fun.featsFromSource(context, sourcePref);

        //Populates featNames with all of the possible feat names
        for (int i=0; i<allFeatsJSON.length(); i++) {
            featNames.add(allFeatsJSON.optJSONObject(i).optString("name"));
        }

        //Clears previously chosen feats from raceChar
        BasicActivity.raceChar.remove("feats");

        // A new array is made on each call, so on the subrace pass the base race's feat choice is
        // replaced by whatever this pass stores.
        final JSONArray feats = new JSONArray();

        // optString works as a presence test for the "feats" object. optInt("choose") is 0 when
        // the key is missing, which sends the flow to the branch without a dialog.
        if (!race.optString("feats", "").equals("")) {
            if (race.optJSONObject("feats").optInt("choose") != 0) {
                final int amount = race.optJSONObject("feats").optInt("choose", 1);

                //Selected feats
                final ArrayList<Integer> selectedFeats = new ArrayList<>();
                final ArrayList<Integer> alreadyFeats = new ArrayList<>();

                //Copy of the feat names
                final ArrayList<String> featNamesCopy = new ArrayList<>(featNames);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The title switches between singular and plural. For example, an amount of 2
                // reads "Choose 2 feats:".
                if(amount == 1) {
                    builder.setTitle("Choose your feat:");
                }
                else {
                    builder.setTitle("Choose " + amount + " feats:");
                }

                //Boots user into next step after pressing confirm on dialog. Checks each selected feat and adds it to feats.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            //This for is executed for every feat selected
                            for (int i=0; i<selectedFeats.size(); i++) {
                                //Index of the selected feat
                                int pos = selectedFeats.get(i);

                                // Each stored feat's text is its "ability" line if there is one,
                                // then a blank line, then its entries flattened by masterEntry.
                                // The feat is saved as an object with name and a one-element
                                // entries array. For example, ability "Str +1" with one entry "X"
                                // gives "Str +1", a blank line, then "X" and a newline.
                                StringBuilder entryBuilder = new StringBuilder();

                                if (!allFeatsJSON.optJSONObject(pos).optString("ability", "").equals("")) {
                                    entryBuilder.append(allFeatsJSON.optJSONObject(pos).optString("ability"));
                                    entryBuilder.append("\n\n");
                                }

                                masterEntry(allFeatsJSON.optJSONObject(pos).optJSONArray("entries"), entryBuilder);

                                JSONObject thisFeat = new JSONObject();

                                try {
                                    JSONArray entry = new JSONArray();
                                    entry.put(entryBuilder.toString());

                                    thisFeat.put("name", allFeatsJSON.optJSONObject(pos).optString("name"));
                                    thisFeat.put("entries", entry);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //Adds feat to feats
                                feats.put(thisFeat);
                            }

                            // Written only after every selected feat has been turned into an
                            // object, so raceChar never holds a partial list.
                            BasicActivity.raceChar.put("feats", feats);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Goes on to next process
                        skillsDialog(race);
                    }
                });

                final AlertDialog dialog = builder.create();
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

                // Feat rows are subclass_row ConstraintLayouts, so the checkbox to enable or
                // disable is child 0 of each row, not the row itself.
                View.OnClickListener featSelector = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Adds clicked feat to/removes it from selectedFeats
                        if (!selectedFeats.contains(v.getTag())) {
                            selectedFeats.add((int) v.getTag());
                        }
                        else {
                            selectedFeats.remove(v.getTag());
                        }

                        // Reaching the required count leaves only the ticked boxes usable and
                        // enables Ok. Falling below it unlocks the other boxes and disables Ok
                        // again.
                        if (selectedFeats.size() >= amount) {
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (selectedFeats.contains(i)) {
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                                } else {
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(false);
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(false);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            //Re-enables items that are not already taken while under the limit
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (!alreadyFeats.contains(i)) {
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                                    ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }

                        //Enables confirm when every item is checked
                        for (int k = 0; k < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            // The scan stops at the first unticked box, so Ok is enabled here only
                            // if the last index is reached with every box ticked.
                            if (((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).getChildAt(0)).isChecked()) {
                                if (k == ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount() - 1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                };

                // Opens a read-only description of one feat from its info icon, using the same
                // text layout as the one saved on Ok.
                View.OnClickListener helpListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("Close", null);

                        // The tag is a one-element int array holding the feat's index into
                        // allFeatsJSON.
                        int[] viewIDs = (int[]) v.getTag();

                        JSONObject feat = allFeatsJSON.optJSONObject(viewIDs[0]);

                        builder.setTitle(feat.optString("name"));
                        final AlertDialog dialog = builder.create();
                        LinearLayout l = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                        l.setPadding(32, 0, 32, 0);

                        {
                            final SpannableStringBuilder sb = new SpannableStringBuilder();
                            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            final TextView tv = new TextView(context);

                            // The prerequisite line is built and set in italics first, and added
                            // only if something follows the label, that is, only when the feat has
                            // a non-empty prerequisite.
                            sb.append("Prerequisite: ");
                            sb.append(feat.optString("prerequisite"));
                            sb.setSpan(new StyleSpan(Typeface.ITALIC), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            tv.setText(sb);

                            tv.setLayoutParams(p);
                            tv.setTextSize(18);
                            tv.setTextColor(Color.BLACK);
                            tv.setGravity(Gravity.START);
                            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                            tv.setPadding(0,16,0,16);

                            if (!sb.toString().equals("Prerequisite: ")) {
                                l.addView(tv);
                            }

                            // The body joins the ability line and the flattened entries in the
                            // same way as the text saved on Ok, so the preview matches what gets
                            // stored.
                            StringBuilder entryString = new StringBuilder();

                            if (!feat.optString("ability", "").equals("")) {
                                entryString.append(feat.optString("ability"));
                                entryString.append("\n\n");
                            }

                            masterEntry(feat.optJSONArray("entries"), entryString);

                            final TextView desc = new TextView(context);

                            desc.setText(entryString);
                            desc.setLayoutParams(p);
                            desc.setTextSize(18);
                            desc.setTextColor(Color.BLACK);
                            desc.setGravity(Gravity.START);
                            desc.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                            desc.setPadding(0,16,0,16);

                            l.addView(desc);
                        }

                        // Wider side spacing (64) than the choice dialogs, with the layout's own
                        // padding also set to 32 on each side.
                        dialog.setView(l, 64,32,64,32);
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                };

                // Rows follow featNamesCopy, which is in the same order as allFeatsJSON, so the
                // checkbox tag i and the icon's index both point at feat i.
                for (int i=0; i<featNamesCopy.size(); i++) {
                    final ConstraintLayout l = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.subclass_row, null);

                    final CheckBox featBox = (CheckBox) l.getChildAt(0);
                    featBox.setText(featNamesCopy.get(i));
                    featBox.setOnClickListener(featSelector);
                    featBox.setTag(i);

                    final ImageView info = (ImageView) l.getChildAt(1);
                    int[] featIndex = new int[1];
                    featIndex[0] = i;
                    info.setTag(featIndex);
                    info.setOnClickListener(helpListener);

                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(l);
                }

                dialog.setView(layout, 32,32,32,32);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        //Disables confirm and locks feats that are already taken

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);

                        for (int q=0; q<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); q++) {
                            if (alreadyFeats.contains(q)) {
                                ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).getChildAt(0)).setEnabled(false);
                                ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).getChildAt(0)).setClickable(false);
                                ((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).getChildAt(0)).setChecked(true);
                            }
                        }

                        //Enables confirm when every item is already checked
                        for (int k=0; k<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            if (((CheckBox) ((ConstraintLayout) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).getChildAt(0)).isChecked()) {
                                if (k==((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount()-1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }
                            else {
                                break;
                            }
                        }

                    }
                });

                // Cancelling at the feat step abandons the race the same way the other dialogs do:
                // flags, raceChar and the saved index are reset.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        for (Race item : raceList) {
                            item.setSelected(false);
                        }

                        BasicActivity.raceChar = new JSONObject();
                        buildPrefs.edit().putInt("race", -1).apply();

                        notifyDataSetChanged();
                    }
                });

                dialog.setCancelable(true);
                dialog.show();
            }
            else {
                // Reached when "feats" exists but its "choose" is 0 or missing. An empty feats
                // array is stored and the chain continues.
                try {
                    BasicActivity.raceChar.put("feats", feats);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                skillsDialog(race);
            }
        }
        else {
            //if not choosable, goes directly to next process
            try {
                BasicActivity.raceChar.put("feats", feats);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            skillsDialog(race);
        }
    }

    /**
     * Records skill proficiencies in raceChar's "skills" object with the value 1. The race's fixed
     * grants come first, then, if it offers a choice, the skills the user ticks. It ends by
     * calling langsDialog.
     */
    private void skillsDialog(JSONObject race) {
        final JSONObject skills;

        // On the subrace pass the object from the base pass is reused, so both passes' skills end
        // up in one object.
        if (!BasicActivity.raceChar.optString("skills", "").equals("")) {
            skills = BasicActivity.raceChar.optJSONObject("skills");
        }
        else {
            skills = new JSONObject();
        }

        // Candidate names for fixed grants. Each is lowercased to match the race JSON keys, so
        // "Sleight of hand" is looked up as "sleight of hand".
        final ArrayList<String> skillNames = new ArrayList<>();
        skillNames.add("Acrobatics");
        skillNames.add("Animal handling");
        skillNames.add("Arcana");
        skillNames.add("Athletics");
        skillNames.add("Deception");
        skillNames.add("History");
        skillNames.add("Insight");
        skillNames.add("Intimidation");
        skillNames.add("Investigation");
        skillNames.add("Medicine");
        skillNames.add("Nature");
        skillNames.add("Perception");
        skillNames.add("Performance");
        skillNames.add("Persuasion");
        skillNames.add("Religion");
        skillNames.add("Sleight of hand");
        skillNames.add("Stealth");
        skillNames.add("Survival");

        // Presence test for "skillProficiencies". Without it the skills object is stored as it is
        // and the chain moves on.
        if (!race.optString("skillProficiencies", "").equals("")) {
            //For each skill in skillNames, determines if the selected race gives this skill
            for (int i=0; i<skillNames.size(); i++) {
                // A fixed grant is a true boolean under the lowercase name in the first
                // proficiency object. Any other value, or a missing first object, grants nothing.
                String skillTXT = skillNames.get(i).toLowerCase();

                //Checks if selected race has skill
                if (race.optJSONArray("skillProficiencies").optJSONObject(0) != null && race.optJSONArray("skillProficiencies").optJSONObject(0).optBoolean(skillTXT, false)) {
                    try {
                        skills.put(skillTXT, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //If user gets to choose one or more skills
            if (!race.optJSONArray("skillProficiencies").optJSONObject(0).optString("choose", "").equals("")) {
                // count defaults to 1 when absent. For example, a count of 2 gives the title
                // "Choose 2 skills:".
                final int amount = race.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optInt("count", 1);

                //Selected skills
                final ArrayList<Integer> selectedSkills = new ArrayList<>();
                final ArrayList<Integer> alreadySkills = new ArrayList<>();

                //Skills the race lets the user choose from
                final ArrayList<String> choosableSkills = new ArrayList<>();

                // The offered skills come from choose.from, not from skillNames, so the dialog
                // lists exactly the names the race JSON gives.
                for (int i = 0; i<race.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").length(); i++) {
                    choosableSkills.add(race.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").optString(i));
                }

                //Populates alreadySkills with indexes of items already given by the background or class
                for (int i=0; i<choosableSkills.size(); i++) {
                    String skillTXT = choosableSkills.get(i).toLowerCase();

                    // A skill counts as already known when backChar or classChar stores 1 or 2 for
                    // it. Both must already hold a "skills" object for this lookup to work.
                    if (BasicActivity.backChar.optJSONObject("skills").optInt(skillTXT, 0) == 1 || BasicActivity.backChar.optJSONObject("skills").optInt(skillTXT, 0) == 2 || BasicActivity.classChar.optJSONObject("skills").optInt(skillTXT, 0) == 1 || BasicActivity.classChar.optJSONObject("skills").optInt(skillTXT, 0) == 2) {
                        alreadySkills.add(i);
                    }
                }

                //Initiates dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if(amount == 1) {
                    builder.setTitle("Choose a skill:");
                }
                else {
                    builder.setTitle("Choose " + amount + " skills:");
                }

                //Boots user into next step after pressing confirm on dialog. Checks each selected skill and adds it to skills.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            //This for is executed for every skill selected
                            for (int i=0; i<selectedSkills.size(); i++) {
                                //Gets the index of the selected skill and uses its name to alter skills
                                String skillTXT = choosableSkills.get(selectedSkills.get(i)).toLowerCase();

                                //Adds skill to skills
                                skills.put(skillTXT, 1);
                            }

                            // Fixed grants and picks go into the same object, so a pick that
                            // repeats a fixed grant just writes 1 again.
                            BasicActivity.raceChar.put("skills", skills);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Goes on to next process
                        langsDialog(race);
                    }
                });

                final AlertDialog dialog = builder.create();
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

                View.OnClickListener skillSelector = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Adds clicked skill to/removes it from selectedSkills
                        if (!selectedSkills.contains(v.getTag())) {
                            selectedSkills.add((int) v.getTag());
                        }
                        else {
                            selectedSkills.remove(v.getTag());
                        }

                        // Known skills locked at show time stay disabled when the count drops.
                        // They are ticked but are not in selectedSkills, so they don't count
                        // toward the required number.
                        if (selectedSkills.size() >= amount) {
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (selectedSkills.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                } else {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            //Re-enables items that are not already taken while under the limit
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (!alreadySkills.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }

                        for (int k = 0; k < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            // Rows here are CheckBoxes themselves, so the cast is made on the row
                            // directly.
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k == ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount() - 1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                };

                // Labels get an uppercase first letter, and tag i is the index into
                // choosableSkills that the Ok handler reads back.
                for (int i=0; i<choosableSkills.size(); i++) {
                    View l = LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    CheckBox ll = (CheckBox) l;
                    ll.setText(choosableSkills.get(i).substring(0, 1).toUpperCase() + choosableSkills.get(i).substring(1));
                    l.setOnClickListener(skillSelector);
                    l.setTag(i);

                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(l);
                }

                dialog.setView(layout, 32,32,32,32);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        //Disables confirm and locks skills that are already taken

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);

                        // Skills the background or class already gives are ticked and locked, so
                        // they can't be chosen a second time.
                        for (int q=0; q<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); q++) {
                            if (alreadySkills.contains(q)) {
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setEnabled(false);
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setClickable(false);
                                ((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).setChecked(true);
                            }
                        }

                        //Enables confirm when every item is already checked
                        for (int k=0; k<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            // For example, with a choice of 2 from three skills that are all
                            // already known, every box is ticked at show time. Ok is then enabled
                            // with nothing selected, and no skill is added.
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k==((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount()-1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }
                            else {
                                break;
                            }
                        }
                    }
                });

                // Cancelling resets the selection, raceChar and the saved race index, like the
                // other steps.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        for (Race item : raceList) {
                            item.setSelected(false);
                        }

                        BasicActivity.raceChar = new JSONObject();
                        buildPrefs.edit().putInt("race", -1).apply();

                        notifyDataSetChanged();
                    }
                });

                dialog.setCancelable(true);
                dialog.show();
            }
            else {
                //if not choosable, goes directly to next process
                try {
                    // "skillProficiencies" without a "choose": only the fixed grants are stored.
                    BasicActivity.raceChar.put("skills", skills);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                langsDialog(race);
            }
        }
        else {
            //if not choosable, goes directly to next process
            try {
                BasicActivity.raceChar.put("skills", skills);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            langsDialog(race);
        }
    }

    /**
     * Records languages in raceChar's "langs" object as true: the fixed ones from the race's first
     * languageProficiencies object, plus as many free picks as the race allows. It then calls
     * toolsDialog.
     */
    private void langsDialog(JSONObject race) {
        final JSONObject langs;

        // On the subrace pass the base pass's languages are kept, and new ones are added to the
        // same object.
        if (!BasicActivity.raceChar.optString("langs", "").equals("")) {
            langs = BasicActivity.raceChar.optJSONObject("langs");
        }
        else {
            langs = new JSONObject();
        }

        // This list is used both for fixed grants, looked up by lowercase name, and as the full
        // set of boxes offered when the race allows free picks.
        final ArrayList<String> langNames = new ArrayList<>();
        langNames.add("Aarakocran");
        langNames.add("Abyssal");
        langNames.add("Aquan");
        langNames.add("Auran");
        langNames.add("Celestial");
        langNames.add("Deep speech");
        langNames.add("Draconic");
        langNames.add("Druidic");
        langNames.add("Dwarvish");
        langNames.add("Elvish");
        langNames.add("Gith");
        langNames.add("Giant");
        langNames.add("Gnomish");
        langNames.add("Gnoll");
        langNames.add("Goblin");
        langNames.add("Grung");
        langNames.add("Halfling");
        langNames.add("Ignan");
        langNames.add("Infernal");
        langNames.add("Loxodon");
        langNames.add("Minotaur");
        langNames.add("Orc");
        langNames.add("Primordial");
        langNames.add("Quori");
        langNames.add("Sylvan");
        langNames.add("Terran");
        langNames.add("Undercommon");
        langNames.add("Vedalken");

        if (!race.optString("languageProficiencies", "").equals("")) {
            //For each language in langNames, determines if the selected race gives this language
            for (int i=0; i<langNames.size(); i++) {
                // A fixed grant is a true boolean under the lowercase language name. For example,
                // "Deep speech" is looked up as "deep speech".
                String langTXT = langNames.get(i).toLowerCase();

                //Checks if selected race has language
                if (race.optJSONArray("languageProficiencies").optJSONObject(0).optBoolean(langNames.get(i).toLowerCase(), false)) {
                    try {
                        langs.put(langTXT, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //If user gets to choose one or more langs
            if (race.optJSONArray("languageProficiencies").optJSONObject(0).optInt("any", 0) != 0) {
                // "any" holds how many languages the user may add. For example, any 1 gives a
                // one-language dialog titled "Choose your language:".
                int amount = race.optJSONArray("languageProficiencies").optJSONObject(0).optInt("any");

                //Selected langs
                final ArrayList<Integer> selectedLangs = new ArrayList<>();
                final ArrayList<Integer> alreadyLangs = new ArrayList<>();

                //Populates alreadyLangs with indexes of items already selected from the SELECTED background
                if (BasicActivity.backChar.optJSONObject("langs") != null && !BasicActivity.backChar.optString("langs", "").equals("")) {
                    // Only the background's languages are locked as already known, and only when
                    // its "langs" value is an object. The race's own fixed languages stay
                    // selectable in the list.
                    for (int i=0; i<langNames.size(); i++) {
                        if (BasicActivity.backChar.optJSONObject("langs").optBoolean(langNames.get(i).toLowerCase(), false)) {
                            alreadyLangs.add(i);
                        }
                    }
                }

                //Initiates dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if(amount == 1) {
                    builder.setTitle("Choose your language:");
                }
                else {
                    builder.setTitle("Choose " + amount + " languages:");
                }

                //Boots user into next step after pressing confirm on dialog. Checks each selected language and adds it to langs.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            //This for is executed for every language selected
                            for (int i=0; i<selectedLangs.size(); i++) {
                                //Gets the index of the selected language and uses its name to alter langs
                                String langTXT = langNames.get(selectedLangs.get(i)).toLowerCase();

                                //Adds language to langs
                                langs.put(langTXT, true);
                            }

                            // Picks are merged into the same object as the fixed grants before it
                            // is stored.
                            BasicActivity.raceChar.put("langs", langs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Goes on to next process
                        toolsDialog(race);
                    }
                });

                final AlertDialog dialog = builder.create();
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

                // Adds or removes the tapped index, then enforces the count in the same way as the
                // skill selector.
                View.OnClickListener langSelector = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Adds clicked language to/removes it from selectedLangs
                        if (!selectedLangs.contains(v.getTag())) {
                            selectedLangs.add((int) v.getTag());
                        }
                        else {
                            selectedLangs.remove(v.getTag());
                        }

                        // With "any" 2, the second tick disables every unticked box and enables
                        // Ok. Unticking one reopens every box that was not locked at show time.
                        if (selectedLangs.size() >= amount) {
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (selectedLangs.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                } else {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            //Re-enables items that are not already taken while under the limit
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (!alreadyLangs.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }

                        for (int k = 0; k < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k == ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount() - 1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                };

                // Every language becomes a box, and tag i is its index into langNames.
                for (int i=0; i<langNames.size(); i++) {
                    View l = LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    CheckBox ll = (CheckBox) l;
                    ll.setText(langNames.get(i));
                    l.setOnClickListener(langSelector);
                    l.setTag(i);

                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(l);
                }

                dialog.setView(layout, 32,32,32,32);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        //Disables confirm and locks languages that are already known

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);

                        for (int q=0; q<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); q++) {
                            // Background languages are ticked and disabled, so they are shown but
                            // can't be picked again.
                            if (alreadyLangs.contains(q)) {
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setEnabled(false);
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setClickable(false);
                                ((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).setChecked(true);
                            }
                        }

                        //Enables confirm when every item is already checked
                        for (int k=0; k<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k==((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount()-1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }
                            else {
                                break;
                            }
                        }

                    }
                });

                // Cancelling the language step abandons the whole race choice.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        for (Race item : raceList) {
                            item.setSelected(false);
                        }

                        BasicActivity.raceChar = new JSONObject();
                        buildPrefs.edit().putInt("race", -1).apply();

                        notifyDataSetChanged();
                    }
                });

                dialog.setCancelable(true);
                dialog.show();
            }
            else {
                //if not choosable, goes directly to next process
                try {
                    // Reached when the race lists languages but allows no free picks; only the
                    // fixed grants are stored.
                    BasicActivity.raceChar.put("langs", langs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toolsDialog(race);
            }
        }
        else {
            //if not choosable, goes directly to next process
            try {
                BasicActivity.raceChar.put("langs", langs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            toolsDialog(race);
        }
    }

    /**
     * Last step of a pass. It stores tool proficiencies as 1 in raceChar's "tools" object, with an
     * optional extra pick. Then, only on the base pass (times is 1), it opens subDialog when the
     * race has subraces, or records subrace -1 when it has none.
     */
    private void toolsDialog(JSONObject race) {
        final JSONObject tools;

        // Reused on the subrace pass so the base pass's tools are kept.
        if (!BasicActivity.raceChar.optString("tools", "").equals("")) {
            tools = BasicActivity.raceChar.optJSONObject("tools");
        }
        else {
            tools = new JSONObject();
        }

        // Used both for fixed grants, looked up in lowercase, and as the list shown for free
        // picks.
        final ArrayList<String> toolNames = new ArrayList<>();
        toolNames.add("Artisan's tools");
        toolNames.add("Cartographer's tools");
        toolNames.add("Disguise kit");
        toolNames.add("Forgery kit");
        toolNames.add("Gaming set");
        toolNames.add("Herbalism kit");
        toolNames.add("Musical instrument");
        toolNames.add("Navigator's tools");
        toolNames.add("Poisoner's kit");
        toolNames.add("Thieves' tools");
        toolNames.add("Tinker's tools");
        toolNames.add("Vehicles (land)");
        toolNames.add("Vehicles (water)");

        if (!race.optString("tools", "").equals("")) {
            //For each tool in toolNames, determines if the selected race gives this tool
            for (int i=0; i<toolNames.size(); i++) {
                // A fixed grant is a true boolean under the lowercase tool name in the race's
                // first "tools" object.
                String toolTXT = toolNames.get(i).toLowerCase();

                //Checks if selected race has tool
                if (race.optJSONArray("tools").optJSONObject(0).optBoolean(toolNames.get(i).toLowerCase(), false)) {
                    try {
                        tools.put(toolTXT, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            //If user gets to choose one or more tools
            if (race.optJSONArray("tools").optJSONObject(0).optInt("any", 0) != 0) {
                // "any" is the number of extra tools to pick, and it sets the singular or plural
                // title.
                int amount = race.optJSONArray("tools").optJSONObject(0).optInt("any");

                //Selected tools
                final ArrayList<Integer> selectedTools = new ArrayList<>();
                final ArrayList<Integer> alreadyTools = new ArrayList<>();

                //Populates alreadyTools with indexes of items already given by the background or class
                for (int i=0; i<toolNames.size(); i++) {
                    // These null checks give backChar and raceChar a "tools" object before the
                    // lookup below; only the first iteration has anything to create. classChar is
                    // not checked, so it must already hold a "tools" object.
                    if (BasicActivity.backChar.optJSONObject("tools") == null) {
                        try {
                            BasicActivity.backChar.put("tools", new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (BasicActivity.raceChar.optJSONObject("tools") == null) {
                        try {
                            BasicActivity.raceChar.put("tools", new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A value of 1 or 2 in the background's or class's tools marks the tool as
                    // already known. The tool is then ticked and locked at show time.
                    if (BasicActivity.backChar.optJSONObject("tools").optInt(toolNames.get(i).toLowerCase(), 0) == 1 || BasicActivity.backChar.optJSONObject("tools").optInt(toolNames.get(i).toLowerCase(), 0) == 2 || BasicActivity.classChar.optJSONObject("tools").optInt(toolNames.get(i).toLowerCase(), 0) == 1 || BasicActivity.classChar.optJSONObject("tools").optInt(toolNames.get(i).toLowerCase(), 0) == 2) {
                        alreadyTools.add(i);
                    }
                }

                //Initiates dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if(amount == 1) {
                    builder.setTitle("Choose your tool:");
                }
                else {
                    builder.setTitle("Choose " + amount + " tools:");
                }

                //Boots user into next step after pressing confirm on dialog. Checks each selected tool and adds it to tools.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            //This for is executed for every tool selected
                            for (int i=0; i<selectedTools.size(); i++) {
                                //Gets the index of the selected tool and uses its name to alter tools
                                String toolTXT = toolNames.get(selectedTools.get(i)).toLowerCase();

                                //Adds tool to tools
                                tools.put(toolTXT, 1);
                            }

                            BasicActivity.raceChar.put("tools", tools);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Goes on to next process
                        if (times == 1) {
                            // This runs only on the base pass. For a race without subraces, -1 is
                            // stored to show that none applies. On the subrace pass times is 2, so
                            // the chain simply ends here.
                            if (!race.optString("subraces", "").equals("")) {
                                subDialog(race);
                            }
                            else {
                                try {
                                    BasicActivity.raceChar.put("subrace", -1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                final AlertDialog dialog = builder.create();
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);

                // Adds or removes the tapped tool's index and enforces the "any" count in the same
                // way as the other selectors.
                View.OnClickListener toolSelector = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Adds clicked tool to/removes it from selectedTools
                        if (!selectedTools.contains(v.getTag())) {
                            selectedTools.add((int) v.getTag());
                        }
                        else {
                            selectedTools.remove(v.getTag());
                        }

                        if (selectedTools.size() >= amount) {
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (selectedTools.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                } else {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            //Re-enables items that are not already taken while under the limit
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (!alreadyTools.contains(i)) {
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }

                        for (int k = 0; k < ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k == ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount() - 1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                };

                // Every tool name becomes a box, and tag i is its index into toolNames.
                for (int i=0; i<toolNames.size(); i++) {
                    View l = LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    CheckBox ll = (CheckBox) l;
                    ll.setText(toolNames.get(i));
                    l.setOnClickListener(toolSelector);
                    l.setTag(i);

                    ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).addView(l);
                }

                dialog.setView(layout, 32,32,32,32);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        //Disables confirm and locks tools that are already taken

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);

                        for (int q=0; q<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); q++) {
                            if (alreadyTools.contains(q)) {
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setEnabled(false);
                                ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q).setClickable(false);
                                ((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(q)).setChecked(true);
                            }
                        }

                        //Enables confirm when every item is already checked
                        for (int k=0; k<((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount(); k++) {
                            if (((CheckBox) ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildAt(k)).isChecked()) {
                                if (k==((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getChildCount()-1) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }
                            else {
                                break;
                            }
                        }

                    }
                });

                // Cancelling the last step still abandons the race: flags, raceChar and the saved
                // index are reset.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        for (Race item : raceList) {
                            item.setSelected(false);
                        }

                        BasicActivity.raceChar = new JSONObject();
                        buildPrefs.edit().putInt("race", -1).apply();

                        notifyDataSetChanged();
                    }
                });

                dialog.setCancelable(true);
                dialog.show();
            }
            else {
                //if not choosable, goes directly to next process
                try {
                    BasicActivity.raceChar.put("tools", tools);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same subrace decision as after Ok, reached when the race grants tools but
                // allows no extra pick.
                if (times == 1) {
                    if (!race.optString("subraces", "").equals("")) {
                        subDialog(race);
                    }
                    else {
                        try {
                            BasicActivity.raceChar.put("subrace", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else {
            //if not choosable, goes directly to next process
            try {

                // Here the put and the subrace step share one try block, so a failure while
                // storing tools also skips the subrace step.
                BasicActivity.raceChar.put("tools", tools);

                if (times == 1) {
                    if (!race.optString("subraces", "").equals("")) {
                        subDialog(race);
                    }
                    else {
                        try {
                            BasicActivity.raceChar.put("subrace", -1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a feat's entries array into text. Plain strings are appended, each followed by a
     * newline; objects of type "list" are rendered by listEntry; other objects are skipped. It
     * expects a non-null array and appends to the given builder rather than returning text.
     */
    public void masterEntry(JSONArray entries, StringBuilder sb) {
        for (int i=0; i<entries.length(); i++) {
            // An element whose string form starts with "{" is treated as an object, and anything
            // else is treated as plain text.
            if (!entries.optString(i).startsWith("{")) {
                sb.append(entries.optString(i));
                sb.append("\n");
            }
            else if ("list".equals(entries.optJSONObject(i).optString("type"))) {
                listEntry(entries.optJSONObject(i), sb);
            }
        }
    }

    /**
     * Renders a list object's items as bullet lines, each beginning on a new line. Object items of
     * type "item" show a name and entry; plain strings show as they are; other objects are
     * dropped. The result is appended to sb in one step at the end.
     */
    private void listEntry(JSONObject entry, StringBuilder sb) {
        final StringBuilder ib = new StringBuilder();

        for (int i=0; i<entry.optJSONArray("items").length(); i++) {
            if (entry.optJSONArray("items").optString(i).startsWith("{")) {
                if (entry.optJSONArray("items").optJSONObject(i).optString("type").equals("item")) {
                    ib.append("\n\u2022 ");
                    ib.append(entry.optJSONArray("items").optJSONObject(i).optString("name"));

                    // The check looks at the whole builder, which at this point ends with the
                    // item's name, so a period is added only when the name has none. Name "Keen"
                    // with entry "Text" gives "Keen. Text" after the bullet, and name "Keen."
                    // gives the same.
                    if (!ib.toString().endsWith(".")) {
                        ib.append(". ");
                        ib.append(entry.optJSONArray("items").optJSONObject(i).optString("entry"));
                        ib.append("\n");
                    }
                    else {
                        ib.append(" ");
                        ib.append(entry.optJSONArray("items").optJSONObject(i).optString("entry"));
                        ib.append("\n");
                    }
                }
            }
            else {
                // A plain string item becomes a bullet on its own line, followed by a newline.
                ib.append("\n\u2022 ");
                ib.append(entry.optJSONArray("items").optString(i));
                ib.append("\n");
            }
        }

        // Items are gathered in a local builder first, so sb receives the whole list at once.
        sb.append(ib.toString());
    }
}
