package com.norverex.android.gui.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norverex.android.R;
import com.norverex.android.service.NorverexService;

import su.quavovo.android.quavovo.Host;

/** Steps on the own-account screens: sign-out and in again, own profile, preference taps. */
final class OwnAccountSteps {
    private OwnAccountSteps() {
    }

    /** Sign-out from MENU on the main screen, then sign-in again on the login screen it returns to. */
    static MainActivity signOutAndIn(String email, String password) {
        assertTrue(Host.menu(R.id.menu_exit_id));
        // The session's service is gone before the next sign-in, as a person is slower than this.
        Host.runUntil(() -> Host.current() instanceof LoginActivity && Host.service(NorverexService.class) == null, 10000);
        return login(email, password);
    }

    private static MainActivity login(String email, String password) {
        LoginActivity login = (LoginActivity) Host.current();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 15000);
        return (MainActivity) Host.current();
    }

    /** UserProfileActivity from Profile in MENU on the main screen; returns the tab host. */
    static TabActivity openUserProfile() {
        assertTrue(Host.menu(R.id.menu_profile));
        Host.runUntil(() -> Host.current() instanceof UserProfileActivity, 5000);
        return (TabActivity) Host.current();
    }

    /** Taps the preference's row in the list of the screen that holds it. */
    static void tap(PreferenceActivity a, Preference p) {
        ListView list = list(a, a.getPreferenceScreen(), p);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.run(100);
                return;
            }
        }
        throw new AssertionError("not shown: " + p.getKey());
    }

    /** The list showing p: the activity's own, or the dialog of the nested screen holding it (opened by a tap). */
    private static ListView list(PreferenceActivity a, PreferenceScreen screen, Preference p) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference child = screen.getPreference(i);
            if (child == p || (child instanceof PreferenceGroup && !(child instanceof PreferenceScreen)
                    && ((PreferenceGroup) child).findPreference(p.getKey()) == p)) {
                return screen == a.getPreferenceScreen() ? a.getListView() : (ListView) screen.getDialog().findViewById(android.R.id.list);
            }
            if (child instanceof PreferenceScreen && ((PreferenceScreen) child).findPreference(p.getKey()) == p) {
                if (((PreferenceScreen) child).getDialog() == null) {
                    tap(a, child);
                }
                return list(a, (PreferenceScreen) child, p);
            }
        }
        throw new AssertionError("no screen holds " + p.getKey());
    }

    /** Types text into a text preference's dialog and presses OK. */
    static void type(PreferenceActivity a, String key, String text) {
        EditTextPreference p = (EditTextPreference) a.findPreference(key);
        tap(a, p);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    /** Taps a list preference and picks the entry with this label. */
    static void choose(PreferenceActivity a, String key, String label) {
        ListPreference p = (ListPreference) a.findPreference(key);
        tap(a, p);
        int i = p.findIndexOfValue(label);
        ((AlertDialog) p.getDialog()).getListView().performItemClick(null, i, i);
        Host.run(100);
    }
}
