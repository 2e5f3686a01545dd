/*
 * Shows and edits the basic part of a character sheet: hit points, armor class, initiative,
 * proficiency, hit dice, speeds, vision, experience, inspiration, per-class resource counters and
 * a list of attacks. All data lives in one JSONObject, `character`, which is the same object as
 * SheetActivity.character, so every edit made here is visible to the activity and to any other
 * code holding that object. onCreateView binds the views, renders them once through updateUI and
 * registers the click and long-click handlers. Those handlers open dialogs whose buttons write
 * into `character`; a dismiss listener or the button itself then calls updateUI, which recomputes
 * derived values, writes some of them back into the JSON and rebuilds the screen. updateUI needs
 * the views bound and `character` set, so it can only run after onCreateView.
 */
package com.cyrilin.a5echaractersheet.SheetFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the click and long-click listener for its own stat views; onClick and
 * onLongClick tell the sources apart by view id.
 */
public class BasicSheetFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared character record. It is assigned in onCreate only when the fragment has arguments,
     * and it is never copied, so writes go straight into the activity's object.
     */
    private JSONObject character;
    /**
     * Display views found in onCreateView. updateUI rewrites their text on every call, so any text
     * set elsewhere lasts only until the next refresh.
     */
    private TextView hitPoints,maxHp,ac,ini,prof,hitDie, walk, climb,swim,fly, vision,experience,inspiration;
    /**
     * Container for the attack rows. updateUI clears it and refills it from the "attacks" array,
     * with the add-attack view appended last.
     */
    private LinearLayout actionsLayout;
    private TextView addAttack;
    private TableLayout specificTable;
    /**
     * Class-feature boxes gathered by the current updateUI pass, in class order. They are then
     * placed three per table row; a box that is never added to this list never appears on screen.
     */
    private ArrayList<TextView> specificsList;
    /**
     * Set once the level-up reminder has been shown. It is never reset, so the reminder appears at
     * most once for each fragment instance, even if XP drops and rises again.
     */
    private boolean reminded = false;
    /**
     * The death-save dialog shown most recently. updateUI checks it before showing another one.
     */
    private AlertDialog deathSaves;
    /**
     * These are the hit-die counts per die size. updateUI recomputes them from class_copied and
     * multiclasses, and the hit-dice roll in onClick reads them.
     */
    int d12 = 0, d10 = 0, d8 = 0, d6 = 0;
    /**
     * Helper whose signaler method formats the modifiers shown for initiative, proficiency, attack
     * bonuses and the Constitution part of a hit-die roll.
     */
    Fun fun = new Fun();

    /**
     * Public no-argument constructor; the framework needs it to re-create the fragment. Callers
     * use newInstance instead.
     */
    public BasicSheetFragment() {

    }

    /**
     * Ability modifier: floor((score - 10) / 2), computed in double so that odd scores below 10
     * round down rather than toward zero. Examples: 8 gives -1, 9 gives floor(-0.5) = -1, 10 gives
     * 0, 15 gives 2, 20 gives 5. Plain integer division would turn 9 into 0.
     */
    private static int modifierInt(int n) {
        return (int)(Math.floor(((double)n-10)/2));
    }

    /**
     * Attaches the bundle as arguments. Its contents are never read; onCreate only checks that
     * arguments exist before taking the shared character.
     */
    public static BasicSheetFragment newInstance(Bundle bundle) {
        BasicSheetFragment fragment = new BasicSheetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data comes from the activity's static field, not from the bundle, so the bundle acts
        // only as a switch.
        if (getArguments() != null) {
            character = SheetActivity.character;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_basic_sheet, container, false);
        ConstraintLayout hpLayout = view.findViewById(R.id.hpLayoutID);
        hitPoints = view.findViewById(R.id.hpID);
        maxHp = view.findViewById(R.id.maxhpID);
        ac = view.findViewById(R.id.acID);
        ini = view.findViewById(R.id.iniID);
        prof = view.findViewById(R.id.profID);
        ConstraintLayout hitDiceLayout = view.findViewById(R.id.hitDiceLayoutID);
        hitDie = view.findViewById(R.id.hitDiceID);
        walk = view.findViewById(R.id.walkID);
        climb = view.findViewById(R.id.climbID);
        swim = view.findViewById(R.id.swimID);
        fly = view.findViewById(R.id.flyID);
        vision = view.findViewById(R.id.visionID);
        experience = view.findViewById(R.id.experienceID);
        inspiration = view.findViewById(R.id.inspirationID);
        actionsLayout = view.findViewById(R.id.actions_layout);
        addAttack = view.findViewById(R.id.addAttackID);
        specificTable = view.findViewById(R.id.specificLayout);
        // Centers the class-feature rows that updateUI rebuilds inside this table.
        specificTable.setGravity(Gravity.CENTER);

        // Fills every field before any listener is attached, so the first render does not depend
        // on user input.
        updateUI();

        // Hit points take a tap (damage, heal or restore) and a long press (maximum edit).
        // Initiative also takes both (roll or edit). AC, proficiency, the four speeds and vision
        // take only long presses; experience, inspiration and hit dice take only taps.
        hpLayout.setOnClickListener(this);
        hpLayout.setOnLongClickListener(this);
        ac.setOnLongClickListener(this);
        ini.setOnClickListener(this);
        ini.setOnLongClickListener(this);
        prof.setOnLongClickListener(this);
        hitDiceLayout.setOnClickListener(this);
        walk.setOnLongClickListener(this);
        climb.setOnLongClickListener(this);
        swim.setOnLongClickListener(this);
        fly.setOnLongClickListener(this);
        vision.setOnLongClickListener(this);
        experience.setOnClickListener(this);
        inspiration.setOnClickListener(this);

        return view;
    }

    /**
     * Opens the dialog for the tapped view. Each dialog writes into `character` from its button
     * handlers and relies on updateUI, called from a handler or a dismiss listener, to show the
     * result. The updateUI after the switch runs right away, before the user has pressed any
     * dialog button.
     */
    @Override
    public void onClick(final View view) {
        // requireNonNull throws if the fragment is no longer attached, instead of building a
        // dialog with no context.
        Context context = getContext();
        Objects.requireNonNull(context);
        // One builder serves the experience, hit points, inspiration and hit-dice branches.
        // Initiative builds its own dialog, so it uses a separate builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Random random;
        switch (view.getId()) {
            case R.id.experienceID:
                // dialog_custom offers up to four labelled number fields joined by plus signs. The
                // XP dialog keeps only the first field and hides the rest below.
                final View viewXp = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
                final EditText editTextXp = viewXp.findViewById(R.id.numberID);
                editTextXp.setEnabled(true);
                DialogInterface.OnClickListener clickListenerXp = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An empty field is turned into "0" before parsing, so Apply with nothing
                        // typed adds no XP. Text that Integer.valueOf rejects is caught and leaves
                        // xp unchanged.
                        try {
                            if (editTextXp.getText().toString().equals("")) {
                                editTextXp.setText("0");
                            }
                            // Adds the entered amount to the stored total. Example: xp 300, entry
                            // 50, stored 350. The dismiss listener then refreshes the XP line and
                            // runs the level-up check.
                            character.put("xp",character.optInt("xp")+Integer.valueOf(editTextXp.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("How much XP did you get?");
                builder.setPositiveButton("Apply", clickListenerXp);
                builder.setNegativeButton("Cancel", null);
                // The dialog is created first, and its content view is set on the dialog itself
                // below with 32-pixel spacing on each side.
                AlertDialog dialogXp = builder.create();
                editTextXp.setText("0");
                editTextXp.setEms(4);
                editTextXp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                // The length filter allows six characters, at most 999999, so the parsed value
                // fits in an int.
                editTextXp.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                viewXp.findViewById(R.id.textID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.plus1ID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.bonusLayout2ID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.plus2ID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.bonusLayout3ID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                viewXp.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
                dialogXp.setView(viewXp, 32, 32, 32, 32);
                builder.setCancelable(true);
                dialogXp.show();
                // The listener is added after show(), but it still fires on Apply, Cancel or
                // outside-tap dismissal, so the sheet refreshes however the dialog closes.
                dialogXp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            case R.id.hpLayoutID:
                builder.setTitle("Hit Points");
                // dialog_hp holds an amount field with plus and minus icons. The same amount is
                // used by Damage and by Heal.
                View v = getLayoutInflater().inflate(R.layout.dialog_hp, null);
                builder.setView(v);
                final EditText hp = v.findViewById(R.id.editHP);
                // Starts at 1, so a single hit point can be applied without typing.
                hp.setText("1");
                ImageView add = v.findViewById(R.id.hpAddID);
                ImageView minus = v.findViewById(R.id.hpMinusID);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A cleared field counts as 0 here and in the buttons below.
                        if (hp.getText().toString().equals("")) hp.setText("0");
                        hp.setText(String.valueOf(Integer.parseInt(String.valueOf(hp.getText()))+1));
                    }
                });
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hp.getText().toString().equals("")) hp.setText("0");
                        // Minus stops at zero, so the icons never make the amount negative.
                        if (Integer.parseInt(String.valueOf(hp.getText()))!=0) {
                            hp.setText(String.valueOf(Integer.parseInt(String.valueOf(hp.getText()))-1));
                        }
                    }
                });
                // Damage subtracts the amount. hp may go below zero here; updateUI then clamps it
                // to 0 and opens the death-save dialog. Example: hp 5, damage 8, stored -3, then
                // shown and stored as 0.
                builder.setNegativeButton("Damage", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (hp.getText().toString().equals("")) hp.setText("0");
                            character.put("hp",character.optInt("hp")-Integer.parseInt(String.valueOf(hp.getText())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUI();
                    }
                });
                // Heal adds the amount without checking the maximum; updateUI caps it. Example:
                // maximum 20, hp 18, heal 5, stored 23, then reset to 20 by updateUI.
                builder.setPositiveButton("Heal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (hp.getText().toString().equals("")) hp.setText("0");
                            character.put("hp",character.optInt("hp")+Integer.parseInt(String.valueOf(hp.getText())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUI();
                    }
                });
                // Restore sets hp to the full maximum, base + bonus + custom (custom defaults to
                // 0). Example: 10 + 3 + 0 gives 13. The same sum is used by updateUI for its cap.
                builder.setNeutralButton("Restore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            character.put("hp",character.optJSONObject("maxHp").optInt("base")+character.optJSONObject("maxHp").optInt("bonus")+character.optJSONObject("maxHp").optInt("custom",0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateUI();
                    }
                });
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();

                break;
            // Initiative roll: a d20 plus the modifier currently shown on the tapped view. The
            // modifier comes from parsing that view's text, so the roll follows whatever updateUI
            // last displayed.
            case R.id.iniID:
                Context context1 = getContext();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context1);
                random = new Random();
                builder1.setTitle("Initiative roll:");
                final AlertDialog dialog1 = builder1.create();
                final View view1 = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog, null);
                dialog1.setCancelable(true);
                dialog1.setView(view1,32,32,32,32);
                // nextInt(20) returns 0–19, so adding 1 gives a d20 result from 1 to 20.
                int rand = random.nextInt(20)+1;
                TextView viewText1 = ((TextView)view);
                // Integer.parseInt accepts an optional leading '+' or '-'. Example: shown text
                // "3", roll 14, result "17". Text that is not a plain integer makes parseInt
                // throw.
                String resultIni = String.valueOf(Integer.parseInt(String.valueOf(viewText1.getText()))+rand);
                SpannableStringBuilder detailIni = new SpannableStringBuilder();
                int start = detailIni.length();
                detailIni.append(String.valueOf(rand));
                // A natural 20 is colored green and a natural 1 red. Only the die digits are
                // colored, because the span covers just the appended number.
                if (rand == 20) {
                    detailIni.setSpan(new ForegroundColorSpan(Color.GREEN),start,detailIni.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (rand == 1) {
                    detailIni.setSpan(new ForegroundColorSpan(Color.RED),start,detailIni.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    detailIni.setSpan(new ForegroundColorSpan(Color.BLACK),start,detailIni.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The detail line shows the raw die, a space and the modifier text, for example
                // "14 3"; the result view shows the total.
                detailIni.append(" ").append(String.valueOf(viewText1.getText()));
                ((TextView)view1.findViewById(R.id.detailID)).setText(detailIni);
                ((TextView)view1.findViewById(R.id.resultID)).setText(resultIni);
                // A tap anywhere on the roll layout closes the dialog.
                view1.findViewById(R.id.rollDialogLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                break;
            case R.id.inspirationID:
                builder.setTitle("Inspiration:");
                // The count in the message is read once when the dialog opens; the buttons change
                // the stored value, and the dismiss listener refreshes the sheet.
                builder.setMessage("You currently have " + character.optInt("inspiration") + " inspiration uses.");
                builder.setNegativeButton("Use", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Use never lowers inspiration below zero: at 0 or less it shows a toast
                        // and stores nothing.
                        if (character.optInt("inspiration") <= 0) {
                            Toast.makeText(getContext(), "You have no inspiration.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                character.put("inspiration",character.optInt("inspiration")-1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Gain has no upper limit; each press adds one.
                builder.setPositiveButton("Gain", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            character.put("inspiration",character.optInt("inspiration")+1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                AlertDialog dialog0 = builder.create();
                dialog0.show();
                break;
            // Hit-dice dialog. Each press of Use spends one die and heals by the roll, and the
            // dialog stays open so several dice can be spent in turn.
            case R.id.hitDiceLayoutID:
                builder.setTitle("Hit Dice");
                final Random hdRandom = new Random();
                View viewHD = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog_hd, null);
                final TextView of = viewHD.findViewById(R.id.ofID);
                // Shows remaining dice against character level, for example "3 of 5". The same
                // text is refreshed after each roll and after Restore.
                of.setText(character.optInt("currentHD") + " of " + character.optInt("level"));
                // This listener replaces the default handler of the Use button in onShow. Button
                // handlers set through the builder close the dialog on press; one attached
                // directly to the button does not.
                View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        int level = character.optInt("level");
                        int dice = character.optInt("currentHD");
                        int face = 0;
                        if (dice < 1) {
                            Toast.makeText(getContext(), "No hit dice left.", Toast.LENGTH_LONG).show();
                        } else {
                            // Chooses the die size from how many dice are already spent (level -
                            // currentHD). The larger dice are spent first. Example: d12 = 3, d10 =
                            // 2, level 5. At 4 dice left, 1 is spent, 1 <= 2, so a d12 is rolled.
                            // At 2 dice left, 3 are spent: 3 <= 2 fails, then 3 <= 4 holds, so a
                            // d10 is rolled. The counts come from the most recent updateUI.
                            if (!(d12 == 0) && (level-dice <= d12-1)) {
                                face = 12;
                            } else if (!(d10 == 0) && (level-dice <= d12+d10-1)) {
                                face = 10;
                            } else if (!(d8 == 0) && (level-dice <= d12+d10+d8-1)) {
                                face = 8;
                            } else if (!(d6 == 0) && (level-dice <= d12+d10+d8+d6-1)) {
                                face = 6;
                            }
                            // Rolls 1..face, with face being the die size chosen above.
                            int r = hdRandom.nextInt(face)+1;
                            // Heal amount is the Constitution modifier of base + custom (custom
                            // defaults to 0) plus the roll. Example: Constitution 14 gives +2,
                            // roll 5, heal 7.
                            String result = String.valueOf(modifierInt(character.optJSONObject("con").optInt("base")+character.optJSONObject("con").optInt("custom",0)) + r);
                            SpannableStringBuilder detailBase = new SpannableStringBuilder();
                            int start = detailBase.length();
                            detailBase.append(String.valueOf(r));
                            // The highest face is colored green, a 1 red, anything else black. The
                            // modifier text follows the die.
                            if (r == face) {
                                detailBase.setSpan(new ForegroundColorSpan(Color.GREEN),start,detailBase.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (r == 1) {
                                detailBase.setSpan(new ForegroundColorSpan(Color.RED),start,detailBase.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                detailBase.setSpan(new ForegroundColorSpan(Color.BLACK),start,detailBase.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            detailBase.append(" ").append(fun.signaler(modifierInt(character.optJSONObject("con").optInt("base")+character.optJSONObject("con").optInt("custom",0))));
                            // The heal never drops below 1. Example: Constitution 6 gives -2, roll
                            // 1, total -1, raised to 1.
                            if (Integer.valueOf(result) < 1) {
                                result = "1";
                            }
                            ((TextView)viewHD.findViewById(R.id.detailID)).setText(detailBase);
                            ((TextView)viewHD.findViewById(R.id.resultID)).setText(result);
                            // Reveals the label next to the result once something has been healed.
                            viewHD.findViewById(R.id.healedID).setVisibility(View.VISIBLE);
                            try {
                                // Adds the heal to hp and spends one die. updateUI then caps hp at
                                // the maximum, so extra healing is lost.
                                character.put("hp",character.optInt("hp")+(Integer.valueOf(result)));
                                character.put("currentHD",character.optInt("currentHD")-1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Updates the counter in place, because the dialog stays open for more
                            // rolls.
                            of.setText(character.optInt("currentHD") + " of " + character.optInt("level"));
                            updateUI();
                        }
                    }
                };
                // Listener left null here; onShow attaches onClickListener so the dialog does not
                // close.
                builder.setPositiveButton("Use", null);
                builder.setNeutralButton("Restore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Restore refills currentHD to the character level. Neutral buttons
                            // set through the builder close the dialog, which also fires the
                            // dismiss refresh.
                            character.put("currentHD",character.optInt("level"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        of.setText(character.optInt("currentHD") + " of " + character.optInt("level"));
                        updateUI();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialogHD = builder.create();
                // getButton returns the button only after the dialog is shown, so the Use handler
                // is attached from onShow.
                dialogHD.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button button = (dialogHD).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(onClickListener);
                    }
                });
                dialogHD.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                dialogHD.setCancelable(true);
                dialogHD.setView(viewHD,32,32,32,32);
                dialogHD.show();
                break;
        }
        // Runs for every tap, including ids with no matching branch.
        updateUI();
    }

    /**
     * Opens the editor for the long-pressed stat. Returning true consumes the press, so the view's
     * click handler does not run too.
     */
    @Override
    public boolean onLongClick(View view) {
        Context context = getContext();
        Objects.requireNonNull(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // One dialog_custom view serves every branch except vision. Each branch relabels the
        // fields it uses and hides the rest.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
        switch (view.getId()) {
            case R.id.hpLayoutID:
                // Maximum hit points show base, Constitution bonus and custom. Only the third
                // field is enabled here and read back on Apply.
                final EditText editTextMaxHP = customView.findViewById(R.id.number3ID);
                editTextMaxHP.setEnabled(true);
                DialogInterface.OnClickListener clickListenerMaxHP = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (editTextMaxHP.getText().toString().equals("")) {
                                editTextMaxHP.setText("0");
                            }
                            // Only custom is written. base is untouched, and bonus is recomputed
                            // by updateBonuses on the next updateUI, so editing those two fields
                            // would have no effect.
                            character.optJSONObject("maxHp").put("custom",Integer.parseInt(editTextMaxHP.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("Maximum Hit Points:");
                builder.setPositiveButton("Apply",clickListenerMaxHP);
                builder.setNegativeButton("Cancel",null);
                AlertDialog dialogMaxHP= builder.create();
                // Hides the fourth field and the plus sign before it, leaving base + bonus +
                // custom.
                customView.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                ((EditText)customView.findViewById(R.id.numberID)).setText(character.optJSONObject("maxHp").optString("base"));
                ((TextView)customView.findViewById(R.id.textID)).setText("Base");
                ((EditText)customView.findViewById(R.id.number2ID)).setText(String.valueOf(character.optJSONObject("maxHp").optInt("bonus",0)));
                ((TextView)customView.findViewById(R.id.text2ID)).setText("Con\nBonus");
                // A missing custom value is shown as 0.
                editTextMaxHP.setText(String.valueOf(character.optJSONObject("maxHp").optInt("custom",0)));
                ((TextView)customView.findViewById(R.id.text3ID)).setText("Custom");
                dialogMaxHP.setView(customView,32,32,32,32);
                builder.setCancelable(true);
                dialogMaxHP.show();
                // Refreshes after Apply or Cancel, so the new maximum and the hp cap apply
                // straight away.
                dialogMaxHP.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            case R.id.acID:
                // Armor class shows value, bonus and custom; as with hit points, only the third,
                // custom field is enabled and saved.
                final EditText editTextAC = customView.findViewById(R.id.number3ID);
                editTextAC.setEnabled(true);
                DialogInterface.OnClickListener clickListenerAC = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (editTextAC.getText().toString().equals("")) {
                                editTextAC.setText("0");
                            }
                            // The stored AC value and bonus stay as they are; the displayed AC is
                            // value + bonus + custom.
                            character.optJSONObject("ac").put("custom",Integer.parseInt(editTextAC.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("Armor Class:");
                builder.setPositiveButton("Apply",clickListenerAC);
                builder.setNegativeButton("Cancel",null);
                AlertDialog dialogAC= builder.create();
                customView.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                ((EditText)customView.findViewById(R.id.numberID)).setText(character.optJSONObject("ac").optString("value"));
                // The first label reads "Base" when the "eArmor" field holds "-", otherwise
                // "Armor".
                if (character.optString("eArmor").equals("-")) {
                    ((TextView)customView.findViewById(R.id.textID)).setText("Base");
                } else {
                    ((TextView)customView.findViewById(R.id.textID)).setText("Armor");
                }
                ((EditText)customView.findViewById(R.id.number2ID)).setText(character.optJSONObject("ac").optString("bonus"));
                ((TextView)customView.findViewById(R.id.text2ID)).setText(character.optJSONObject("ac").optString("bonusS").substring(0,1).toUpperCase()+character.optJSONObject("ac").optString("bonusS").substring(1)+"\nBonus");
                editTextAC.setText(String.valueOf(character.optJSONObject("ac").optInt("custom",0)));
                ((TextView)customView.findViewById(R.id.text3ID)).setText("Custom");
                dialogAC.setView(customView,32,32,32,32);
                builder.setCancelable(true);
                dialogAC.show();
                dialogAC.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            case R.id.iniID:
                // Initiative uses only two fields: the Dexterity modifier and an enabled custom
                // field, which is the one saved.
                final EditText editTextIni = customView.findViewById(R.id.number2ID);
                editTextIni.setEnabled(true);
                DialogInterface.OnClickListener clickListenerIni = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (editTextIni.getText().toString().equals("")) {
                                editTextIni.setText("0");
                            }
                            character.optJSONObject("initiative").put("custom",Integer.parseInt(editTextIni.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("Initiative:");
                builder.setPositiveButton("Apply",clickListenerIni);
                builder.setNegativeButton("Cancel",null);
                AlertDialog dialogIni = builder.create();
                ((EditText)customView.findViewById(R.id.numberID)).setText(String.valueOf(character.optJSONObject("initiative").optInt("base")));
                ((TextView)customView.findViewById(R.id.textID)).setText("Dex\nBonus");
                editTextIni.setText(String.valueOf(character.optJSONObject("initiative").optInt("custom",0)));
                ((TextView)customView.findViewById(R.id.text2ID)).setText("Custom");
                // Hides the third and fourth fields with their plus signs, leaving base + custom.
                customView.findViewById(R.id.plus2ID).setVisibility(View.GONE);
                customView.findViewById(R.id.bonusLayout3ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                customView.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
                dialogIni.setView(customView,32,32,32,32);
                builder.setCancelable(true);
                dialogIni.show();
                dialogIni.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            case R.id.profID:
                // Proficiency follows the same two-field pattern as initiative: the level bonus is
                // shown, and only custom is enabled and saved.
                final EditText editTextProf = customView.findViewById(R.id.number2ID);
                editTextProf.setEnabled(true);
                DialogInterface.OnClickListener clickListenerProf = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            if (editTextProf.getText().toString().equals("")) {
                                editTextProf.setText("0");
                            }
                            // Adds to proficiency only through custom; the base value is stored
                            // elsewhere and is not changed here.
                            character.optJSONObject("proficiency").put("custom",Integer.parseInt(editTextProf.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("Proficiency:");
                builder.setPositiveButton("Apply",clickListenerProf);
                builder.setNegativeButton("Cancel",null);
                AlertDialog dialogProf = builder.create();
                ((EditText)customView.findViewById(R.id.numberID)).setText(String.valueOf(character.optJSONObject("proficiency").optInt("base")));
                ((TextView)customView.findViewById(R.id.textID)).setText("Level\nBonus");
                editTextProf.setText(String.valueOf(character.optJSONObject("proficiency").optInt("custom",0)));
                ((TextView)customView.findViewById(R.id.text2ID)).setText("Custom");
                customView.findViewById(R.id.plus2ID).setVisibility(View.GONE);
                customView.findViewById(R.id.bonusLayout3ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                customView.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
                dialogProf.setView(customView,32,32,32,32);
                builder.setCancelable(true);
                dialogProf.show();
                dialogProf.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            // Any of the four speed views opens the same editor, which has all four fields
            // enabled.
            case R.id.climbID: case R.id.flyID: case R.id.swimID: case R.id.walkID:
                final EditText editTextWalk = customView.findViewById(R.id.numberID);
                final EditText editTextClimb = customView.findViewById(R.id.number2ID);
                final EditText editTextSwim = customView.findViewById(R.id.number3ID);
                final EditText editTextFly = customView.findViewById(R.id.number4ID);
                editTextWalk.setEnabled(true);
                editTextClimb.setEnabled(true);
                editTextSwim.setEnabled(true);
                editTextFly.setEnabled(true);
                DialogInterface.OnClickListener clickListenerSpeed = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Fields are saved in order: walk, climb, swim, fly. A value that cannot
                        // be parsed stops the sequence, so the speeds before it are saved and the
                        // rest keep their old values.
                        try {
                            if (editTextWalk.getText().toString().equals("")) {
                                editTextWalk.setText("0");
                            }
                            character.optJSONObject("speed").put("walk",Integer.parseInt(editTextWalk.getText().toString()));
                            if (editTextClimb.getText().toString().equals("")) {
                                editTextClimb.setText("0");
                            }
                            character.optJSONObject("speed").put("climb",Integer.parseInt(editTextClimb.getText().toString()));
                            if (editTextSwim.getText().toString().equals("")) {
                                editTextSwim.setText("0");
                            }
                            character.optJSONObject("speed").put("swim",Integer.parseInt(editTextSwim.getText().toString()));
                            if (editTextFly.getText().toString().equals("")) {
                                editTextFly.setText("0");
                            }
                            character.optJSONObject("speed").put("fly",Integer.parseInt(editTextFly.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                };
                builder.setTitle("Speed:");
                builder.setPositiveButton("Apply",clickListenerSpeed);
                builder.setNegativeButton("Cancel",null);
                AlertDialog dialogSpeed = builder.create();
                // Hides the plus signs, because the four fields are separate speeds and are not
                // summed.
                customView.findViewById(R.id.plus1ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus2ID).setVisibility(View.GONE);
                customView.findViewById(R.id.plus3ID).setVisibility(View.GONE);
                ((TextView)customView.findViewById(R.id.textID)).setText("Walk");
                ((TextView)customView.findViewById(R.id.text2ID)).setText("Climb");
                ((TextView)customView.findViewById(R.id.text3ID)).setText("Swim");
                ((TextView)customView.findViewById(R.id.text4ID)).setText("Fly");
                // Missing speeds are shown as 0.
                editTextWalk.setText(String.valueOf(character.optJSONObject("speed").optInt("walk")));
                editTextClimb.setText(String.valueOf(character.optJSONObject("speed").optInt("climb")));
                editTextSwim.setText(String.valueOf(character.optJSONObject("speed").optInt("swim")));
                editTextFly.setText(String.valueOf(character.optJSONObject("speed").optInt("fly")));
                dialogSpeed.setView(customView,32,32,32,32);
                builder.setCancelable(true);
                dialogSpeed.show();
                dialogSpeed.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                updateUI();
                break;
            case R.id.visionID:
                // The vision dialog edits darkvision and truesight ranges and shows passive
                // perception, which is computed here and not saved.
                View viewVision = LayoutInflater.from(getContext()).inflate(R.layout.vision_dialog,null);
                final EditText dark = viewVision.findViewById(R.id.darkID), tru = viewVision.findViewById(R.id.trueID), passive = viewVision.findViewById(R.id.passID);
                // Passive perception is 10 + Wisdom modifier, plus proficiency when perception is
                // 1, or twice proficiency when it is 2. Example: Wisdom 14 (+2) with proficiency 3
                // gives 15, or 18 when perception is 2.
                int passiveInt = modifierInt(character.optJSONObject("wis").optInt("base")+character.optJSONObject("wis").optInt("custom")) + 10;
                if (character.optJSONObject("skills").optInt("perception") == 1) {
                    passiveInt += character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom");
                } else if (character.optJSONObject("skills").optInt("perception") == 2) {
                    passiveInt += 2 * (character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom"));
                }
                dark.setText(String.valueOf(character.optJSONObject("vision").optInt("darkvision")));
                tru.setText(String.valueOf(character.optJSONObject("vision").optInt("truesight")));
                passive.setText(String.valueOf(passiveInt));
                // A range of 0 is shown as an empty field rather than "0".
                if (character.optJSONObject("vision").optInt("darkvision") == 0) {
                    dark.setText("");
                }
                if (character.optJSONObject("vision").optInt("truesight") == 0) {
                    tru.setText("");
                }
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Empty fields are saved as 0; updateUI then treats that sense as
                            // absent when it chooses what the vision view shows.
                            if (dark.getText().toString().equals("")){
                                dark.setText("0");
                            }
                            character.optJSONObject("vision").put("darkvision",Integer.valueOf(dark.getText().toString()));
                            if (tru.getText().toString().equals("")){
                                tru.setText("0");
                            }
                            character.optJSONObject("vision").put("truesight",Integer.valueOf(tru.getText().toString()));
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialogVision = builder.create();
                dialogVision.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateUI();
                    }
                });
                dialogVision.setCancelable(true);
                dialogVision.setView(viewVision,32,32,32,32);
                dialogVision.show();
                break;
        }
        return true;
    }

    /**
     * Re-renders the whole fragment from `character` and writes derived numbers back into it:
     * bonuses, the hp clamp and cap, class resource maximums, and new empty sub-objects. It is
     * called after almost every edit and from onResume, so everything it writes is recomputed each
     * time rather than accumulated.
     */
    private void updateUI() {

        // Runs first so maxHp.bonus and initiative.base match the current level and ability scores
        // before the hp cap and the initiative text use them.
        updateBonuses(character);
        // At 0 or less hp, hp is clamped to 0 and the death-save dialog opens unless it is
        // already open. Dismissing it calls updateUI again, which reopens the dialog while hp is
        // still 0.
        if (character.optInt("hp") <= 0) {
            // Shows and stores 0 rather than a negative value.
            hitPoints.setText("0");
            try {
                character.put("hp",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Context context = getContext();
            Objects.requireNonNull(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Death Save");
            // death_save holds three success and three failure checkboxes, plus a text view for
            // the last roll.
            final View view = getLayoutInflater().inflate(R.layout.death_save, null);
            builder.setView(view);
            final AppCompatCheckBox succ1 = view.findViewById(R.id.success1ID), succ2 = view.findViewById(R.id.success2ID), succ3 = view.findViewById(R.id.success3ID), fail1 = view.findViewById(R.id.fail1ID), fail2 = view.findViewById(R.id.fail2ID), fail3 = view.findViewById(R.id.fail3ID);
            final TextView rolled = view.findViewById(R.id.rolledID);
            final ArrayList<AppCompatCheckBox> checkBoxes = new ArrayList<>();
            checkBoxes.add(succ1);
            checkBoxes.add(succ2);
            checkBoxes.add(succ3);
            checkBoxes.add(fail1);
            checkBoxes.add(fail2);
            checkBoxes.add(fail3);
            // Only the first box of each row starts enabled. Ticking a box by hand enables the
            // next one in its row, so boxes can be ticked only in order.
            succ2.setEnabled(false);
            succ3.setEnabled(false);
            fail2.setEnabled(false);
            fail3.setEnabled(false);
            // Handler for hand-ticked boxes. It disables the tapped box so it cannot be unticked,
            // and enables the next box in its row. The third box of either row locks all six and
            // announces the outcome.
            View.OnClickListener checkclick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setEnabled(false);
                    switch (view.getId()) {
                        case R.id.success1ID:
                            succ2.setEnabled(true);
                            break;
                        case R.id.success2ID:
                            succ3.setEnabled(true);
                            break;
                        case R.id.success3ID:
                            for (AppCompatCheckBox check : checkBoxes) {
                                check.setEnabled(false);
                            }
                            Toast.makeText(getContext(), "You are stable!", Toast.LENGTH_SHORT).show();
                            break;
                        case  R.id.fail1ID:
                            fail2.setEnabled(true);
                            break;
                        case R.id.fail2ID:
                            fail3.setEnabled(true);
                            break;
                        case R.id.fail3ID:
                            for (AppCompatCheckBox check : checkBoxes) {
                                check.setEnabled(false);
                            }
                            Toast.makeText(getContext(), "You are dead!", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            for (AppCompatCheckBox check1 : checkBoxes) {
                check1.setOnClickListener(checkclick);
            }
            // Listener left null; onShow attaches onClickListener so rolling does not close the
            // dialog.
            builder.setPositiveButton("Roll", null);
            // Restore sets hp to 1 and closes the dialog. The dismiss refresh then sees hp above 0
            // and does not reopen it.
            builder.setNeutralButton("Restore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        character.put("hp",1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            final AlertDialog alertDialog = builder.create();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Random random = new Random();
                    int rand;
                    // Once three failures or three successes are ticked, Roll only repeats the
                    // outcome and rolls nothing.
                    if (fail3.isChecked()) {
                        Toast.makeText(getContext(), "You are dead!", Toast.LENGTH_SHORT).show();
                    } else if (succ3.isChecked()) {
                        Toast.makeText(getContext(), "You are stable!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A d20 from 1 to 20 is shown in the rolled view.
                        rand = random.nextInt(20)+1;
                        rolled.setText(String.valueOf(rand));
                        rolled.setVisibility(View.VISIBLE);
                        // A natural 20 counts as two successes, filling the next two empty boxes.
                        // Example: no successes gives boxes one and two ticked and box three
                        // enabled; one success gives boxes two and three and "stable"; two
                        // successes gives box three.
                        if (rand == 20) {
                            rolled.setTextColor(Color.GREEN);
                            if (!succ1.isChecked()) {
                                succ1.setChecked(true);
                                succ1.setEnabled(false);
                                succ2.setChecked(true);
                                succ2.setEnabled(false);
                                succ3.setEnabled(true);
                            } else if (!succ2.isChecked()) {
                                succ2.setChecked(true);
                                succ2.setEnabled(false);
                                succ3.setChecked(true);
                                succ3.setEnabled(false);
                                Toast.makeText(getContext(), "You are stable!", Toast.LENGTH_SHORT).show();
                            } else if (!succ3.isChecked()) {
                                succ3.setChecked(true);
                                succ3.setEnabled(false);
                                Toast.makeText(getContext(), "You are stable!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // A natural 1 counts as two failures, mirroring the natural-20 branch:
                        // with no failures it ticks boxes one and two, and it reports death once
                        // the third box is filled.
                        if (rand == 1) {
                            rolled.setTextColor(Color.RED);
                            if (!fail1.isChecked()) {
                                fail1.setChecked(true);
                                fail1.setEnabled(false);
                                fail2.setChecked(true);
                                fail2.setEnabled(false);
                                fail3.setEnabled(true);
                            } else if (!fail2.isChecked()) {
                                fail2.setChecked(true);
                                fail2.setEnabled(false);
                                fail3.setChecked(true);
                                fail3.setEnabled(false);
                                Toast.makeText(getContext(), "You are dead!", Toast.LENGTH_SHORT).show();
                            } else if (!fail3.isChecked()) {
                                fail3.setChecked(true);
                                fail3.setEnabled(false);
                                Toast.makeText(getContext(), "You are dead!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (rand != 1 && rand != 20) {
                            rolled.setTextColor(Color.BLACK);
                        }
                        // Rolls 10 to 19 add one success, filling the first empty box and enabling
                        // the next. Example: one success and a roll of 12 ticks box two and
                        // enables box three.
                        if (rand >= 10 && rand != 20) {
                            if (!succ1.isChecked()) {
                                succ1.setChecked(true);
                                succ1.setEnabled(false);
                                succ2.setEnabled(true);
                            } else if (!succ2.isChecked()) {
                                succ2.setChecked(true);
                                succ2.setEnabled(false);
                                succ3.setEnabled(true);
                            } else if (!succ3.isChecked()) {
                                succ3.setChecked(true);
                                succ3.setEnabled(false);
                                Toast.makeText(getContext(), "You are stable!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (!(rand == 1 || rand == 20)) {
                            if (!fail1.isChecked()) {
                                fail1.setChecked(true);
                                fail1.setEnabled(false);
                                fail2.setEnabled(true);
                            } else if (!fail2.isChecked()) {
                                fail2.setChecked(true);
                                fail2.setEnabled(false);
                                fail3.setEnabled(true);
                            } else if (!fail3.isChecked()) {
                                fail3.setChecked(true);
                                fail3.setEnabled(false);
                                Toast.makeText(getContext(), "You are dead!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            };
            builder.setCancelable(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(onClickListener);
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    updateUI();
                }
            });
            // The dialog cannot be cancelled, and Roll is overridden, so Restore is its only
            // button that closes it.
            alertDialog.setCancelable(false);
            // One death-save dialog at a time, however often updateUI runs while it is open.
            if (deathSaves == null || !deathSaves.isShowing()) {
                // A dialog is built on every call while hp is 0, but it is shown only when no
                // earlier one is still visible.
                deathSaves = alertDialog;
                alertDialog.show();
            }
        } else {
            // With hp above 0, the stored value is shown as it is; the cap below may replace it.
            hitPoints.setText(character.optString("hp"));
        }
        // Caps hp at the maximum, base + bonus + custom. Example: maximum 20 and hp 23 shows and
        // stores 20. Because the clamp above runs first, a maximum of 0 or less would also put hp
        // at that maximum.
        if (character.optInt("hp") >= character.optJSONObject("maxHp").optInt("base")+character.optJSONObject("maxHp").optInt("bonus")+character.optJSONObject("maxHp").optInt("custom",0)) {
            hitPoints.setText(String.valueOf(character.optJSONObject("maxHp").optInt("base")+character.optJSONObject("maxHp").optInt("bonus")+character.optJSONObject("maxHp").optInt("custom",0)));
            try {
                character.put("hp",character.optJSONObject("maxHp").optInt("base")+character.optJSONObject("maxHp").optInt("bonus")+character.optJSONObject("maxHp").optInt("custom",0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            hitPoints.setText(character.optString("hp"));
        }
        // Shown after the hp, for example "/20".
        maxHp.setText("/"+(character.optJSONObject("maxHp").optInt("base")+character.optJSONObject("maxHp").optInt("bonus")+character.optJSONObject("maxHp").optInt("custom",0)));
        // AC shown is value + bonus + custom, with missing parts counted as 0.
        int acInt = character.optJSONObject("ac").optInt("value")+character.optJSONObject("ac").optInt("bonus")+character.optJSONObject("ac").optInt("custom");
        ac.setText(String.valueOf(acInt));
        // Initiative is the Dexterity modifier from updateBonuses plus custom. The initiative roll
        // later reads this text back.
        ini.setText(fun.signaler(character.optJSONObject("initiative").optInt("base")+character.optJSONObject("initiative").optInt("custom")));
        prof.setText(fun.signaler(character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom")));
        String hitDieUnedited;
        // Without multiclasses, the hit-dice text is "current/level" followed by the stored die,
        // for example "3/5d10". In this branch the per-size counts keep their earlier values and
        // are not recomputed.
        if (character.optString("multiclasses","").equals("")) {
            Log.d("tagsna","aqui1");
            hitDieUnedited = character.optString("currentHD")+"/"+character.optString("level")+character.optString("hd");
        } else {
            Log.d("tagsna","aqui2");
            hitDieUnedited = character.optString("currentHD")+"/";
            // Resets the counts before adding levels, so repeated calls do not pile up.
            d12 = 0;
            d10 = 0;
            d8 = 0;
            d6 = 0;
            // Checks every known class name for an entry in multiclasses and adds that class's
            // level to the count for its die size. Die strings other than d12, d10, d8 and d6 are
            // ignored.
            for (String className : SheetActivity.allClasses) {
                if (!character.optJSONObject("multiclasses").optString(className,"").equals("")) {
                    switch (character.optJSONObject("multiclasses").optJSONObject(className).optString("hd")) {
                        case "d12":
                            d12 += character.optJSONObject("multiclasses").optJSONObject(className).optInt("level");
                            break;
                        case "d10":
                            d10 += character.optJSONObject("multiclasses").optJSONObject(className).optInt("level");
                            break;
                        case "d8":
                            d8 += character.optJSONObject("multiclasses").optJSONObject(className).optInt("level");
                            break;
                        case "d6":
                            d6 += character.optJSONObject("multiclasses").optJSONObject(className).optInt("level");
                            break;
                    }
                }
            }
            // The main class's levels are added to its die size as well, so the four counts
            // together cover all class levels.
            switch (character.optJSONObject("class_copied").optString("hd")) {
                case "d12":
                    d12 += character.optJSONObject("class_copied").optInt("level");
                    break;
                case "d10":
                    d10 += character.optJSONObject("class_copied").optInt("level");
                    break;
                case "d8":
                    d8 += character.optJSONObject("class_copied").optInt("level");
                    break;
                case "d6":
                    d6 += character.optJSONObject("class_copied").optInt("level");
                    break;
            }
            // Builds text such as "4/3d12-2d10": groups run from largest to smallest die, joined
            // by '-' unless the group comes straight after the '/'. Empty sizes are skipped.
            if (d12 != 0) {
                hitDieUnedited += d12+"d12";
            }
            if (d10 != 0) {
                if (!hitDieUnedited.endsWith("/")) {
                    hitDieUnedited += "-";
                }
                hitDieUnedited += d10+"d10";
            }
            if (d8 != 0) {
                if (!hitDieUnedited.endsWith("/")) {
                    hitDieUnedited += "-";
                }
                hitDieUnedited += d8+"d8";
            }
            if (d6 != 0) {
                if (!hitDieUnedited.endsWith("/")) {
                    hitDieUnedited += "-";
                }
                hitDieUnedited += d6+"d6";
            }
        }
        // Counts the 'd' characters as the number of die groups. Font size is 27 minus 3 per
        // group: 24 for one group, 21 for two, 15 for four, so longer texts fit.
        int dieGroups = 0;
        char[] charArray = hitDieUnedited.toCharArray();
        for (char x : charArray) {
            if (x == 'd') {
                dieGroups++;
            }
        }
        hitDie.setText(hitDieUnedited);
        hitDie.setTextSize(27-(dieGroups*3));
        // Converts density-independent units to pixels: each feature box is 121 by 55 units, with
        // 8-pixel vertical and 16-pixel horizontal margins. One params object is shared by all
        // boxes.
        float scale = requireContext().getResources().getDisplayMetrics().density;
        TableRow.LayoutParams bigLayoutParams = new TableRow.LayoutParams((int)(121*scale),(int)(55*scale),0);
        bigLayoutParams.setMargins(16,8,16,8);
        // A fresh list on every call; the old boxes are dropped when the table is cleared below.
        specificsList = new ArrayList<>();
        // Counts multiclass entries by their key names; with no multiclasses object or no keys,
        // the count stays 0.
        int multiclassCount = 0;
        if (character.optJSONObject("multiclasses") != null) {
            if (character.optJSONObject("multiclasses").names() != null) {
                multiclassCount += character.optJSONObject("multiclasses").names().length();
            }
        }
        // Index -1 is the main class from class_copied; 0 and up take multiclass keys in the order
        // names() returns them. Each class gets its own pair of boxes.
        for (int i = -1; i < multiclassCount; i++) {
            TextView text1 = new TextView(requireContext());
            TextView text2 = new TextView(requireContext());
            String className;
            int level;
            if (i == -1) {
                className = character.optJSONObject("class_copied").optString("name");
                level = character.optJSONObject("class_copied").optInt("level");
            } else {
                className = character.optJSONObject("multiclasses").names().optString(i);
                level = character.optJSONObject("multiclasses").optJSONObject(className).optInt("level");
            }
            // Each case creates its class's sub-object when missing, writes the maximum for the
            // current level, and then adds to specificsList only the boxes to display. Unknown
            // class names produce no boxes.
            switch (className) {
                case "Artificer":
                    // The infusions object is created here so the puts and reads below have an
                    // object to work on.
                    if (character.optJSONObject("infusions") == null) {
                        try {
                            character.put("infusions",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Artificer levels 2–5 store 4 known and 2 items, 6–9 give 6 and 3, 10–13 give
                    // 8 and 4, 14–17 give 10 and 5, 18–20 give 12 and 6. Below level 2 nothing is
                    // added to the list.
                    if (level >= 2) {
                        if (level <= 5) {
                            try {
                                character.optJSONObject("infusions").put("known",4);
                                character.optJSONObject("infusions").put("items",2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 9) {
                            try {
                                character.optJSONObject("infusions").put("known",6);
                                character.optJSONObject("infusions").put("items",3);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 13) {
                            try {
                                character.optJSONObject("infusions").put("known",8);
                                character.optJSONObject("infusions").put("items",4);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 17) {
                            try {
                                character.optJSONObject("infusions").put("known",10);
                                character.optJSONObject("infusions").put("items",5);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 20) {
                            try {
                                character.optJSONObject("infusions").put("known",12);
                                character.optJSONObject("infusions").put("items",6);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text1.setText("Infusions Known:\n" + character.optJSONObject("infusions").optInt("known"));
                        // The used-slot count cItems defaults to 0 and is shown against the item
                        // limit, for example "1/3".
                        text2.setText("Infused Items:\n" + character.optJSONObject("infusions").optInt("cItems",0)+"/"+character.optJSONObject("infusions").optInt("items"));
                        text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Infused Items:");
                                builder.setMessage("You currently have " + character.optJSONObject("infusions").optInt("cItems") + " infused items.");
                                builder.setPositiveButton("Infuse one more", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Adding an infused item is refused once cItems reaches
                                        // the limit; removing one is refused at 0. The counter
                                        // therefore stays between 0 and the limit as long as the
                                        // limit does not drop.
                                        if (character.optJSONObject("infusions").optInt("cItems") >= character.optJSONObject("infusions").optInt("items")) {
                                            Toast.makeText(getContext(), "You have no slots left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("infusions").put("cItems",character.optJSONObject("infusions").optInt("cItems")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Remove Infusion", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("infusions").optInt("cItems") <= 0) {
                                            Toast.makeText(getContext(), "You have no infused items.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("infusions").put("cItems",character.optJSONObject("infusions").optInt("cItems")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog1 = builder.create();
                                dialog1.show();
                            }
                        });
                        specificsList.add(text1);
                        specificsList.add(text2);
                    }
                    break;
                case "Barbarian":
                    if (character.optJSONObject("rages") == null) {
                        try {
                            character.put("rages",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Barbarian rages and rage damage by level: up to 2 gives 2 and +2, 3–5 gives
                    // 3 and +2, 6–8 gives 4 and +2, 9–11 gives 4 and +3, 12–15 gives 5 and +3, 16
                    // gives 5 and +4, 17–19 gives 6 and +4, 20 gives 999 and +4.
                    if (level <= 2) {
                        try {
                            character.optJSONObject("rages").put("rages",2);
                            character.optJSONObject("rages").put("ragesDamage",2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 5) {
                        try {
                            character.optJSONObject("rages").put("rages",3);
                            character.optJSONObject("rages").put("ragesDamage",2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 8) {
                        try {
                            character.optJSONObject("rages").put("rages",4);
                            character.optJSONObject("rages").put("ragesDamage",2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 11) {
                        try {
                            character.optJSONObject("rages").put("rages",4);
                            character.optJSONObject("rages").put("ragesDamage",3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 15) {
                        try {
                            character.optJSONObject("rages").put("rages",5);
                            character.optJSONObject("rages").put("ragesDamage",3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 16) {
                        try {
                            character.optJSONObject("rages").put("rages",5);
                            character.optJSONObject("rages").put("ragesDamage",4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 19) {
                        try {
                            character.optJSONObject("rages").put("rages",6);
                            character.optJSONObject("rages").put("ragesDamage",4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 20) {
                        try {
                            character.optJSONObject("rages").put("rages",999);
                            character.optJSONObject("rages").put("ragesDamage",4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Remaining rages (cRages) default to 2 when unset, here and in every handler
                    // below, so a new barbarian starts at 2.
                    text1.setText("Rages:\n"+character.optJSONObject("rages").optInt("cRages",2)+"/"+character.optJSONObject("rages").optInt("rages"));
                    text2.setText("Rage Damage:\n+"+ character.optJSONObject("rages").optInt("ragesDamage"));
                    text1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Rages:");
                            builder.setMessage("You currently have " + character.optJSONObject("rages").optInt("cRages",2) + " rages left.");
                            builder.setPositiveButton("Use Rage", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Use Rage is refused at 0 remaining; Regain is refused once
                                    // the remaining count reaches the maximum for the level.
                                    if (character.optJSONObject("rages").optInt("cRages",2) <= 0) {
                                        Toast.makeText(getContext(), "You have no rages left.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("rages").put("cRages", character.optJSONObject("rages").optInt("cRages", 2)-1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Regain Rage", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("rages").optInt("cRages",2) >= character.optJSONObject("rages").optInt("rages")) {
                                        Toast.makeText(getContext(), "You are full rage.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("rages").put("cRages", character.optJSONObject("rages").optInt("cRages", 2)+1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    updateUI();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    // At level 20 the counter is replaced by "Unlimited" and cannot be tapped, so
                    // the 999 stored above is never counted down through this box.
                    if (level == 20) {
                        text1.setEnabled(false);
                        text1.setOnClickListener(null);
                        text1.setText("Rages:\nUnlimited");
                    }
                    specificsList.add(text1);
                    specificsList.add(text2);
                    break;
                case "Bard":
                    if (character.optJSONObject("bInspiration") == null) {
                        try {
                            character.put("bInspiration",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The bardic inspiration die grows with level: d6 up to 4, d8 for 5–9, d10 for
                    // 10–14, d12 for 15–20.
                    if (level <= 4) {
                        try {
                            character.optJSONObject("bInspiration").put("dice","d6");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 9) {
                        try {
                            character.optJSONObject("bInspiration").put("dice","d8");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 14) {
                        try {
                            character.optJSONObject("bInspiration").put("dice","d10");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 20) {
                        try {
                            character.optJSONObject("bInspiration").put("dice","d12");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The maximum number of uses is the Charisma modifier, but at least 1.
                    // Example: Charisma 16 (+3) shows "0/3"; Charisma 12 (+1) or lower shows "/1".
                    // The maximum is recomputed from Charisma rather than stored.
                    if (modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom")) <= 1) {
                        text1.setText("Bardic Inspiration:\n" + character.optJSONObject("bInspiration").optInt("cInsp",0) + "/1");
                    } else {
                        text1.setText("Bardic Inspiration:\n" + character.optJSONObject("bInspiration").optInt("cInsp",0) + "/" + modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom")));
                    }
                    text2.setText("Inspiration Dice:\n" + character.optJSONObject("bInspiration").optString("dice"));
                    text1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Bardic Inspiration:");
                            builder.setMessage("You currently have " + character.optJSONObject("bInspiration").optInt("cInsp") + " bardic inspiration uses left.");
                            builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("bInspiration").optInt("cInsp") <= 0) {
                                        Toast.makeText(getContext(), "You have no uses left.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("bInspiration").put("cInsp",character.optJSONObject("bInspiration").optInt("cInsp")-1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Regain uses the same rule, capping uses at 1 for a modifier
                                    // of 1 or less and at the modifier otherwise.
                                    if (modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom")) <= 1) {
                                        if (character.optJSONObject("bInspiration").optInt("cInsp") >= 1) {
                                            Toast.makeText(getContext(), "You are full of inspiration.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("bInspiration").put("cInsp",character.optJSONObject("bInspiration").optInt("cInsp")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        if (character.optJSONObject("bInspiration").optInt("cInsp") >= modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom"))) {
                                            Toast.makeText(getContext(), "You are full of inspiration.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("bInspiration").put("cInsp",character.optJSONObject("bInspiration").optInt("cInsp")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    updateUI();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    specificsList.add(text1);
                    specificsList.add(text2);
                    break;
                case "Cleric":
                    if (character.optJSONObject("divinity") == null) {
                        try {
                            character.put("divinity",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clerics show a single box, and only from level 2.
                    text2.setVisibility(View.GONE);
                    // Channel Divinity maximum: 1 for levels 2–5, 2 for 6–17, 3 for 18–20. Uses
                    // left (cMax) default to 0.
                    if (level >= 2) {
                        if (level <= 5) {
                            try {
                                character.optJSONObject("divinity").put("max", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 17) {
                            try {
                                character.optJSONObject("divinity").put("max",2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 20) {
                            try {
                                character.optJSONObject("divinity").put("max",3);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text1.setText("Channel Divinity:\n"+character.optJSONObject("divinity").optInt("cMax",0)+"/"+character.optJSONObject("divinity").optInt("max"));
                        text1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Channel Divinity:");
                                builder.setMessage("You currently have " + character.optJSONObject("divinity").optInt("cMax") + " Channel Divinity uses.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("divinity").optInt("cMax") <= 0) {
                                            Toast.makeText(getContext(), "You have no uses left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("divinity").put("cMax",character.optJSONObject("divinity").optInt("cMax")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Regain is refused once uses reach the maximum, and Use
                                        // is refused at 0, so the counter stays between 0 and the
                                        // maximum.
                                        if (character.optJSONObject("divinity").optInt("cMax") >= character.optJSONObject("divinity").optInt("max")) {
                                            Toast.makeText(getContext(), "You have all slots.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("divinity").put("cMax",character.optJSONObject("divinity").optInt("cMax")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text1);
                    } else {
                        text1.setVisibility(View.GONE);
                    }
                    break;
                case "Druid":
                    if (character.optJSONObject("wild") == null) {
                        try {
                            character.put("wild",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    text2.setVisibility(View.GONE);
                    // Wild Shape maximum is 2 for levels 2–19 and 99 at level 20. Uses left
                    // (cWild) default to 0.
                    if (level >= 2) {
                        if (level == 20) {
                            try {
                                character.optJSONObject("wild").put("wild",99);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                character.optJSONObject("wild").put("wild", 2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text1.setText("Wild Shape:\n"+character.optJSONObject("wild").optInt("cWild")+"/"+character.optJSONObject("wild").optInt("wild"));
                        text1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Wild Shape:");
                                builder.setMessage("You currently have " + character.optJSONObject("wild").optInt("cWild") + " Wild Shape uses left.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("wild").optInt("cWild") <= 0) {
                                            Toast.makeText(getContext(), "You have no uses left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("wild").put("cWild",character.optJSONObject("wild").optInt("cWild")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("wild").optInt("cWild") >= character.optJSONObject("wild").optInt("wild")) {
                                            Toast.makeText(getContext(), "You have all wild shape uses.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("wild").put("cWild",character.optJSONObject("wild").optInt("cWild")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text1);
                    } else {
                        text1.setVisibility(View.GONE);
                    }
                    // At level 20 the box reads "Unlimited" and its tap handler is removed.
                    // Because level 20 passed the check above, the box is still in the list.
                    if (level == 20) {
                        text1.setOnClickListener(null);
                        text1.setText("Wild Shape:\nUnlimited");
                    }
                    break;
                case "Fighter":
                    if (character.optJSONObject("surge") == null) {
                        try {
                            character.put("surge",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Action Surge maximum is 1 from level 2 and is overwritten with 2 from level
                    // 17. Below 2 the box is not shown.
                    if (level >= 2) {
                        try {
                            character.optJSONObject("surge").put("action",1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (level >= 17) {
                            try {
                                character.optJSONObject("surge").put("action",2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text1.setText("Action Surge:\n"+character.optJSONObject("surge").optInt("cAction")+"/"+character.optJSONObject("surge").optInt("action"));
                        text1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Action Surge:");
                                builder.setMessage("You currently have " + character.optJSONObject("surge").optInt("cAction",0) + " Action Surge uses left.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("surge").optInt("cAction") <= 0) {
                                            Toast.makeText(getContext(), "You have no uses left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("surge").put("cAction",character.optJSONObject("surge").optInt("cAction")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("surge").optInt("cAction") >= character.optJSONObject("surge").optInt("action")) {
                                            Toast.makeText(getContext(), "You have all action surge uses.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("surge").put("cAction",character.optJSONObject("surge").optInt("cAction")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text1);
                    } else {
                        text1.setVisibility(View.GONE);
                    }
                    // Indomitable maximum is 1 for levels 9–12, 2 for 13–16, 3 for 17–20. It
                    // shares the "surge" object with Action Surge, under different keys.
                    if (level >= 9) {
                        if (level <= 12) {
                            try {
                                character.optJSONObject("surge").put("indo",1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 16) {
                            try {
                                character.optJSONObject("surge").put("indo",2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 20) {
                            try {
                                character.optJSONObject("surge").put("indo",3);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text2.setText("Indomitable:\n"+character.optJSONObject("surge").optInt("cIndo")+"/"+character.optJSONObject("surge").optInt("indo"));
                        text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Indomitable:");
                                builder.setMessage("You currently have " + character.optJSONObject("surge").optInt("cIndo",0) + " Indomitable uses left.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("surge").optInt("cIndo") <= 0) {
                                            Toast.makeText(getContext(), "You have no uses left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("surge").put("cIndo",character.optJSONObject("surge").optInt("cIndo")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("surge").optInt("cIndo") >= character.optJSONObject("surge").optInt("indo")) {
                                            Toast.makeText(getContext(), "You have all indomitable uses.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("surge").put("cIndo",character.optJSONObject("surge").optInt("cIndo")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text2);
                    } else {
                        text2.setVisibility(View.GONE);
                    }
                    break;
                case "Monk":
                    if (character.optJSONObject("ki") == null) {
                        try {
                            character.put("ki",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The martial arts die grows with level: 1d4 up to 4, 1d6 for 5–10, 1d8 for
                    // 11–16, 1d10 for 17–20. This box is added at every level.
                    if (level <= 4) {
                        try {
                            character.optJSONObject("ki").put("arts","1d4");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 10) {
                        try {
                            character.optJSONObject("ki").put("arts","1d6");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 16) {
                        try {
                            character.optJSONObject("ki").put("arts","1d8");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (level <= 20) {
                        try {
                            character.optJSONObject("ki").put("arts","1d10");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    text1.setText("Martial Arts:\n"+character.optJSONObject("ki").optString("arts"));
                    specificsList.add(text1);
                    if (level >= 2) {
                        // Ki points are capped at the level itself, for example "3/5" at level 5.
                        // The cap is not stored; the Regain check compares with `level` directly.
                        text2.setText("Ki Points:\n"+character.optJSONObject("ki").optInt("points")+"/"+level);
                        text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Ki Points:");
                                builder.setMessage("You currently have " + character.optJSONObject("ki").optInt("points",0) + " Ki Points left.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("ki").optInt("points") <= 0) {
                                            Toast.makeText(getContext(), "You have no Ki Points left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("ki").put("points",character.optJSONObject("ki").optInt("points")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("ki").optInt("points") >= level) {
                                            Toast.makeText(getContext(), "You have all your Ki Points.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("ki").put("points",character.optJSONObject("ki").optInt("points")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text2);
                    } else {
                        text2.setVisibility(View.GONE);
                    }
                    break;
                case "Paladin":
                    if (character.optJSONObject("lay") == null) {
                        try {
                            character.put("lay",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The Lay on Hands pool is five times the level, for example 20 at level 4. It
                    // is rewritten on every refresh, so a level change updates it straight away.
                    try {
                        character.optJSONObject("lay").put("lay",level*5);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    text1.setText("Lay on Hands:\n"+character.optJSONObject("lay").optInt("cLay",0)+"/"+character.optJSONObject("lay").optInt("lay"));
                    // Divine Sense uses equal the Charisma modifier, but at least 1. Example:
                    // Charisma 14 gives 2; Charisma 10 (modifier 0) gives 1.
                    if (modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom")) <= 0) {
                        try {
                            character.optJSONObject("lay").put("divine",1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            character.optJSONObject("lay").put("divine",modifierInt(character.optJSONObject("cha").optInt("base")+character.optJSONObject("cha").optInt("custom")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    text1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Lay on Hands");
                            // Reuses the hit-point amount dialog to choose how many pool points to
                            // spend or regain; the amount starts at 1.
                            View v = getLayoutInflater().inflate(R.layout.dialog_hp, null);
                            builder.setView(v);
                            final EditText hp = v.findViewById(R.id.editHP);
                            hp.setText("1");
                            ImageView add = v.findViewById(R.id.hpAddID);
                            ImageView minus = v.findViewById(R.id.hpMinusID);
                            add.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hp.setText(String.valueOf(Integer.parseInt(String.valueOf(hp.getText()))+1));
                                }
                            });
                            minus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Integer.parseInt(String.valueOf(hp.getText())) != 0) {
                                        hp.setText(String.valueOf(Integer.parseInt(String.valueOf(hp.getText())) - 1));
                                    }
                                }
                            });
                            // Use spends the amount only if that many points remain; otherwise a
                            // toast appears and nothing changes. Example: 5 left and 8 asked is
                            // refused.
                            builder.setNegativeButton("Use", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("lay").optInt("cLay") >= Integer.parseInt(String.valueOf(hp.getText()))) {
                                        try {
                                            character.optJSONObject("lay").put("cLay",character.optJSONObject("lay").optInt("cLay")-Integer.parseInt(String.valueOf(hp.getText())));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "Not enough points.", Toast.LENGTH_SHORT).show();
                                    }
                                    // This dialog has no dismiss listener, so each button
                                    // refreshes the sheet itself.
                                    updateUI();
                                }
                            });
                            // Regain adds the amount and then caps at the pool. Example: pool 20,
                            // 18 left, regain 5 gives 23, stored as 20.
                            builder.setPositiveButton("Regain", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        character.optJSONObject("lay").put("cLay",character.optJSONObject("lay").optInt("cLay")+Integer.parseInt(String.valueOf(hp.getText())));
                                        if (character.optJSONObject("lay").optInt("cLay") > character.optJSONObject("lay").optInt("lay")) {
                                            character.optJSONObject("lay").put("cLay",character.optJSONObject("lay").optInt("lay"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    updateUI();
                                }
                            });
                            builder.setCancelable(true);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    specificsList.add(text1);
                    text2.setText("Divine Sense:\n"+character.optJSONObject("lay").optInt("cDivine")+"/"+character.optJSONObject("lay").optInt("divine"));
                    text2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Divine Sense:");
                            builder.setMessage("You currently have " + character.optJSONObject("lay").optInt("cDivine",0) + " Divine Sense uses.");
                            builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("lay").optInt("cDivine") <= 0) {
                                        Toast.makeText(getContext(), "You have no Divine Sense uses left.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("lay").put("cDivine",character.optJSONObject("lay").optInt("cDivine")-1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("lay").optInt("cDivine") >= character.optJSONObject("lay").optInt("divine")) {
                                        Toast.makeText(getContext(), "You have all your Divine Senses.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("lay").put("cDivine",character.optJSONObject("lay").optInt("cDivine")+1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    updateUI();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    specificsList.add(text2);
                    break;
                case "Rogue":
                    if (character.optJSONObject("sneak") == null) {
                        try {
                            character.put("sneak",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sneak attack dice are half the level rounded up: levels 1–2 give 1d6, 3–4
                    // give 2d6, and so on up to 10d6 at 19–20. Example: level 7 gives 1 + 3 = 4,
                    // so "4d6". Levels outside 1–20 stay at 1d6.
                    int sneakDice = 1;
                    switch (level) {
                        case 3:
                            sneakDice++;
                            break;
                        case 4:
                            sneakDice++;
                            break;
                        case 5:
                            sneakDice += 2;
                            break;
                        case 6:
                            sneakDice += 2;
                            break;
                        case 7:
                            sneakDice += 3;
                            break;
                        case 8:
                            sneakDice += 3;
                            break;
                        case 9:
                            sneakDice += 4;
                            break;
                        case 10:
                            sneakDice += 4;
                            break;
                        case 11:
                            sneakDice += 5;
                            break;
                        case 12:
                            sneakDice += 5;
                            break;
                        case 13:
                            sneakDice += 6;
                            break;
                        case 14:
                            sneakDice += 6;
                            break;
                        case 15:
                            sneakDice += 7;
                            break;
                        case 16:
                            sneakDice += 7;
                            break;
                        case 17:
                            sneakDice += 8;
                            break;
                        case 18:
                            sneakDice += 8;
                            break;
                        case 19:
                            sneakDice += 9;
                            break;
                        case 20:
                            sneakDice += 9;
                            break;
                    }
                    try {
                        character.optJSONObject("sneak").put("sneak",sneakDice+"d6");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    text2.setVisibility(View.GONE);
                    text1.setText("Sneak Attack:\n"+character.optJSONObject("sneak").optString("sneak","1d6"));
                    specificsList.add(text1);
                    break;
                // Rangers get no class boxes; neither box is added to the list.
                case "Ranger":
                    text1.setVisibility(View.GONE);
                    text2.setVisibility(View.GONE);
                    break;
                case "Sorcerer":
                    if (character.optJSONObject("sorcery") == null) {
                        try {
                            character.put("sorcery",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sorcery points are capped at the level, from level 2. The count defaults to
                    // 0 and moves by one per button press within that range.
                    if (level >= 2) {
                        text1.setText("Sorcery Points:\n" + character.optJSONObject("sorcery").optInt("points",0) + "/" + level);
                        text1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Sorcery Points:");
                                builder.setMessage("You currently have " + character.optJSONObject("sorcery").optInt("points",0) + " Sorcery Points left.");
                                builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("sorcery").optInt("points") <= 0) {
                                            Toast.makeText(getContext(), "You have no Sorcery Points left.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("sorcery").put("points",character.optJSONObject("sorcery").optInt("points")-1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (character.optJSONObject("sorcery").optInt("points") >= level) {
                                            Toast.makeText(getContext(), "You have all your Sorcery Points.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                character.optJSONObject("sorcery").put("points",character.optJSONObject("sorcery").optInt("points")+1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        updateUI();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text1);
                    } else {
                        text1.setVisibility(View.GONE);
                    }
                    // The subclass is read from the character's top-level field, not from the
                    // class entry, so it applies to whichever Sorcerer entry reaches this case.
                    if (character.optString("subclassName").equals("Wild Magic")) {
                        if (level == 1) {
                            text1.setText("Sorcery Points:\n" + character.optJSONObject("sorcery").optInt("points",0) + "/0");
                            text1.setVisibility(View.VISIBLE);
                        }
                        text2.setText("Wild Magic Surge");
                        // Tapping the surge box shows one entry of the list below, picked at
                        // random with equal odds each tap.
                        text2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Wild Magic Surge:");
                                ArrayList<String> wild = new ArrayList<>();
                                wild.add("Roll on this table at the start of each of your turns for the next minute, ignoring this result on subsequent rolls.");
                                wild.add("For the next minute, you can see any invisible creature if you have line of sight to it.");
                                wild.add("A modron chosen and controlled by the DM appears in an unoccupied space within 5 feet of you, then disappears 1 minute later.");
                                wild.add("You cast fireball as a 3rd-level spell centered on yourself.");
                                wild.add("You cast magic missile as a 5th-level spell.");
                                wild.add("Roll a d10. Your height changes by a number of inches equal to the roll. If the roll is odd, you shrink. If the roll is even, you grow.");
                                wild.add("You cast confusion centered on yourself.");
                                wild.add("For the next minute, you regain 5 hit points at the start of each of your turns.");
                                wild.add("You grow a long beard made of feathers that remains until you sneeze, at which point the feathers explode out from your face.");
                                wild.add("You cast grease centered on yourself.");
                                wild.add("Creatures have disadvantage on saving throws against the next spell you cast in the next minute that involves a saving throw.");
                                wild.add("Your skin turns a vibrant shade of blue. A remove curse spell can end this effect.");
                                wild.add("An eye appears on your forehead for the next minute. During that time, you have advantage on Wisdom (Perception) checks that rely on sight.");
                                wild.add("For the next minute, all your spells with a casting time of 1 action have a casting time of 1 bonus action.");
                                wild.add("You teleport up to 60 feet to an unoccupied space of your choice that you can see.");
                                wild.add("You are transported to the Astral Plane until the end of your next turn, after which time you return to the space you previously occupied or the nearest unoccupied space if that space is occupied.");
                                wild.add("Maximize the damage of the next damaging spell you cast within the next minute.");
                                wild.add("Roll a d10. Your age changes by a number of years equal to the roll. If the roll is odd, you get younger (minimum 1 year old). If the roll is even, you get older.");
                                wild.add("1d6 flumphs controlled by the DM appear in unoccupied spaces within 60 feet of you and are frightened of you. They vanish after 1 minute.");
                                wild.add("You regain 2d10 hit points.");
                                wild.add("You turn into a potted plant until the start of your next turn. While a plant, you are incapacitated and have vulnerability to all damage. If you drop to 0 hit points, your pot breaks, and your form reverts.");
                                wild.add("For the next minute, you can teleport up to 20 feet as a bonus action on each of your turns.");
                                wild.add("You cast levitate on yourself.");
                                wild.add("A unicorn controlled by the DM appears in a space within 5 feet of you, then disappears 1 minute later.");
                                wild.add("You can't speak for the next minute. Whenever you try, pink bubbles float out of your mouth.");
                                wild.add("A spectral shield hovers near you for the next minute, granting you a +2 bonus to AC and immunity to magic missile.");
                                wild.add("You are immune to being intoxicated by alcohol for the next 5d6 days.");
                                wild.add("Your hair falls out but grows back within 24 hours.");
                                wild.add("For the next minute, any flammable object you touch that isn't being worn or carried by another creature bursts into flame.");
                                wild.add("You regain your lowest-level expended spell slot.");
                                wild.add("For the next minute, you must shout when you speak.");
                                wild.add("You cast fog cloud centered on yourself.");
                                wild.add("Up to three creatures you choose within 30 feet of you take 4d10 lightning damage.");
                                wild.add("You are frightened by the nearest creature until the end of your next turn.");
                                wild.add("Each creature within 30 feet of you becomes invisible for the next minute. The invisibility ends on a creature when it attacks or casts a spell.");
                                wild.add("You gain resistance to all damage for the next minute.");
                                wild.add("A random creature within 60 feet of you becomes poisoned for 1d4 hours.");
                                wild.add("You glow with bright light in a 30-foot radius for the next minute. Any creature that ends its turn within 5 feet of you is blinded until the end of its next turn.");
                                wild.add("You cast polymorph on yourself. If you fail the saving throw, you turn into a sheep for the spell's duration.");
                                wild.add("Illusory butterflies and flower petals flutter in the air within 10 feet of you for the next minute.");
                                wild.add("You can take one additional action immediately.");
                                wild.add("Each creature within 30 feet of you takes 1d10 necrotic damage. You regain hit points equal to the sum of the necrotic damage dealt.");
                                wild.add("You cast mirror image.");
                                wild.add("You cast fly on a random creature within 60 feet of you.");
                                wild.add("You become invisible for the next minute. During that time, other creatures can't hear you. The invisibility ends if you attack or cast a spell.");
                                wild.add("If you die within the next minute, you immediately come back to life as if by the reincarnate spell.");
                                wild.add("Your size increases by one size category for the next minute.");
                                wild.add("You and all creatures within 30 feet of you gain vulnerability to piercing damage for the next minute.");
                                wild.add("You are surrounded by faint, ethereal music for the next minute.");
                                wild.add("You regain all expended sorcery points.");
                                builder.setMessage(wild.get(new Random().nextInt(wild.size())));
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        specificsList.add(text2);
                    } else {
                        text2.setVisibility(View.GONE);
                    }
                    break;
                case "Warlock":
                    if (character.optJSONObject("invocation") == null) {
                        try {
                            character.put("invocation",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Warlocks show only the count of known invocations, from level 2; the box is
                    // not tappable.
                    text2.setVisibility(View.GONE);
                    // Invocations known: 2 at levels 2–4, 3 at 5–6, 4 at 7–8, 5 at 9–11, 6 at
                    // 12–14, 7 at 15–17, 8 at 18–20.
                    if (level >= 2) {
                        if (level <= 4) {
                            try {
                                character.optJSONObject("invocation").put("known",2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 6) {
                            try {
                                character.optJSONObject("invocation").put("known",3);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 8) {
                            try {
                                character.optJSONObject("invocation").put("known",4);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 11) {
                            try {
                                character.optJSONObject("invocation").put("known",5);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 14) {
                            try {
                                character.optJSONObject("invocation").put("known",6);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 17) {
                            try {
                                character.optJSONObject("invocation").put("known",7);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (level <= 20) {
                            try {
                                character.optJSONObject("invocation").put("known",8);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        text1.setText("Invocations\nKnown: "+character.optJSONObject("invocation").optInt("known"));
                        specificsList.add(text1);
                    } else {
                        text1.setVisibility(View.GONE);
                    }
                    break;
                case "Wizard":
                    if (character.optJSONObject("recovery") == null) {
                        try {
                            character.put("recovery",new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Arcane Recovery uses points from the "recovery" object. Use is refused at 0
                    // and Regain once the count reaches the level.
                    text1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Arcane Recovery:");
                            builder.setMessage("You currently have " + character.optJSONObject("recovery").optInt("points",1) + " Recovery Points left.");
                            builder.setPositiveButton("Use", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (character.optJSONObject("recovery").optInt("points",1) <= 0) {
                                        Toast.makeText(getContext(), "You have no Arcane Recovery slots left.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("recovery").put("points",character.optJSONObject("recovery").optInt("points",1)-1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Math.floor of an int gives the same whole number, so the cap
                                    // equals the level.
                                    if (character.optJSONObject("recovery").optInt("points",1) >= (int) Math.floor(level)) {
                                        Toast.makeText(getContext(), "You have all your Arcane Recovery Points.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            character.optJSONObject("recovery").put("points",character.optJSONObject("recovery").optInt("points",1)+1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    updateUI();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    text2.setVisibility(View.GONE);
                    // The points default to 1 when unset, here and in the click handlers.
                    text1.setText("Arcane Recovery:\n" + character.optJSONObject("recovery").optInt("points",1) + "/" + (int) Math.floor(level));
                    specificsList.add(text1);
                    break;
            }
        }
        ArrayList<TableRow> rowList = new ArrayList<>();
        rowList.clear();
        // Creates floor(count / 3) + 1 rows. Example: 4 boxes give 2 rows, 3 boxes give 2 rows
        // with the second empty, and 0 boxes give 1 empty row.
        for (int i = 0; i < ((int)Math.floor((double)specificsList.size()/3))+1; i++) {
            TableRow row = new TableRow(requireContext());
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(16, 0, 16, 32);
            row.setLayoutParams(params);
            row.setGravity(Gravity.CENTER);
            row.setWeightSum(1.0f);
            rowList.add(row);
        }
        for (int i = 0; i < specificsList.size(); i++) {
            TextView text = specificsList.get(i);
            // Every box gets the same size, background, padding and black 14-size text, so boxes
            // from different classes line up.
            text.setLayoutParams(bigLayoutParams);
            text.setGravity(Gravity.CENTER);
            text.setBackground(getResources().getDrawable(R.drawable.longer_selector));
            text.setPadding(8,8,8,8);
            text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            text.setTextSize(14);
            text.setTextColor(Color.BLACK);
            text.setMaxWidth((int) (120*scale));
            // Box i goes into row floor(i / 3): boxes 0–2 into the first row, 3–5 into the second.
            rowList.get((int) Math.floor((double)i/3)).addView(text);
        }
        // Clears the previous rows before adding new ones; without this, each refresh would add
        // another copy.
        specificTable.removeAllViews();
        for (TableRow r : rowList) {
            specificTable.addView(r);
        }
        // Speeds are shown in feet, with missing values shown as 0ft.
        walk.setText(character.optJSONObject("speed").optInt("walk",0)+"ft");
        climb.setText(character.optJSONObject("speed").optInt("climb",0)+"ft");
        swim.setText(character.optJSONObject("speed").optInt("swim",0)+"ft");
        fly.setText(character.optJSONObject("speed").optInt("fly",0)+"ft");
        // Shown as "current/threshold", for example "Experience:" followed by "450/900".
        experience.setText("Experience:\n"+character.optInt("xp")+"/"+character.optInt("maxXp"));
        // The reminder appears when XP reaches the threshold and the level is not 20, and only if
        // it has not been shown yet by this fragment.
        if (character.optInt("xp") >= character.optInt("maxXp")) {
            if (!reminded && character.optInt("level") != 20) {
                Context context1 = getContext();
                Objects.requireNonNull(context1);
                AlertDialog.Builder builder = new AlertDialog.Builder(context1);
                builder.setTitle("You have reached enough experience to level up.");
                builder.setMessage("Go to Options and choose Level Up");
                builder.setPositiveButton("Ok", null);
                builder.setCancelable(true);
                builder.setIcon(R.drawable.ic_arrow_upward_black_24dp);
                AlertDialog dialog = builder.create();
                dialog.show();
                reminded = true;
            }
        }
        // Exactly one use takes the singular "use"; every other count, 0 included, takes "uses".
        if (character.optInt("inspiration") == 1) {
            inspiration.setText("Inspiration:\n" + character.optInt("inspiration") + " use");
        } else {
            inspiration.setText("Inspiration:\n" + character.optInt("inspiration") + " uses");
        }
        // The vision box shows truesight if it is set, otherwise darkvision, and otherwise passive
        // perception, computed as in the vision editor.
        if (character.optJSONObject("vision").optInt("truesight") != 0) {
            vision.setText("Truesight\n"+character.optJSONObject("vision").optInt("truesight")+"ft.");
        } else if (character.optJSONObject("vision").optInt("darkvision") != 0) {
            vision.setText("Darkvision\n"+character.optJSONObject("vision").optInt("darkvision")+"ft.");
        } else {
            int passive = modifierInt(character.optJSONObject("wis").optInt("base")+character.optJSONObject("wis").optInt("custom")) + 10;
            if (character.optJSONObject("skills").optInt("perception") == 1) {
                passive += character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom");
            } else if (character.optJSONObject("skills").optInt("perception") == 2) {
                passive += 2 * (character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom"));
            }
            vision.setText("Perception:\n"+passive);
        }
        // This also removes the add-attack view, which is added back after the attack rows so it
        // stays last.
        actionsLayout.removeAllViews();
        // Puts in an empty array when "attacks" is missing or is not an array, so the loop below
        // has something to iterate.
        if (character.optJSONArray("attacks") == null || character.optString("attacks","").equals("")) {
            try {
                character.put("attacks",new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // One inflated row per attack, in array order; each row's index is captured for the edit
        // dialog.
        for (int i = 0; i < character.optJSONArray("attacks").length(); i++) {
            JSONObject atk = character.optJSONArray("attacks").optJSONObject(i);
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.action_layout, null);
            TextView atkName = layout.findViewById(R.id.atkName), atkRange = layout.findViewById(R.id.atkRange), atkHit = layout.findViewById(R.id.atkHit), atkDamage = layout.findViewById(R.id.atkDamage), atkType = layout.findViewById(R.id.atkType);
            ArrayList<TextView> list = new ArrayList<>();
            list.add(atkName);
            list.add(atkRange);
            list.add(atkHit);
            list.add(atkDamage);
            list.add(atkType);
            atkName.setText(atk.optString("name"));
            // Save attacks show the range with the save ability on a second line. Example: range
            // "60 ft" and bonus "wis" give "60 ft" then "(Wis. save)".
            if (atk.optBoolean("save")) {
                atkRange.setText(atk.optString("range") + " \n("+atk.optString("bonus").substring(0,1).toUpperCase()+atk.optString("bonus").substring(1)+". save)");
            } else {
                atkRange.setText(atk.optString("range",""));
            }
            if (!atk.optBoolean("save")) {
                // Hit bonus is proficiency (base + custom) plus the modifier of the ability named
                // by "bonus", or the modifier alone when not proficient. "proficient" counts as
                // true when missing. Example: proficiency 2 and Strength 16 (+3) give 5.
                if (atk.optBoolean("proficient",true)) {
                    atkHit.setText(fun.signaler((character.optJSONObject("proficiency").optInt("base")+character.optJSONObject("proficiency").optInt("custom")) + modifierInt(character.optJSONObject(atk.optString("bonus")).optInt("base")+character.optJSONObject(atk.optString("bonus")).optInt("custom"))));
                } else {
                    atkHit.setText(fun.signaler(modifierInt(character.optJSONObject(atk.optString("bonus")).optInt("base")+character.optJSONObject(atk.optString("bonus")).optInt("custom"))));
                }
            } else {
                // Save attacks show "-" for the hit bonus and get no roll handler.
                atkHit.setText("-");
                atkHit.setOnClickListener(null);
            }
            // The damage array holds [dice count, faces, flat bonus]. A flat 0 is left out:
            // [2,6,0] shows "2d6" and [1,8,3] shows "1d8+3".
            if (atk.optJSONArray("damage").optString(2).equals("0")) {
                atkDamage.setText(atk.optJSONArray("damage").optString(0) + "d" + atk.optJSONArray("damage").optString(1));
            } else {
                atkDamage.setText(atk.optJSONArray("damage").optString(0) + "d" + atk.optJSONArray("damage").optString(1) + "+" + atk.optJSONArray("damage").optString(2));
            }
            atkType.setText(atk.optString("type"));
            // Empty fields are hidden so the row shrinks to what the attack defines.
            for (TextView text : list) {
                if (text.getText().toString().equals("")) {
                    text.setVisibility(View.GONE);
                }
            }
            if (!atk.optBoolean("save")) {
                atkHit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final Random random = new Random();
                        builder.setTitle("Attack roll:");
                        builder.setCancelable(true);
                        final AlertDialog dialog = builder.create();
                        final View viewRoll = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog, null);
                        dialog.setView(viewRoll, 32, 32, 32, 32);
                        int rand = random.nextInt(20) + 1;
                        TextView viewText1 = ((TextView) view);
                        // Attack roll: d20 plus the hit bonus parsed from the tapped view's text,
                        // as with initiative.
                        String resultAtk = String.valueOf(Integer.parseInt(String.valueOf(viewText1.getText())) + rand);
                        SpannableStringBuilder detailAtk = new SpannableStringBuilder();
                        int start = detailAtk.length();
                        detailAtk.append(String.valueOf(rand));
                        if (rand == 20) {
                            detailAtk.setSpan(new ForegroundColorSpan(Color.GREEN), start, detailAtk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (rand == 1) {
                            detailAtk.setSpan(new ForegroundColorSpan(Color.RED), start, detailAtk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            detailAtk.setSpan(new ForegroundColorSpan(Color.BLACK), start, detailAtk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // A bonus of "0" is shown as "+ 0" so the detail line never ends with a
                        // bare number.
                        if (viewText1.getText().toString().equals("0")) {
                            detailAtk.append(" ").append("+ 0");
                        } else {
                            detailAtk.append(" ").append(viewText1.getText().toString());
                        }
                        ((TextView) viewRoll.findViewById(R.id.detailID)).setText(detailAtk);
                        ((TextView) viewRoll.findViewById(R.id.resultID)).setText(resultAtk);
                        viewRoll.findViewById(R.id.rollDialogLayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
            atkDamage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context2 = getContext();
                    Objects.requireNonNull(context2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context2);
                    final Random random = new Random();
                    builder.setTitle("Damage roll:");
                    builder.setCancelable(true);
                    final AlertDialog dialog = builder.create();
                    final View viewRoll = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog, null);
                    dialog.setView(viewRoll, 32, 32, 32, 32);
                    // Rolls the dice count times, each from 1 to faces. Maximum faces are green
                    // and 1s red, with " + " between rolls. The total is the rolls plus the flat
                    // bonus. Example: [2,6,3] rolling 4 and 6 gives 13.
                    int[] rolls = new int[atk.optJSONArray("damage").optInt(0)];
                    SpannableStringBuilder detailDmg = new SpannableStringBuilder();
                    int sum = 0;
                    for (int i = 0; i < atk.optJSONArray("damage").optInt(0); i++) {
                        if (i != 0) {
                            detailDmg.append(" + ");
                        }
                        // Faces are at least 1 for attacks saved through atkDialog, which turns 0
                        // faces into 1 before storing.
                        rolls[i] = random.nextInt(atk.optJSONArray("damage").optInt(1)) + 1;
                        sum += rolls[i];
                        int start = detailDmg.length();
                        detailDmg.append(String.valueOf(rolls[i]));
                        if (rolls[i] == atk.optJSONArray("damage").optInt(1)) {
                            detailDmg.setSpan(new ForegroundColorSpan(Color.GREEN), start, detailDmg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (rolls[i] == 1) {
                            detailDmg.setSpan(new ForegroundColorSpan(Color.RED), start, detailDmg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            detailDmg.setSpan(new ForegroundColorSpan(Color.BLACK), start, detailDmg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if (atk.optJSONArray("damage").optInt(2) == 0) {
                        detailDmg.append(" ").append("+ 0");
                    } else {
                        detailDmg.append(" ").append(fun.signaler(atk.optJSONArray("damage").optInt(2)));
                    }
                    int resultDmg = sum + atk.optJSONArray("damage").optInt(2);
                    ((TextView) viewRoll.findViewById(R.id.detailID)).setText(detailDmg);
                    ((TextView) viewRoll.findViewById(R.id.resultID)).setText(String.valueOf(resultDmg));
                    viewRoll.findViewById(R.id.rollDialogLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
            // The loop index is copied to a final local so the anonymous listener can capture it.
            final int finalI = i;
            View.OnLongClickListener dialogClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    atkDialog(finalI);
                    return true;
                }
            };
            // A long press on the damage, the hit bonus or the row itself opens the editor for
            // this attack.
            atkDamage.setOnLongClickListener(dialogClick);
            atkHit.setOnLongClickListener(dialogClick);
            layout.setOnLongClickListener(dialogClick);
            actionsLayout.addView(layout);
        }
        // -1 tells atkDialog to create an attack rather than edit one.
        addAttack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                atkDialog(-1);
            }
        });
        actionsLayout.addView(addAttack);
    }

    /**
     * Static, so it can update the JSON without a fragment instance. It sets maxHp.bonus to level
     * × Constitution modifier and initiative.base to the Dexterity modifier. Example: level 5 with
     * Constitution 14 (+2) gives a bonus of 10; Dexterity 12 gives an initiative base of 1.
     */
    static void updateBonuses(JSONObject character) {
        try {
            character.optJSONObject("maxHp").put("bonus",character.optInt("level")*modifierInt(character.optJSONObject("con").optInt("base")+character.optJSONObject("con").optInt("custom")));
            character.optJSONObject("initiative").put("base",modifierInt(character.optJSONObject("dex").optInt("base")+character.optJSONObject("dex").optInt("custom")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With n = -1 it builds an empty form and appends a new attack; with any other n it fills the
     * form from attack n and lets it be saved in place or deleted. Both branches refresh the sheet
     * when the dialog closes.
     */
    private void atkDialog(int n) {
        if (n == -1) {
            Context context = getContext();
            Objects.requireNonNull(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.add_dialog, null);
            final EditText name = view.findViewById(R.id.editName), range = view.findViewById(R.id.editRange), damage1 = view.findViewById(R.id.editDamage), damage2 = view.findViewById(R.id.editDamage2), damage3 = view.findViewById(R.id.editDamage3);
            final Spinner type = view.findViewById(R.id.editType);
            final TextView or = view.findViewById(R.id.editOr);
            final Spinner abil = view.findViewById(R.id.editAbil);
            final CheckBox prof = view.findViewById(R.id.editProf);
            ToggleButton save = view.findViewById(R.id.editSave);
            // The toggle switches the label between "Save:" and "Hit with:"; the chosen state is
            // stored as "save".
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((ToggleButton)view).isChecked()) {
                        or.setText("Save:");
                    } else {
                        or.setText("Hit with:");
                    }
                }
            });
            builder.setTitle("New attack:");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    JSONObject attack = new JSONObject();
                    try {
                        attack.put("name",name.getText().toString());
                        attack.put("range",range.getText().toString());
                        // The damage type is the lowercased spinner text, so the edit branch can
                        // map it back to a spinner position by name.
                        attack.put("type",type.getSelectedItem().toString().toLowerCase());
                        JSONArray jsonArray = new JSONArray();
                        // Empty damage fields are stored as 0; text Integer.valueOf rejects ends
                        // the save through the exception path.
                        if (damage1.getText().toString().equals("")) {
                            damage1.setText("0");
                        }
                        if (damage2.getText().toString().equals("")) {
                            damage2.setText("0");
                        }
                        if (damage3.getText().toString().equals("")) {
                            damage3.setText("0");
                        }
                        jsonArray.put(Integer.valueOf(damage1.getText().toString()));
                        jsonArray.put(Integer.valueOf(damage2.getText().toString()));
                        jsonArray.put(Integer.valueOf((damage3.getText().toString())));
                        // Zero faces become 1, so the damage roll always has a positive bound for
                        // nextInt. Example: entries "2", "" and "" store [2,1,0].
                        if (jsonArray.optInt(1) == 0) {
                            jsonArray.put(1, 1);
                        }
                        attack.put("damage", jsonArray);
                        attack.put("proficient", prof.isChecked());
                        attack.put("save", save.isChecked());
                        // Stores the first three letters, lowercased, of the selected ability.
                        // That key must match both a top-level ability object for the hit bonus
                        // and the keys str, dex, con, int, wis and cha used by the edit branch.
                        attack.put("bonus", abil.getSelectedItem().toString().substring(0, 3).toLowerCase());
                        // Appends at the end; the new attack gets the next index in the row list.
                        character.optJSONArray("attacks").put(attack);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            // Refreshes after Save or Cancel, so a new attack appears right away.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    updateUI();
                }
            });
            dialog.setCancelable(true);
            dialog.setView(view,32,32,32,32);
            dialog.show();
        } else {
            Context context = getContext();
            Objects.requireNonNull(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.add_dialog, null);
            // The stored attack at index n, used only to fill the form; saving builds a new
            // object.
            JSONObject attack = character.optJSONArray("attacks").optJSONObject(n);
            final EditText name = view.findViewById(R.id.editName), range = view.findViewById(R.id.editRange), damage1 = view.findViewById(R.id.editDamage), damage2 = view.findViewById(R.id.editDamage2), damage3 = view.findViewById(R.id.editDamage3);
            final Spinner type = view.findViewById(R.id.editType);
            final TextView or = view.findViewById(R.id.editOr);
            final Spinner abil = view.findViewById(R.id.editAbil);
            final CheckBox prof = view.findViewById(R.id.editProf);
            final ToggleButton save = view.findViewById(R.id.editSave);
            name.setText(attack.optString("name"));
            range.setText(attack.optString("range"));
            damage1.setText(attack.optJSONArray("damage").optString(0));
            damage2.setText(attack.optJSONArray("damage").optString(1));
            damage3.setText(attack.optJSONArray("damage").optString(2));
            save.setChecked(attack.optBoolean("save"));
            prof.setChecked(attack.optBoolean("proficient"));
            if (save.isChecked()) {
                or.setText("Save:");
            } else {
                or.setText("Hit with:");
            }
            // Maps the stored type to a spinner position, in an order that must match the
            // spinner's entries. An unknown type leaves the spinner at its current selection.
            switch (attack.optString("type")) {
                case "bludgeoning":
                    type.setSelection(0);
                    break;
                case "piercing":
                    type.setSelection(1);
                    break;
                case "slashing":
                    type.setSelection(2);
                    break;
                case "acid":
                    type.setSelection(3);
                    break;
                case "cold":
                    type.setSelection(4);
                    break;
                case "fire":
                    type.setSelection(5);
                    break;
                case "force":
                    type.setSelection(6);
                    break;
                case "lightning":
                    type.setSelection(7);
                    break;
                case "necrotic":
                    type.setSelection(8);
                    break;
                case "poison":
                    type.setSelection(9);
                    break;
                case "psychic":
                    type.setSelection(10);
                    break;
                case "radiant":
                    type.setSelection(11);
                    break;
                case "thunder":
                    type.setSelection(12);
                    break;
            }
            // Maps the stored ability key to positions 0–5, in the same order as the ability
            // spinner.
            switch (attack.optString("bonus")) {
                case "str":
                    abil.setSelection(0);
                    break;
                case "dex":
                    abil.setSelection(1);
                    break;
                case "con":
                    abil.setSelection(2);
                    break;
                case "int":
                    abil.setSelection(3);
                    break;
                case "wis":
                    abil.setSelection(4);
                    break;
                case "cha":
                    abil.setSelection(5);
                    break;
            }
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((ToggleButton)view).isChecked()) {
                        or.setText("Save:");
                    } else {
                        or.setText("Hit with:");
                    }
                }
            });
            builder.setTitle(character.optJSONArray("attacks").optJSONObject(n).optString("name")+":");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    JSONObject edited = new JSONObject();
                    try {
                        edited.put("name",name.getText().toString());
                        edited.put("range",range.getText().toString());
                        edited.put("type",type.getSelectedItem().toString().toLowerCase());
                        JSONArray jsonArray = new JSONArray();
                        if (damage1.getText().toString().equals("")) {
                            damage1.setText("0");
                        }
                        if (damage2.getText().toString().equals("")) {
                            damage2.setText("0");
                        }
                        if (damage3.getText().toString().equals("")) {
                            damage3.setText("0");
                        }
                        jsonArray.put(Integer.valueOf(damage1.getText().toString()));
                        jsonArray.put(Integer.valueOf(damage2.getText().toString()));
                        jsonArray.put(Integer.valueOf((damage3.getText().toString())));
                        if (jsonArray.optInt(1) == 0) {
                            jsonArray.put(1, 1);
                        }
                        edited.put("damage", jsonArray);
                        edited.put("proficient", prof.isChecked());
                        edited.put("save", save.isChecked());
                        edited.put("bonus", abil.getSelectedItem().toString().substring(0, 3).toLowerCase());
                        // Replaces the attack at the same index, so its place in the list is kept.
                        character.optJSONArray("attacks").put(n, edited);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Removes attack n; the attacks after it move down one index. The dismiss refresh
            // rebuilds the rows, so every row's captured index matches the array again.
            builder.setNeutralButton("Delete Attack", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    character.optJSONArray("attacks").remove(n);
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    updateUI();
                }
            });
            dialog.setCancelable(true);
            dialog.setView(view,32,32,32,32);
            dialog.show();
        }
    }

    /**
     * Refreshes from the shared object each time the fragment comes back, so edits made elsewhere
     * in the activity are shown.
     */
    @Override
    public void onResume() {
        updateUI();
        super.onResume();
    }
}
