/*
 * Shows a character's spells as ten collapsible tables, cantrips through 9th level, along with
 * slot counts, spell ability, spell attack bonus and save DC. It reads and writes the shared JSON
 * character object taken from SheetActivity. onCreateView loads the spell catalog, binds the
 * views, makes sure a "slots" object exists and calls updateUI. updateUI works out slot maximums
 * from class tables, either for one class or for a combined multiclass caster level, enables the
 * level headers the character has reached through setButtons, and rebuilds every spell row from
 * the "spellList" array. The slot dialog and the spell chooser change the JSON and call updateUI
 * when dismissed, so the screen is redrawn from the data after each of them, while spellToSpan and
 * spellSchool turn one catalog spell into the styled text of its info dialog.
 */
package com.cyrilin.a5echaractersheet.SheetFragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyrilin.a5echaractersheet.R;
import com.cyrilin.a5echaractersheet.SheetActivity;
import com.cyrilin.a5echaractersheet.Utilities.Fun;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpellsFragment extends Fragment {
    /**
     * Holds the same object as SheetActivity.character, so every put here changes the activity's
     * character directly. It is only set in onCreate when arguments are present, and the other
     * methods read it without a null check.
     */
    private JSONObject character;
    /**
     * Spell catalog loaded in onCreateView. addSpellDialog offers its entries by level and puts
     * the chosen JSONObjects themselves into the character's spell list, so those entries and this
     * array share objects.
     */
    private JSONArray allSpells;
    /**
     * Helper used to load the spell and class sources and to turn ability totals into the bonus
     * shown at the end of updateUI.
     */
    Fun fun = new Fun();

    /**
     * One table per spell level, cantrips at index 0 through ninth at index 9; updateUI empties
     * and refills each one from spellList on every run.
     */
    private TableLayout cantripsLayout,firstLayout,secondLayout, thirdLayout, fourthLayout, fifthLayout, sixthLayout, seventhLayout, eighthLayout, ninethLayout;
    /**
     * Labels for the spell ability, attack bonus and save DC, written at the end of updateUI.
     */
    private TextView spellAbil, spellBonus, spellDC;
    /**
     * Level headers; setButtons makes them visible and clickable, and updateUI writes their titles
     * with current and maximum slots.
     */
    private TextView cantrips,first,second,third,fourth,fifth,sixth,seventh,eight,nineth;
            /**
             * Rows that open addSpellDialog for their level; updateUI appends each one again after
             * its level's spells so it stays at the bottom of its table.
             */
            private TableRow cantripAdd, firstAdd,secondAdd,thirdAdd,fourthAdd,fifthAdd,sixthAdd,seventhAdd,eightAdd,ninethAdd;
    /**
     * Combined caster level from the multiclass branch of updateUI, floored and raised to at least
     * 1. Being static, it is shared by every instance, and it is only written in that branch. The
     * parameter of addSpellDialog with the same name hides it inside that method.
     */
    public static int spellLevel;


            /**
             * The no-argument constructor lets the framework recreate the fragment; creation
             * should go through newInstance so that arguments are set.
             */
            public SpellsFragment(){
              }


            /**
             * The bundle's contents are never read; onCreate only checks that arguments exist
             * before taking the character from SheetActivity.
             */
            public static SpellsFragment newInstance(Bundle bundle) {
                SpellsFragment fragment = new SpellsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            /**
             * Takes the activity's character only when arguments were supplied, so a fragment
             * built without a bundle keeps a null character, which onCreateView dereferences
             * without a check.
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              if (getArguments() != null) {
                this.character = SheetActivity.character;
              }
            }

              @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      // Loads the catalog before any dialog needs it; if parsing throws, the stack trace is
      // printed and allSpells keeps its previous value, which is null on a fresh fragment.
      allSpells = fun.spellsFromSource(requireContext(), SheetActivity.sourcePrefs);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_spells, container, false);

      // Every view must be bound before updateUI runs, since it writes to all of them.
      spellAbil = view.findViewById(R.id.spellAbilID);
      spellBonus = view.findViewById(R.id.spellBonusID);
      spellDC = view.findViewById(R.id.spellDCID);

      cantripsLayout=view.findViewById(R.id.cantripTableID);
      firstLayout=view.findViewById(R.id.firstTableID);
      secondLayout=view.findViewById(R.id.secondTableID);
      thirdLayout=view.findViewById(R.id.thirdTableID);
      fourthLayout=view.findViewById(R.id.fourthTableID);
      fifthLayout=view.findViewById(R.id.fifthTableID);
      sixthLayout=view.findViewById(R.id.sixthTableID);
      seventhLayout=view.findViewById(R.id.seventhTableID);
      eighthLayout=view.findViewById(R.id.eightTableID);
      ninethLayout=view.findViewById(R.id.ninethTableID);

      cantrips = view.findViewById(R.id.cantripsID);
      first = view.findViewById(R.id.firstID);
      second = view.findViewById(R.id.secondID);
      third = view.findViewById(R.id.thirdID);
      fourth = view.findViewById(R.id.fourthID);
      fifth = view.findViewById(R.id.fifthID);
      sixth = view.findViewById(R.id.sixthID);
      seventh = view.findViewById(R.id.seventhID);
      eight = view.findViewById(R.id.eightID);
      nineth = view.findViewById(R.id.ninethID);

      cantripAdd = view.findViewById(R.id.cantripAddID);
      firstAdd = view.findViewById(R.id.addFirstID);
      secondAdd = view.findViewById(R.id.addSecondID);
      thirdAdd = view.findViewById(R.id.addThirdID);
      fourthAdd = view.findViewById(R.id.addFourthID);
      fifthAdd = view.findViewById(R.id.addFifthID);
      sixthAdd = view.findViewById(R.id.addSixthID);
      seventhAdd = view.findViewById(R.id.addSeventhID);
      eightAdd = view.findViewById(R.id.addEightID);
      ninethAdd = view.findViewById(R.id.addNinethID);

      // Replaces a missing or non-object "slots" value with an empty object, so the many
      // optJSONObject("slots") calls in updateUI and the slot dialog get a non-null object. The
      // "spells" object is not created here; setButtons and the single-class path of updateUI
      // expect it to exist already.
      if (this.character.optJSONObject("slots")==null||this.character.optString("slots","").equals("")){
        try {
          this.character.put("slots", new JSONObject());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // Runs the first full computation and draw; later refreshes come from dialog dismissals.
      updateUI();
      return view;
    }



              /**
               * Enables one level header and its table. Tapping the header shows or hides the
               * table and saves that choice under the level number in "spells", the saved choice
               * is applied right away, the add row opens addSpellDialog, and for classes other
               * than Warlock a long press on a header of level 1 to 9 opens the slot dialog.
               * updateUI calls it again on every refresh, and each call replaces the earlier
               * listeners rather than adding to them.
               */
              private void setButtons(final TableLayout layout, TextView spellLev,TableRow add, final int level) {
                // Headers become visible only through this call, so levels that updateUI skips
                // keep the visibility given by the layout.
                spellLev.setVisibility(View.VISIBLE);
                spellLev.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Keys are the level as a string, so level 3 stores "3": true next to the
                    // "ability" key in the same "spells" object; the open state survives refreshes
                    // because it lives in the character JSON, not in the view.
                    if (layout.getVisibility() == View.GONE) {
                      layout.setVisibility(View.VISIBLE);
                      try {
                        Log.d("tagnos","SALVEI TRUE");
                        SpellsFragment.this.character.optJSONObject("spells").put(String.valueOf(level),true);
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    } else {
                      layout.setVisibility(View.GONE);
                      try {
                        Log.d("tagnos","SALVEI FALSE");
                        SpellsFragment.this.character.optJSONObject("spells").put(String.valueOf(level),false);
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                });
                // optBoolean gives false for a missing key, so a level that was never opened
                // starts collapsed.
                if (this.character.optJSONObject("spells").optBoolean(String.valueOf(level))) {
                  Log.d("tagnos","PASSEI 1");
                  layout.setVisibility(View.VISIBLE);
                } else {
                  Log.d("tagnos","PASSEI 2");
                  layout.setVisibility(View.GONE);
                }

                // The level is captured here so the chooser lists only catalog spells of that
                // level.
                add.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    try {
                      addSpellDialog(level);
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                });

                // Warlocks get no slot dialog, matching the headers without counts that updateUI
                // writes for them.
                if (!this.character.optString("className").equals("Warlock")){
                  spellLev.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                      // Cantrips use no slots, so a long press on level 0 returns false and the
                      // event is not consumed.
                      if (level != 0) {
                        final AlertDialog.Builder useSlots = new AlertDialog.Builder(getContext());
                        useSlots.setTitle("Level " + level + " spell:");
                        // The current count is stored under the level number and the maximum under
                        // "max" plus the level; with slots {"2": 1, "max2": 3} the message reads
                        // "You currently have 1 out of 3.".
                        useSlots.setMessage("You currently have " + SpellsFragment.this.character.optJSONObject("slots").optInt(String.valueOf(level)) + " out of " + SpellsFragment.this.character.optJSONObject("slots").optInt("max" + level) + ".");
                        useSlots.setPositiveButton("Spend", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Spend: a count of zero or less is set back to 0 and a toast is
                            // shown; otherwise the count drops by one, so 2 becomes 1.
                            if (SpellsFragment.this.character.optJSONObject("slots").optInt(String.valueOf(level)) <= 0) {
                              try {
                                SpellsFragment.this.character.optJSONObject("slots").put(String.valueOf(level), 0);
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                              Toast.makeText(getContext(), "You have no slots left.", Toast.LENGTH_SHORT).show();
                            } else {
                              try {
                                int add = SpellsFragment.this.character.optJSONObject("slots").optInt(String.valueOf(level)) - 1;
                                SpellsFragment.this.character.optJSONObject("slots").put(String.valueOf(level), add);
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                            }
                          }
                        });
                        useSlots.setNegativeButton("Regain", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Regain: a count at or above the maximum is set to the maximum and a
                            // toast is shown; otherwise it rises by one, so 1 of 3 becomes 2 of 3.
                            if (SpellsFragment.this.character.optJSONObject("slots").optInt(String.valueOf(level)) >= SpellsFragment.this.character.optJSONObject("slots").optInt("max" + level)) {
                              try {
                                SpellsFragment.this.character.optJSONObject("slots").put(String.valueOf(level), SpellsFragment.this.character.optJSONObject("slots").optInt("max" + level));
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                              Toast.makeText(getContext(), "You're already at full capacity.", Toast.LENGTH_SHORT).show();
                            } else {
                              try {
                                int add = SpellsFragment.this.character.optJSONObject("slots").optInt(String.valueOf(level)) + 1;
                                SpellsFragment.this.character.optJSONObject("slots").put(String.valueOf(level), add);
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                            }
                          }
                        });
                        // Restore sets the current count straight to the maximum, whatever it was.
                        useSlots.setNeutralButton("Restore", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            try {
                              SpellsFragment.this.character.optJSONObject("slots").put(String.valueOf(level), SpellsFragment.this.character.optJSONObject("slots").optInt("max" + level));
                            } catch (JSONException e) {
                              e.printStackTrace();
                            }
                          }
                        });
                        // Each button closes the dialog, so this listener redraws the headers with
                        // the changed counts; cancelling with back also ends here.
                        useSlots.setOnDismissListener(new DialogInterface.OnDismissListener() {
                          @Override
                          public void onDismiss(DialogInterface dialog) {
                            updateUI();
                          }
                        });
                        AlertDialog alert = useSlots.create();
                        alert.show();
                        return true;
                      }
                      return false;
                    }
                  });
                }
              }

              /**
               * Recomputes everything the screen shows from the character JSON. If the main class
               * level equals the character level the character has one class, and slot maximums
               * come from that class's own table; otherwise the levels of all casting classes are
               * combined and the Bard table is used. It then fills missing current slot counts,
               * writes header titles, makes sure spellList exists, rebuilds every spell row with
               * its listeners, and finally writes the ability, attack bonus and save DC. It is
               * called from onCreateView and after every dialog.
               */
              private void updateUI () {
                // Float so that half and third levels add up before flooring: Wizard 3 plus
                // Paladin 5 gives 3 + 2.5 = 5.5, which becomes 5.
                float casterLevel = 0;
                // The character's own class table groups, each with a "rows" array indexed by
                // class level minus one; the multiclass branch replaces it with the Bard groups.
                JSONArray classTable=this.character.optJSONArray("classTable");
                int level = this.character.optInt("level");
                // Assigned on both branches and then used as a key into the character, so "cha"
                // reads character.cha.base and .custom for the bonus and DC.
                String spellAbility;

                // class_copied level defaults to 1 here, so a level 1 character without a stored
                // class level still counts as single-class.
                if (this.character.optJSONObject("class_copied").optInt("level",1) == this.character.optInt("level")){
                  // The single-class path takes the ability already stored in "spells"; it must
                  // name an ability object of the character, as the bonus lines at the end read it
                  // without a check.
                  spellAbility = this.character.optJSONObject("spells").optString("ability","");
                  try {
                    // Each case below reassigns spellSlots to the character's "slots" object, so
                    // the puts write maximums into the character directly; the new object made
                    // here stays in use only for class names not listed, which write nothing.
                    JSONObject spellSlots = new JSONObject();

                    // The row index is character level minus one, so level 5 reads row 4. A level
                    // beyond the table leaves optJSONArray returning null, and the next call on it
                    // throws a NullPointerException, which the JSONException catch does not
                    // handle.
                    switch (this.character.optString("className")) {
                      // Artificer: cantrips from column 2 of group 0, and first to fifth level
                      // maximums from columns 0 to 4 of group 1.
                      case "Artificer":
                        spellSlots = this.character.optJSONObject("slots");
                        spellSlots.put("max0", classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(2));
                        for (int i = 0; i < 5; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // Ranger: no cantrip maximum is written; first to fifth level maximums come
                      // from columns 0 to 4 of group 1.
                      case "Ranger":
                        spellSlots = this.character.optJSONObject("slots");
                        for (int i = 0; i < 5; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // Fighter and Rogue: cantrips from column 0 of group 0, and first to fourth
                      // level maximums from group 1.
                      case "Fighter":
                      case "Rogue":
                        spellSlots = this.character.optJSONObject("slots");
                        spellSlots.put("max0", classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(0));
                        for (int i = 0; i < 4; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // Full casters: cantrips from column 0 of group 0 and all nine level
                      // maximums from columns 0 to 8 of group 1.
                      case "Bard":
                      case "Cleric":
                      case "Druid":
                      case "Wizard":
                        spellSlots = this.character.optJSONObject("slots");
                        spellSlots.put("max0", classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(0));
                        for (int i = 0; i < 9; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // The Sorcerer table has its columns one group later, so cantrips come from
                      // group 1 and the nine maximums from group 2.
                      case "Sorcerer":
                        spellSlots = this.character.optJSONObject("slots");
                        spellSlots.put("max0", classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(0));
                        for (int i = 0; i < 9; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(2).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // Paladin: no cantrip maximum; first to fifth level maximums come from group
                      // 0 rather than group 1.
                      case "Paladin":
                        spellSlots = this.character.optJSONObject("slots");
                        for (int i = 0; i < 5; i++) {
                          spellSlots.put("max" + (i + 1), classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(i));
                        }
                        break;
                      // Warlock: only the cantrip maximum is written; the other max keys keep any
                      // earlier values, and Warlock headers show no counts.
                      case "Warlock":
                        spellSlots = this.character.optJSONObject("slots");
                        spellSlots.put("max0", classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(this.character.optInt("level") - 1).optInt(0));
                        break;
                    }
                  }catch (JSONException e){
                    e.printStackTrace();
                  }
                  // Picks the headers to enable from the class level, and headers not reached are
                  // never passed to setButtons. A level 6 Wizard, for example, gets cantrips and
                  // levels 1 to 3.
                  switch (this.character.optString("className")){
                    // Artificer: cantrips and first level from the start, then one more spell
                    // level at class levels 5, 9, 13 and 17.
                    case "Artificer":
                      setButtons(cantripsLayout, cantrips,cantripAdd,0);
                      setButtons(firstLayout, first,firstAdd,1);
                      if (level >= 5) {
                        setButtons(secondLayout, second,secondAdd,2);
                      }
                      if (level >= 9) {
                        setButtons(thirdLayout, third,thirdAdd,3);
                      }
                      if (level >= 13) {
                        setButtons(fourthLayout, fourth,fourthAdd,4);
                      }
                      if (level >= 17) {
                        setButtons(fifthLayout, fifth,fifthAdd,5);
                      }
                      break;
                    case "Bard":
                    case "Cleric":
                    case "Druid":
                    case "Sorcerer":
                    case "Warlock":
                    case "Wizard":
                      // Full casters and Warlock gain a new spell level at every odd class level
                      // from 3 to 17.
                      setButtons(cantripsLayout, cantrips,cantripAdd,0);
                      setButtons(firstLayout, first,firstAdd,1);
                      if (level >= 3) {
                        setButtons(secondLayout, second,secondAdd,2);
                      }
                      if (level >= 5) {
                        setButtons(thirdLayout, third,thirdAdd,3);
                      }
                      if (level >= 7) {
                        setButtons(fourthLayout, fourth,fourthAdd,4);
                      }
                      if (level >= 9) {
                        setButtons(fifthLayout, fifth,fifthAdd,5);
                      }
                      if (level >= 11) {
                        setButtons(sixthLayout, sixth,sixthAdd,6);
                      }
                      if (level >= 13) {
                        setButtons(seventhLayout, seventh,seventhAdd,7);
                      }
                      if (level >= 15) {
                        setButtons(eighthLayout, eight,eightAdd,8);
                      }
                      if (level >= 17) {
                        setButtons(ninethLayout, nineth,ninethAdd,9);
                      }
                      break;
                    // Fighter and Rogue have nothing before level 3, then cantrips and first level
                    // together, second at 7, third at 13 and fourth at 19.
                    case "Fighter":
                    case "Rogue":
                      if (level >= 3) {
                        setButtons(cantripsLayout, cantrips,cantripAdd,0);
                        setButtons(firstLayout, first,firstAdd,1);
                      }
                      if (level >= 7) {
                        setButtons(secondLayout, second,secondAdd,2);
                      }
                      if (level >= 13) {
                        setButtons(thirdLayout, third,thirdAdd,3);
                      }
                      if (level >= 19) {
                        setButtons(fourthLayout, fourth,fourthAdd,4);
                      }
                      break;
                    // Paladin and Ranger never get the cantrip header; first level opens at 2, and
                    // later levels at 5, 9, 13 and 17.
                    case "Paladin":
                    case "Ranger":
                      if (level >= 2) {
                        setButtons(firstLayout, first,firstAdd,1);
                      }
                      if (level >= 5) {
                        setButtons(secondLayout, second,secondAdd,2);
                      }
                      if (level >= 9) {
                        setButtons(thirdLayout, third,thirdAdd,3);
                      }
                      if (level >= 13) {
                        setButtons(fourthLayout, fourth,fourthAdd,4);
                      }
                      if (level >= 17) {
                        setButtons(fifthLayout, fifth,fifthAdd,5);
                      }
                      break;
                  }
                }else{
                  // Multiclassed: combine caster levels and use the full-caster (Bard) slot table
                  ArrayList<String> caster = new ArrayList<>();
                  // Classes adding full, half and third levels to the combined caster level;
                  // Artificer is in none of these lists, so its levels add nothing to it.
                  ArrayList<String> halfCaster = new ArrayList<>();
                  ArrayList<String> thirdCaster = new ArrayList<>();
                  caster.add("Bard");
                  caster.add("Cleric");
                  caster.add("Druid");
                  caster.add("Sorcerer");
                  caster.add("Wizard");
                  caster.add("Warlock");
                  halfCaster.add("Paladin");
                  halfCaster.add("Ranger");
                  thirdCaster.add("Fighter");
                  thirdCaster.add("Rogue");
                  // Used only for the ability vote below; its order does not change any total.
                  ArrayList<String> allCasters = new ArrayList<>(caster);
                  allCasters.addAll(halfCaster);
                  allCasters.addAll(thirdCaster);

                  // For each full caster the main class counts first; otherwise a multiclass entry
                  // under that name counts. A JSONObject prints as non-empty text, so a non-empty
                  // optString is how these checks detect that the entry exists. Main Wizard 3 with
                  // multiclass Cleric 2 gives 5.
                  for (int i = 0; i < caster.size(); i++) {
                    if (this.character.optJSONObject("class_copied").optString("name").equals(caster.get(i))){
                      casterLevel += this.character.optJSONObject("class_copied").optInt("level",1);
                    }else if (!this.character.optJSONObject("multiclasses").optString(caster.get(i),"").equals("")){
                      casterLevel += this.character.optJSONObject("multiclasses").optJSONObject(caster.get(i)).optInt("level",1);
                    }
                  }
                  // Half casters add half their level without rounding, so Paladin 5 adds 2.5 and
                  // Ranger 3 adds 1.5.
                  for (int i = 0; i < halfCaster.size(); i++) {
                    if (this.character.optJSONObject("class_copied").optString("name").equals(halfCaster.get(i))){
                      casterLevel += this.character.optJSONObject("class_copied").optInt("level",1)/2f;
                    }else if (!this.character.optJSONObject("multiclasses").optString(halfCaster.get(i),"").equals("")){
                      casterLevel += this.character.optJSONObject("multiclasses").optJSONObject(halfCaster.get(i)).optInt("level",1)/2f;
                    }
                  }
                  // Fighter and Rogue add a third of their level only with the Eldritch Knight or
                  // Arcane Trickster subclass: the main class is checked against the character's
                  // subclassName, a multiclass against its own entry. Fighter 7 as Eldritch Knight
                  // adds 7/3, about 2.33.
                  for (int i = 0; i < thirdCaster.size(); i++) {
                    if (this.character.optJSONObject("class_copied").optString("name").equals(thirdCaster.get(i))){
                      if (this.character.optString("subclassName").equals("Eldritch Knight")|| this.character.optString("subclassName").equals("Arcane Trickster")) {
                        casterLevel += this.character.optJSONObject("class_copied").optInt("level",1)/3f;
                      }
                    }else if (!this.character.optJSONObject("multiclasses").optString(thirdCaster.get(i),"").equals("")){
                      if (this.character.optJSONObject("multiclasses").optJSONObject(thirdCaster.get(i)).optString("subclassName").equals("Eldritch Knight")
                      || this.character.optJSONObject("multiclasses").optJSONObject(thirdCaster.get(i)).optString("subclassName").equals("Arcane Trickster")) {
                        casterLevel += this.character.optJSONObject("multiclasses").optJSONObject(thirdCaster.get(i)).optInt("level",1) / 3f;
                      }
                    }
                  }

                  // Level totals per group of classes, used to choose the ability. These read
                  // "level" with default 0, while the caster sums above default to 1, and Fighter
                  // and Rogue count here even without a casting subclass.
                  int pact = 0;
                  int divine = 0;
                  int arcane =0;
                  // Multiclass entries are checked for every class in allCasters, so a main class
                  // also stored under multiclasses is counted here and again below.
                  for (String s : allCasters) {
                    if (!this.character.optJSONObject("multiclasses").optString(s,"").equals("")) {
                      switch (s) {
                        case "Warlock":
                        case "Bard":
                        case "Sorcerer":
                          pact += this.character.optJSONObject("multiclasses").optJSONObject(s).optInt("level");
                          break;
                        case "Cleric":
                        case "Druid":
                        case "Ranger":
                        case "Paladin":
                          divine += this.character.optJSONObject("multiclasses").optJSONObject(s).optInt("level");
                          break;
                        case "Wizard":
                        case "Fighter":
                        case "Rogue":
                          arcane += this.character.optJSONObject("multiclasses").optJSONObject(s).optInt("level");
                      }
                    }
                  }
                  // The main class is chosen by className but its level is read from class_copied.
                  switch (this.character.optString("className")){
                    case "Warlock":
                    case "Bard":
                    case "Sorcerer":
                      pact += this.character.optJSONObject("class_copied").optInt("level");
                      break;
                    case "Cleric":
                    case "Druid":
                    case "Ranger":
                    case "Paladin":
                      divine += this.character.optJSONObject("class_copied").optInt("level");
                      break;
                    case "Wizard":
                    case "Fighter":
                    case "Rogue":
                      arcane += this.character.optJSONObject("class_copied").optInt("level");
                  }

                  // Example: 5.5 floors to 5. A character whose only casting comes from a Fighter
                  // without a casting subclass sums to 0 and is raised to 1, so the first row of
                  // the slot table is used.
                  spellLevel = (int) Math.floor(casterLevel);
                  if (spellLevel < 1)
                    spellLevel = 1;

                  // The biggest group picks the ability, with ties going to pact first, then
                  // divine: pact 4, divine 4, arcane 2 gives "cha"; pact 3, divine 3, arcane 5
                  // gives "int".
                  if (pact >= divine && pact >= arcane){
                    spellAbility = "cha";
                  }else if (divine >= arcane){
                    spellAbility = "wis";
                  }else{
                    spellAbility = "int";
                  }
                  // Creates "spells" if it is missing and stores the computed ability there, the
                  // same key the single-class path reads.
                  try {
                    if (this.character.optJSONObject("spells")==null){
                      this.character.put("spells",new JSONObject());
                    }
                    this.character.optJSONObject("spells").put("ability", spellAbility);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  // The Bard class table serves as the shared table for every combined caster
                  // level; if no class named Bard is found, classTable stays the character's own
                  // groups.
                  JSONArray classes = new JSONArray();
                  try {
                    classes = fun.classesFromSource(requireContext(), SheetActivity.sourcePrefs);
                    for (int i = 0; i < classes.length(); i++) {
                      if (classes.optJSONObject(i).optString("name").equals("Bard")){
                        classTable = classes.optJSONObject(i).optJSONArray("classTableGroups");
                        break;
                      }
                    }

                    JSONArray spellSlots = new JSONArray();
                    // Rows are indexed by caster level minus one, so a combined level of 5 reads
                    // row 4; cantrips come from column 0 of group 0 and the nine maximums from
                    // columns 0 to 8 of group 1.
                    spellSlots = classTable.optJSONObject(1).optJSONArray("rows").optJSONArray(spellLevel - 1);
                    this.character.optJSONObject("slots").put("max0", classTable.optJSONObject(0).optJSONArray("rows").optJSONArray(spellLevel - 1).optInt(0));
                    for (int i = 0; i < 9; i++) {
                      this.character.optJSONObject("slots").put("max" + (i + 1), spellSlots.optInt(i));
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }

                  // Headers open by combined caster level at the full-caster steps: 3, 5, 7 and so
                  // on up to 17.
                  setButtons(cantripsLayout, cantrips,cantripAdd,0);
                  setButtons(firstLayout, first,firstAdd,1);
                  if (spellLevel >= 3) {
                    setButtons(secondLayout, second,secondAdd,2);
                  }
                  if (spellLevel >= 5) {
                    setButtons(thirdLayout, third,thirdAdd,3);
                  }
                  if (spellLevel >= 7) {
                    setButtons(fourthLayout, fourth,fourthAdd,4);
                  }
                  if (spellLevel >= 9) {
                    setButtons(fifthLayout, fifth,fifthAdd,5);
                  }
                  if (spellLevel >= 11) {
                    setButtons(sixthLayout, sixth,sixthAdd,6);
                  }
                  if (spellLevel >= 13) {
                    setButtons(seventhLayout, seventh,seventhAdd,7);
                  }
                  if (spellLevel >= 15) {
                    setButtons(eighthLayout, eight,eightAdd,8);
                  }
                  if (spellLevel >= 17) {
                    setButtons(ninethLayout, nineth,ninethAdd,9);
                  }

                }

                  // Fills a current count only when its key is absent, using -99 as the not-found
                  // marker; existing counts are kept even when the maximum changed. With max3 = 2
                  // and no "3" key, "3" becomes 2, and levels whose maximum was never written get
                  // 0.
                  for (int i = 0; i <= 9; i++) {
                    if (this.character.optJSONObject("slots").optInt(String.valueOf(i), -99) == -99) {
                      try {
                        this.character.optJSONObject("slots").put(String.valueOf(i), this.character.optJSONObject("slots").optInt("max"+i));
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    }
                  }

                // Warlock headers show plain titles without slot counts, matching the missing slot
                // dialog in setButtons.
                if (this.character.optString("className").equals("Warlock")) {
                  first.setText("1st Level");
                  second.setText("2nd Level");
                  third.setText("3rd Level");
                  fourth.setText("4th Level");
                  fifth.setText("5th Level");
                  sixth.setText("6th Level");
                  seventh.setText("7th Level");
                  eight.setText("8th Level");
                  nineth.setText("9th Level");
                } else {
                  // Each title shows current over maximum, so "2": 1 with "max2": 3 reads "2nd
                  // Level - (1/3)"; a missing key shows as 0.
                  first.setText("1st Level - (" + this.character.optJSONObject("slots").optInt("1") + "/" + this.character.optJSONObject("slots").optInt("max1") + ")");
                  second.setText("2nd Level - (" + this.character.optJSONObject("slots").optInt("2") + "/" + this.character.optJSONObject("slots").optInt("max2") + ")");
                  third.setText("3rd Level - (" + this.character.optJSONObject("slots").optInt("3") + "/" + this.character.optJSONObject("slots").optInt("max3") + ")");
                  fourth.setText("4th Level - (" + this.character.optJSONObject("slots").optInt("4") + "/" + this.character.optJSONObject("slots").optInt("max4") + ")");
                  fifth.setText("5th Level - (" + this.character.optJSONObject("slots").optInt("5") + "/" + this.character.optJSONObject("slots").optInt("max5") + ")");
                  sixth.setText("6th Level - (" + this.character.optJSONObject("slots").optInt("6") + "/" + this.character.optJSONObject("slots").optInt("max6") + ")");
                  seventh.setText("7th Level - (" + this.character.optJSONObject("slots").optInt("7") + "/" + this.character.optJSONObject("slots").optInt("max7") + ")");
                  eight.setText("8th Level - (" + this.character.optJSONObject("slots").optInt("8") + "/" + this.character.optJSONObject("slots").optInt("max8") + ")");
                  nineth.setText("9th Level - (" + this.character.optJSONObject("slots").optInt("9") + "/" + this.character.optJSONObject("slots").optInt("max9") + ")");
                }

                // spellList is an array of ten arrays indexed by spell level, cantrips at 0; a
                // missing or non-array value is replaced by ten empty ones. A JSONArray also
                // prints as non-empty text, so the optString check only catches a missing key.
                if (this.character.optJSONArray("spellList")==null||this.character.optString("spellList","").equals("")) {
                  try {
                    this.character.put("spellList", new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                    this.character.optJSONArray("spellList").put(new JSONArray());
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                // All rows are rebuilt from spellList, so the tables are emptied first; this also
                // takes out the add rows, which the loop below puts back.
                cantripsLayout.removeAllViews();
                firstLayout.removeAllViews();
                secondLayout.removeAllViews();
                thirdLayout.removeAllViews();
                fourthLayout.removeAllViews();
                fifthLayout.removeAllViews();
                sixthLayout.removeAllViews();
                seventhLayout.removeAllViews();
                eighthLayout.removeAllViews();
                ninethLayout.removeAllViews();


                // One listener serves every info icon; it reads the level and index pair from the
                // icon's tag and shows the spell's text built by spellToSpan.
                View.OnClickListener infoSpell = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(SpellsFragment.this.getContext()));
                    int[] spellPosition=(int[])v.getTag();
                    JSONObject spell = character.optJSONArray("spellList").optJSONArray(spellPosition[0]).optJSONObject(spellPosition[1]);
                    builder.setTitle(spell.optString("name"));
                    builder.setMessage(spellToSpan(spell));
                    builder.setPositiveButton("Close", null);
                    builder.setCancelable(true);
                    builder.create().show();
                  }
                };

                // i is the spell level and the position inside spellList; j is the spell's
                // position inside that level's array.
                for (int i = 0; i < this.character.optJSONArray("spellList").length(); i++) {
                  for (int j = 0; j < this.character.optJSONArray("spellList").optJSONArray(i).length(); j++) {
                    // Inflated without a parent; the row takes its layout when it is added to a
                    // table below.
                    TableRow spellRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.spell_row,null);
                    TextView spellName = spellRow.findViewById(R.id.thisIsIt);
                    spellName.setText(this.character.optJSONArray("spellList").optJSONArray(i).optJSONObject(j).optString("name"));
                    ImageView spellInfo = spellRow.findViewById(R.id.infoID);
                    // A spell marked as checked is drawn with the dark border.
                    if (this.character.optJSONArray("spellList").optJSONArray(i).optJSONObject(j).optBoolean("checked",false)){
                      spellRow.setBackground(getResources().getDrawable(R.drawable.border_thin_dark));
                    }
                    // Copies captured by the listeners. They stay valid only until spellList
                    // changes shape, which is why a removal calls updateUI to rebuild all rows
                    // with fresh indices.
                    final int levelIndex = i;
                    final int spellIndex = j;
                    // A tap flips "checked" in the JSON and swaps the border of this row in place,
                    // with no full redraw.
                    spellRow.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        if (SpellsFragment.this.character.optJSONArray("spellList").optJSONArray(levelIndex).optJSONObject(spellIndex).optBoolean("checked",false)){
                          try {
                            SpellsFragment.this.character.optJSONArray("spellList").optJSONArray(levelIndex).optJSONObject(spellIndex).put("checked",false);
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                          spellRow.setBackground(getResources().getDrawable(R.drawable.border_thin));
                        }else{
                          try {
                            character.optJSONArray("spellList").optJSONArray(levelIndex).optJSONObject(spellIndex).put("checked",true);
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                          spellRow.setBackground(getResources().getDrawable(R.drawable.border_thin_dark));
                        }
                      }
                    });

                    // A long press asks for confirmation, then removes the spell at its index;
                    // later entries of that level shift down by one, and updateUI rebuilds the
                    // rows so their captured indices match again.
                    spellRow.setOnLongClickListener(new View.OnLongClickListener() {
                      @Override
                      public boolean onLongClick(View v) {
                        AlertDialog.Builder removeTo = new AlertDialog.Builder(getContext());
                        removeTo.setTitle("Remove " + character.optJSONArray("spellList").optJSONArray(levelIndex).optJSONObject(spellIndex).optString("name") + "?");
                        removeTo.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            character.optJSONArray("spellList").optJSONArray(levelIndex).remove(spellIndex);
                            updateUI();
                          }
                        });
                        removeTo.setNegativeButton("Cancel",null);
                        removeTo.setCancelable(true);
                        AlertDialog alert = removeTo.create();
                        alert.show();
                        return true;
                      }
                    });

                    // Tag as {level, index}, read back by infoSpell.
                    spellInfo.setTag(new int[]{i,j});
                    spellInfo.setOnClickListener(infoSpell);
                    // Rows go to the table of their level; an index above 9 matches no case and
                    // its rows are not shown.
                    switch (i){
                      case 0:
                        cantripsLayout.addView(spellRow);
                        break;
                      case 1:
                        firstLayout.addView(spellRow);
                        break;
                      case 2:
                        secondLayout.addView(spellRow);
                        break;
                      case 3:
                        thirdLayout.addView(spellRow);
                        break;
                      case 4:
                        fourthLayout.addView(spellRow);
                        break;
                      case 5:
                        fifthLayout.addView(spellRow);
                        break;
                      case 6:
                        sixthLayout.addView(spellRow);
                        break;
                      case 7:
                        seventhLayout.addView(spellRow);
                        break;
                      case 8:
                        eighthLayout.addView(spellRow);
                        break;
                      case 9:
                        ninethLayout.addView(spellRow);
                        break;
                    }
                  }
                  // After all spells of a level, that level's add row is appended, keeping it
                  // last. Levels absent from spellList get no add row back after the tables were
                  // emptied.
                  switch (i){
                    case 0:
                      cantripsLayout.addView(cantripAdd);
                      break;
                    case 1:
                      firstLayout.addView(firstAdd);
                      break;
                    case 2:
                      secondLayout.addView(secondAdd);
                      break;
                    case 3:
                      thirdLayout.addView(thirdAdd);
                      break;
                    case 4:
                      fourthLayout.addView(fourthAdd);
                      break;
                    case 5:
                      fifthLayout.addView(fifthAdd);
                      break;
                    case 6:
                      sixthLayout.addView(sixthAdd);
                      break;
                    case 7:
                      seventhLayout.addView(seventhAdd);
                      break;
                    case 8:
                      eighthLayout.addView(eightAdd);
                      break;
                    case 9:
                      ninethLayout.addView(ninethAdd);
                      break;
                  }
                }

                // The stored key in upper case, so "wis" shows as "WIS".
                spellAbil.setText(spellAbility.toUpperCase());
                // The attack bonus is proficiency base plus custom plus fun.modifierInt of the
                // ability's base plus custom, shown through fun.signaler. With proficiency 2 and a
                // modifierInt result of 3 the sum is 5.
                spellBonus.setText(fun.signaler(this.character.optJSONObject("proficiency").optInt("base")+this.character.optJSONObject("proficiency").optInt("custom") + fun.modifierInt(this.character.optJSONObject(spellAbility).optInt("base")+this.character.optJSONObject(spellAbility).optInt("custom"))));
                // The save DC is 8 plus the same sum, so the same numbers give 13.
                spellDC.setText(String.valueOf(8 + this.character.optJSONObject("proficiency").optInt("base")+this.character.optJSONObject("proficiency").optInt("custom") + fun.modifierInt(this.character.optJSONObject(spellAbility).optInt("base")+this.character.optJSONObject(spellAbility).optInt("custom"))));


              }

              /**
               * Shows the catalog spells of one level as checkboxes, pre-ticks those already in
               * spellList at that level, and on Ok replaces that level's list with the ticked
               * catalog entries; the dismiss listener then redraws. The parameter hides the static
               * field of the same name. JSONExceptions from the setup puts go to the caller, the
               * add row listener.
               */
              private void addSpellDialog(final int spellLevel) throws JSONException {

                // Raw list of Integer positions into choosableSpells that are ticked right now.
                ArrayList selectedSpells = new ArrayList<>();
                // Positions into choosableSpells whose names the character already owns at this
                // level.
                ArrayList alreadySpells = new ArrayList<>();
                // Names offered for this level, in catalog order; position i is checkbox i and tag
                // i.
                final ArrayList choosableSpells = new ArrayList<>();
                ArrayList choosableJpos = new ArrayList<>();

                // choosableJpos keeps each choice's index in allSpells, aligned position by
                // position with choosableSpells.
                for (int i = 0; i < allSpells.length(); i++) {
                  if (allSpells.optJSONObject(i).optInt("level")==spellLevel){
                    choosableSpells.add(allSpells.optJSONObject(i).optString("name"));
                    choosableJpos.add(i);
                  }
                }

                // Same ten-array setup as in updateUI, for when the chooser opens before spellList
                // exists.
                if (this.character.optJSONArray("spellList")==null||this.character.optString("spellList","").equals("")){
                  this.character.put("spellList",new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                  this.character.optJSONArray("spellList").put(new JSONArray());
                }
                // Replaces the array at this level if it is missing or not an array; putting at an
                // index past the end also pads the outer array with nulls.
                if (this.character.optJSONArray("spellList").optJSONArray(spellLevel)==null||this.character.optJSONArray("spellList").optString(spellLevel,"").equals("")) {
                  this.character.optJSONArray("spellList").put(spellLevel,new JSONArray());
                }

                // Marks a choice as owned when its name matches an owned spell's name, ignoring
                // case. An owned spell missing from the catalog has no checkbox, and the Ok
                // handler drops it.
                for (int i = 0; i < choosableSpells.size(); i++) {
                  String choosableSpell = ((String)choosableSpells.get(i)).toLowerCase();
                  for (int j = 0; j < this.character.optJSONArray("spellList").optJSONArray(spellLevel).length(); j++) {
                    if (this.character.optJSONArray("spellList").optJSONArray(spellLevel).optJSONObject(j)!=null && choosableSpell.equals(this.character.optJSONArray("spellList").optJSONArray(spellLevel).optJSONObject(j).optString("name").toLowerCase())){
                      alreadySpells.add(i);
                    }
                  }
                }

                androidx.appcompat.app.AlertDialog.Builder spellDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                spellDialog.setTitle("Choose your spells:");
                // Ok empties this level's array and refills it with the ticked catalog objects in
                // the order they were selected, owned ones first since they are added when the
                // dialog shows. Putting "checked": false writes into the shared catalog object, so
                // owned spells lose their checked state on every Ok.
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                    try {
                      character.optJSONArray("spellList").put(spellLevel,new JSONArray());
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                    for (int i = 0; i < selectedSpells.size(); i++) {
                      JSONObject spell = new JSONObject();
                      try {
                        // A selection maps back in two steps: tag to choosableJpos, then to
                        // allSpells. If the level 1 spells sit at catalog positions 4, 9 and 12,
                        // ticking the second box stores 1 and picks allSpells[9].
                        spell = allSpells.optJSONObject((int) choosableJpos.get((int) selectedSpells.get(i)));
                        spell.put("checked",false);
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                      character.optJSONArray("spellList").optJSONArray(spellLevel).put(spell);
                    }
                  }
                };
                spellDialog.setPositiveButton("Ok", ok);
                View viewSpells;

                // The dialog is created before its content view is set; setView below adds 32
                // pixels of padding on each side.
                final androidx.appcompat.app.AlertDialog alert = spellDialog.create();
                // The casts below expect the dialog_langs root to be a LinearLayout whose first
                // child is a ScrollView holding a LinearLayout.
                viewSpells = LayoutInflater.from(getContext()).inflate(R.layout.dialog_langs,null);
                final LinearLayout layout = ((LinearLayout) viewSpells);


                // The tag is an Integer object, so remove(v.getTag()) calls remove(Object) and
                // drops that value, not the element at that position; the cast in the add branch
                // only boxes the same number again.
                View.OnClickListener checkListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    if (!selectedSpells.contains(v.getTag())) {
                      selectedSpells.add(((int) v.getTag()));
                    } else {
                      selectedSpells.remove(v.getTag());
                    }
                  }
                };
                final LinearLayout checkLayout = ((LinearLayout) ((ScrollView) layout.getChildAt(0)).getChildAt(0));
                for (int i = 0; i < choosableSpells.size(); i++) {
                  CheckBox checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.lang_box, null);
                  checkBox.setText((String) choosableSpells.get(i));
                  checkBox.setOnClickListener(checkListener);
                  // The tag is the index into choosableSpells. This is what checkListener stores
                  // and what the Ok handler maps back through choosableJpos.
                  checkBox.setTag(i);
                  checkLayout.addView(checkBox);
                }
                alert.setView(viewSpells, 32, 32, 32, 32);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface dialog) {
                    // The Ok button is enabled explicitly, so it works even with nothing ticked,
                    // which empties the level.
                    final Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(true);
                    button.setClickable(true);
                    // The checkboxes were added in choosableSpells order, so child i is choice i.
                    // Already-owned spells are ticked and added to the selection when the dialog
                    // shows.
                    for (int i = 0; i < checkLayout.getChildCount(); i++) {
                      // setChecked does not run the OnClickListener, so owned choices are added to
                      // selectedSpells by hand here.
                      if (alreadySpells.contains(i)) {
                        ((CheckBox) checkLayout.getChildAt(i)).setChecked(true);
                        selectedSpells.add(i);
                      }
                    }
                  }
                });
                // Ok also dismisses the dialog, so this runs after the handler has rewritten
                // spellList and redraws the rows.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                    updateUI();
                  }
                });
                // Back and outside taps do nothing; Ok is the only way to close the chooser.
                alert.setCancelable(false);
                alert.show();
              }

              /**
               * Turns a one-letter school code into its name, so "V" becomes "Evocation"; any
               * other value is returned unchanged.
               */
              private String spellSchool(String school){
                switch (school){
                  case "C":
                    school="Conjuration";
                    break;
                  case "D":
                    school="Divination";
                    break;
                  case "E":
                    school="Enchantment";
                    break;
                  case "N":
                    school="Necromancy";
                    break;
                  case "T":
                    school="Transmutation";
                    break;
                  case "V":
                    school="Evocation";
                    break;
                  case "I":
                    school="Illusion";
                    break;
                  case "A":
                    school="Abjuration";
                    break;
                }
                return school;
              }

              /**
               * Builds the styled info text for one catalog spell: an italic level and school
               * line, then bold labels for casting time, range, components and duration, then the
               * description entries and any higher-level entries. Each section reads fixed keys of
               * the spell JSON with opt calls.
               */
              private SpannableStringBuilder spellToSpan(JSONObject spell){
                /*
2nd-level conjuration
Casting Time: 1 action
Range: 30 feet
Components: V, S, M (a blob of fat)
Duration: 10 minutes

                 */

                int start;
                SpannableStringBuilder spans = new SpannableStringBuilder();

                // Cantrips read school then "cantrip", such as "Evocation cantrip"; levels 1 to 9
                // read like "2nd-level conjuration". A level outside 0 to 9 appends nothing and
                // the italic span covers no text.
                start = spans.length();
                switch (spell.optInt("level")){
                  case 0:
                    spans.append(spellSchool(spell.optString("school"))).append(" cantrip");
                    break;
                  case 1:
                    spans.append(spell.optString("level")).append("st-level ").append(spellSchool(spell.optString("school")).toLowerCase());
                    break;
                  case 2:
                    spans.append(spell.optString("level")).append("nd-level ").append(spellSchool(spell.optString("school")).toLowerCase());
                    break;
                  case 3:
                    spans.append(spell.optString("level")).append("rd-level ").append(spellSchool(spell.optString("school")).toLowerCase());
                    break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                    spans.append(spell.optString("level")).append("th-level ").append(spellSchool(spell.optString("school")).toLowerCase());
                    break;
                }
                // Exclusive bounds keep text appended later from taking the italic style; each
                // bold label below uses the same pattern.
                spans.setSpan(new StyleSpan(Typeface.ITALIC),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                start=spans.length();
                // The bold span starts before the blank line, so the newlines fall inside it; only
                // the label text shows as bold.
                spans.append("\n\n").append("Casting Time: ");
                spans.setSpan(new StyleSpan(Typeface.BOLD),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only the first time entry is shown. A number of "1" keeps the unit singular and
                // anything else adds "s": 1 action gives "1 action", 10 minute gives "10 minutes".
                String casting = spell.optJSONArray("time").optJSONObject(0).optString("number");

                if (casting.equals("1")){
                  casting = casting+" "+spell.optJSONArray("time").optJSONObject(0).optString("unit");
                }else {
                  casting = casting+" "+spell.optJSONArray("time").optJSONObject(0).optString("unit")+"s";
                }
                // For a "bonus" unit the word action is added, giving "1 bonus action"; the +=
                // also changes casting, which is reset before its next use.
                spans.append(spell.optJSONArray("time").optJSONObject(0).optString("unit").equals("bonus") ? casting += " action" : casting);
                spans.append("\n");
                start = spans.length();
                spans.append("Range: ");
                spans.setSpan(new StyleSpan(Typeface.BOLD),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // casting is reused as a scratch string for each section.
                casting="";
                // Point ranges show amount and type, like "30 feet"; with no amount, casting holds
                // a single space and the type is capitalised instead, giving " Self" with a
                // leading space. Area types read "Self (amount-type shape)", so amount 15 and type
                // foot give "Self (15-foot cone)". Any other type leaves the range empty.
                switch (spell.optJSONObject("range").optString("type")){
                  case "point":
                    casting = casting+spell.optJSONObject("range").optJSONObject("distance").optString("amount","");
                    casting = casting+" ";
                    if (casting.equals(" ")){
                      casting = casting + spell.optJSONObject("range").optJSONObject("distance").optString("type").substring(0,1).toUpperCase()+spell.optJSONObject("range").optJSONObject("distance").optString("type").substring(1);
                    }else{
                      casting = casting + spell.optJSONObject("range").optJSONObject("distance").optString("type");
                    }
                    break;
                  case "radius":
                    casting = casting+"Self ("+spell.optJSONObject("range").optJSONObject("distance").optString("amount");
                    casting = casting+"-"+spell.optJSONObject("range").optJSONObject("distance").optString("type");
                    casting = casting+" radius)";
                    break;
                  case "special":
                    casting = casting+"Special";
                    break;
                  case "line":
                    casting = casting+"Self ("+spell.optJSONObject("range").optJSONObject("distance").optString("amount");
                    casting = casting+"-"+spell.optJSONObject("range").optJSONObject("distance").optString("type");
                    casting = casting+" line)";
                    break;
                  case "cube":
                    casting = casting+"Self ("+spell.optJSONObject("range").optJSONObject("distance").optString("amount");
                    casting = casting+"-"+spell.optJSONObject("range").optJSONObject("distance").optString("type");
                    casting = casting+" cube)";
                    break;
                  case "cone":
                    casting = casting+"Self ("+spell.optJSONObject("range").optJSONObject("distance").optString("amount");
                    casting = casting+"-"+spell.optJSONObject("range").optJSONObject("distance").optString("type");
                    casting = casting+" cone)";
                    break;
                }
                spans.append(casting);
                spans.append("\n");
                start = spans.length();
                spans.append("Components: ");
                spans.setSpan(new StyleSpan(Typeface.BOLD),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                casting="";
                // Components are joined with ", " in V, S, M order. The material part may be a
                // plain string or an object whose "text" is used, told apart by optString starting
                // with "{". V and S set with material "a blob of fat" gives "V, S, M (a blob of
                // fat)".
                if (spell.optJSONObject("components").optBoolean("v")){
                  casting = casting+"V";
                }
                if (spell.optJSONObject("components").optBoolean("s")){
                  if (casting.equals("")){
                    casting = casting+"S";
                  }else {
                    casting = casting+", S";
                  }
                }
                if (!spell.optJSONObject("components").optString("m","").equals("")){
                  if (spell.optJSONObject("components").optString("m").startsWith("{")) {
                    if (casting.equals("")){
                      casting = casting+"M ("+spell.optJSONObject("components").optJSONObject("m").optString("text")+")";
                    }else {
                      casting = casting+", M ("+spell.optJSONObject("components").optJSONObject("m").optString("text")+")";
                    }
                  }else{
                    if (casting.equals("")){
                      casting = casting+"M ("+spell.optJSONObject("components").optString("m")+")";
                    }else {
                      casting = casting+", M ("+spell.optJSONObject("components").optString("m")+")";
                    }
                  }
                }
                spans.append(casting);
                spans.append("\n");

                start = spans.length();
                spans.append("Duration: ");
                spans.setSpan(new StyleSpan(Typeface.BOLD),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                casting = "";
                // Only the first duration entry is shown. Timed ones follow the same singular rule
                // as the casting time: 1 minute stays "1 minute", 10 minute becomes "10 minutes".
                // Other types map to fixed words, and an unknown type leaves the text empty.
                switch (spell.optJSONArray("duration").optJSONObject(0).optString("type")){
                  case "timed":
                    casting = casting+spell.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("amount");
                    if (casting.equals("1")){
                      casting = casting+" "+spell.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("type");
                    }else {
                      casting = casting+" "+spell.optJSONArray("duration").optJSONObject(0).optJSONObject("duration").optString("type")+"s";
                    }
                    break;
                  case "instant":
                    casting = casting+"Instantaneous";
                    break;
                  case "special":
                    casting = casting+"Special";
                    break;
                  case "permanent":
                    casting = casting+"Until dispelled";
                    break;
                }
                // Concentration adds a suffix, giving for example "1 minute - requires
                // Concentration".
                if (spell.optJSONArray("duration").optJSONObject(0).optBoolean("concentration",false)){
                  spans.append(casting).append(" - requires Concentration");
                }else{
                  spans.append(casting);
                }
                spans.append("\n\n");

                String currentJpo;
                // Plain strings are appended as paragraphs. Objects, recognised by their text
                // starting with "{", are either named blocks with a bold name followed by their
                // sub-entries, or bulleted lists; other object types add only the blank lines.
                for (int i = 0; i < spell.optJSONArray("entries").length(); i++) {
                  currentJpo = spell.optJSONArray("entries").optString(i);
                  if (currentJpo.startsWith("{")){
                    switch (spell.optJSONArray("entries").optJSONObject(i).optString("type")){
                      case "entries":
                        start = spans.length();
                        spans.append(spell.optJSONArray("entries").optJSONObject(i).optString("name"));
                        spans.setSpan(new StyleSpan(Typeface.BOLD),start,spans.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spans.append(". ");
                        for (int j = 0; j < spell.optJSONArray("entries").optJSONObject(i).optJSONArray("entries").length(); j++) {
                          spans.append(spell.optJSONArray("entries").optJSONObject(i).optJSONArray("entries").optString(j));
                          spans.append("\n");
                        }
                        break;
                      case "list":
                        spans.append("\n");
                        for (int j = 0; j < spell.optJSONArray("entries").optJSONObject(i).optJSONArray("items").length(); j++) {
                          spans.append("\u2022 ");
                          spans.append(spell.optJSONArray("entries").optJSONObject(i).optJSONArray("items").optString(j));
                          spans.append("\n");
                        }
                        break;
                    }
                    spans.append("\n\n");
                  }else{
                    spans.append(spell.optJSONArray("entries").optString(i));
                    spans.append("\n\n");
                  }
                }

                // Higher-level entries are optional and rendered with the same rules as the main
                // entries.
                if (spell.optJSONArray("entriesHigherLevel")!=null) {
                  for (int i = 0; i < spell.optJSONArray("entriesHigherLevel").length(); i++) {
                    currentJpo = spell.optJSONArray("entriesHigherLevel").optString(i);
                    if (currentJpo.startsWith("{")) {
                      switch (spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optString("type")) {
                        case "entries":
                          start = spans.length();
                          spans.append(spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optString("name"));
                          spans.setSpan(new StyleSpan(Typeface.BOLD), start, spans.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                          spans.append(". ");
                          for (int j = 0; j < spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optJSONArray("entries").length(); j++) {
                            spans.append(spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optJSONArray("entries").optString(j));
                            spans.append("\n");
                          }
                          break;
                        case "list":
                          spans.append("\n");
                          for (int j = 0; j < spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optJSONArray("items").length(); j++) {
                            spans.append("\u2022 ");
                            spans.append(spell.optJSONArray("entriesHigherLevel").optJSONObject(i).optJSONArray("items").optString(j));
                            spans.append("\n");
                          }
                          break;
                      }
                      spans.append("\n\n");
                    } else {
                      spans.append(spell.optJSONArray("entriesHigherLevel").optString(i));
                      spans.append("\n\n");
                    }
                  }
                }
                // The builder is returned as is and used directly as the info dialog's message.
                return spans;
              }

            }
