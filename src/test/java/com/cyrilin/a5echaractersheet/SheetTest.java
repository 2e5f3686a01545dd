/*
 * Robolectric tests that build characters with the wizard helpers from WizardTest, open them from
 * the launcher list in SheetActivity, and drive its tabs and dialogs. They check both what the
 * sheet shows and what is written back to the character file after the activity is paused and
 * stopped. Within one test each caster or fighter call adds another character, so row numbers
 * follow the order of those calls. Several tests read or change the static SheetActivity.character
 * directly, and that is the same object the open sheet shows and saves.
 */
package com.cyrilin.a5echaractersheet;

import static com.cyrilin.a5echaractersheet.UiHelper.idle;
import static com.cyrilin.a5echaractersheet.UiHelper.press;
import static com.cyrilin.a5echaractersheet.UiHelper.row;
import static com.cyrilin.a5echaractersheet.WizardTest.create;
import static com.cyrilin.a5echaractersheet.WizardTest.follow;
import static com.cyrilin.a5echaractersheet.WizardTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {

    @Before
    public void setUp() {
        // Robolectric does not start content providers by itself, so the Picasso provider is set
        // up here to give Picasso a context before any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every test starts with FirstRun already false in the "source" preferences; apply writes
        // to disk later, but the in-memory value is visible at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("source", 0).edit().putBoolean("FirstRun", false).apply();
    }

    /** Opens the sheet of row i from the launcher, as a tap on the row does, and closes the one-time hint. */
    @SuppressWarnings("unchecked")
    static ActivityController<SheetActivity> open(MainActivity main, int i) throws Exception {
        // The click queues the start of the sheet, and follow builds that activity from the queued
        // intent, so the click must come before follow.
        row(main.findViewById(R.id.charRecycler), i).performClick();
        // The cast is unchecked: if the queued intent named another activity, the failure would
        // only show when get is used.
        ActivityController<SheetActivity> sheet = (ActivityController<SheetActivity>) follow(main);
        // visible attaches the window, so the sheet's views can be clicked and its dialogs shown.
        sheet.visible();
        // The isShowing check keeps press from acting on a dialog that has already closed or that
        // was left over from an earlier step.
        if (UiHelper.latest() != null && UiHelper.latest().isShowing())
            press(DialogInterface.BUTTON_POSITIVE);
        return sheet;
    }

    /**
     * Background, class and race 0 with the standard array; the tests below rely on this giving
     * the Cleric Mira, a Dwarf with 10 hit points.
     */
    static MainActivity caster() throws Exception {
        return create("Mira", 0, 0, 0, R.id.stdArray);
    }

    /**
     * Background, class and race 1 with point buy, giving the Fighter Tor.
     */
    static MainActivity fighter() throws Exception {
        return create("Tor", 1, 1, 1, R.id.pointBuy);
    }

    /**
     * The tab is chosen by its shown title; if no title matches, the page stays as it is, and idle
     * runs the queued main-thread work so the new page's views exist.
     */
    static void tab(SheetActivity sheet, String title) {
        TabLayout tabs = sheet.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().equals(title))
                ((ViewPager) sheet.findViewById(R.id.view_pager)).setCurrentItem(i, false);
        idle();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is not
     * under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(SheetActivity sheet, int id) {
        return text(sheet.getWindow().getDecorView(), id);
    }

    @Test
    public void casterHasFiveTabsAndNonCasterFour() throws Exception {
        // The caster is the only character at this point, so it is row 0.
        SheetActivity sheet = open(caster(), 0).get();
        assertEquals(5, ((TabLayout) sheet.findViewById(R.id.tabs)).getTabCount());
        assertTrue(text(sheet, R.id.title).startsWith("Mira"));
        assertTrue(text(sheet, R.id.title).contains("Cleric"));

        // fighter appends to the same file, so Tor is row 1 after Mira.
        SheetActivity other = open(fighter(), 1).get();
        assertEquals(4, ((TabLayout) other.findViewById(R.id.tabs)).getTabCount());
        assertTrue(text(other, R.id.title).contains("Fighter"));

        // a start without extras opens the first character
        assertTrue(text(Robolectric.buildActivity(SheetActivity.class).setup().get(), R.id.title).startsWith("Mira"));
    }

    @Test
    public void damageIsKeptWhenTheSheetStops() throws Exception {
        ActivityController<SheetActivity> sheet = open(caster(), 0);
        // 10 is the d8 maximum of 8 plus the CON modifier +2 of 15.
        assertEquals("10", text(sheet.get(), R.id.hpID));
        // a cleared amount counts as 0
        sheet.get().findViewById(R.id.hpLayoutID).performClick();
        EditText amount = UiHelper.latest().findViewById(R.id.editHP);
        amount.setText("");
        // Pressing add on the cleared field shows 1, which is 0 plus one step.
        UiHelper.latest().findViewById(R.id.hpAddID).performClick();
        assertEquals("1", amount.getText().toString());
        amount.setText("");
        // The negative button applies damage; with the field cleared it takes 0, so hit points
        // stay at 10.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10", text(sheet.get(), R.id.hpID));
        sheet.get().findViewById(R.id.hpLayoutID).performClick();
        ((EditText) UiHelper.latest().findViewById(R.id.editHP)).setText("3");
        press(DialogInterface.BUTTON_NEGATIVE);
        // 10 minus 3 leaves 7.
        assertEquals("7", text(sheet.get(), R.id.hpID));
        // The hit points reach the file only through the pause and stop of the sheet.
        sheet.pause().stop();
        assertEquals(7, saved(0).getInt("hp"));
    }

    @Test
    public void skillsAndSavesAddProficiencyToTheModifier() throws Exception {
        SheetActivity sheet = open(caster(), 0).get();
        // The ids below are read from the Attributes page, so that page must be built first.
        tab(sheet, "Attributes");
        // proficient (+2): religion with INT 12 (+1), insight and the WIS save with WIS 11 (+0); not: athletics, STR 15 (+2)
        assertEquals("+3", text(sheet, R.id.religionID));
        assertEquals("+2", text(sheet, R.id.insightID));
        assertEquals("+2", text(sheet, R.id.wisSaveID));
        // Athletics gets no proficiency, so its +2 is the STR modifier alone.
        assertEquals("+2", text(sheet, R.id.athleticsID));
        // CHA 8 (-1) with the Cleric's CHA save; DEX 14 (+2) without
        assertEquals("+1", text(sheet, R.id.chaSaveID));
        assertEquals("+2", text(sheet, R.id.dexSaveID));
    }

    @Test
    public void addedSpellIsKept() throws Exception {
        ActivityController<SheetActivity> sheet = open(caster(), 0);
        tab(sheet.get(), "Spells");
        // The add button opens a dialog of spell checkboxes; the first box is ticked and then
        // confirmed.
        sheet.get().findViewById(R.id.cantripAddID).performClick();
        UiHelper.find(UiHelper.latest().getWindow().getDecorView(), android.widget.CheckBox.class).get(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // One is subtracted from the table's child count, so the table holds one row besides the
        // added spell.
        assertEquals(1, ((android.widget.TableLayout) sheet.get().findViewById(R.id.cantripTableID)).getChildCount() - 1);
        sheet.pause().stop();
        // Index 0 of spellList holds the cantrips.
        JSONArray cantrips = saved(0).getJSONArray("spellList").getJSONArray(0);
        assertEquals("Spark (placeholder)", cantrips.getJSONObject(0).getString("name"));
    }

    @Test
    public void infoEditIsKept() throws Exception {
        ActivityController<SheetActivity> sheet = open(caster(), 0);
        tab(sheet.get(), "Info");
        LinearLayout info = sheet.get().findViewById(R.id.infoLayout);
        // The background line is the third child of the info layout.
        TextView background = (TextView) info.getChildAt(2);
        assertEquals("Temple Servant", background.getText().toString());
        // A long click opens the edit dialog, whose first EditText holds the new value.
        background.performLongClick();
        ((EditText) UiHelper.find(UiHelper.latest().getWindow().getDecorView(), EditText.class).get(0)).setText("Sailor");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sailor", background.getText().toString());
        sheet.pause().stop();
        assertEquals("Sailor", saved(0).getString("backgroundName"));
    }

    @Test
    public void simpleTabShowsNameAndScores() throws Exception {
        SheetActivity sheet = open(caster(), 0).get();
        // Animal handling is marked proficient on the live character before the Simple page is
        // shown, so the page is built with it.
        SheetActivity.character.getJSONObject("skills").put("animal handling", 1);
        tab(sheet, "Simple");
        LinearLayout stats = sheet.findViewById(R.id.statsLayout);
        assertEquals("Mira", ((TextView) stats.getChildAt(0)).getText().toString());
        assertEquals("15(+2)", text(stats, R.id.con));
        // proficient skills are listed with WIS 11 (+0) and proficiency +2
        StringBuilder all = new StringBuilder();
        // All TextViews under the stats layout are joined, one per line, so the skill line can be
        // found wherever it sits.
        for (TextView line : UiHelper.find(stats, TextView.class))
            all.append(line.getText()).append('\n');
        assertTrue(all.toString().contains("Animal Handling +2"));
    }

    @Test
    public void deleteAsksTwiceAndRemovesOnlyThatCharacter() throws Exception {
        // Mira goes in first and Tor second, so row 0 is Mira.
        caster();
        MainActivity main = fighter();
        RecyclerView list = main.findViewById(R.id.charRecycler);
        row(list, 0).findViewById(R.id.delBtn).performClick();
        // Saying no to the first question keeps the character.
        press(DialogInterface.BUTTON_NEGATIVE);
        row(list, 0).findViewById(R.id.delBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Yes to the first question and no to the second still keeps both characters in the file.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new JSONArray(new Fun().readCharFile(main)).length());
        row(list, 0).findViewById(R.id.delBtn).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only after two yeses is row 0 removed, leaving Tor alone in the list and in the file.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tor", saved(0).getString("name"));
        assertEquals("Tor", text(row(list, 0), R.id.nameID));
    }

    @Test
    public void basicTabAttacksHitDiceAndDeathSaves() throws Exception {
        SheetActivity sheet = open(caster(), 0).get();
        LinearLayout actions = sheet.findViewById(R.id.actions_layout);
        // the class's starting attack, then the add button
        assertEquals(2, actions.getChildCount());
        assertEquals("Mace", text(actions.getChildAt(0), R.id.atkName));
        // STR +2 and proficiency +2
        assertEquals("+4", text(actions.getChildAt(0), R.id.atkHit));
        sheet.findViewById(R.id.addAttackID).performClick();
        ((EditText) UiHelper.latest().findViewById(R.id.editName)).setText("Sling");
        ((EditText) UiHelper.latest().findViewById(R.id.editDamage)).setText("1");
        ((EditText) UiHelper.latest().findViewById(R.id.editDamage2)).setText("4");
        press(DialogInterface.BUTTON_POSITIVE);
        actions = sheet.findViewById(R.id.actions_layout);
        assertEquals(3, actions.getChildCount());
        // Damage fields 1 and 4 show as 1d4, and the new attack sits at child 1, before the add
        // button.
        assertEquals("1d4", text(actions.getChildAt(1), R.id.atkDamage));
        actions.getChildAt(0).findViewById(R.id.atkHit).performClick();
        int roll = Integer.parseInt(text(UiHelper.latest().getWindow().getDecorView(), R.id.resultID));
        // The roll is a d20 (1 to 20) plus the Mace's +4, so it falls between 5 and 24.
        assertTrue(roll >= 5 && roll <= 24);
        UiHelper.latest().dismiss();

        // spending the only hit die heals d8 + CON, at least 1
        SheetActivity.character.put("hp", 1);
        sheet.findViewById(R.id.hitDiceLayoutID).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, SheetActivity.character.getInt("currentHD"));
        // The smallest heal is 1 on the d8 plus CON 2, which is 3, added to the 1 already there,
        // so the result is at least 4.
        assertTrue(SheetActivity.character.getInt("hp") >= 4);
        UiHelper.latest().dismiss();

        sheet.findViewById(R.id.experienceID).performClick();
        ((EditText) UiHelper.latest().findViewById(R.id.numberID)).setText("120");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(120, SheetActivity.character.getInt("xp"));

        // dropping to 0 opens the death saves
        sheet.findViewById(R.id.hpLayoutID).performClick();
        ((EditText) UiHelper.latest().findViewById(R.id.editHP)).setText("50");
        // 50 damage is more than any hit points left after the heal, so they stop at 0 and do not
        // go negative.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, SheetActivity.character.getInt("hp"));
        // At 0 hit points the death save dialog opens with only the first success box enabled.
        assertTrue(UiHelper.latest().findViewById(R.id.success1ID).isEnabled());
        assertTrue(!UiHelper.latest().findViewById(R.id.success2ID).isEnabled());
    }
}
