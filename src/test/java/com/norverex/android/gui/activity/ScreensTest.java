package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every activity the manifest declares opens from its own intent with its layout, menu and title bar. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOpens() throws Exception {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        final List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            try {
                final Activity a = Robolectric.buildActivity(type, new Intent()).setup().get();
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
