/*
 * Helpers shared by the group tests that find list rows by their visible text and act on them
 * through Robolectric. Both row and shown rely on find, which scans only the list's current child
 * views and gathers every TextView text under each child. So a row counts as present only while it
 * is laid out, and it must match a whole TextView text exactly. contextMenu and answer act on the
 * latest AlertDialog, so each must follow straight after the action that opens its dialog.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import su.quavovo.android.quavovo.Host;

/** Steps the group tests share: the Groups tab, rows and their context menus. */
final class GroupSteps {

    private GroupSteps() {
    }

    /** The Groups tab's activity. */
    static GroupsActivity groupsTab(MainActivity main) {
        // The 200 ms run lets the tab switch create GroupsActivity before it is looked up by its
        // canonical class name in the LocalActivityManager.
        main.getTabHost().setCurrentTab(1);
        Host.run(200);
        GroupsActivity groups = (GroupsActivity) main.getLocalActivityManager().getActivity(GroupsActivity.class.getCanonicalName());
        assertNotNull(groups);
        return groups;
    }

    /** The list row showing this text, waiting for it up to 10 s. */
    static View row(ViewGroup list, String text) {
        // Polls find for up to 10 s, with the screen text as the failure message, then calls find
        // again to return the row present at that moment.
        assertTrue(text + " not in\n" + Host.screen(), Host.runUntil(() -> find(list, text) != null, 10000));
        return find(list, text);
    }

    /**
     * Unlike row, this does not wait, so it can serve inside a runUntil condition that waits for a
     * row to disappear.
     */
    static boolean shown(ViewGroup list, String text) {
        return find(list, text) != null;
    }

    /** Long-presses the row and picks the context menu item with this title. */
    static void contextMenu(View row, String title) {
        // The long press opens the context menu, which Robolectric shows as the latest
        // AlertDialog. The 100 ms run lets it appear before its list is read.
        row.performLongClick();
        Host.run(100);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing, so such an item
            // simply never matches.
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // The click passes no view and uses the item's position as both position and id.
                items.performItemClick(null, i, i);
                Host.run(100);
                return;
            }
        }
        throw new AssertionError(title + " not in the context menu");
    }

    /** Types into the latest dialog's text field and presses its OK button. */
    static AlertDialog answer(int field, String text) {
        // Returns the dialog so a caller can later tell whether a newer dialog has replaced it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static View find(ViewGroup list, String text) {
        // Only children currently attached to the list are scanned, so rows not laid out on screen
        // are never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            // A row matches only when one of its TextViews holds exactly this text; a substring
            // does not count.
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first walk that adds the text of every TextView found anywhere below v.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
