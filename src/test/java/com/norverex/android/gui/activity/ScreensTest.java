/*
 * Opens every activity declared in the app's manifest with Robolectric and records failures
 * instead of stopping at the first one. Each activity gets an intent carrying a "URL" extra for a
 * local page and an "IMAGE_FILEPATH" extra for an 8×8 JPEG in the cache directory. Four screens
 * that need a signed-in account are skipped. Comparing the failures with an empty list makes the
 * assertion message name every activity that failed.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.norverex.android.gui.activity.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every activity the manifest declares opens from its own intent with its layout, menu and title bar. The
 * chat, profile and group screens show a contact, group or account the user has once signed in: their job
 * tests open them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpens() throws Exception {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_ACTIVITIES is needed for the activities array to be filled in.
        final ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        final File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // The class is loaded outside the try, so a declared name that cannot be loaded fails
            // the whole test at once.
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            if (type == ChatActivity.class || type == ContactProfileActivity.class || type == GroupActivity.class
                    || type == UserProfileActivity.class) {
                continue;
            }
            final Intent intent = new Intent()
                    .putExtra("URL", "http://127.0.0.1:38580/faq")
                    .putExtra("IMAGE_FILEPATH", picture.getPath());
            try {
                // setup() drives the activity through create, start, resume and visible. The decor
                // view and options menu then exercise the title bar and menu inflation.
                final Activity a = Robolectric.buildActivity(type, intent).setup().get();
                a.getWindow().getDecorView();
                a.openOptionsMenu();
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
                t.printStackTrace();
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
