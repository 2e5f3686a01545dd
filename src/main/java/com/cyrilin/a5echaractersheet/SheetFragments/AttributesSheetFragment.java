/*
 * Shows a character's six ability scores, their modifiers, saving throws and eighteen skill
 * bonuses, and lets the user edit and roll them. Every value is computed from the JSON character
 * object that SheetActivity holds in a static field. onCreateView binds the views and wires three
 * kinds of input: a long press on an ability score edits its custom bonus, a long press on a save
 * or skill row edits proficiency, and a tap on a modifier, save or skill row rolls a d20 against
 * the value shown. Each edit writes directly into the shared JSON object, and each dialog calls
 * updateUI when it is dismissed, so every derived number is rebuilt from that object. updateUI
 * must only run after onCreateView has bound the views, and it ends by passing the character to
 * BasicSheetFragment.updateBonuses.
 */
package com.cyrilin.a5echaractersheet.SheetFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click and long-click listener for the eighteen skill rows. The
 * ability, save and modifier views get anonymous listeners built in onCreateView instead.
 */
public class AttributesSheetFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
   /**
    * Helper whose modifier, modifierInt and signaler methods updateUI uses to turn ability scores
    * into the text shown in the modifier, save and skill cells.
    */
   Fun fun = new Fun();

   /**
    * The same object as SheetActivity.character, not a copy, so every put made by the dialogs here
    * changes the activity's character directly. updateUI expects it to hold the objects str, dex,
    * con, int, wis and cha (each with base and an optional custom value), proficiency (base and
    * custom), save (one boolean per ability key) and skills (one level per lowercase skill name).
    */
   private JSONObject character;
   /**
    * Total proficiency bonus, base plus custom. It is recomputed at the top of each updateUI call,
    * before any save or skill value reads it.
    */
   private int proficiency;
   /**
    * Skill table rows. onClick and onLongClick rely on each row's child 0 being a TextView with
    * the skill name and child 1 a TextView with its current bonus.
    */
   private TableRow ath, acr, sle, ste, arc, his, inv, nat, rel, ani, ins, med, per, sur, dec, inti, perf, pers;
   /**
    * Ability score labels. They show base plus custom and open the custom-bonus editor on a long
    * press.
    */
   private TextView strPrimary, dexPrimary, conPrimary, intPrimary, wisPrimary, chaPrimary;
   /**
    * Saving throw cells. A tap rolls a d20 against the shown value, and a long press toggles save
    * proficiency.
    */
   private TextView strSave, dexSave, conSave, intSave, wisSave, chaSave;
   /**
    * Ability modifier cells. A tap rolls a d20 plus the shown number; these cells have no editor.
    */
   private TextView strMod, dexMod, conMod, intMod, wisMod, chaMod;
   /**
    * Skill bonus cells written by updateUI. The roll handler finds the value cell by its child
    * index in the row, not through these fields.
    */
   private TextView athletics, acrobatics, sleight, stealth, arcana, history, invest, nature, religion, animal, insight, medicine, perception, survival, deception, intimidation, performance, persuasion;

   /**
    * The bundle is only stored as the fragment's arguments. onCreate checks that arguments exist
    * but takes the character from SheetActivity, not from the bundle.
    */
   public static AttributesSheetFragment newInstance(Bundle bundle) {
      AttributesSheetFragment fragment = new AttributesSheetFragment();
      fragment.setArguments(bundle);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // character is set only when arguments exist. If newInstance got a null bundle, character
      // stays null and the first updateUI call in onCreateView has nothing to read from.
      if (getArguments() != null) {
         character = SheetActivity.character;
      }
   }

   @SuppressLint("ClickableViewAccessibility")
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View V = inflater.inflate(R.layout.fragment_attributes_sheet, container, false);
      // The skill rows are bound first so they exist before the listeners are registered on them
      // further down.
      ath = V.findViewById(R.id.athRowID);
      acr = V.findViewById(R.id.acroRowID);
      sle = V.findViewById(R.id.sleightRowID);
      ste = V.findViewById(R.id.stealthRowID);
      arc = V.findViewById(R.id.arcanaRowID);
      his = V.findViewById(R.id.histRowID);
      inv = V.findViewById(R.id.investRowID);
      nat = V.findViewById(R.id.natureRowID);
      rel = V.findViewById(R.id.relRowID);
      ani = V.findViewById(R.id.animRowID);
      ins = V.findViewById(R.id.insightRowID);
      med = V.findViewById(R.id.medRowID);
      per = V.findViewById(R.id.percRowID);
      sur = V.findViewById(R.id.survRowID);
      dec = V.findViewById(R.id.decepRowID);
      inti = V.findViewById(R.id.intiRowID);
      perf = V.findViewById(R.id.perfRowID);
      pers = V.findViewById(R.id.persRowID);
      // Long-press editor for an ability score. The pressed view's id picks the JSON key (str, dex
      // and so on) and the dialog title. Only the custom bonus is read back and stored; the base
      // score is filled in for reference.
      View.OnLongClickListener attributesLongClick = new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            // requireNonNull makes a fragment without a context fail here with
            // NullPointerException rather than build a dialog with no context.
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
            String att = "";
            String title = "";
            // The cases must match the ids of the six ability labels that get this listener below;
            // att then names the nested ability object in character.
            switch (view.getId()) {
               case R.id.strengthID:
                  att = "str";
                  title = "Strength";
                  break;
               case R.id.dexterityID:
                  att = "dex";
                  title = "Dexterity";
                  break;
               case R.id.constitutionID:
                  att = "con";
                  title = "Constitution";
                  break;
               case R.id.intelligenceID:
                  att = "int";
                  title = "Intelligence";
                  break;
               case R.id.wisdomID:
                  att = "wis";
                  title = "Wisdom";
                  break;
               case R.id.charismaID:
                  att = "cha";
                  title = "Charisma";
                  break;
            }
            final String finalAtt = att;
            // number2ID holds the custom bonus, the only field this dialog reads back when Apply
            // is pressed.
            final EditText editTextCustom = dialogLayout.findViewById(R.id.number2ID);
            editTextCustom.setEnabled(true);
            DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  try {
                     // An empty field is stored as 0, so clearing the box removes the bonus
                     // instead of raising NumberFormatException.
                     if (editTextCustom.getText().toString().equals("")) {
                        editTextCustom.setText("0");
                     }
                     // Writes into the ability's nested object in the shared character; for
                     // example, custom 2 on base 14 makes updateUI show 16. Text that does not
                     // parse, such as a lone minus sign, is caught and printed, and the old custom
                     // value stays.
                     character.optJSONObject(finalAtt).put("custom", Integer.parseInt(editTextCustom.getText().toString()));
                  } catch (JSONException | NumberFormatException e) {
                     e.printStackTrace();
                  }
               }
            };
            builder.setTitle(title);
            builder.setPositiveButton("Apply", applyListener);
            builder.setNegativeButton("Cancel", null);
            // The dialog is created before its content is filled in. The fields are looked up on
            // dialogLayout, not on the dialog, so they can be filled before show.
            AlertDialog dialog = builder.create();

            ((EditText) dialogLayout.findViewById(R.id.numberID)).setText(String.valueOf(character.optJSONObject(att).optInt("base")));
            ((TextView) dialogLayout.findViewById(R.id.textID)).setText("Ability\nScore");
            // optInt with default 0 shows 0 when the ability has no custom key yet.
            editTextCustom.setText(String.valueOf(character.optJSONObject(att).optInt("custom", 0)));
            ((TextView) dialogLayout.findViewById(R.id.text2ID)).setText("Custom\nBonus");
            // Hides the extra slots of the shared dialog_custom layout, leaving only the ability
            // score and the custom bonus.
            dialogLayout.findViewById(R.id.plus2ID).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.bonusLayout3ID).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.plus3ID).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.bonusLayout4ID).setVisibility(View.GONE);
            // The view is set on the created AlertDialog rather than the builder, with 32 pixels
            // of spacing on each side; this has to happen before show.
            dialog.setView(dialogLayout, 32, 32, 32, 32);
            builder.setCancelable(true);

            dialog.show();

            // Registered after show. Apply dismisses the dialog after its listener has stored the
            // value, so this refresh sees the new custom bonus; Cancel and the back key also lead
            // here.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                  updateUI();
               }
            });

            // Refreshes right away while the dialog is still open; no data has changed at this
            // point.
            updateUI();
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
         }
      };

      // Long-press editor for saving throw proficiency. It shows one checkbox, tracks its state in
      // selected[0] and writes it to character.save under the ability key only when Save is
      // pressed.
      View.OnLongClickListener savesLongClick = new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            String att = "";
            String title = "";
            switch (view.getId()) {
               case R.id.strSaveID:
                  att = "str";
                  title = "Strength";
                  break;
               case R.id.dexSaveID:
                  att = "dex";
                  title = "Dexterity";
                  break;
               case R.id.conSaveID:
                  att = "con";
                  title = "Constitution";
                  break;
               case R.id.intSaveID:
                  att = "int";
                  title = "Intelligence";
                  break;
               case R.id.wisSaveID:
                  att = "wis";
                  title = "Wisdom";
                  break;
               case R.id.chaSaveID:
                  att = "cha";
                  title = "Charisma";
                  break;
            }
            final String finalAtt = att;
            // requireNonNull fails fast when the fragment has no context, as in the ability
            // editor.
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_langs, null);
            // A one-element array lets the anonymous listeners change the flag. It starts from the
            // stored value, which is false when the key is absent.
            final boolean[] selected = {false};
            selected[0] = character.optJSONObject("save").optBoolean(att);
            builder.setTitle(title + ":");
            // Stores a plain boolean. updateUI adds the proficiency bonus to a save only when this
            // value is true.
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  try {
                     if (selected[0]) {
                        character.optJSONObject("save").put(finalAtt, true);
                     } else {
                        character.optJSONObject("save").put(finalAtt, false);
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            // Flips the local flag on every tap of the checkbox, keeping it in step with the box's
            // checked state, which starts from the same stored value.
            View.OnClickListener clickCheck = new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (!selected[0]) {
                     selected[0] = true;
                  } else {
                     selected[0] = false;
                  }
               }
            };
            // lang_box inflates to a CheckBox itself, so the root view is cast directly.
            View box = LayoutInflater.from(getContext()).inflate(R.layout.lang_box, null);
            CheckBox checkBox;
            checkBox = (CheckBox) box;
            checkBox.setText("Proficient");
            box.setOnClickListener(clickCheck);
            box.setEnabled(true);
            // The box starts ticked when the stored save flag is true.
            checkBox.setChecked(selected[0]);
            ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(box);
            // dialog_langs must be a LinearLayout whose first child is a ScrollView wrapping a
            // LinearLayout; the box has just been added to that inner list.
            dialog.setView(dialogLayout, 32, 32, 32, 32);
            // A non-cancelable dialog closes only through its Save or Cancel button, not through
            // the back key or an outside tap.
            dialog.setCancelable(false);
            dialog.show();
            builder.setCancelable(true);

            dialog.show();

            // Refreshes after Save or Cancel so the save value picks up any change in proficiency.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                  updateUI();
               }
            });

            updateUI();
            return true;
         }

      };

      //set OnClick + OnLongClick listeners for skills
      ath.setOnClickListener(this);
      // Each skill row uses this fragment's own onClick, which rolls a skill check.
      acr.setOnClickListener(this);
      sle.setOnClickListener(this);
      ste.setOnClickListener(this);
      arc.setOnClickListener(this);
      his.setOnClickListener(this);
      inv.setOnClickListener(this);
      nat.setOnClickListener(this);
      rel.setOnClickListener(this);
      ani.setOnClickListener(this);
      ins.setOnClickListener(this);
      med.setOnClickListener(this);
      per.setOnClickListener(this);
      sur.setOnClickListener(this);
      dec.setOnClickListener(this);
      inti.setOnClickListener(this);
      perf.setOnClickListener(this);
      pers.setOnClickListener(this);
      // A long press on any skill row opens this fragment's proficiency and expertise editor.
      ath.setOnLongClickListener(this);
      acr.setOnLongClickListener(this);
      sle.setOnLongClickListener(this);
      ste.setOnLongClickListener(this);
      arc.setOnLongClickListener(this);
      his.setOnLongClickListener(this);
      inv.setOnLongClickListener(this);
      nat.setOnLongClickListener(this);
      rel.setOnLongClickListener(this);
      ani.setOnLongClickListener(this);
      ins.setOnLongClickListener(this);
      med.setOnLongClickListener(this);
      per.setOnLongClickListener(this);
      sur.setOnLongClickListener(this);
      dec.setOnLongClickListener(this);
      inti.setOnLongClickListener(this);
      perf.setOnLongClickListener(this);
      pers.setOnLongClickListener(this);

      //registering attributes labels
      strPrimary = V.findViewById(R.id.strengthID);
      dexPrimary = V.findViewById(R.id.dexterityID);
      conPrimary = V.findViewById(R.id.constitutionID);
      intPrimary = V.findViewById(R.id.intelligenceID);
      wisPrimary = V.findViewById(R.id.wisdomID);
      chaPrimary = V.findViewById(R.id.charismaID);
      // All six ability labels share one long-press editor, which tells them apart by view id.
      strPrimary.setOnLongClickListener(attributesLongClick);
      dexPrimary.setOnLongClickListener(attributesLongClick);
      conPrimary.setOnLongClickListener(attributesLongClick);
      intPrimary.setOnLongClickListener(attributesLongClick);
      wisPrimary.setOnLongClickListener(attributesLongClick);
      chaPrimary.setOnLongClickListener(attributesLongClick);

      //registering attributes modifiers
      strMod = V.findViewById(R.id.strModID);
      dexMod = V.findViewById(R.id.dexModID);
      conMod = V.findViewById(R.id.conModID);
      intMod = V.findViewById(R.id.intModID);
      wisMod = V.findViewById(R.id.wisModID);
      chaMod = V.findViewById(R.id.chaModID);

      // Roll handler shared by the six modifier cells and the six save cells. The title comes from
      // the view id. The bonus is parsed from the tapped TextView's own text, so the roll uses
      // whatever updateUI last displayed.
      View.OnClickListener attClick = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            Random rnd = new Random();

            switch (view.getId()) {
               case R.id.strModID:
                  builder.setTitle("Strength roll:");
                  break;
               case R.id.strSaveID:
                  builder.setTitle("Strength save:");
                  break;
               case R.id.dexModID:
                  builder.setTitle("Dexterity roll:");
                  break;
               case R.id.dexSaveID:
                  builder.setTitle("Dexterity save:");
                  break;
               case R.id.conModID:
                  builder.setTitle("Constitution roll:");
                  break;
               case R.id.conSaveID:
                  builder.setTitle("Constitution save:");
                  break;
               case R.id.intModID:
                  builder.setTitle("Intelligence roll:");
                  break;
               case R.id.intSaveID:
                  builder.setTitle("Intelligence save:");
                  break;
               case R.id.wisModID:
                  builder.setTitle("Wisdom roll:");
                  break;
               case R.id.wisSaveID:
                  builder.setTitle("Wisdom save:");
                  break;
               case R.id.chaModID:
                  builder.setTitle("Charisma roll:");
                  break;
               case R.id.chaSaveID:
                  builder.setTitle("Charisma save:");
                  break;
            }
            builder.setCancelable(true);
            View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog, null);
            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout, 32, 32, 32, 32);
            //rolling dice, calculating and showing result
            int roll_d20 = rnd.nextInt(20) + 1;
            // Integer.parseInt accepts a leading plus or minus sign, so a cell showing +3 with a
            // roll of 14 gives 17. The cell must hold a plain signed integer or parsing throws.
            String result = String.valueOf(Integer.parseInt(((TextView) view).getText().toString()) + roll_d20);
            SpannableStringBuilder detail;
            detail = new SpannableStringBuilder();
            // length is 0 here. It marks where the die value starts, so the colour span covers
            // exactly the digits appended next.
            int length = detail.length();

            detail.append(String.valueOf(roll_d20));
            // A natural 20 is green, a natural 1 red, and anything else black. With
            // SPAN_EXCLUSIVE_EXCLUSIVE the span does not grow over the bonus text appended after
            // it.
            if (roll_d20 == 20) {
               detail.setSpan(new ForegroundColorSpan(Color.GREEN), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (roll_d20 == 1) {
               detail.setSpan(new ForegroundColorSpan(Color.RED), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
               detail.setSpan(new ForegroundColorSpan(Color.BLACK), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A zero bonus is written as "+ 0"; any other cell text is appended as shown, so a
            // roll of 14 with +3 reads "14 +3".
            if (((TextView) view).getText().toString().equals("0")) {
               detail.append(" ").append("+ 0");
            } else {
               detail.append(" ").append(((TextView) view).getText().toString());
            }
            ((TextView) dialogLayout.findViewById(R.id.detailID)).setText(detail);
            ((TextView) dialogLayout.findViewById(R.id.resultID)).setText(result);
            // A tap anywhere on the roll layout closes the dialog. The dialog variable is captured
            // from the enclosing method, which Java allows because it is effectively final.
            dialogLayout.findViewById(R.id.rollDialogLayout).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  dialog.dismiss();
               }
            });
            dialog.show();

         }

      };
      // Modifier cells get only a tap handler; no long-press editor is attached to them.
      strMod.setOnClickListener(attClick);
      dexMod.setOnClickListener(attClick);
      conMod.setOnClickListener(attClick);
      wisMod.setOnClickListener(attClick);
      intMod.setOnClickListener(attClick);
      chaMod.setOnClickListener(attClick);

      //registering saves values
      strSave = (V.findViewById(R.id.strSaveID));
      dexSave = (V.findViewById(R.id.dexSaveID));
      conSave = (V.findViewById(R.id.conSaveID));
      intSave = (V.findViewById(R.id.intSaveID));
      wisSave = (V.findViewById(R.id.wisSaveID));
      chaSave = (V.findViewById(R.id.chaSaveID));

      // Saves use the same roll handler as modifiers; its switch gives them a "save" title instead
      // of a "roll" title.
      strSave.setOnClickListener(attClick);
      dexSave.setOnClickListener(attClick);
      conSave.setOnClickListener(attClick);
      intSave.setOnClickListener(attClick);
      wisSave.setOnClickListener(attClick);
      chaSave.setOnClickListener(attClick);

      // A long press on a save opens the proficiency toggle.
      strSave.setOnLongClickListener(savesLongClick);
      dexSave.setOnLongClickListener(savesLongClick);
      conSave.setOnLongClickListener(savesLongClick);
      intSave.setOnLongClickListener(savesLongClick);
      wisSave.setOnLongClickListener(savesLongClick);
      chaSave.setOnLongClickListener(savesLongClick);

      //registering skills values
      athletics = (V.findViewById(R.id.athleticsID));
      acrobatics = (V.findViewById(R.id.acrobaticsID));
      sleight = (V.findViewById(R.id.sleightID));
      stealth = (V.findViewById(R.id.stealthID));
      arcana = (V.findViewById(R.id.arcanaID));
      history = (V.findViewById(R.id.historyID));
      invest = (V.findViewById(R.id.investID));
      nature = (V.findViewById(R.id.natureID));
      religion = (V.findViewById(R.id.religionID));
      animal = (V.findViewById(R.id.animalID));
      insight = (V.findViewById(R.id.insightID));
      medicine = (V.findViewById(R.id.medicineID));
      perception = (V.findViewById(R.id.perceptionID));
      survival = (V.findViewById(R.id.survivalID));
      deception = (V.findViewById(R.id.deceptionID));
      intimidation = (V.findViewById(R.id.intimidationID));
      performance = (V.findViewById(R.id.performanceID));
      persuasion = (V.findViewById(R.id.persuasionID));

      //find attribute layouts for adding drawables
      ConstraintLayout strLayout = V.findViewById(R.id.strengthLayoutID);
      // These layouts are used only here to set each ability's background drawable and are not
      // kept as fields.
      ConstraintLayout dexLayout = V.findViewById(R.id.dexterityLayoutID);
      ConstraintLayout conLayout = V.findViewById(R.id.constitutionLayoutID);
      ConstraintLayout intLayout = V.findViewById(R.id.intelligenceLayoutID);
      ConstraintLayout wisLayout = V.findViewById(R.id.wisdomLayoutID);
      ConstraintLayout chaLayout = V.findViewById(R.id.charismaLayoutID);

      //setting attribute layouts background
      strLayout.setBackground(getResources().getDrawable(R.drawable.str_shadow_low));
      dexLayout.setBackground(getResources().getDrawable(R.drawable.dex_shadow_low));
      conLayout.setBackground(getResources().getDrawable(R.drawable.con_shadow_low));
      intLayout.setBackground(getResources().getDrawable(R.drawable.int_shadow_low));
      wisLayout.setBackground(getResources().getDrawable(R.drawable.wis_shadow_low));
      chaLayout.setBackground(getResources().getDrawable(R.drawable.cha_shadow_low));

      //updating stats box
      updateUI();

      // V is returned only after the initial updateUI call, which needs every field above bound
      // before it runs.
      return V;
   }

   /**
    * Rolls a skill check for the tapped row. The row's child 0 gives the title, for example
    * "Stealth check:". Child 1 gives the bonus text that is added to a d20, with the same
    * colouring and formatting as the ability roll handler.
    */
   @SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
   @Override
   public void onClick(View view) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      Random rnd = new Random();
      //setting dialog title for all the skills checks
      builder.setTitle(((TextView) ((TableRow) view).getChildAt(0)).getText() + " check:");
      builder.setCancelable(true);
      // The dialog is created before its content view is attached; setView on the AlertDialog
      // takes effect because it comes before show.
      final AlertDialog alert = builder.create();
      View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.roll_dialog, null);
      alert.setView(dialogLayout, 32, 32, 32, 32);
      //rolling dice, calculating and showing result
      int roll_d20 = rnd.nextInt(20) + 1;
      // Parses the row's bonus cell; for example, a cell of -1 with a roll of 1 gives 0. The cell
      // must hold a plain integer, optionally signed.
      String result = String.valueOf(Integer.parseInt(((TextView) ((TableRow) view).getChildAt(1)).getText().toString()) + roll_d20);

      //color the roll result text
      SpannableStringBuilder detail;
      detail = new SpannableStringBuilder();
      int length = detail.length();

      detail.append(String.valueOf(roll_d20));
      // Uses the same colour rule as ability rolls: 20 is green, 1 is red and anything else is
      // black, and the span covers only the die digits.
      if (roll_d20 == 20) {
         detail.setSpan(new ForegroundColorSpan(Color.GREEN), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else if (roll_d20 == 1) {
         detail.setSpan(new ForegroundColorSpan(Color.RED), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
         detail.setSpan(new ForegroundColorSpan(Color.BLACK), length, detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      // A cell of 0 is written as "+ 0"; any other cell text is copied unchanged after a space.
      if (((TextView) ((TableRow) view).getChildAt(1)).getText().toString().equals("0")) {
         detail.append(" ").append("+ 0");
      } else {
         detail.append(" ").append(((TextView) ((TableRow) view).getChildAt(1)).getText().toString());
      }
      ((TextView) dialogLayout.findViewById(R.id.detailID)).setText(detail);
      ((TextView) dialogLayout.findViewById(R.id.resultID)).setText(result);
      // A tap on the result layout closes the dialog.
      dialogLayout.findViewById(R.id.rollDialogLayout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            alert.dismiss();
         }
      });
      alert.show();
   }

   /**
    * Editor for a skill's level, stored in character.skills under the lowercased row label as 0
    * (none), 1 (proficiency) or 2 (expertise). It builds two checkboxes. Expertise can only be
    * ticked while proficiency is ticked, and proficiency is locked while expertise is ticked.
    */
   @Override
   public boolean onLongClick(View view) {
      AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
      View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_langs, null);

      // selected holds the working flags for proficiency and expertise, which the listeners
      // change. values holds the stored flags used to set up the boxes.
      final ArrayList<Boolean> selected = new ArrayList<Boolean>();
      ArrayList<Boolean> values;
      ArrayList<String> texts;
      texts = new ArrayList<String>();
      texts.add("Proficiency");
      texts.add("Expertise");
      values = new ArrayList<Boolean>();

      // Lowercasing the label gives the JSON key, so the row text must lowercase to the key
      // updateUI reads; for example, "Animal Handling" becomes "animal handling".
      final String skill = ((TextView) ((TableRow) view).getChildAt(0)).getText().toString();

      // The stored level must be 0, 1 or 2, and a missing key counts as 0. Any other number leaves
      // values empty, and values.get below then throws IndexOutOfBoundsException.
      if (character.optJSONObject("skills").optInt(skill.toLowerCase(), 0) == 0) {
         values.add(0, false);
         values.add(1, false);
      } else if (character.optJSONObject("skills").optInt(skill.toLowerCase(), 0) == 1) {
         values.add(0, true);
         values.add(1, false);
      } else if (character.optJSONObject("skills").optInt(skill.toLowerCase(), 0) == 2) {
         values.add(0, true);
         values.add(1, true);
      }

      // Copies the stored pair into the working list that the checkbox listener changes.
      selected.add(0, values.get(0));
      selected.add(1, values.get(1));

      builder.setTitle(skill + ":");
      // Maps the two flags back to one level. Proficiency with expertise gives 2, proficiency
      // alone gives 1, and no proficiency gives 0 whatever the expertise flag holds.
      builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            try {
               if (selected.get(0)) {
                  if (selected.get(1)) {
                     character.optJSONObject("skills").put(skill.toLowerCase(), 2);
                  } else {
                     character.optJSONObject("skills").put(skill.toLowerCase(), 1);
                  }
               } else {
                  character.optJSONObject("skills").put(skill.toLowerCase(), 0);
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      });
      // Cancel writes nothing; the dismiss listener below still refreshes the sheet.
      builder.setNegativeButton("Cancel", null);
      AlertDialog dialog = builder.create();
      // Toggle handler for both boxes, told apart by the tag set in the loop below (0 for
      // proficiency, 1 for expertise). Ticking proficiency enables the expertise box and unticking
      // it disables that box. Ticking expertise disables the proficiency box, and unticking
      // expertise enables it again.
      View.OnClickListener clickCheck = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // getTag returns the boxed Integer set by setTag(i), so equals(0) compares against
            // Integer 0 and matches the proficiency box.
            if (view.getTag().equals(0)) {
               if (!selected.get(0)) {
                  ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(1).setEnabled(true);
                  selected.add(0, true);
               } else {
                  ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(1).setEnabled(false);
                  selected.add(0, false);
               }
            } else {
               if (!selected.get(1)) {
                  ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(0).setEnabled(false);
                  selected.add(1, true);
               } else {
                  ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).getChildAt(0).setEnabled(true);
                  selected.add(1, false);
               }
            }
         }
      };
      // Builds one checkbox per label, tagged with its index so clickCheck can tell them apart.
      for (int i = 0; i < texts.size(); i++) {
         View box = LayoutInflater.from(getContext()).inflate(R.layout.lang_box, null);
         CheckBox checkBox;
         checkBox = (CheckBox) box;
         checkBox.setText(texts.get(i));
         box.setOnClickListener(clickCheck);
         box.setTag(i);
         box.setEnabled(true);
         // The initial ticks come from the stored level: level 1 ticks only Proficiency, and level
         // 2 ticks both.
         checkBox.setChecked(values.get(i));
         // Expertise starts disabled when the skill has no proficiency, for example at level 0.
         if (!values.get(0) && i == 1) {
            box.setEnabled(false);
         }
         // Proficiency starts disabled at the expertise level, so it cannot be unticked while
         // expertise is on.
         if (values.get(1) && i == 0) {
            box.setEnabled(false);
         }
         ((LinearLayout) ((ScrollView) ((LinearLayout) dialogLayout).getChildAt(0)).getChildAt(0)).addView(box);
      }

      // Uses the same dialog_langs nesting as the save editor: a LinearLayout holding a ScrollView
      // that wraps the LinearLayout receiving the boxes.
      dialog.setView(dialogLayout, 32, 32, 32, 32);
      // Not cancelable, so the dialog closes only through Save or Cancel.
      dialog.setCancelable(false);
      dialog.show();
      builder.setCancelable(true);

      dialog.show();

      // Refreshes after either button so the row's bonus and background tint match the stored
      // level.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            updateUI();
         }
      });

      updateUI();
      return true;
   }


   /**
    * Recomputes every displayed number from the character object in order: proficiency bonus,
    * ability scores, modifiers, saves, then skills. Each value is rebuilt from base plus custom on
    * every call, so it can run after any edit. org.json's optJSONObject returns null for a missing
    * key, so the character must contain all the nested objects read here, and the view fields must
    * already be bound.
    */
   public void updateUI() {
      //setting proficiency bonus
      proficiency = character.optJSONObject("proficiency").optInt("base") + character.optJSONObject("proficiency").optInt("custom");

      //getting primary attributes values from character's sheet and showing them
      strPrimary.setText(String.valueOf(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")));
      // Each score is base plus custom, and a missing custom key counts as 0 through optInt; for
      // example, base 15 with no custom key shows 15.
      dexPrimary.setText(String.valueOf(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")));
      conPrimary.setText(String.valueOf(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")));
      intPrimary.setText(String.valueOf(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")));
      wisPrimary.setText(String.valueOf(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
      chaPrimary.setText(String.valueOf(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")));

      //processing value and show them in layout
      strMod.setText(fun.modifier(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")));
      // fun.modifier receives the same total score, and its result is shown in the modifier cell.
      dexMod.setText(fun.modifier(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")));
      conMod.setText(fun.modifier(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")));
      intMod.setText(fun.modifier(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")));
      wisMod.setText(fun.modifier(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")));
      chaMod.setText(fun.modifier(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")));

      //Calculating saves modifiers
      //checking if there's a proficiency for each of the saves, then processing them and showing the result
      if (character.optJSONObject("save").optBoolean("str")) {
         // A proficient save adds the proficiency bonus once to the ability's modifierInt value
         // before signaler formats it; for example, a modifierInt of 2 with proficiency 3 gives
         // signaler(5).
         strSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + proficiency));
      } else {
         // A save that is not proficient shows the bare modifier. This includes a missing key,
         // since optBoolean defaults to false.
         strSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom"))));
      }

      if (character.optJSONObject("save").optBoolean("dex")) {
         dexSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency));
      } else {
         dexSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom"))));
      }

      if (character.optJSONObject("save").optBoolean("con")) {
         conSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom")) + proficiency));
      } else {
         conSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("con").optInt("base") + character.optJSONObject("con").optInt("custom"))));
      }

      if (character.optJSONObject("save").optBoolean("int")) {
         intSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
      } else {
         intSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
      }

      if (character.optJSONObject("save").optBoolean("wis")) {
         wisSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
      } else {
         wisSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
      }

      if (character.optJSONObject("save").optBoolean("cha")) {
         chaSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency));
      } else {
         chaSave.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))));
      }


      //Calculating skills modifiers
      //checking if there's a proficiency for each of the skills, then processing them and showing the result
      if (character.optJSONObject("skills").optInt("athletics") == 1) {
         // Skill level 1 adds proficiency once and tints the row with R.color.back; for example, a
         // modifierInt of 1 with proficiency 2 gives signaler(3).
         athletics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + proficiency));
         ath.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("athletics") == 2) {
         // Level 2 doubles the proficiency bonus: a modifierInt of 1 with proficiency 2 gives
         // signaler(5), and the row is tinted with colorPrimaryTrans.
         athletics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom")) + proficiency * 2));
         ath.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         // Any other level, including a missing key read as 0, shows the bare modifier and clears
         // the row tint.
         athletics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("str").optInt("base") + character.optJSONObject("str").optInt("custom"))));
         ath.setBackgroundColor(Color.TRANSPARENT);
      }

      // Acrobatics, sleight of hand and stealth all use the dexterity score.
      if (character.optJSONObject("skills").optInt("acrobatics") == 1) {
         acrobatics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency));
         acr.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("acrobatics") == 2) {
         acrobatics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency * 2));
         acr.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         acrobatics.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom"))));
         acr.setBackgroundColor(Color.TRANSPARENT);
      }

      // The key contains spaces, matching the lowercased row label that onLongClick writes under.
      if (character.optJSONObject("skills").optInt("sleight of hand") == 1) {
         sleight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency));
         sle.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("sleight of hand") == 2) {
         sleight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency * 2));
         sle.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         sleight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom"))));
         sle.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("stealth") == 1) {
         stealth.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency));
         ste.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("stealth") == 2) {
         stealth.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom")) + proficiency * 2));
         ste.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         stealth.setText(fun.signaler(fun.modifierInt(character.optJSONObject("dex").optInt("base") + character.optJSONObject("dex").optInt("custom"))));
         ste.setBackgroundColor(Color.TRANSPARENT);
      }

      // Arcana, history, investigation, nature and religion all use the intelligence score.
      if (character.optJSONObject("skills").optInt("arcana") == 1) {
         arcana.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
         arc.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("arcana") == 2) {
         arcana.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency * 2));
         arc.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         arcana.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
         arc.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("history") == 1) {
         history.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
         his.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("history") == 2) {
         history.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency * 2));
         his.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         history.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
         his.setBackgroundColor(Color.TRANSPARENT);
      }

      // The JSON key is the full word investigation, while the field and row names are shortened.
      // Only the key has to match the lowercased label.
      if (character.optJSONObject("skills").optInt("investigation") == 1) {
         invest.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
         inv.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("investigation") == 2) {
         invest.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency * 2));
         inv.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         invest.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
         inv.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("nature") == 1) {
         nature.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
         nat.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("nature") == 2) {
         nature.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency * 2));
         nat.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         nature.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
         nat.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("religion") == 1) {
         religion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency));
         rel.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("religion") == 2) {
         religion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom")) + proficiency * 2));
         rel.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         religion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("int").optInt("base") + character.optJSONObject("int").optInt("custom"))));
         rel.setBackgroundColor(Color.TRANSPARENT);
      }

      // Animal handling, insight, medicine, perception and survival all use the wisdom score.
      if (character.optJSONObject("skills").optInt("animal handling") == 1) {
         animal.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
         ani.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("animal handling") == 2) {
         animal.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency * 2));
         ani.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         animal.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
         ani.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("insight") == 1) {
         insight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
         ins.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("insight") == 2) {
         insight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency * 2));
         ins.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         insight.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
         ins.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("medicine") == 1) {
         medicine.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
         med.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("medicine") == 2) {
         medicine.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency * 2));
         med.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         medicine.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
         med.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("perception") == 1) {
         perception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
         per.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("perception") == 2) {
         perception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency * 2));
         per.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         perception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
         per.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("survival") == 1) {
         survival.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency));
         sur.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("survival") == 2) {
         survival.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom")) + proficiency * 2));
         sur.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         survival.setText(fun.signaler(fun.modifierInt(character.optJSONObject("wis").optInt("base") + character.optJSONObject("wis").optInt("custom"))));
         sur.setBackgroundColor(Color.TRANSPARENT);
      }

      // Deception, intimidation, performance and persuasion all use the charisma score.
      if (character.optJSONObject("skills").optInt("deception") == 1) {
         deception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency));
         dec.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("deception") == 2) {
         deception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency * 2));
         dec.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         deception.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))));
         dec.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("intimidation") == 1) {
         intimidation.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency));
         inti.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("intimidation") == 2) {
         intimidation.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency * 2));
         inti.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         intimidation.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))));
         inti.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("performance") == 1) {
         performance.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency));
         perf.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("performance") == 2) {
         performance.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency * 2));
         perf.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         performance.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))));
         perf.setBackgroundColor(Color.TRANSPARENT);
      }

      if (character.optJSONObject("skills").optInt("persuasion") == 1) {
         persuasion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency));
         pers.setBackgroundColor(getResources().getColor(R.color.back));
      } else if (character.optJSONObject("skills").optInt("persuasion") == 2) {
         persuasion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom")) + proficiency * 2));
         pers.setBackgroundColor(getResources().getColor(R.color.colorPrimaryTrans));
      } else {
         persuasion.setText(fun.signaler(fun.modifierInt(character.optJSONObject("cha").optInt("base") + character.optJSONObject("cha").optInt("custom"))));
         pers.setBackgroundColor(Color.TRANSPARENT);
      }
      // After this fragment's cells are refreshed, the shared character is passed to a static
      // method of BasicSheetFragment, so every edit made here also reaches that call.
      BasicSheetFragment.updateBonuses(character);
   }
}
