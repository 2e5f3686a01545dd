/*
 * Robolectric tests for character creation, which runs from the launcher's new-character button
 * through the basic, background, class, race and attribute screens and back to the launcher. Each
 * screen is started by follow from the intent the previous screen queued. pick chooses a row and
 * answers its chain of dialogs with the first options. The static helpers create, saved, srd and
 * use are also used by SheetTest. Tests check the saved character JSON, the effect of edited
 * source data, point-buy limits, and that each step refuses to continue when input is missing.
 */
package com.cyrilin.a5echaractersheet;

import static com.cyrilin.a5echaractersheet.UiHelper.answerAll;
import static com.cyrilin.a5echaractersheet.UiHelper.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        RuntimeEnvironment.getApplication().getSharedPreferences("source", 0).edit().putBoolean("FirstRun", false).apply();
    }

    /** Starts the activity that the last one asked for, as the system would. */
    static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once; with nothing queued, next is null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, next).setup();
    }

    static void pick(Activity screen, int position) {
        row(screen.findViewById(R.id.backRecycler), position).performClick();
        // Every dialog that the pick opens is answered before the caller goes on.
        answerAll();
    }

    /** Walks the wizard from the launcher's new-character button; returns the launcher it ends on. */
    static MainActivity create(String name, int background, int cls, int race, int method) throws Exception {
        // A new launcher is built on each call, but the character file keeps earlier characters.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.newCharBtn).performClick();
        ActivityController<? extends Activity> basic = follow(main);
        ((EditText) basic.get().findViewById(R.id.editName)).setText(name);
        // Selects the NG alignment that the saved character later shows.
        basic.get().findViewById(R.id.NGID).performClick();
        basic.get().findViewById(R.id.back1Btn).performClick();
        // The first screen is paused before the next one is built, as when a real activity is
        // left.
        basic.pause();
        Activity backgrounds = follow(basic.get()).get();
        pick(backgrounds, background);
        backgrounds.findViewById(R.id.class1Btn).performClick();
        Activity classes = follow(backgrounds).get();
        pick(classes, cls);
        classes.findViewById(R.id.race1Btn).performClick();
        Activity races = follow(classes).get();
        pick(races, race);
        races.findViewById(R.id.att1Btn).performClick();
        Activity attributes = follow(races).get();
        // method is the button id of the score method, such as the standard array or point buy.
        attributes.findViewById(method).performClick();
        attributes.findViewById(R.id.finishBtn).performClick();
        // Finishing the attribute screen starts the launcher, which is returned with the new
        // character listed.
        return (MainActivity) follow(attributes).get();
    }

    static JSONObject saved(int i) throws Exception {
        // Index i follows the order in which the characters were created.
        return new JSONArray(new Fun().readCharFile(RuntimeEnvironment.getApplication())).getJSONObject(i);
    }

    /** The bundled source, to be changed by a test and handed back with use(). */
    static JSONObject srd() throws Exception {
        // Source 0 of the stored file, which the other tests show to be the SRD source.
        return new JSONArray(new Fun().readSourceFile(RuntimeEnvironment.getApplication())).getJSONObject(0);
    }

    static void use(JSONObject source) {
        // Replaces the sources file with an array that holds only this source.
        new Fun().writeSourceFile(new JSONArray().put(source).toString(), RuntimeEnvironment.getApplication());
    }

    @Test
    public void spellcasterThroughWholeWizardIsSavedAndListed() throws Exception {
        MainActivity main = create("Mira", 0, 0, 0, R.id.stdArray);
        JSONObject c = saved(0);
        assertEquals("Mira", c.getString("name"));
        assertEquals("NG", c.getString("alignment"));
        assertEquals("Temple Servant", c.getString("backgroundName"));
        assertEquals("Cleric", c.getString("className"));
        assertEquals("Hearth Domain", c.getString("subclassName"));
        assertEquals("Dwarf", c.getString("raceName"));
        assertEquals("Hill Dwarf", c.getString("subraceName"));
        // standard array 15 14 13 12 10 8, plus CON +2 and WIS +1
        assertEquals(15, c.getJSONObject("str").getInt("base"));
        // CON 15 is 13 from the array plus the racial +2.
        assertEquals(15, c.getJSONObject("con").getInt("base"));
        assertEquals(11, c.getJSONObject("wis").getInt("base"));
        // d8 plus the CON modifier
        assertEquals(10, c.getInt("hp"));
        RecyclerView list = main.findViewById(R.id.charRecycler);
        assertEquals("Mira", ((TextView) row(list, 0).findViewById(R.id.nameID)).getText().toString());
    }

    @Test
    public void nonCasterWithPointBuy() throws Exception {
        create("Tor", 1, 1, 1, R.id.pointBuy);
        JSONObject c = saved(0);
        assertEquals("Scholar", c.getString("backgroundName"));
        assertEquals("Fighter", c.getString("className"));
        // A subclass of -1 means none was chosen.
        assertEquals(-1, c.getInt("subclass"));
        assertEquals("Human", c.getString("raceName"));
        // every point-buy score starts at 8, and Human adds 1 to each
        assertEquals(9, c.getJSONObject("str").getInt("base"));
        // d10 plus the CON modifier of 9
        assertEquals(9, c.getInt("hp"));
        assertEquals(1, c.getJSONObject("tools").getInt("gaming set"));
    }

    @Test
    public void lessCommonDataShapesKeepTheirPicks() throws Exception {
        JSONObject source = srd();
        JSONObject cleric = source.getJSONArray("classes").getJSONObject(0);
        // The Cleric's default equipment gets an entry where 2 of 2 items are chosen.
        cleric.getJSONObject("startingEquipment").put("default", new JSONArray("['a shield','a holy symbol','a pack','a robe',{choose:2,items:['a mace','a light hammer']}]"));
        // The Fighter's default equipment is one plain item with nothing to choose.
        source.getJSONArray("classes").getJSONObject(1).getJSONObject("startingEquipment").put("default", new JSONArray("['a backpack']"));
        JSONObject hill = source.getJSONArray("races").getJSONObject(0).getJSONArray("subraces").getJSONObject(0);
        // The Hill Dwarf subrace loses its darkvision and speed keys.
        hill.remove("darkvision");
        hill.remove("speed");
        JSONArray items = source.getJSONArray("backgrounds").getJSONObject(0).getJSONArray("entry").getJSONObject(0).getJSONArray("items");
        // Only the first item of the first background entry is kept.
        while (items.length() > 1)
            items.remove(1);
        use(source);

        create("Mira", 0, 0, 0, R.id.stdArray);
        JSONObject c = saved(0);
        assertTrue(c.getJSONArray("items").toString().contains("a mace"));
        // the dwarf's own darkvision and speed stay under a subrace that names neither
        assertEquals(60, c.getJSONObject("vision").getInt("darkvision"));
        assertEquals(25, c.getJSONObject("speed").getInt("walk"));

        // equipment with nothing to choose can be accepted at once
        Robolectric.buildActivity(BasicActivity.class).setup();
        Activity classes = Robolectric.buildActivity(ClassActivity.class).setup().get();
        // Row 1 is the Fighter, whose equipment was cut down to one plain item.
        row(classes.findViewById(R.id.backRecycler), 1).performClick();
        UiHelper.answerUntil("Equipment:");
        // The equipment dialog's Ok can be pressed without ticking anything.
        assertTrue(UiHelper.button(UiHelper.latest(), DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void goingBackToTheFirstScreenKeepsTheBackground() throws Exception {
        Activity backgrounds = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        pick(backgrounds, 0);
        // The button goes back to the first screen, whose static backChar must still hold the
        // background's skills.
        backgrounds.findViewById(R.id.basic1Btn).performClick();
        follow(backgrounds);
        // Background 0 gives insight proficiency, stored as 1.
        assertEquals(1, BasicActivity.backChar.getJSONObject("skills").getInt("insight"));
    }

    @Test
    public void pointBuySpendsTheBudgetAndStopsAtIt() throws Exception {
        Activity attributes = Robolectric.buildActivity(AttributesActivity.class).setup().get();
        // 8 is the least that point buy allows
        assertFalse(attributes.findViewById(R.id.strMinus).isClickable());
        attributes.findViewById(R.id.pointBuy).performClick();
        TextView points = attributes.findViewById(R.id.pointsID);
        assertEquals("27 points", points.getText().toString());
        for (int i = 0; i < 7; i++)
            attributes.findViewById(R.id.strPlus).performClick();
        // Going from 8 to 15 costs 9 points: one each up to 13, then two each for 14 and 15, so 27
        // becomes 18.
        assertEquals("18 points", points.getText().toString());
        assertEquals("15 (+2)", ((TextView) attributes.findViewById(R.id.strID)).getText().toString());
        // 15 is the most that point buy allows
        assertFalse(attributes.findViewById(R.id.strPlus).isClickable());
        attributes.findViewById(R.id.strMinus).performClick();
        // Dropping from 15 to 14 gives back 2 points, so 18 becomes 20.
        assertEquals("20 points", points.getText().toString());
    }

    @Test
    public void everyStepRefusesMissingInput() throws Exception {
        ActivityController<BasicActivity> basic = Robolectric.buildActivity(BasicActivity.class).setup();
        basic.get().findViewById(R.id.back1Btn).performClick();
        // With no name, the first screen shows a toast and goes no further.
        assertEquals("Please choose a name.", ShadowToast.getTextOfLatestToast());
        ((EditText) basic.get().findViewById(R.id.editName)).setText("Ana");
        basic.get().findViewById(R.id.back1Btn).performClick();
        // A name alone is not enough; the alignment is checked next.
        assertEquals("Please select an alignment.", ShadowToast.getTextOfLatestToast());

        Activity backgrounds = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        backgrounds.findViewById(R.id.class1Btn).performClick();
        assertEquals("Please select a background.", ShadowToast.getTextOfLatestToast());

        // cancelling the class's first dialog drops the pick again
        Activity classes = Robolectric.buildActivity(ClassActivity.class).setup().get();
        row(classes.findViewById(R.id.backRecycler), 0).performClick();
        // Cancelling the first dialog of the class pick clears that pick.
        UiHelper.latest().cancel();
        UiHelper.idle();
        classes.findViewById(R.id.race1Btn).performClick();
        assertEquals("Please select a class.", ShadowToast.getTextOfLatestToast());
        // The refused step queues no next screen.
        assertEquals(null, shadowOf(classes).getNextStartedActivity());

        Activity races = Robolectric.buildActivity(RaceActivity.class).setup().get();
        races.findViewById(R.id.att1Btn).performClick();
        assertEquals("Please select a race.", ShadowToast.getTextOfLatestToast());

        Activity attributes = Robolectric.buildActivity(AttributesActivity.class).setup().get();
        attributes.findViewById(R.id.finishBtn).performClick();
        assertEquals("Please distribute your ability points.", ShadowToast.getTextOfLatestToast());
        // The refused finish saves nothing, so the character file is still an empty array.
        assertEquals("[]", new Fun().readCharFile(RuntimeEnvironment.getApplication()));
    }
}
