/*
 * Lists backgrounds in a RecyclerView. When one is tapped, it runs a chain of dialogs that fill
 * the shared static backChar JSON object with that background's skills, personality picks,
 * languages and tools. A tap saves the row index under "background" in the "build" preferences. It
 * then reads the background JSON at that same index from the array returned by
 * Fun.backsFromSource. skillsDialog hands that object to characteristicsDialog, then langsDialog,
 * then toolsDialog, and each pick dialog reads classChar and raceChar to pre-tick options the
 * character already has. Cancelling any dialog in the chain clears all selections, empties
 * backChar and stores 99, the value this code uses for no background chosen.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import static com.cyrilin.a5echaractersheet.BasicActivity.backChar;
import static com.cyrilin.a5echaractersheet.BasicActivity.classChar;
import static com.cyrilin.a5echaractersheet.BasicActivity.raceChar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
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
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Models.Background;
import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected flag of each row is kept on its Background model object rather than in the adapter.
 * Binding therefore reads the flag straight from the list, and a tap changes it on the objects
 * themselves.
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ViewHolder> {

    /**
     * Used to inflate rows and checkboxes, build every AlertDialog, and resolve drawables and
     * colours.
     */
    private Context context;
    /**
     * The list passed to the constructor, kept by reference. Selection flags written here are
     * visible to whoever supplied the list. Its order must match the JSON array from
     * backsFromSource, since both are indexed by the same position.
     */
    private List<Background> backgroundList;
    /**
     * Preferences named "source", passed to Fun.backsFromSource each time background JSON is
     * loaded. It is assigned in onCreateViewHolder, so it stays null until the first row holder
     * exists; clicks can only come after that.
     */
    private SharedPreferences sourcePref;
    /**
     * Preferences named "build" that hold the chosen row index under "background", with 99
     * standing for no choice. Like sourcePref, it is assigned in onCreateViewHolder.
     */
    private SharedPreferences buildPrefs;
    /**
     * Loads the background JSON array, both for the info dialog and when a row is selected.
     */
    Fun fun = new Fun();

    /**
     * Stores the list itself, so later changes to its elements' selected flags show up in the
     * caller's objects.
     */
    public BackgroundAdapter(Context context, List<Background> backgroundList) {
        this.context = context;
        this.backgroundList = backgroundList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both preference handles are fetched each time a holder is created, not once in the
        // constructor.
        buildPrefs = context.getSharedPreferences("build", Context.MODE_PRIVATE);
        sourcePref = context.getSharedPreferences("source", Context.MODE_PRIVATE);
        // 99 is the fallback when nothing is saved and also what every cancel handler writes, so
        // it marks no selection. Any other value is used as an index into backgroundList and must
        // be below its size, or get throws. For example, a saved 3 flags the fourth background as
        // selected before any row is bound.
        int position = buildPrefs.getInt("background", 99);
        if (position != 99){
            backgroundList.get(position).setSelected(true);
        }
        // attachToRoot is false because RecyclerView attaches the inflated row itself.
        return new BackgroundAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.background, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Name and skills text come from the model. The source JSON is only loaded when the info
        // icon or the row is tapped.
        Background background = backgroundList.get(position);
        holder.name.setText(background.getName());
        holder.skills.setText(background.getSkills());
        // Selected rows get the outline drawable and all others the inv colour. The else branch
        // matters because holders are recycled: without it, a reused view would keep the outline
        // of the row it showed before.
        if (backgroundList.get(position).isSelected()) {
            holder.layout.setBackground(context.getResources().getDrawable(R.drawable.outline_selected));
        } else {
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.inv));
        }
    }

    @Override
    public int getItemCount() {
        return backgroundList.size();
    }

    /**
     * Wires the row views and handles both taps: the info icon shows a read-only description, and
     * the row itself starts the selection chain.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView info;
        private TextView name;
        private TextView skills;
        private ConstraintLayout layout;

        public ViewHolder(@NonNull final View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.backnameID);
            skills = itemView.findViewById(R.id.backSkillsID);
            layout = itemView.findViewById(R.id.layoutID);
            info = itemView.findViewById(R.id.infoID);

            // The whole row is the selection target. The info icon has its own listener below, so
            // tapping the icon opens the description without selecting the row.
            itemView.setOnClickListener(this);

            // Reloads the source array on every tap and takes the object at this holder's current
            // adapter position. It relies on the list and the array sharing the same order.
            info.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                JSONObject background;
                JSONArray array;
                try {
                    array = fun.backsFromSource(context, sourcePref);
                    background = array.getJSONObject(getAdapterPosition());
                    builder.setTitle(background.optString("name"));
                    // Joins the strings of the "entries" array with a blank line between them, so
                    // ["A","B"] becomes "A\n\nB". Every background object needs an "entries"
                    // array, because optJSONArray returns null when the key is missing.
                    StringBuilder backstory = new StringBuilder();
                    for (int i = 0; i < background.optJSONArray("entries").length(); i++) {
                        if (i != 0) {
                            backstory.append("\n\n");
                        }
                        backstory.append(background.optJSONArray("entries").optString(i));
                    }
                    // A null listener on the positive button simply dismisses the dialog.
                    builder.setPositiveButton("Close", null);
                    builder.setMessage(backstory.toString());
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            });
        }

        /**
         * Selecting a row marks it, saves its index and starts writing backChar. The rest of
         * backChar is filled by the dialog chain that skillsDialog opens.
         */
        @Override
        public void onClick(View v) {
            // Clearing every flag before setting one keeps at most one row selected.
            for (Background back: backgroundList) {
                back.setSelected(false);
            }
            backgroundList.get(getAdapterPosition()).setSelected(true);

            // A fresh object discards values from any earlier pick, since the dialogs below only
            // add or replace keys.
            backChar = new JSONObject();
            // apply updates the in-memory preferences at once and writes to disk later. The getInt
            // call a few lines down therefore reads this same index back.
            buildPrefs.edit().putInt("background", getAdapterPosition()).apply();
            try {
                JSONArray backsFromSource = fun.backsFromSource(context, sourcePref);
                // Uses the tapped row's position as the index into the source array. Both lists
                // must be in the same order for the right background to be read.
                JSONObject back = backsFromSource.getJSONObject(getAdapterPosition());
                backChar.put("background", buildPrefs.getInt("background", 99));
                backChar.put("backgroundName", back.getString("name"));

                // The feature comes from the second object of "entry". Its "entry" strings are
                // joined with single newlines, so ["A","B"] becomes "A\nB", and its "name" is
                // stored as bgFeatureTitle. Each background is expected to have at least two
                // objects in "entry".
                StringBuilder bgFeature = new StringBuilder();
                for (int j = 0; j < back.optJSONArray("entry").optJSONObject(1).optJSONArray("entry").length(); j++) {
                    if (j != 0) {
                        bgFeature.append("\n");
                    }
                    bgFeature.append(back.optJSONArray("entry").optJSONObject(1).optJSONArray("entry").optString(j));
                }

                backChar.put("bgFeatureTitle", back.optJSONArray("entry").optJSONObject(1).optString("name"));
                backChar.put("bgFeature", bgFeature.toString());

                // Looks through entries whose name is empty or absent for an item named
                // "Equipment" and logs that item's "entry" text under tag BACKT. Nothing here is
                // written to backChar. Any entry without a name must carry an "items" array.
                for (int t = 0; t < back.optJSONArray("entry").length(); t++) {
                        if (back.optJSONArray("entry").optJSONObject(t).optString("name").equals("")){
                            for (int h = 0; h < back.optJSONArray("entry").optJSONObject(t).optJSONArray("items").length(); h++) {
                                if (back.optJSONArray("entry").optJSONObject(t).optJSONArray("items").optJSONObject(h).optString("name").equals("Equipment")){
                                    Log.d("BACKT", back.optJSONArray("entry").optJSONObject(t).optJSONArray("items").optJSONObject(h).optString("entry"));
                                }
                            }
                        }
                    }

                // Starts the dialog chain. Dialogs are asynchronous, so this call returns as soon
                // as the first one is shown, before the user answers.
                skillsDialog(back);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs right after the first dialog appears. The list is redrawn with the new outline
            // while the user is still working through the dialogs.
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the "skills" map in backChar, mapping lowercase skill names to 1, from the
     * background's fixed skills plus any the user picks, then calls characteristicsDialog. Without
     * a "choose" block, or without skillProficiencies at all, the map is stored and the chain
     * moves on at once. Otherwise it moves on only from the Ok button, and cancelling resets the
     * whole selection.
     */
    private void skillsDialog(JSONObject back) {
        // These display names only matter for spotting fixed skills. Each one is lowercased to
        // match a JSON key, so "Sleight of hand" is looked up as "sleight of hand". A fixed skill
        // missing from this list is never recorded.
        final ArrayList<String> choosableSkills = new ArrayList<>();
        choosableSkills.add("Athletics");
        choosableSkills.add("Acrobatics");
        choosableSkills.add("Sleight of hand");
        choosableSkills.add("Stealth");

        choosableSkills.add("Arcana");
        choosableSkills.add("History");
        choosableSkills.add("Investigation");
        choosableSkills.add("Nature");
        choosableSkills.add("Religion");

        choosableSkills.add("Animal handling");
        choosableSkills.add("Insight");
        choosableSkills.add("Medicine");
        choosableSkills.add("Perception");
        choosableSkills.add("Survival");

        choosableSkills.add("Deception");
        choosableSkills.add("Intimidation");
        choosableSkills.add("Performance");
        choosableSkills.add("Persuasion");

        // Drops any skills entry already present before the new map is built and stored.
        backChar.remove("skills");

        final JSONObject skills = new JSONObject();
        // optString turns an array value into its JSON text, so a non-empty result only means the
        // key exists. The empty fallback is returned only when the key is absent.
        if (!back.optString("skillProficiencies", "").equals("")){
            for (int i = 0; i < choosableSkills.size(); i++) {
                String skill = choosableSkills.get(i).toLowerCase();
                // Only the first object of skillProficiencies is read. A key set to true adds that
                // skill with value 1, and keys that are missing or false are skipped.
                if (back.optJSONArray("skillProficiencies").optJSONObject(0).optBoolean(choosableSkills.get(i).toLowerCase(), false)){
                    try {
                        skills.put(skill, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A "choose" object opens a checkbox dialog. Its "count" is how many options must be
            // ticked and defaults to 1 when absent.
            if (back.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose") != null){
                int amountL = back.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optInt("count", 1);
                // selectedSkills holds chooseFrom indexes of boxes the user ticked. alreadySkills
                // holds indexes of options the class or race already grants; those boxes are
                // ticked and locked when the dialog shows but never go into the result map.
                final ArrayList<Integer> selectedSkills = new ArrayList<>();
                ArrayList<Integer> alreadySkills = new ArrayList<>();

                final ArrayList<String> chooseFrom = new ArrayList<>();
                // Capitalises the first letter of each "from" entry for display, so "stealth"
                // shows as "Stealth", and lowercasing restores the key on Ok. Each entry must be
                // non-empty, since substring(0,1) needs at least one character.
                for (int j = 0; j < back.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").length(); j++) {
                    String skill = back.optJSONArray("skillProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").optString(j);
                    chooseFrom.add(skill.substring(0,1).toUpperCase() + skill.substring(1));
                }

                for (int y = 0; y < chooseFrom.size(); y++) {
                    String skill = chooseFrom.get(y).toLowerCase();
                    // A class or race skill value of 1 or 2 counts as already held. Both classChar
                    // and raceChar must contain a "skills" object, because optJSONObject returns
                    // null otherwise.
                    if (classChar.optJSONObject("skills").optInt(skill, 0) == 1 || classChar.optJSONObject("skills").optInt(skill, 0) == 2 || raceChar.optJSONObject("skills").optInt(skill, 0) == 1 || raceChar.optJSONObject("skills").optInt(skill, 0) == 2){
                        alreadySkills.add(y);
                    }
                }

                AlertDialog.Builder builderS = new AlertDialog.Builder(context);
                // The title states the count, for example "Choose 2 skills:" when count is 2.
                if (amountL == 1){
                    builderS.setTitle("Choose your skill:");
                } else {
                    builderS.setTitle("Choose " + amountL + " skills:");
                }
                // On Ok, each ticked option is added with value 1 alongside the fixed skills, and
                // the map is stored in backChar. The chain then continues to the characteristics
                // step even if a put failed and was only printed.
                builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for (int x = 0; x < selectedSkills.size(); x++) {
                                String skill = chooseFrom.get(selectedSkills.get(x)).toLowerCase();
                                skills.put(skill, 1);
                            }
                            backChar.put("skills", skills);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        characteristicsDialog(back);
                    }
                });

                // Created before the click listener so the listener can reach the dialog's
                // positive button. The listener only runs after show, by which time the button
                // exists.
                final AlertDialog alertL = builderS.create();

                // dialog_langs must be a LinearLayout whose first child is a ScrollView wrapping
                // another LinearLayout. Every checkbox is added to that inner LinearLayout, and
                // every lookup below walks the same path, so changing the layout's structure
                // breaks all of them.
                final View layout= LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                // Shared by all boxes, and each box's tag is its index in chooseFrom. getTag
                // returns an Object, so the remove call uses the remove(Object) overload and
                // deletes that index value rather than the element at that position.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedSkills.contains(v.getTag())){
                            selectedSkills.add((int) v.getTag());
                        } else {
                            selectedSkills.remove(v.getTag());
                        }
                        // Once the ticked count reaches the required count, every unticked box is
                        // locked and Ok is enabled. Example: count 2, options 0 to 4, option 1
                        // already held. Ticking 0 and then 3 gives [0,3], locks 1, 2 and 4, and
                        // enables Ok. Unticking 3 leaves [0], which unlocks 0, 2, 3 and 4, keeps 1
                        // locked, and disables Ok.
                        if (selectedSkills.size() >= amountL){
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!selectedSkills.contains(t)){
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                } else {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            // Below the count, every box except the already-held ones is unlocked
                            // again, and Ok is disabled.
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!alreadySkills.contains(t)) {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        }
                        // After either branch, Ok is turned on if every box is ticked. This covers
                        // lists too short for the count once held options are included. Example:
                        // two options with count 2, one held and one just ticked: one selection
                        // fails the count test, but both boxes are checked, so Ok is enabled.
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                };

                // Adds one checkbox per option, in chooseFrom order, tagged with its index so the
                // shared listener knows which was clicked.
                for (int u = 0; u < chooseFrom.size(); u++) {
                    CheckBox child = (CheckBox) LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    child.setText(chooseFrom.get(u));
                    child.setOnClickListener(listener);
                    child.setTag(u);
                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).addView(child);
                }

                // The four numbers are the spacing applied left, top, right and bottom around the
                // custom layout.
                alertL.setView(layout, 32, 32, 32, 32);

                // When the dialog appears, Ok starts disabled and held options are ticked and
                // locked. The all-ticked check then runs once, so a list made up entirely of held
                // options can still be confirmed without ticking anything.
                alertL.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            if (alreadySkills.contains(t)){
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                                c.setChecked(true);
                            }
                        }
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                });

                // Backing out of the pick undoes the whole selection: flags are cleared, backChar
                // is emptied, 99 is saved and the rows are redrawn without an outline.
                alertL.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Background back: backgroundList) {
                            back.setSelected(false);
                        }

                        backChar = new JSONObject();
                        buildPrefs.edit().putInt("background", 99).apply();
                        notifyDataSetChanged();
                    }
                });

                // Being cancelable is what lets Back reach the reset handler above.
                alertL.setCancelable(true);
                alertL.show();
            } else {
                // With fixed skills only and nothing to choose, the map is stored and the chain
                // continues without a dialog.
                try {
                    backChar.put("skills", skills);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                characteristicsDialog(back);
            }
        } else {
            // Without skillProficiencies, an empty map is stored, so the key still exists for a
            // background that grants no skills.
            try {
                backChar.put("skills", skills);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            characteristicsDialog(back);
        }
    }

    /**
     * Asks whether to take the suggested characteristics. "Later" goes straight to langsDialog.
     * "Yes" opens four list dialogs in turn, for trait, ideal, bond and flaw; each stores its pick
     * in backChar and then opens the next, and the flaw pick calls langsDialog.
     */
    private void characteristicsDialog(JSONObject back) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Would you like to select the suggested characteristics?");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                langsDialog(back);
            }
        });

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Select a Personality Trait:");
                // All four tables are read from the third object of "entry". Its own "entry"
                // objects at indexes 1 to 4 hold the trait, ideal, bond and flaw tables, each a
                // "rows" array of arrays whose second cell is the text.
                String[] traits = new String[back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(1).optJSONArray("rows").length()];
                for (int x = 0; x < back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(1).optJSONArray("rows").length(); x++) {
                    // The shown text gets a bullet and a newline on each side to space out the
                    // list. The stored value is the plain cell without that decoration.
                    traits[x] = "\n" + "\u2022" + " "  + back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(1).optJSONArray("rows").optJSONArray(x).optString(1) + "\n";
                }
                // Tapping an item dismisses the list dialog without firing onCancel, so the reset
                // handlers run only when the user backs out.
                builder1.setItems(traits, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is the tapped item's index. It matches the row index because
                            // the items were built in row order.
                            backChar.put("trait", back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(1).optJSONArray("rows").optJSONArray(which).optString(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The next dialog is built inside this click handler so the four questions
                        // appear one after another.
                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle("Select an Ideal:");
                        String[] ideals = new String[back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(2).optJSONArray("rows").length()];
                        for (int x = 0; x < back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(2).optJSONArray("rows").length(); x++) {
                            ideals[x] = "\n" + "\u2022" + " " + back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(2).optJSONArray("rows").optJSONArray(x).optString(1) + "\n";
                        }
                        builder2.setItems(ideals, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Stores the ideal text from the third table the same way the
                                    // trait was stored.
                                    backChar.put("ideal", back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(2).optJSONArray("rows").optJSONArray(which).optString(1));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                final AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
                                builder3.setTitle("Select a Bond:");
                                String[] bonds = new String[back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(3).optJSONArray("rows").length()];
                                for (int x = 0; x < back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(3).optJSONArray("rows").length(); x++) {
                                    bonds[x] = "\n" + "\u2022" + " " + back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(3).optJSONArray("rows").optJSONArray(x).optString(1) + "\n";
                                }
                                builder3.setItems(bonds, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Stores the bond text from the fourth table before
                                            // the flaw list opens.
                                            backChar.put("bond", back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(3).optJSONArray("rows").optJSONArray(which).optString(1));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        final AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
                                        builder4.setTitle("Select a Flaw:");
                                        String[] flaws = new String[back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(4).optJSONArray("rows").length()];
                                        for (int x = 0; x < back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(4).optJSONArray("rows").length(); x++) {
                                            flaws[x] = "\n" + "\u2022" + " " + back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(4).optJSONArray("rows").optJSONArray(x).optString(1) + "\n";
                                        }
                                        builder4.setItems(flaws, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Stores the flaw text from the fifth table, the
                                                    // last characteristic.
                                                    backChar.put("flaw",back.optJSONArray("entry").optJSONObject(2).optJSONArray("entry").optJSONObject(4).optJSONArray("rows").optJSONArray(which).optString(1));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // After the flaw, the chain moves on to the language
                                                // step.
                                                langsDialog(back);
                                            }
                                        });

                                        // Backing out of the flaw list discards everything chosen
                                        // so far, skills and earlier characteristics included,
                                        // because backChar is replaced.
                                        builder4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                for (Background back: backgroundList) {
                                                    back.setSelected(false);
                                                }

                                                backChar = new JSONObject();
                                                buildPrefs.edit().putInt("background", 99).apply();
                                                notifyDataSetChanged();
                                            }
                                        });
                                        builder4.setCancelable(true);
                                        builder4.create().show();
                                    }
                                });

                                // The same reset applies when backing out of the bond list.
                                builder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        for (Background back: backgroundList) {
                                            back.setSelected(false);
                                        }

                                        backChar = new JSONObject();
                                        buildPrefs.edit().putInt("background", 99).apply();
                                        notifyDataSetChanged();
                                    }
                                });
                                builder3.setCancelable(true);
                                builder3.create().show();
                            }
                        });

                        // The same reset applies when backing out of the ideal list.
                        builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                for (Background back: backgroundList) {
                                    back.setSelected(false);
                                }

                                backChar = new JSONObject();
                                buildPrefs.edit().putInt("background", 99).apply();
                                notifyDataSetChanged();
                            }
                        });
                        builder2.setCancelable(true);
                        builder2.create().show();

                    }
                });
                // The same reset applies when backing out of the trait list.
                builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Background back: backgroundList) {
                            back.setSelected(false);
                        }

                        backChar = new JSONObject();
                        buildPrefs.edit().putInt("background", 99).apply();
                        notifyDataSetChanged();
                    }
                });
                builder1.setCancelable(true);
                builder1.create().show();
            }
        });

        // Backing out of the yes-or-later question also cancels the whole background choice, not
        // just this step.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (Background back: backgroundList) {
                    back.setSelected(false);
                }

                backChar = new JSONObject();
                buildPrefs.edit().putInt("background", 99).apply();
                notifyDataSetChanged();
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Builds the "langs" map in backChar, mapping lowercase language names to true, then calls
     * toolsDialog. A non-zero "any" count lets the user pick from all choosable languages.
     * Otherwise a "choose" block limits the pick to its "from" list, and if neither is present
     * only the fixed languages are stored.
     */
    private void langsDialog(JSONObject back) {
        // Drops any earlier language entry before the new map is built.
        backChar.remove("langs");

        final JSONObject langs = new JSONObject();
        final ArrayList<String> choosableLangs = new ArrayList<>();
        choosableLangs.add("Abyssal");
        choosableLangs.add("Aquan");
        choosableLangs.add("Auran");
        choosableLangs.add("Celestial");
        choosableLangs.add("Deep speech");
        choosableLangs.add("Draconic");
        choosableLangs.add("Druidic");
        choosableLangs.add("Dwarvish");
        choosableLangs.add("Elvish");
        choosableLangs.add("Giant");
        choosableLangs.add("Gnomish");
        choosableLangs.add("Goblin");
        choosableLangs.add("Gnoll");
        choosableLangs.add("Halfling");
        choosableLangs.add("Ignan");
        choosableLangs.add("Infernal");
        choosableLangs.add("Orc");
        choosableLangs.add("Primordial");
        choosableLangs.add("Sylvan");
        choosableLangs.add("Terran");
        choosableLangs.add("Undercommon");

        // Same presence check as for skills: a non-empty result means languageProficiencies
        // exists.
        if (!back.optString("languageProficiencies", "").equals("")){
            for (int i = 0; i < choosableLangs.size(); i++) {
                String lang = choosableLangs.get(i).toLowerCase();
                // Fixed languages come from keys set to true in the first object and are stored as
                // true.
                if (back.optJSONArray("languageProficiencies").optJSONObject(0).optBoolean(choosableLangs.get(i).toLowerCase(), false)){
                    try {
                        langs.put(lang, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A non-zero "any" takes precedence over "choose". The user must pick that many from
            // the full list of 21 choosable languages, and the Ok handler reads picks from that
            // same list.
            if (back.optJSONArray("languageProficiencies").optJSONObject(0).optInt("any", 0) != 0){
                int amountL = back.optJSONArray("languageProficiencies").optJSONObject(0).optInt("any");
                final ArrayList<Integer> selectedLangs = new ArrayList<>();
                final ArrayList<Integer> alreadyLangs = new ArrayList<>();

                // In this branch only raceChar's languages count as already known, and raceChar
                // must contain a "langs" object.
                for (int y = 0; y < choosableLangs.size(); y++) {
                    String lang = choosableLangs.get(y).toLowerCase();
                    if (raceChar.optJSONObject("langs").optBoolean(lang, false)){
                        alreadyLangs.add(y);
                    }
                }

                AlertDialog.Builder builderS = new AlertDialog.Builder(context);
                if (amountL == 1){
                    builderS.setTitle("Choose your language:");
                } else {
                    builderS.setTitle("Choose " + amountL + " languages:");
                }
                // Ticked indexes point into choosableLangs, matching the order in which the boxes
                // below are created. After storing the map, the chain moves to tools.
                builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for (int x = 0; x < selectedLangs.size(); x++) {
                                String lang = choosableLangs.get(selectedLangs.get(x)).toLowerCase();
                                langs.put(lang, true);
                            }

                            backChar.put("langs", langs);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        toolsDialog(back);
                    }
                });

                final AlertDialog alertL = builderS.create();
                // Same layout structure as the skill dialog; the boxes go into the LinearLayout
                // inside the ScrollView.
                final View layout= LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                // Same toggle and limit logic as the skill dialog, with amountL taken from "any".
                // getTag again selects remove(Object), so unticking removes the index value.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedLangs.contains(v.getTag())){
                            selectedLangs.add((int) v.getTag());
                        } else {
                            selectedLangs.remove(v.getTag());
                        }
                        // Reaching the count locks all unticked boxes and enables Ok. Dropping
                        // below it unlocks all boxes except languages already known and disables
                        // Ok.
                        if (selectedLangs.size() >= amountL){
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!selectedLangs.contains(t)){
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                } else {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!alreadyLangs.contains(t)) {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        }
                        // Ok is also enabled when every box is ticked, so the dialog can be
                        // confirmed when held and picked languages together fill the list.
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                };

                // One box per entry of choosableLangs, tagged with its index there.
                for (int u = 0; u < choosableLangs.size(); u++) {
                    CheckBox child = (CheckBox) LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    child.setText(choosableLangs.get(u));
                    child.setOnClickListener(listener);
                    child.setTag(u);
                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).addView(child);
                }

                alertL.setView(layout, 32, 32, 32, 32);

                // On show, Ok is disabled and race languages are pre-ticked and locked. These do
                // not count toward amountL and are not added on Ok.
                alertL.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            if (alreadyLangs.contains(t)){
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                                c.setChecked(true);
                            }
                        }
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                });

                // Backing out resets the whole background selection, as in the other steps.
                alertL.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Background back: backgroundList) {
                            back.setSelected(false);
                        }

                        backChar = new JSONObject();
                        buildPrefs.edit().putInt("background", 99).apply();
                        notifyDataSetChanged();
                    }
                });

                alertL.setCancelable(true);
                alertL.show();
            } else if (back.optJSONArray("languageProficiencies").optJSONObject(0).optJSONObject("choose") != null) {
                int amountL = back.optJSONArray("languageProficiencies").optJSONObject(0).optJSONObject("choose").optInt("count", 1);
                final ArrayList<Integer> selectedLangs = new ArrayList<>();
                final ArrayList<Integer> alreadyLangs = new ArrayList<>();

                final ArrayList<String> chooseFrom = new ArrayList<>();
                for (int j = 0; j < back.optJSONArray("languageProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").length(); j++) {
                    String lang = back.optJSONArray("languageProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").optString(j);
                    chooseFrom.add(lang.substring(0,1).toUpperCase() + lang.substring(1));
                }

                // In this branch both class and race languages count as already known, so both
                // objects need a "langs" object.
                for (int y = 0; y < chooseFrom.size(); y++) {
                    String lang = chooseFrom.get(y).toLowerCase();
                    // Languages are stored as true, unlike skills and tools.
                    if (classChar.optJSONObject("langs").optBoolean(lang, false) || raceChar.optJSONObject("langs").optBoolean(lang, false)){
                        alreadyLangs.add(y);
                    }
                }

                AlertDialog.Builder builderS = new AlertDialog.Builder(context);
                if (amountL == 1){
                    builderS.setTitle("Choose your language:");
                } else {
                    builderS.setTitle("Choose " + amountL + " languages:");
                }
                // Here the ticked indexes point into chooseFrom, not choosableLangs, because the
                // boxes below are built from chooseFrom.
                builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for (int x = 0; x < selectedLangs.size(); x++) {
                                String lang = chooseFrom.get(selectedLangs.get(x)).toLowerCase();
                                langs.put(lang, true);
                            }

                            backChar.put("langs", langs);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        toolsDialog(back);
                    }
                });

                final AlertDialog alertL = builderS.create();
                // Same nested layout as the other pick dialogs.
                final View layout= LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                // Same toggle logic as the "any" branch, capped at the "choose" count.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedLangs.contains(v.getTag())){
                            selectedLangs.add((int) v.getTag());
                        } else {
                            selectedLangs.remove(v.getTag());
                        }
                        if (selectedLangs.size() >= amountL){
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!selectedLangs.contains(t)){
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                } else {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!alreadyLangs.contains(t)) {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        }
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                };

                // Boxes are built from chooseFrom, so their tags line up with the Ok handler's
                // lookups.
                for (int u = 0; u < chooseFrom.size(); u++) {
                    CheckBox child = (CheckBox) LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    child.setText(chooseFrom.get(u));
                    child.setOnClickListener(listener);
                    child.setTag(u);
                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).addView(child);
                }

                alertL.setView(layout, 32, 32, 32, 32);

                // Pre-ticks and locks languages known from class or race, then runs the all-ticked
                // check once.
                alertL.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            if (alreadyLangs.contains(t)){
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                                c.setChecked(true);
                            }
                        }
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                });

                // Backing out resets the whole selection and saves 99.
                alertL.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Background back: backgroundList) {
                            back.setSelected(false);
                        }

                        backChar = new JSONObject();
                        buildPrefs.edit().putInt("background", 99).apply();
                        notifyDataSetChanged();
                    }
                });

                alertL.setCancelable(true);
                alertL.show();
            } else {
                // Only fixed languages, nothing to choose
                try {
                    backChar.put("langs", langs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With only fixed languages, the chain moves to tools without showing a dialog.
                toolsDialog(back);
            }
        } else {
            // Without languageProficiencies, an empty map is stored before moving on to tools.
            try {
                backChar.put("langs", langs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            toolsDialog(back);
        }
    }

    /**
     * Builds the "tools" map in backChar, mapping lowercase tool names to 1, as the last step of
     * the chain. Neither the Ok button nor the direct paths open another dialog, so storing this
     * map ends the chain.
     */
    private void toolsDialog(JSONObject back) {
        // Drops any earlier tools entry before the new map is built.
        backChar.remove("tools");

        final JSONObject tools = new JSONObject();
        // These display names are lowercased to match keys in the first object of
        // toolProficiencies, for example "thieves' tools".
        final ArrayList<String> choosableTools = new ArrayList<>();
        choosableTools.add("Artisan's tools");
        choosableTools.add("Cartographer's tools");
        choosableTools.add("Disguise kit");
        choosableTools.add("Forgery kit");
        choosableTools.add("Gaming set");
        choosableTools.add("Herbalism kit");
        choosableTools.add("Musical instrument");
        choosableTools.add("Navigator's tools");
        choosableTools.add("Poisoner's kit");
        choosableTools.add("Thieves' tools");
        choosableTools.add("Tinker's tools");
        choosableTools.add("Vehicles (land)");
        choosableTools.add("Vehicles (water)");

        // Same presence check as for skills and languages.
        if (!back.optString("toolProficiencies", "").equals("")){
            for (int i = 0; i < choosableTools.size(); i++) {
                String tool = choosableTools.get(i).toLowerCase();
                // A key set to true in the first object adds that tool with value 1.
                if (back.optJSONArray("toolProficiencies").optJSONObject(0).optBoolean(choosableTools.get(i).toLowerCase(), false)){
                    try {
                        tools.put(tool, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A "choose" object opens a checkbox dialog, and "count" defaults to 1 when absent.
            if (back.optJSONArray("toolProficiencies").optJSONObject(0).optJSONObject("choose") != null){
                int amountT = back.optJSONArray("toolProficiencies").optJSONObject(0).optJSONObject("choose").optInt("count", 1);
                final ArrayList<Integer> selectedTools = new ArrayList<>();
                final ArrayList<Integer> alreadyTools = new ArrayList<>();

                final ArrayList<String> chooseFrom = new ArrayList<>();
                for (int j = 0; j < back.optJSONArray("toolProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").length(); j++) {
                    String tool = back.optJSONArray("toolProficiencies").optJSONObject(0).optJSONObject("choose").optJSONArray("from").optString(j);
                    // Capitalises the first character for display; each "from" entry must be
                    // non-empty for substring(0,1).
                    chooseFrom.add(tool.substring(0,1).toUpperCase() + tool.substring(1));
                }

                for (int y = 0; y < chooseFrom.size(); y++) {
                    String tool = chooseFrom.get(y).toLowerCase();
                    // A class or race tool value of 1 or 2 counts as already held, which requires
                    // a "tools" object in both classChar and raceChar.
                    if (classChar.optJSONObject("tools").optInt(tool, 0) == 1 || classChar.optJSONObject("tools").optInt(tool, 0) == 2 || raceChar.optJSONObject("tools").optInt(tool, 0) == 1 || raceChar.optJSONObject("tools").optInt(tool, 0) == 2){
                        alreadyTools.add(y);
                    }
                }

                AlertDialog.Builder builderS = new AlertDialog.Builder(context);
                if (amountT == 1){
                    builderS.setTitle("Choose your tool:");
                } else {
                    builderS.setTitle("Choose " + amountT + " tools:");
                }
                // Stores fixed and picked tools. No further dialog is opened, so the selection
                // made by the row tap stays as it is.
                builderS.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for (int x = 0; x < selectedTools.size(); x++) {
                                String tool = chooseFrom.get(selectedTools.get(x)).toLowerCase();
                                tools.put(tool, 1);

                            }

                            backChar.put("tools", tools);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                final AlertDialog alertL = builderS.create();
                // Same nested layout as the other pick dialogs.
                final View layout= LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                // Same toggle logic as the other pick dialogs, and getTag again selects
                // remove(Object).
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedTools.contains(v.getTag())){
                            selectedTools.add((int) v.getTag());
                        } else {
                            selectedTools.remove(v.getTag());
                        }
                        // Example with count 1 and options 0 to 2, none held: ticking 1 locks 0
                        // and 2 and enables Ok. Unticking 1 unlocks all three and disables Ok.
                        if (selectedTools.size() >= amountT){
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!selectedTools.contains(t)){
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                } else {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                                if (!alreadyTools.contains(t)) {
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(true);
                                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(true);
                                }
                            }
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        }
                        // Ok is also enabled when every box is ticked, for lists that held tools
                        // fill up.
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                };

                // One box per chooseFrom entry, tagged with its index for the Ok handler.
                for (int u = 0; u < chooseFrom.size(); u++) {
                    CheckBox child = (CheckBox) LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    child.setText(chooseFrom.get(u));
                    child.setOnClickListener(listener);
                    child.setTag(u);
                    ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).addView(child);
                }

                alertL.setView(layout, 32, 32, 32, 32);

                // Pre-ticks and locks tools already held, disables Ok, then runs the all-ticked
                // check once.
                alertL.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(false);
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            if (alreadyTools.contains(t)){
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setEnabled(false);
                                ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t).setClickable(false);
                                CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                                c.setChecked(true);
                            }
                        }
                        for (int t = 0; t < ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount(); t++) {
                            CheckBox c = (CheckBox) ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildAt(t);
                            if (!c.isChecked()){
                                break;
                            }
                            if (t + 1 == ((LinearLayout)((ScrollView)((LinearLayout)layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                alertL.getButton(DialogInterface.BUTTON_POSITIVE).setClickable(true);
                            }
                        }
                    }
                });

                // Backing out here still discards skills, characteristics and languages chosen
                // earlier, because backChar is replaced.
                alertL.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Background back: backgroundList) {
                            back.setSelected(false);
                        }

                        backChar = new JSONObject();
                        buildPrefs.edit().putInt("background", 99).apply();
                        notifyDataSetChanged();
                    }
                });

                // Cancelable, so Back reaches the reset handler above.
                alertL.setCancelable(true);
                alertL.show();
            } else {
                // Only fixed tools, nothing to choose
                try {
                    backChar.put("tools", tools);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without toolProficiencies, an empty map is stored so the key still exists at the end
            // of the chain.
            try {
                backChar.put("tools", tools);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
