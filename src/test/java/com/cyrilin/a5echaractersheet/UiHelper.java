package com.cyrilin.a5echaractersheet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

/** Small helpers for driving the real screens and their dialogs under Robolectric. */
final class UiHelper {

    private UiHelper() {
    }

    static void idle() {
        // Runs every task queued on the main looper, including dialog shows and clicks that were
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out a RecyclerView so that its rows exist, and returns row i. */
    static View row(RecyclerView list, int i) {
        // An exact 1080 × 20000 size gives room for every row. Child i matches adapter position i
        // only while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(i);
    }

    static Dialog latest() {
        // Idles first, so dialogs shown by posted work count as the latest.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The newest dialog still on screen, which is not the latest one when a dialog opened over it has closed. */
    static Dialog showing() {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest and skips dialogs that were closed.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the newest dialog, of either AlertDialog kind. */
    static void press(int which) {
        Dialog dialog = latest();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first, root first, children in order, so get(0) is the first match on screen.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static Button button(Dialog dialog, int which) {
        return dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    /**
     * Answers each dialog of a choice chain as a user taking the first options would: the first
     * item of a list, the first visible option of each radio group, and boxes in order until Ok
     * is enabled, then the positive button; hit points at level-up keep their average. Returns how many dialogs it answered.
     */
    static int answerAll() {
        return answerUntil(null);
    }

    /** As answerAll, stopping before the first dialog with the given title. */
    static int answerUntil(String title) {
        int answered = 0;
        // The cap of 30 ends a chain that keeps opening dialogs. answered counts each dialog
        // handled.
        for (Dialog dialog = showing(); dialog != null && answered < 30; dialog = showing(), answered++) {
            // The title is read through the AppCompat title view. A dialog without that view is
            // never matched by title.
            TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (shown != null && shown.getText().toString().equals(title))
                break;
            View root = dialog.getWindow().getDecorView();
            // Only AppCompat dialogs are checked for a list. Others go on to the radio groups and
            // buttons.
            ListView items = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : null;
            if (items != null && items.getAdapter() != null && items.getAdapter().getCount() > 0) {
                // The item view is built from the adapter, so the click needs no laid-out rows.
                items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
                idle();
                // a single-choice list waits for its Ok
                if (dialog.isShowing()) {
                    button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
                    idle();
                }
                continue;
            }
            // Hidden options are skipped. Each group gets its first visible one.
            for (RadioGroup group : find(root, RadioGroup.class))
                for (RadioButton option : find(group, RadioButton.class))
                    if (option.getVisibility() == View.VISIBLE) {
                        option.performClick();
                        break;
                    }
            // the level-up hit point dialog keeps its average with Save
            Button save = button(dialog, DialogInterface.BUTTON_NEUTRAL);
            if (save.getVisibility() == View.VISIBLE && save.getText().toString().equals("Save")) {
                save.performClick();
                idle();
                continue;
            }
            Button ok = button(dialog, DialogInterface.BUTTON_POSITIVE);
            // Boxes are ticked one at a time until Ok turns on. Boxes already ticked or disabled
            // are left alone.
            for (CheckBox box : find(root, CheckBox.class))
                if (!ok.isEnabled() && box.isEnabled() && !box.isChecked())
                    box.performClick();
            ok.performClick();
            idle();
        }
        return answered;
    }
}
