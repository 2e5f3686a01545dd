/*
 * Robolectric tests of the sheet's level-up menu, short and long rests, the free version's level
 * cap, ability increases at level 4, a feat chosen beside another feature, and multiclass
 * requirements. Shared helpers build the caster and fighter characters and open their sheets, and
 * menu and levelUp here drive the popup menu and the level-up dialog chain. Results are checked on
 * the live SheetActivity.character, or through saved(0) after the sheet is paused and stopped.
 */
package com.cyrilin.a5echaractersheet;

import static com.cyrilin.a5echaractersheet.SheetTest.caster;
import static com.cyrilin.a5echaractersheet.SheetTest.fighter;
import static com.cyrilin.a5echaractersheet.SheetTest.open;
import static com.cyrilin.a5echaractersheet.SheetTest.tab;
import static com.cyrilin.a5echaractersheet.SheetTest.text;
import static com.cyrilin.a5echaractersheet.UiHelper.answerAll;
import static com.cyrilin.a5echaractersheet.UiHelper.idle;
import static com.cyrilin.a5echaractersheet.UiHelper.latest;
import static com.cyrilin.a5echaractersheet.UiHelper.press;
import static com.cyrilin.a5echaractersheet.WizardTest.saved;
import static com.cyrilin.a5echaractersheet.WizardTest.srd;
import static com.cyrilin.a5echaractersheet.WizardTest.use;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelUpTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // With FirstRun false, building MainActivity starts no tutorial, so in the store test the
        // next started activity is the store intent.
        RuntimeEnvironment.getApplication().getSharedPreferences("source", 0).edit().putBoolean("FirstRun", false).apply();
    }

    @After
    public void tearDown() {
        // bought is static and outlives a test, so it is reset to keep the free version's limit
        // for the next test.
        MainActivity.bought = false;
    }

    /**
     * Calls the popup's click listener directly with the item found by id, then idles so the work
     * it posts runs before the caller checks anything.
     */
    static void menu(SheetActivity sheet, int item) {
        sheet.findViewById(R.id.levelUP).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    static void levelUp(SheetActivity sheet) {
        levelUp(sheet, 0);
    }

    /** Levels up in the class of row (0 is the base class), taking the average hit points, and answers the rest of the chain. */
    static void levelUp(SheetActivity sheet, int row) {
        // Confirms the first dialog, ticks the checkbox of the chosen row, confirms the class
        // dialog, then lets answerAll answer the remaining dialogs.
        menu(sheet, R.id.levelUPMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        UiHelper.find(latest().getWindow().getDecorView(), CheckBox.class).get(row).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        answerAll();
    }

    @Test
    public void casterLevelsToThreeWithHitPointsAndSlots() throws Exception {
        // The caster starts at level 1, so two level-ups make it level 3.
        ActivityController<SheetActivity> controller = open(caster(), 0);
        levelUp(controller.get());
        levelUp(controller.get());
        SheetActivity sheet = controller.get();
        assertTrue(text(sheet, R.id.title).contains("Level 3"));
        JSONObject c = SheetActivity.character;
        assertEquals(3, c.getInt("level"));
        // d8 average 5 at each level, on top of the first 8
        assertEquals(18, c.getJSONObject("maxHp").getInt("base"));
        tab(sheet, "Spells");
        // Pausing and stopping makes the sheet save the character, so saved(0) reads the stored
        // first entry.
        controller.pause().stop();
        c = saved(0);
        assertEquals(3, c.getInt("level"));
        assertEquals(3, c.getJSONObject("class_copied").getInt("level"));
        // A level-3 caster is expected to have four first-level and two second-level slot
        // maximums.
        assertEquals(4, c.getJSONObject("slots").getInt("max1"));
        assertEquals(2, c.getJSONObject("slots").getInt("max2"));
    }

    @Test
    public void nonCasterChoosesSubclassAtThree() throws Exception {
        ActivityController<SheetActivity> controller = open(fighter(), 0);
        levelUp(controller.get());
        // After one level-up the fighter is level 2 and still has no subclass, stored as -1.
        assertEquals(-1, SheetActivity.character.getInt("subclass"));
        levelUp(controller.get());
        controller.pause().stop();
        JSONObject c = saved(0);
        // The second level-up reaches level 3, where answerAll also answers the subclass choice.
        assertEquals("Weapon Adept", c.getString("subclassName"));
        assertEquals(3, c.getInt("level"));
    }

    @Test
    public void longRestRestoresHitPointsAndSlotsShortRestDoesNot() throws Exception {
        ActivityController<SheetActivity> controller = open(caster(), 0);
        SheetActivity sheet = controller.get();
        tab(sheet, "Spells");
        JSONObject c = SheetActivity.character;
        // hp is set to 1 and slot "1" to 0; the short rest must leave both unchanged, and the long
        // rest must bring hp back to 10 and the slot back to 2.
        c.put("hp", 1);
        c.getJSONObject("slots").put("1", 0);
        menu(sheet, R.id.shortRestMenu);
        assertEquals("Short rested", ShadowToast.getTextOfLatestToast());
        assertEquals(1, c.getInt("hp"));
        menu(sheet, R.id.longRestMenu);
        assertEquals("Long rested", ShadowToast.getTextOfLatestToast());
        assertEquals(10, c.getInt("hp"));
        assertEquals(2, c.getJSONObject("slots").getInt("1"));
    }

    @Test
    public void freeVersionStopsAtThreeAndSendsToTheStore() throws Exception {
        MainActivity main = caster();
        ActivityController<SheetActivity> controller = open(main, 0);
        levelUp(controller.get());
        levelUp(controller.get());
        menu(controller.get(), R.id.levelUPMenu);
        // At level 3 the free version shows this dialog instead of levelling, and its positive
        // button closes the sheet.
        assertEquals("The free version only levels up until level 3.", ((android.widget.TextView) latest().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertEquals(3, SheetActivity.character.getInt("level"));

        // The new MainActivity's onResume finds the store request left by that dialog and starts a
        // store intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyrilin.a5echaractersheet", store.getDataString());

        // With level forced to 20, the max-level toast appears instead of the free-version dialog.
        SheetActivity.character.put("level", 20);
        menu(controller.get(), R.id.levelUPMenu);
        assertEquals("You are at max level.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boughtVersionGetsAbilityIncreaseAtFour() throws Exception {
        // With bought true the level cap is lifted; tearDown resets it.
        MainActivity.bought = true;
        ActivityController<SheetActivity> controller = open(caster(), 0);
        for (int i = 0; i < 3; i++)
            levelUp(controller.get());
        JSONObject c = SheetActivity.character;
        assertEquals(4, c.getInt("level"));
        // two +1s, each to the first ability offered: STR 15 -> 17
        assertEquals(17, c.getJSONObject("str").getInt("base"));
    }

    @Test
    public void featChosenBesideAnotherFeatureIsKept() throws Exception {
        MainActivity.bought = true;
        JSONObject source = srd();
        // Adds a second feature to row 3 of the first class's classFeatures, the row for level 4,
        // so that level offers both this feature and the ability choice.
        source.getJSONArray("classes").getJSONObject(0).getJSONArray("classFeatures").getJSONArray(3).put(new JSONObject("{name:'Steady Hands',entries:['Placeholder.']}"));
        use(source);
        ActivityController<SheetActivity> controller = open(caster(), 0);
        for (int i = 0; i < 2; i++)
            levelUp(controller.get());
        menu(controller.get(), R.id.levelUPMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        UiHelper.find(latest().getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        UiHelper.answerUntil("Choose:");
        ListView choices = ((androidx.appcompat.app.AlertDialog) latest()).getListView();
        // Picks item 1 of the "Choose:" list; the final check expects the first SRD feat in the
        // level-4 row beside Steady Hands.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        answerAll();
        String feat = srd().getJSONArray("feats").getJSONObject(0).getString("name");
        String row = SheetActivity.character.getJSONArray("multiFeatures").getJSONArray(3).toString();
        assertTrue(row.contains(feat) && row.contains("Steady Hands"));
    }

    @Test
    public void blockedClassNamesTheMissingAbility() throws Exception {
        JSONObject source = srd();
        // The second class now asks for STR 20 or DEX 20, which the caster does not meet.
        source.getJSONArray("classes").getJSONObject(1).getJSONObject("multiclass").put("require", new JSONObject("{type:'or',str:20,dex:20}"));
        use(source);
        SheetActivity sheet = open(caster(), 0).get();
        menu(sheet, R.id.levelUPMenu);
        press(DialogInterface.BUTTON_POSITIVE);
        // Clicks every visible icon in the class dialog; the latest toast must name Dexterity as
        // the missing ability.
        for (ImageView icon : UiHelper.find(latest().getWindow().getDecorView(), ImageView.class))
            if (icon.getVisibility() == View.VISIBLE)
                icon.performClick();
        assertEquals("Not enough Dexterity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiclassIntoAClassWhoseRequirementIsMet() throws Exception {
        ActivityController<SheetActivity> controller = open(caster(), 0);
        // the Cleric's STR 15 meets the Fighter's 13
        levelUp(controller.get(), 1);
        JSONObject c = SheetActivity.character;
        assertEquals(2, c.getInt("level"));
        // The Fighter level goes under multiclasses while class_copied, the base class, stays at
        // level 1, giving a total of level 2.
        assertEquals(1, c.getJSONObject("multiclasses").getJSONObject("Fighter").getInt("level"));
        assertEquals(1, c.getJSONObject("class_copied").getInt("level"));
        // d10 average 6 on top of the first 8
        assertEquals(14, c.getJSONObject("maxHp").getInt("base"));
        assertTrue(text(controller.get(), R.id.title).contains("Level 2"));
    }
}
