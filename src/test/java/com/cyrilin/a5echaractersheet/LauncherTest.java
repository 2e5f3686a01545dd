/*
 * Robolectric tests of the launcher screen and the tutorial. The first writes two characters to
 * the private file, finds the launcher activity through the package manager instead of naming it,
 * and checks both rows and that the tutorial opens only on the first launch. The second walks the
 * tutorial pager through its slides to the finishing button, checks that a page rebound after the
 * last slide shows slide 2 correctly, and checks that skip also finishes.
 */
package com.cyrilin.a5echaractersheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import org.robolectric.RuntimeEnvironment;

import com.cyrilin.a5echaractersheet.Utilities.Fun;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void launcherListsSavedCharactersAndShowsTutorialOnce() throws Exception {
        // Written before the activity is built, since the launcher reads the file when it resumes.
        new Fun().writeCharFile("[{\"name\":\"Mira\",\"level\":2,\"raceName\":\"Dwarf\",\"className\":\"Cleric\"},"
                + "{\"name\":\"Tor\",\"level\":1,\"raceName\":\"Human\",\"className\":\"Fighter\"}]", RuntimeEnvironment.getApplication());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity must answer the launcher intent for the lookup below to be
        // meaningful.
        assertEquals(1, found.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        RecyclerView list = activity.findViewById(R.id.charRecycler);
        // Measuring with 0 (unspecified) and laying out 1000 by 2000 pixels makes the RecyclerView
        // create its rows, so both characters become children.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("Mira", ((TextView) list.getChildAt(0).findViewById(R.id.nameID)).getText().toString());
        // The second row's details are "Level " + level + race name + class name, built by the
        // launcher.
        assertEquals("Level 1 Human Fighter", ((TextView) list.getChildAt(1).findViewById(R.id.statsID)).getText().toString());
        // On a fresh application the FirstRun preference is unset, so the first launch starts the
        // tutorial.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Only the first run opens the tutorial.
        Activity again = Robolectric.buildActivity(launcher).setup().get();
        // The first launch stored FirstRun as false, so this build starts nothing.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void tutorialNextWalksFiveSlidesAndSkipReturns() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().visible().get();
        TextView next = tutorial.findViewById(R.id.nextID);
        // Four clicks move from slide 1 to slide 5, and the button keeps "Next ->" on every slide
        // before the last.
        for (int i = 0; i < 4; i++) {
            assertEquals("Next ->", next.getText().toString());
            next.performClick();
            // Idling the main looper runs the posted page change, so the label is updated before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Got it!", next.getText().toString());
        next.performClick();
        assertTrue(tutorial.isFinishing());

        // a page reused from the last slide shows slide 2's icon plainly, at the slide's own text size
        RecyclerView pages = (RecyclerView) ((ViewPager2) tutorial.findViewById(R.id.tutorialPager)).getChildAt(0);
        // Binding one holder to position 4 and then position 1 reproduces a page recycled from
        // slide 5 to slide 2.
        RecyclerView.ViewHolder page = pages.getAdapter().createViewHolder(pages, 0);
        pages.getAdapter().bindViewHolder(page, 4);
        pages.getAdapter().bindViewHolder(page, 1);
        View icon = page.itemView.findViewById(R.id.slideImage2);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(1f, icon.getScaleX(), 0f);
        TextView fresh = pages.getAdapter().createViewHolder(pages, 0).itemView.findViewById(R.id.slideText);
        // The rebound text must match the size of a freshly created page.
        assertEquals(fresh.getTextSize(), ((TextView) page.itemView.findViewById(R.id.slideText)).getTextSize(), 0f);

        // A second tutorial is built to check that skip finishes it from the first slide.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        skipped.findViewById(R.id.skipID).performClick();
        assertTrue(skipped.isFinishing());
    }
}
