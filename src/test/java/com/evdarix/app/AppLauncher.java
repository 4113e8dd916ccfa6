/*
 * Runs the app under Robolectric from a plain main: main passes its arguments to a single JUnit
 * test method through a system property, because Robolectric builds the Android environment only
 * inside its test runner. Run.run parses the arguments and starts KioskServer. Unless told
 * otherwise, it warms the app up with one launcher start, then starts the requested intent, drives
 * it until quiet, and prints and screenshots the result. The public static helpers are shared with
 * the tests: start resolves and sets up an activity; settle drives the main looper and the
 * purchase manager's two loopers; visibleTexts, drawerEntries and screenshot read back what is
 * shown. settle needs an activity that is already started, because it takes two of its loopers
 * from that activity's purchase manager.
 */
package com.evdarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.mlks.core.BaseKioskActivity;
import com.evdarix.mlks.core.util.listeners.IssueEventDispatcher;
import com.evdarix.mlks.issues.IssueRepository;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmManager;
import com.evdarix.stubs.server.KioskServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the backend stand-in and the app under Robolectric as Android starts it from its manifest
 * (the application, then the activity the manifest names for the intent), prints the texts on
 * screen and writes a screenshot. Arguments, all optional: a deep link, NAME=value string extras
 * of the launch intent, "drawer" to open the drawer, "first-start" to start as on the very first
 * launch (otherwise the app is started once before, with the launcher's intent, so that its store
 * holds the kiosk and its first-start tutorial is behind it), "png=FILE" for the screenshot
 * (target/app.png by default).
 */
public final class AppLauncher {

    /**
     * JUnitCore has no way to give parameters to a test method, so the arguments are joined with
     * newlines into a system property that run splits again. The exit code is 0 only if the single
     * test passed, and each failure's stack trace goes to stderr.
     */
    public static void main(String[] args) {
        System.setProperty("app.launcher.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Run.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw calls paint real pixels for the screenshot. The qualifiers
     * fix a 360x640 dp screen at xhdpi (2x density), so the decor view is 720x1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static final class Run {
        @Test
        public void run() throws Exception {
            String link = null;
            String png = "target/app.png";
            boolean drawer = false;
            boolean firstStart = false;
            Bundle extras = new Bundle();
            for (String arg : System.getProperty("app.launcher.args", "").split("\n")) {
                if (arg.contains("://")) {
                    link = arg;
                } else if (arg.equals("drawer")) {
                    drawer = true;
                } else if (arg.equals("first-start")) {
                    firstStart = true;
                } else if (arg.startsWith("png=")) {
                    png = arg.substring(4);
                } else if (arg.contains("=")) {
                    extras.putString(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                }
            }
            // A link gives a VIEW intent for that URI, otherwise the launcher's MAIN intent is
            // used; the parsed extras go onto either one.
            Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtras(extras);
            KioskServer.start();
            KioskServer.reset();
            if (!firstStart) {
                ActivityController<? extends Activity> before = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                BaseKioskActivity used = (BaseKioskActivity) before.get();
                // The first settle has no minimum time and waits until the Realm store holds at
                // least one KCIssue. The second then requires at least 2 s and a quiet half
                // second. Only after both is the warm-up activity taken down through pause, stop
                // and destroy.
                settle(used, 0, () -> RealmManager.getRealm().where(KCIssue.class).count() > 0);
                settle(used, 2000, null);
                before.pause().stop().destroy();
            }
            // The minimum of 7 s lets the 5 s titles pager turn at least once before the texts are
            // read.
            BaseKioskActivity activity = (BaseKioskActivity) start(intent).get();
            settle(activity, 7000, null);
            if (drawer) {
                openDrawer(activity);
            }
            for (String text : visibleTexts(activity)) {
                System.out.println(text);
            }
            System.out.println("screenshot: " + screenshot(activity, new File(png)).getAbsolutePath());
        }
    }

    private AppLauncher() {
    }

    /**
     * Starts the activity the manifest resolves for the intent.
     */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // Pinning the intent to the app's own package makes resolveActivity choose only from its
        // manifest. If nothing matches, resolveActivity returns null and the next line throws a
        // NullPointerException. setup takes the built activity through create, start and resume
        // and makes it visible.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Runs the main looper (its clock moving on) and the kiosk core's loopers until the condition
     * holds. Without a condition: until the app has been quiet for half a second after at least
     * the given time (the screens refresh on real-time timers, the titles pager every 5 s).
     */
    public static void settle(BaseKioskActivity activity, long atLeastMillis, Callable<Boolean> condition) throws Exception {
        // These two loopers belong to the activity's purchase manager; they advance only when this
        // loop idles them, together with the main looper.
        Looper background = activity.getPurchaseManager().getBackgroundHandler().getLooper();
        Looper longTasks = activity.getPurchaseManager().getLongTaskHandler().getLooper();
        long start = System.currentTimeMillis();
        long quietSince = start;
        // The limit is 30 s of wall-clock time. With a condition that never holds, the method
        // throws after it; without a condition, it simply returns.
        while (System.currentTimeMillis() < start + 30000) {
            if (condition != null && condition.call()) {
                return;
            }
            // busy is sampled before this round's idling, so it tells whether anything was queued
            // since the previous round. idleFor moves the main looper's clock on by 10 ms each
            // round, which is what lets delayed messages and the screens' timers fire.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || !shadowOf(background).isIdle()
                    || !shadowOf(longTasks).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(background).idle();
            shadowOf(longTasks).idle();
            long now = System.currentTimeMillis();
            // Any busy round restarts the quiet period. Example: with atLeastMillis 2000 and the
            // last busy round at 1800 ms, the method returns at the first quiet round after 2300
            // ms.
            if (busy) {
                quietSince = now;
            } else if (condition == null && now - start >= atLeastMillis && now - quietSince > 500) {
                return;
            }
            // The short real sleep gives threads other than the three loopers time to post their
            // work.
            Thread.sleep(5);
        }
        if (condition != null) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * This overload has no minimum time; with a null condition it returns as soon as the loopers
     * have been quiet for more than half a second.
     */
    public static void settle(BaseKioskActivity activity, Callable<Boolean> condition) throws Exception {
        settle(activity, 0, condition);
    }

    /**
     * Makes the next start a new process of the app: its own application and kiosk core, so none of
     * the process-wide instances made for the core of an earlier test.
     */
    public static void newProcess() throws Exception {
        // Sets the static field named instance of each class to null through reflection.
        // getDeclaredField throws NoSuchFieldException if a class has no field of that name.
        for (Class<?> type : new Class<?>[] {IssueEventDispatcher.class, IssueRepository.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static void openDrawer(BaseKioskActivity activity) throws Exception {
        // Opening without animation makes the drawer fully open at once. The settle afterwards
        // runs whatever opening posted before texts or a screenshot are taken.
        DrawerLayout drawer = activity.findViewById(com.evdarix.mlks.R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle(activity, 0, null);
    }

    /**
     * Returns the titles of every item in the left navigation menu, in menu order and whether or
     * not an item is visible. A null title becomes the string "null" through String.valueOf.
     */
    public static List<String> drawerEntries(BaseKioskActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(com.evdarix.mlks.R.id.nav_view_left)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /**
     * The texts of the shown views of the screen (the drawer's when it is open), then of the dialog
     * on top, then the last toast.
     */
    public static List<String> visibleTexts(BaseKioskActivity activity) {
        List<String> texts = new ArrayList<>();
        // The [title] line always comes first, even when the title is empty.
        texts.add("[title] " + activity.getTitle());
        collectTexts(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog Robolectric has recorded is checked, and only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            for (String text : dialogTexts) {
                texts.add("[dialog] " + text);
            }
        }
        // The shadow keeps the text of the latest toast shown, so it is listed whenever any toast
        // appeared.
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    /**
     * Walks the views depth-first. A view that is not shown (it or an ancestor not visible, or not
     * attached) is skipped together with its subtree. A TextView with non-empty text is added
     * before its children, so the texts come in child-index order; buttons count too, since they
     * extend TextView.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The screen, and the dialog on top if one shows, as a PNG.
     */
    public static File screenshot(BaseKioskActivity activity, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size, but at least 1x1, because createBitmap
        // rejects a zero width or height before layout.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog has a window of its own: drawn over the screen, in the middle.
            View dialogRoot = dialog.getWindow().getDecorView();
            // Centring example: a 600-pixel-wide dialog on the 720-pixel screen is drawn from x =
            // 60.
            canvas.translate((bitmap.getWidth() - dialogRoot.getWidth()) / 2f, (bitmap.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // getAbsoluteFile gives a bare name such as app.png a parent directory; getParentFile on a
        // relative single name would return null. Missing directories are then created.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
