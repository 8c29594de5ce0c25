package su.quavovo.android.quavovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to its caller: it builds the launcher activity the
 * manifest names, builds each activity and service the app asks to start with the intents the app
 * passes, lets the main looper run as the clock goes, and tells what the screen shows.
 */
public final class Host {

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> ACTIVITIES = new ArrayList<>();
    private static final Set<ActivityController<? extends Activity>> STOPPED = new HashSet<>();
    private static final List<Intent> OUTSIDE = new ArrayList<>();

    private Host() {
    }

    /*
     * Robolectric fakes TabActivity, TabHost and ActivityGroup (no tab child activities are built).
     * These shadows, named in robolectric.properties, replace the fakes and let the platform's own
     * code run, so LocalActivityManager builds each tab's activity as a device does.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends TabAwareActivity {
    }

    /** Robolectric's finish() only marks the activity; on a device a tab's finish() finishes its group. */
    @Implements(Activity.class)
    public static class TabAwareActivity extends ShadowActivity {
        @RealObject
        private Activity mActivity;

        @Implementation
        @Override
        protected void finish() {
            final Activity group = mActivity.isChild() ? ReflectionHelpers.getField(mActivity, "mParent") : null;
            if (group != null) {
                group.finishFromChild(mActivity);
            } else {
                super.finish();
            }
        }

        /** Robolectric prepares a managed dialog only when it creates it; a device prepares it at every show. */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            final Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, mActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A host without SDK-sandbox activities: ActivityThread launches tab children as plain activities. */
    @Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }

    /** Starts the app from its launcher entry. */
    public static Activity launch() {
        SERVICES.clear();
        ACTIVITIES.clear();
        STOPPED.clear();
        OUTSIDE.clear();
        final Application app = RuntimeEnvironment.getApplication();
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        return current();
    }

    /** Runs the looper and the app's start requests until the condition holds or the time is up. */
    public static boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app run for a while. */
    public static void run(final long millis) {
        runUntil(() -> false, millis);
    }

    /** The activity on top: the last one started that is not finishing. */
    public static Activity current() {
        for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
            final Activity a = ACTIVITIES.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The last activity intent the app started that no activity of the app handles, or null. */
    public static Intent outside() {
        return OUTSIDE.isEmpty() ? null : OUTSIDE.get(OUTSIDE.size() - 1);
    }

    public static Service service(final Class<? extends Service> type) {
        final ServiceController<? extends Service> c = SERVICES.get(type.getName());
        return c == null ? null : c.get();
    }

    /**
     * Presses MENU on the screen on top and picks the item with this id from the menu that shows:
     * the menu is built as the focused window builds it (in a tab host, the current tab's), and
     * the item is picked as the window passes it on. False when the menu does not show the item.
     */
    public static boolean menu(final int itemId) {
        Activity target = current();
        while (target instanceof ActivityGroup && ((ActivityGroup) target).getCurrentActivity() != null) {
            target = ((ActivityGroup) target).getCurrentActivity();
        }
        final MenuBuilder menu = new MenuBuilder(target);
        if (!target.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                || !target.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            return false;
        }
        final MenuItem item = menu.findItem(itemId);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            return false;
        }
        target.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        step();
        return true;
    }

    /** The texts the current screen shows, one visible text view a line. */
    public static String screen() {
        final Activity a = current();
        final StringBuilder sb = new StringBuilder(a == null ? "(no screen)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** Draws the current screen once, as the display does (Robolectric lays windows out but never draws them). */
    public static void draw() {
        final View decor = current().getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static void texts(final View v, final StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    private static void step() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        fireDueAlarms(app);
        for (ActivityController<? extends Activity> c : ACTIVITIES) {
            // A tab's activity has its group as parent, as on a device (Robolectric's getParent() answers only a set one).
            if (c.get() instanceof ActivityGroup && ((ActivityGroup) c.get()).getCurrentActivity() != null) {
                shadowOf(((ActivityGroup) c.get()).getCurrentActivity()).setParent(c.get());
            }
        }
        // A service that stopped itself is gone before new start requests: they create a new one.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(SERVICES.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                SERVICES.remove(e.getKey());
                e.getValue().destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (int i = 0; i < ACTIVITIES.size(); i++) {
            while ((intent = shadowOf(ACTIVITIES.get(i).get()).getNextStartedActivity()) != null) {
                start(intent);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(ACTIVITIES)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                ACTIVITIES.remove(c);
                STOPPED.remove(c);
                if (!ACTIVITIES.isEmpty() && STOPPED.remove(ACTIVITIES.get(ACTIVITIES.size() - 1))) {
                    ACTIVITIES.get(ACTIVITIES.size() - 1).restart().start().resume();
                }
            }
        }
    }

    /** Sends each alarm whose time has come, as AlarmManager does: RTC ones by the wall clock, others by elapsed time. */
    private static void fireDueAlarms(final Application app) {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            final boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                try {
                    alarms.fireAlarm(a);
                } catch (IllegalArgumentException cancelledMeanwhile) {
                    // the app cancelled it from another thread
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(final Intent intent) {
        final ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (component == null) {
            // Handled outside the app (a chooser, the gallery, the camera): left for the test to answer.
            OUTSIDE.add(intent);
            return;
        }
        if (!ACTIVITIES.isEmpty() && STOPPED.add(ACTIVITIES.get(ACTIVITIES.size() - 1))) {
            ACTIVITIES.get(ACTIVITIES.size() - 1).pause().stop();
        }
        try {
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            final ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            if (!c.get().isFinishing()) {
                ACTIVITIES.add(c.start().postCreate(null).resume().visible());
            } else {
                // As on a device, an activity that finishes in onCreate is neither started nor resumed.
                c.destroy();
                if (!ACTIVITIES.isEmpty() && STOPPED.remove(ACTIVITIES.get(ACTIVITIES.size() - 1))) {
                    ACTIVITIES.get(ACTIVITIES.size() - 1).restart().start().resume();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(final Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = SERVICES.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
