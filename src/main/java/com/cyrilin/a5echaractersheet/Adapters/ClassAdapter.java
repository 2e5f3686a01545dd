/*
 * Shows the list of character classes as selectable cards and, when one is tapped, builds the
 * class part of the character in the static BasicActivity.classChar JSON object. A tap marks the
 * row selected, saves its position in the "build" preferences, copies hit dice, saves, armor,
 * weapons, class table, features and subclasses from the matching entry of the source class array,
 * then starts a chain of dialogs: subclass (when the class offers a choice), skills, equipment or
 * the gold alternative, and finally tools. Each dialog's Ok opens the next, and cancelling any
 * dialog in the chain clears every selection, replaces classChar with an empty object and stores
 * -1 as the class. The preference fields are assigned in onCreateViewHolder, so a click handler
 * only works after at least one holder has been created, which every clickable row guarantees.
 */
package com.cyrilin.a5echaractersheet.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.BasicActivity;
import com.cyrilin.a5echaractersheet.Models.Class;
import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {
    /**
     * Helper that supplies the class JSON array for the current source; onClick indexes it with
     * the same position it uses for classList.
     */
    Fun fun=new Fun();
    /**
     * Rows of the adapter; their order must match the order of the source class array, because one
     * adapter position indexes both. Selection flags are changed in place on these objects.
     */
    private List<Class> classList;
    private Context context;
    /**
     * "build" holds the chosen "class" and "subclass" indices and "source" is handed to Fun; both
     * are first assigned when a view holder is created, not in the constructor.
     */
    private SharedPreferences buildPrefs,sourcePref;

    /**
     * Keeps the caller's list itself, so selection changes made here are visible to whoever owns
     * the list.
     */
    public ClassAdapter(Context context, List<Class> classList) {
        this.context=context;
        this.classList=classList;
    }


    /**
     * Also restores the saved selection: each time a holder is made, the stored class index is
     * read and that row is flagged selected before any binding happens.
     */
    @NonNull
    @Override

    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        buildPrefs =context.getSharedPreferences("build",Context.MODE_PRIVATE);
        sourcePref=context.getSharedPreferences("source",Context.MODE_PRIVATE);
        // -1 is the "nothing chosen" marker, returned when the key is missing and written back by
        // every cancel listener. Any other value is used directly as a list index, so it has to be
        // within classList.
        int savedInt= buildPrefs.getInt("class",-1);
        if (savedInt!=-1){
            classList.get(savedInt).setSelected(true);
        }
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.classes,parent,false));
    }

    @Override

    public void onBindViewHolder(@NonNull final ViewHolder holder,final int position) {
        // Binding reads the selection flag fresh each time, so calling notifyDataSetChanged after
        // changing flags is enough to redraw the outlines.
        holder.title.setText(classList.get(position).getName());
        holder.desc.setText(classList.get(position).getDescription());
        // Details are wrapped in a SpannableString so any styling spans carried by the string are
        // kept when shown.
        holder.details.setText(new SpannableString(classList.get(position).getDetails()));
        String url=classList.get(position).getURL();
        // With no image URL the image is hidden and the guideline moves to 100% so the text spans
        // the full card; with a URL the guideline sits at 50% and Picasso fills the right half
        // asynchronously.
        if (url.equals("")){
            holder.imageView.setVisibility(View.GONE);
            holder.guideline.setGuidelinePercent(1.0f);
        }else{
            holder.imageView.setVisibility(View.VISIBLE);
            holder.guideline.setGuidelinePercent(0.5f);
            Picasso.get()
                    .load(url)
                    .noPlaceholder()
                    .into(holder.imageView);
        }
        // Both branches set a background, which matters for recycled holders: without the else, a
        // row reused from a selected card would keep the outline.
        if (classList.get(position).isSelected()){
            holder.layout.setBackground(context.getResources().getDrawable(R.drawable.outline_selected));
        }else{
            holder.layout.setBackgroundColor(context.getResources().getColor(R.color.inv));
        }
    }

    @Override
    public int getItemCount() {
        // One card per class; the count follows the list directly.
        return classList.size();
    }

    /**
     * Caches the card's views and acts as the click listener for the whole card, so tapping
     * anywhere on it starts the class selection flow.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imageView;
        private TextView title,desc,details;
        private ConstraintLayout layout;
        private Guideline guideline;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView=itemView.findViewById(R.id.imageView);
            title=itemView.findViewById(R.id.classNameID);
            desc=itemView.findViewById(R.id.classDesc);
            details=itemView.findViewById(R.id.classDetails);
            layout=itemView.findViewById(R.id.classLayout);
            // The guideline whose percentage onBindViewHolder switches between 0.5 and 1.0
            // depending on whether an image is present.
            guideline=itemView.findViewById(R.id.guideline6);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            for (Class c:classList){
                c.setSelected(false);
            }
            classList.get(getAdapterPosition()).setSelected(true);
            // The class data starts from a fresh object on every tap, so nothing from a previously
            // chosen class carries over.
            BasicActivity.classChar=new JSONObject();
            // The position is saved before it is read back on the next lines;
            // SharedPreferences.apply updates the in-memory values at once, so getInt returns the
            // position just stored.
            buildPrefs.edit().putInt("class",getAdapterPosition()).apply();
            try {
                // The JSON entry at the same position as the tapped card; if it or any put fails,
                // the catch only logs and classChar stays partly filled.
                JSONObject classJSON=fun.classesFromSource(context,sourcePref).getJSONObject(getAdapterPosition());
                BasicActivity.classChar.put("class", buildPrefs.getInt("class",0));
                BasicActivity.classChar.put("className", classList.get(buildPrefs.getInt("class",0)).getName());
                // Hit dice are stored as text; a class without "hd" gets an empty string.
                BasicActivity.classChar.put("hd",classJSON.optString("hd"));
                // A "choice" value of 1 means the class requires a subclass pick first; any other
                // value records -1 for the subclass in both the preferences and classChar and goes
                // straight to skills. Dialogs return from show() immediately, so the steps below
                // run before the user answers.
                if (classJSON.optInt("choice")==1){
                    subClassDialog(classJSON);
                }else{
                    buildPrefs.edit().putInt("subclass",-1).apply();
                    BasicActivity.classChar.put("subclass",-1);
                    skillsDialog(classJSON);
                }
                // optString turns a stored JSON object into its text, so a non-empty result means
                // an earlier "save" entry exists and is dropped before writing the new one.
                if (!BasicActivity.classChar.optString("save","").equals("")){
                    BasicActivity.classChar.remove("save");
                }
                // org.json removes the key when the value put is null, so a class without
                // "proficiency" ends up with no "save" entry at all.
                BasicActivity.classChar.put("save",classJSON.optJSONObject("proficiency"));
                BasicActivity.classChar.remove("armor");
                // Armor names are copied string by string into a new array; a class without an
                // "armor" array gets an empty array, never a missing key.
                JSONArray array= new JSONArray();
                List<String> names =new ArrayList<>();
                // optString of a JSON array returns its text, e.g. "[\"Light\"]", so only a
                // missing key yields the empty default.
                if (!classJSON.optString("armor","").equals("")){
                    for (int i = 0; i<classJSON.optJSONArray("armor").length(); i++){
                        names.add(classJSON.optJSONArray("armor").optString(i));}
                }
                for (String s:names){
                    array.put(s);
                }
                names.clear();
                BasicActivity.classChar.put("armor",array);
                BasicActivity.classChar.remove("weapons");
                // Same copy as for armor, now for weapon proficiencies, again giving an empty
                // array when the class lists none.
                array= new JSONArray();
                names =new ArrayList<>();
                if (!classJSON.optString("weapons","").equals("")){
                    for (int i = 0; i<classJSON.optJSONArray("weapons").length(); i++){
                        names.add(classJSON.optJSONArray("weapons").optString(i));}
                }
                for (String s:names){
                    array.put(s);
                }
                names.clear();
                BasicActivity.classChar.put("weapons",array);
                if (!BasicActivity.classChar.optString("classTable","").equals("")){
                    BasicActivity.classChar.remove("classTable");
                }
                // The class's "classTableGroups" array is stored under the shorter key
                // "classTable"; a missing array removes the key.
                BasicActivity.classChar.put("classTable",classJSON.optJSONArray("classTableGroups"));
                if (!BasicActivity.classChar.optString("classFeatures","").equals("")){
                    BasicActivity.classChar.remove("classFeatures");
                }
                BasicActivity.classChar.put("classFeatures",classJSON.optJSONArray("classFeatures"));
                // Subclass list and class-specific data are copied as they are, so later screens
                // can read them without going back to the source array.
                BasicActivity.classChar.put("subclasses",classJSON.optJSONArray("subclasses"));
                BasicActivity.classChar.put("specific",classJSON.optJSONObject("specific"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Redraws every card so the outline moves to the tapped row.
            notifyDataSetChanged();
        }
    }
    /**
     * Shows one checkbox row per subclass with an info button beside it; Ok records the chosen
     * index in preferences and classChar, then opens the skills dialog. It expects classJSON to
     * hold a "subclasses" array of objects with "name" and "desc".
     */
    private void subClassDialog(JSONObject classJSON){
        int amountS=classJSON.optJSONArray("subclasses").length();
        // Names and descriptions are kept in arrays indexed like the subclass array, so a checkbox
        // tag can look up both.
        String[] choosableSubs=new String[amountS];
        for (int i=0;i<amountS;i++){
            choosableSubs[i]=classJSON.optJSONArray("subclasses").optJSONObject(i).optString("name");
        }
        String[] infoSubs=new String[amountS];
        for (int i=0;i<amountS;i++){
            infoSubs[i]=classJSON.optJSONArray("subclasses").optJSONObject(i).optString("desc");
        }

        // Holds the tags of checked boxes; the checkbox listener keeps it at zero or one entry by
        // locking the other boxes once one is chosen.
        ArrayList<Integer> selectedSub=new ArrayList<>();
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Choose your "+classJSON.optString("subclassTitle")+":");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each pass writes the first entry; because the listener allows only one
                // selection, this amounts to a single write of the picked index and its name.
                for (int i=0;i<selectedSub.size();i++){
                    buildPrefs.edit().putInt("subclass",selectedSub.get(0)).apply();
                    try {
                        BasicActivity.classChar.put("subclass",selectedSub.get(0));
                        BasicActivity.classChar.put("subclassName",choosableSubs[selectedSub.get(0)]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The next step starts only from Ok, so a cancelled subclass dialog never reaches
                // skills.
                skillsDialog(classJSON);
            }
        });
        // The dialog is created before the layout is filled so the listeners below can reach its
        // buttons; those buttons exist only once it is shown, which is why the Ok state is first
        // set in onShow.
        final AlertDialog alertDialog=builder.create();
        //Parent view:
        final View layout=LayoutInflater.from(context).inflate(R.layout.dialog_langs,null);
        //View.OnClick for the checkboxes
        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTag returns an Object, so remove here calls remove(Object) and deletes the
                // tag by value rather than treating it as a list position.
                if (!selectedSub.contains(v.getTag())){
                    selectedSub.add((Integer) v.getTag());
                }else{
                    selectedSub.remove(v.getTag());
                }
                // Rows sit at layout → ScrollView (child 0) → LinearLayout (child 0) → row i, with
                // the checkbox as child 0 of each row; with one box ticked, every other box is
                // disabled, e.g. ticking row 2 of 4 locks rows 0, 1 and 3.
                if (selectedSub.size()>=1){
                    for (int i=0;i<choosableSubs.length;i++){
                        if (selectedSub.contains(i)){
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView)((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                            ((ConstraintLayout) ((LinearLayout)((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                        }else {
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(false);
                            ((ConstraintLayout) ((LinearLayout) ((ScrollView)((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(false);
                        }
                    }
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                }else{
                    for (int i=0;i<choosableSubs.length;i++){
                        ((ConstraintLayout) ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setEnabled(true);
                        ((ConstraintLayout) ((LinearLayout)((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).getChildAt(0).setClickable(true);
                    }
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                }
            }
        };
        // The info button shows the subclass's name and description in a separate dialog that can
        // only be closed with its button; it does not change the selection.
        View.OnClickListener listenerInfo=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setTitle(choosableSubs[(int)v.getTag()]);
                builder.setMessage(infoSubs[(int)v.getTag()]);
                builder.setPositiveButton("Close",null);
                builder.setCancelable(false);
                builder.create().show();
            }
        };
        //Fill the layout with checkboxes & info buttons
        for (int i=0;i<amountS;i++){
            // Each row's checkbox and info button both carry the row index as tag, which ties them
            // to the name and description arrays.
            View subView=LayoutInflater.from(context).inflate(R.layout.subclass_row,null);
            ConstraintLayout constraintLayout=(ConstraintLayout)subView;
            CheckBox cb=(CheckBox)constraintLayout.getChildAt(0);
            cb.setText(choosableSubs[i]);
            cb.setOnClickListener(listener);
            cb.setTag(i);
            constraintLayout.getChildAt(1).setTag(i);
            constraintLayout.getChildAt(1).setOnClickListener(listenerInfo);
            ((LinearLayout)((ScrollView)((LinearLayout) layout).getChildAt(0)).getChildAt(0)).addView(subView);
        }

        // Adds 32 pixels of spacing on each side around the custom view.
        alertDialog.setView(layout,32,32,32,32);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Ok starts disabled because no subclass is ticked when the dialog opens.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            }
        });
        // Backing out of the dialog undoes the whole class choice: flags cleared, classChar
        // emptied, stored class set to -1 and the list redrawn.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (Class c:classList){
                    c.setSelected(false);
                }
                BasicActivity.classChar=new JSONObject();
                buildPrefs.edit().putInt("class",-1).apply();
                notifyDataSetChanged();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    /**
     * Grants class skill proficiencies: with no "skills" entry or a "choose" of 0 an empty skills
     * object is stored and equipment follows at once; otherwise a checkbox dialog asks for
     * "choose" skills from the "from" list and Ok stores them, then opens equipment.
     */
    private void skillsDialog(JSONObject classJSON){
        ArrayList<String> allSkills=new ArrayList<>();
        allSkills.add("Athletics");
        allSkills.add("Acrobatics");
        allSkills.add("Sleight of hand");
        allSkills.add("Stealth");
        allSkills.add("Arcana");
        allSkills.add("History");
        allSkills.add("Investigation");
        allSkills.add("Nature");
        allSkills.add("Religion");
        allSkills.add("Animal handling");
        allSkills.add("Insight");
        allSkills.add("Medicine");
        allSkills.add("Perception");
        allSkills.add("Survival");
        allSkills.add("Deception");
        allSkills.add("Intimidation");
        allSkills.add("Performance");
        allSkills.add("Persuasion");
        // Any skills stored by an earlier run of this step are removed before the new set is
        // written.
        BasicActivity.classChar.remove("skills");
        JSONObject skillsJSON=new JSONObject();
        // Missing "skills" yields the empty default here; a present object is rendered as its JSON
        // text and passes.
        if (!classJSON.optString("skills","").equals("")){
            // optInt returns 0 for a missing or non-numeric "choose", so those cases also take the
            // no-dialog path.
            if (classJSON.optJSONObject("skills").optInt("choose")==0){
                try {
                    BasicActivity.classChar.put("skills", skillsJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                equipsDialog(classJSON);
            }else{
                final int amountL=classJSON.optJSONObject("skills").optInt("choose",1);
                ArrayList<Integer> selectedSkills=new ArrayList<>();
                // Indices of offered skills that the background or race already grants; these are
                // pre-ticked and locked so they cannot be picked twice.
                ArrayList<Integer> alreadySkills=new ArrayList<>();
                ArrayList<String> choosableSkills=new ArrayList<>();
                for (int i=0;i<classJSON.optJSONObject("skills").optJSONArray("from").length();i++){
                    choosableSkills.add(classJSON.optJSONObject("skills").optJSONArray("from").optString(i));
                }
                for (int i=0;i<choosableSkills.size();i++){
                    // Lookup keys are the lowercased display names, e.g. "Sleight of hand" becomes
                    // "sleight of hand". Both backChar and raceChar must already hold a "skills"
                    // object for the checks below.
                    String skillString=choosableSkills.get(i).toLowerCase();
                    if (BasicActivity.backChar.optJSONObject("skills").optInt(skillString,0)==1||
                            BasicActivity.backChar.optJSONObject("skills").optInt(skillString,0)==2||
                            BasicActivity.raceChar.optJSONObject("skills").optInt(skillString,0)==1||
                            BasicActivity.raceChar.optJSONObject("skills").optInt(skillString,0)==2){
                        alreadySkills.add(i);
                    }
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                // Title wording follows the count, e.g. a count of 2 gives "Choose 2 skills:".
                if (amountL==1){
                    builder.setTitle("Choose your skill:");
                }else{
                    builder.setTitle("Choose "+amountL+" skills:");
                }
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only skills the user ticked are written, each with value 1;
                            // pre-ticked skills from background or race were set by setChecked,
                            // which fires no click listener, so they are not in selectedSkills and
                            // are not repeated here.
                            for (int i=0;i<selectedSkills.size();i++){
                                String skillString=choosableSkills.get(selectedSkills.get(i)).toLowerCase();
                                skillsJSON.put(skillString,1);
                            }
                            BasicActivity.classChar.put("skills",skillsJSON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        equipsDialog(classJSON);
                    }
                });
                final AlertDialog alertDialog=builder.create();
                //Parent view:
                final View layout=LayoutInflater.from(context).inflate(R.layout.dialog_langs,null);
                //View.OnClick for the checkboxes
                View.OnClickListener listener=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is an Integer: adding uses the unboxed int, which autoboxes
                        // back, and removing passes the Object so the value is removed rather than
                        // a position.
                        if (!selectedSkills.contains(v.getTag())){
                            selectedSkills.add((int)v.getTag());
                        }else{
                            selectedSkills.remove(v.getTag());
                        }
                        // Once the required count is reached, every unticked box is locked and Ok
                        // is enabled, e.g. with a count of 2 and picks 0 and 3 out of five, boxes
                        // 1, 2 and 4 go grey.
                        if (selectedSkills.size()>=amountL){
                            for (int i=0;i<((LinearLayout) ((ScrollView)((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount();i++){
                                if (selectedSkills.contains(i)){
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }else {
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                }
                            }
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        }else{
                            // Below the count, boxes are unlocked again except those already
                            // granted, which must stay locked, and Ok is switched off.
                            for (int i=0;i<((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount();i++){
                                if (!alreadySkills.contains(i)){
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }
                            }
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }
                        //Enable Ok when every box is checked
                        for (int i=0;i<((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount();i++){
                            // The scan stops at the first unticked box, so Ok is turned on only
                            // when every box is ticked; this lets Ok proceed with fewer picks than
                            // the count when granted skills leave nothing else, e.g. three
                            // options, two granted, count 2, and one pick ticks the last box.
                            if (((CheckBox)((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()){
                                if (i+1==((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }else{
                                break;}
                        }
                    }
                };

                //Fill the layout with checkboxes
                for (int i=0;i<choosableSkills.size();i++){
                    // The inflated lang_box root is itself a CheckBox, so it is added directly and
                    // its position in the list equals its tag.
                    View subView=LayoutInflater.from(context).inflate(R.layout.lang_box,null);
                    CheckBox cb=(CheckBox)subView;
                    cb.setText(choosableSkills.get(i));
                    cb.setOnClickListener(listener);
                    cb.setTag(i);
                    ((LinearLayout)((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).addView(cb);
                }

                alertDialog.setView(layout,32,32,32,32);
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Ok starts disabled, then granted skills are ticked and locked before the
                        // all-ticked test runs.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        for (int i=0;i<((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount();i++){
                            if (alreadySkills.contains(i)){
                                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                ((CheckBox)((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).setChecked(true);
                            }
                        }
                        // If every offered skill is already granted, all boxes are ticked on
                        // opening and Ok is enabled immediately, storing an empty skills object
                        // when pressed.
                        for (int i=0;i<((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount();i++){
                            if (((CheckBox)((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()){
                                if (i+1==((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount()){
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            }else{
                                break;}
                        }
                    }
                });
                // Cancelling at the skills stage discards the whole class choice, including
                // anything the subclass step stored.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Class c:classList){
                            c.setSelected(false);
                        }
                        BasicActivity.classChar=new JSONObject();
                        buildPrefs.edit().putInt("class",-1).apply();
                        notifyDataSetChanged();
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.show();}
        }else{
            try {
                BasicActivity.classChar.put("skills",skillsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            equipsDialog(classJSON);
        }
    }
    /**
     * Lists the class's default starting equipment: plain strings become fixed bullet lines, and
     * objects become radio groups where one option must be picked. Ok stores the fixed items plus
     * the picked options as "items" and moves to tools, while the neutral button switches to
     * rolling gold instead. classJSON must hold "startingEquipment" with a "default" array.
     */
    private void equipsDialog(JSONObject classJSON){
        int amountL=classJSON.optJSONObject("startingEquipment").optJSONArray("default").length();
        // A one-element array so the anonymous listeners can read a count that the fill loop below
        // keeps raising; it ends up as the number of choice groups.
        int[] amountChosen=new int[1];
        // Distinct group tags that have had an option picked; Ok is enabled when their number
        // equals the number of groups.
        ArrayList<Integer> tags=new ArrayList<>();
        // Starts with the fixed item texts gathered while filling the layout; Ok appends the
        // picked radio texts to it.
        ArrayList<String> linesL=new ArrayList<>();
        // Holds up to four choice groups. Each group's tag is its place among the choice groups,
        // and only tags 0–3 are recorded by the switch below.
        String[] radioSelected={"","","",""};
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Equipment:");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing items drops any gold stored by an earlier visit to the gold dialog, so
                // the character has either items or gold.
                BasicActivity.classChar.remove("gold");
                // Empty slots are groups that were never answered or do not exist; only non-empty
                // texts are added, in group order after the fixed items.
                for (String s:radioSelected){
                    if (!s.equals("")){
                        linesL.add(s);
                    }
                }
                BasicActivity.classChar.remove("items");
                JSONArray items=new JSONArray();
                for (int i = 0; i<linesL.size();i++){
                    items.put(linesL.get(i));
                }
                try {
                    BasicActivity.classChar.put("items",items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toolsDialog(classJSON);
            }
        });
        // The builder's buttons dismiss the dialog, so choosing gold closes the equipment list
        // without touching "items"; the gold dialog's Ok removes them.
        builder.setNeutralButton("Gold Alternative", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goldDialog(classJSON);
            }
        });
        final AlertDialog alertDialog=builder.create();
        //Parent view:
        final View layout=LayoutInflater.from(context).inflate(R.layout.dialog_langs,null);
        //Listener for the radio groups
        RadioGroup.OnCheckedChangeListener listener=new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A group's tag is recorded only the first time any of its options is picked, so
                // switching options within a group does not count twice.
                if (!tags.contains((int)group.getTag())){
                    tags.add((int)group.getTag());
                }
                // Example: with two choice groups, Ok turns on when the second group gets its
                // first pick; a radio cannot be cleared by the user, so it never needs to be
                // turned off again.
                if (tags.size()==amountChosen[0]){
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                }
                // Each change overwrites that group's slot with the text of the currently checked
                // button, so only the latest pick per group is kept.
                switch ((int)group.getTag()){
                    case 0:
                        radioSelected[0]=((RadioButton)group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
                        break;
                    case 1:
                        radioSelected[1]=((RadioButton)group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
                        break;
                    case 2:
                        radioSelected[2]=((RadioButton)group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
                        break;
                    case 3:
                        radioSelected[3]=((RadioButton)group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
                        break;
                }
            }
        };

        //Fill the layout
        for (int i=0;i<amountL;i++){
            // optString renders a JSON object entry as text beginning with "{", which is how
            // choice groups are told apart from plain item strings.
            if (!classJSON.optJSONObject("startingEquipment").optJSONArray("default").optString(i).startsWith("{")){
                TextView tv=new TextView(context);
                // The bullet is added for display only; the list kept for storage gets the plain
                // text.
                tv.setText("\u2022"+" "+ classJSON.optJSONObject("startingEquipment").optJSONArray("default").optString(i));
                tv.setTextSize(18);
                tv.setTextColor(Color.BLACK);
                tv.setPadding(12,12,12,12);
                linesL.add(classJSON.optJSONObject("startingEquipment").optJSONArray("default").optString(i));
                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).addView(tv);
            }else{
                // Counting first and then tagging with count − 1 gives the groups tags 0, 1, 2… in
                // the order they appear, matching the slots of radioSelected.
                amountChosen[0]++;
                // "choose" here is how many options the group offers; that many of the hidden
                // radio buttons in the equip_row layout are made visible and labelled from
                // "items", so it cannot exceed the buttons the layout holds.
                int amountI=classJSON.optJSONObject("startingEquipment").optJSONArray("default").optJSONObject(i).optInt("choose");
                View equipView=LayoutInflater.from(context).inflate(R.layout.equip_row,null);
                ConstraintLayout equipLayout=(ConstraintLayout)equipView;
                RadioGroup radioGroup=(RadioGroup)equipLayout.getChildAt(1);
                radioGroup.setTag(amountChosen[0] - 1);
                radioGroup.setOnCheckedChangeListener(listener);
                for (int j=0;j<amountI;j++){
                    radioGroup.getChildAt(j).setVisibility(View.VISIBLE);
                    ((RadioButton)radioGroup.getChildAt(j)).setText(classJSON.optJSONObject("startingEquipment").optJSONArray("default").optJSONObject(i).optJSONArray("items").optString(j));
                }
                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).addView(equipView);
            }
        }

        alertDialog.setView(layout,32,32,32,32);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Ok waits for the choice groups; with none, the fixed items can be taken at once.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(amountChosen[0] == 0);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(amountChosen[0] == 0);
            }
        });
        // Cancelling discards the whole class choice, like the earlier steps.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (Class c:classList){
                    c.setSelected(false);
                }
                BasicActivity.classChar=new JSONObject();
                buildPrefs.edit().putInt("class",-1).apply();
                notifyDataSetChanged();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    /**
     * Offers the gold alternative: the dialog shows the dice formula, Roll rolls the dice and
     * shows the total and each die, and Ok, enabled only after a roll, drops the items and moves
     * on to tools. "goldAlternative" must be a whole-number string, since it is parsed with
     * Integer.parseInt on each roll.
     */
    private void goldDialog(JSONObject classJSON){
        //Parent view:
        final View layout=LayoutInflater.from(context).inflate(R.layout.gold_roll_dialog,null);
        //Add the formula
        String formula=classJSON.optJSONObject("startingEquipment").optString("goldAlternative")+"d4 x 1";
        if (!classJSON.optString("name").equals("Monk")){
            formula=formula+"0";
        }
        ((TextView)((ConstraintLayout)layout).getChildAt(0)).setText(formula);
        //Build the dialog
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Gold:");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rolled total was already stored on Roll, so Ok only removes the item list
                // before moving on.
                BasicActivity.classChar.remove("items");
                toolsDialog(classJSON);
            }
        });
        // A null listener here only creates the Roll button; its real listener is attached in
        // onShow through getButton, which keeps the dialog open so the user can roll again.
        builder.setNegativeButton("Roll",null);
        //The dialog
        final AlertDialog alertDialog=builder.create();
        alertDialog.setView(layout,32,32,32,32);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each die is random.nextInt(4) + 1, a value from 1 to 4; rolls are kept
                        // so the breakdown below can show each one.
                        Random random=new Random();
                        int total=0;
                        ArrayList<Integer> rolls=new ArrayList<>();
                        for (int i=0;i<Integer.parseInt(classJSON.optJSONObject("startingEquipment").optString("goldAlternative"));i++){
                            int roll=random.nextInt(4)+1;
                            total=total+roll;
                            rolls.add(roll);
                        }
                        // Example: five dice of 3, 4, 1, 2, 2 sum to 12, giving 120 gold for a
                        // non-Monk class and 12 for a Monk.
                        if (!classJSON.optString("name").equals("Monk")){
                            total=total*10;
                        }
                        ((TextView)layout.findViewById(R.id.goldID)).setText(String.valueOf(total));
                        try {
                            // Every roll overwrites the stored gold, so the last roll before Ok is
                            // the one kept.
                            BasicActivity.classChar.put("gold",total);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Builds a breakdown such as "(3 + 4 + 1 + 2 + 2) x 10", colouring each 4
                        // green, each 1 red and the rest black via spans over just that number's
                        // characters.
                        SpannableStringBuilder details=new SpannableStringBuilder();
                        details.append("(");
                        for (int i=0;i<Integer.parseInt(classJSON.optJSONObject("startingEquipment").optString("goldAlternative"));i++){
                            if (i!=0){
                                details.append(" + ");
                            }
                            int start=details.length();
                            details.append(rolls.get(i).toString());
                            if (rolls.get(i)==4){
                                details.setSpan(new ForegroundColorSpan(Color.GREEN),start,details.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else if(rolls.get(i)==1){
                                details.setSpan(new ForegroundColorSpan(Color.RED),start,details.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else{
                                details.setSpan(new ForegroundColorSpan(Color.BLACK),start,details.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        details.append(") x 1");
                        if (!classJSON.optString("name").equals("Monk")){
                            details.append("0");
                        }
                        ((TextView)layout.findViewById(R.id.detailsID2)).setText(details);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                    }
                });
                // Ok starts disabled so the dialog cannot be confirmed without gold having been
                // rolled.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            }
        });
        // Cancelling the gold dialog also discards the whole class choice.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (Class c:classList){
                    c.setSelected(false);
                }
                BasicActivity.classChar=new JSONObject();
                buildPrefs.edit().putInt("class",-1).apply();
                notifyDataSetChanged();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
    /**
     * Grants class tool proficiencies as the last step of the chain: a "tools" array grants every
     * listed tool, a "tools" object opens a checkbox dialog for "choose" tools from "from", and a
     * missing entry stores an empty object. Unlike the earlier steps, Ok here opens no further
     * dialog.
     */
    private void toolsDialog(JSONObject classJSON){
        // Old tools are removed first; a "tools" value that is neither missing, an array nor an
        // object leaves the key absent.
        BasicActivity.classChar.remove("tools");
        JSONObject toolsJSON=new JSONObject();
        ArrayList<String> allTools=new ArrayList<>();
        allTools.add("Artisan's tools");
        allTools.add("Cartographer's tools");
        allTools.add("Disguise kit");
        allTools.add("Forgery kit");
        allTools.add("Gaming set");
        allTools.add("Herbalism kit");
        allTools.add("Musical instrument");
        allTools.add("Navigator's tools");
        allTools.add("Poisoner's kit");
        allTools.add("Thieves' tools");
        allTools.add("Tinker's tools");
        allTools.add("Vehicles (land)");
        allTools.add("Vehicles (water)");
        if (!classJSON.optString("tools","").equals("")){
            // optString gives the JSON text of the value, so its first character tells an array
            // ("[") from an object ("{").
            if (classJSON.optString("tools").startsWith("[")){
                for (int i=0;i<classJSON.optJSONArray("tools").length();i++){
                    try {
                        // Every listed tool is granted with value 1 under its lowercased name,
                        // without asking the user.
                        toolsJSON.put(classJSON.optJSONArray("tools").optString(i).toLowerCase(),1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    BasicActivity.classChar.put("tools",toolsJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(classJSON.optString("tools").startsWith("{")) {
                // Unlike the skills step, a missing "choose" falls back to 1 here.
                final int amountT = classJSON.optJSONObject("tools").optInt("choose",1);
                ArrayList<Integer> selectedTools = new ArrayList<>();
                ArrayList<Integer> alreadyTools = new ArrayList<>();
                ArrayList<String> choosableTools = new ArrayList<>();
                for (int i = 0; i < classJSON.optJSONObject("tools").optJSONArray("from").length(); i++) {
                    String fJSON=(classJSON.optJSONObject("tools").optJSONArray("from").optString(i));
                    // The first letter is capitalised for display, e.g. "thieves' tools" shows as
                    // "Thieves' tools"; each entry must be non-empty for substring to work.
                    choosableTools.add(fJSON.substring(0,1).toUpperCase()+fJSON.substring(1));
                }
                for (int i = 0; i < choosableTools.size(); i++) {
                    String toolString = choosableTools.get(i).toLowerCase();
                    // Background and race objects get an empty "tools" object when they have none,
                    // so the lookups below always have an object to read; this writes into those
                    // shared objects.
                    if (BasicActivity.backChar.optJSONObject("tools")==null){
                        try {
                            BasicActivity.backChar.put("tools",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (BasicActivity.raceChar.optJSONObject("tools")==null){
                        try {
                            BasicActivity.raceChar.put("tools",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Tools already granted at value 1 or 2 by background or race are marked so
                    // the dialog can pre-tick and lock them, as in the skills step.
                    if (BasicActivity.backChar.optJSONObject("tools").optInt(toolString, 0) == 1 ||
                            BasicActivity.backChar.optJSONObject("tools").optInt(toolString, 0) == 2 ||
                            BasicActivity.raceChar.optJSONObject("tools").optInt(toolString, 0) == 1 ||
                            BasicActivity.raceChar.optJSONObject("tools").optInt(toolString, 0) == 2) {
                        alreadyTools.add(i);
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (amountT == 1) {
                    builder.setTitle("Choose your tool:");
                } else {
                    builder.setTitle("Choose " + amountT + " tools:");
                }
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only tools the user ticked are written, each as its lowercased name
                            // with value 1; pre-ticked ones are left out because setChecked fires
                            // no click listener.
                            for (int i = 0; i < selectedTools.size(); i++) {
                                String toolString=choosableTools.get(selectedTools.get(i)).toLowerCase();
                                toolsJSON.put(toolString,1);
                            }
                            BasicActivity.classChar.put("tools",toolsJSON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final AlertDialog alertDialog = builder.create();
                //Parent view:
                final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_langs, null);
                //View.OnClick for the checkboxes
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle as for skills: the Integer tag is added by value and removed
                        // as an Object, not by position.
                        if (!selectedTools.contains(v.getTag())) {
                            selectedTools.add((int) v.getTag());
                        } else {
                            selectedTools.remove(v.getTag());
                        }
                        // Reaching the count locks every unticked box and enables Ok; e.g. with a
                        // count of 1, ticking one tool greys out all the others.
                        if (selectedTools.size() >= amountT) {
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (selectedTools.contains(i)) {
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                } else {
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                }
                            }
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                        } else {
                            // Below the count, boxes are unlocked again except granted ones, and
                            // Ok is disabled.
                            for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                                if (!alreadyTools.contains(i)) {
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(true);
                                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(true);
                                }
                            }
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        }
                        //Enable Ok when every box is checked
                        for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                            // Stops at the first unticked box, so Ok is enabled only when all
                            // boxes are ticked, which lets the user finish early when granted
                            // tools leave nothing else to pick.
                            if (((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()) {
                                if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                };

                //Fill the layout with checkboxes
                for (int i = 0; i < choosableTools.size(); i++) {
                    // Each inflated lang_box is a CheckBox whose position in the list equals its
                    // tag.
                    View subView = LayoutInflater.from(context).inflate(R.layout.lang_box, null);
                    CheckBox cb = (CheckBox) subView;
                    cb.setText(choosableTools.get(i));
                    cb.setOnClickListener(listener);
                    cb.setTag(i);
                    ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).addView(cb);
                }

                alertDialog.setView(layout, 32, 32, 32, 32);
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Ok starts disabled; granted tools are then ticked and locked, and if
                        // that ticks every box Ok is enabled at once.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                        for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                            if (alreadyTools.contains(i)) {
                                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setEnabled(false);
                                ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i).setClickable(false);
                                ((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).setChecked(true);
                            }
                        }
                        for (int i = 0; i < ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount(); i++) {
                            if (((CheckBox) ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildAt(i)).isChecked()) {
                                if (i + 1 == ((LinearLayout) ((ScrollView) ((LinearLayout) layout).getChildAt(0)).getChildAt(0)).getChildCount()) {
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                });
                // Cancelling at the tools stage discards the whole class choice, including
                // everything earlier dialogs stored.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (Class c : classList) {
                            c.setSelected(false);
                        }
                        BasicActivity.classChar = new JSONObject();
                        buildPrefs.edit().putInt("class", -1).apply();
                        notifyDataSetChanged();
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        }else{
            // No "tools" entry: an empty object is stored so the key is always present after this
            // path.
            try {
                BasicActivity.classChar.put("tools",toolsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
