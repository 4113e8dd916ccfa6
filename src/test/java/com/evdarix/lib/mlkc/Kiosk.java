/*
 * Test helpers that build a KioskCore as the app would and drive Robolectric's loopers until
 * asynchronous work settles. start brings up the KioskServer and returns a configured core. await
 * pumps the main looper with a moving clock, plus every live background looper. refresh runs a
 * full sync through await and asserts that it succeeded. listen registers a proxy listener whose
 * calls are collected in a Heard.
 */
package com.evdarix.lib.mlkc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.evdarix.lib.mlkc.core.KioskCore;
import com.evdarix.lib.mlkc.core.KioskListener;
import com.evdarix.lib.mlkc.core.KioskSettings;
import com.evdarix.lib.mlkc.operations.RefreshOperation;
import com.evdarix.stubs.server.KioskServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kiosk core as the application creates it, configured as the app's settings would, against
 * the backend stand-in.
 */
final class Kiosk {

    private Kiosk() {
    }

    static KioskCore start() throws Exception {
        KioskServer.start();
        // Reset each time a core is built, before any request is made.
        KioskServer.reset();
        // external storage and the app's external files directory are mounted, as on a device
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // The second argument is a lambda that always yields null.
        MlkcClient client = new MlkcClient(RuntimeEnvironment.getApplication(), () -> null);
        KioskSettings settings = client.getSettings();
        settings.setPointOfSaleMid("POS-ANDROID");
        settings.setUserDatabaseMid("DB-READERS");
        settings.getAuthInfo().businessMid = "120170565";
        settings.getAuthInfo().basicAuth = "YmFzaWMtYXV0aA==";
        return client.getKioskCore();
    }

    /**
     * Runs the main looper and every other looper (the core's, the billing helper's) until the
     * condition holds; the clock moves on with each round, for the tasks the core posts with a delay.
     */
    static void await(KioskCore core, Callable<Boolean> condition) throws Exception {
        // The deadline is twenty seconds of wall-clock time, checked before every round; a
        // condition already true skips the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the main looper's clock on by 10 ms, so a task posted with a 500 ms
            // delay runs after about 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper was handled above, and loopers whose thread has ended are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // The short real sleep gives threads not driven by a looper time to post their
            // results.
            Thread.sleep(5);
        }
        // One last idle runs callbacks posted during the final round, so the caller sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The refresh the app starts when it comes to the front (the changes it marks, then scheduleSync). */
    static RefreshOperation refresh(KioskCore core) throws Exception {
        core.applyPendingChanges();
        core.markDownloadsChanged();
        RefreshOperation operation = core.scheduleSync();
        assertNotNull(operation);
        await(core, operation::isDone);
        // The error's text is the assertion message, so a failed refresh prints its error.
        assertNull(String.valueOf(operation.getError()), operation.getError());
        return operation;
    }

    /** The calls a screen's listener of the given listener interfaces hears, by method name, with their arguments. */
    static final class Heard {
        final List<String> names = new CopyOnWriteArrayList<>();
        final Map<String, Object[]> args = new ConcurrentHashMap<>();
    }

    static Heard listen(KioskCore core, Class<?>... listenerTypes) {
        final Heard heard = new Heard();
        // The proxy implements exactly the given interfaces and is cast to KioskListener, so at
        // least one of them must extend it or the cast fails.
        core.addListener((KioskListener) Proxy.newProxyInstance(Kiosk.class.getClassLoader(), listenerTypes, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object's own methods are answered here: equals is identity, hashCode is always
                // 0, and toString gives a fixed text.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
            }
            heard.names.add(method.getName());
            // names keeps every call in order, duplicates included, while args keeps only the
            // latest arguments for each method name.
            heard.args.put(method.getName(), args);
            return null;
        }));
        return heard;
    }
}
