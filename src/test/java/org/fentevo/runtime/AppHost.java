package org.fentevo.runtime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (mvn -B -q test -Dtest=AppHost -Dentry=FILE): LauncherActivity, its
 * picker answered with FILE, then each activity that the app asks for, whose result goes back to the
 * one that asked. Prints each session's title and console when its VM has returned, and presses back
 * for a session whose VM still waits after 3 s. Not a test: it asserts nothing, and mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void run() throws Exception {
        File entry = new File(System.getProperty("entry")).getAbsoluteFile();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<Activity> sessions = new ArrayList<>();
        Map<Activity, Activity> parents = new HashMap<>();
        Map<Activity, Integer> requests = new HashMap<>();
        Map<Activity, Long> running = new HashMap<>();
        boolean picked = false;
        while (!launcher.isFinishing()) {
            IntentForResult next;
            // Robolectric keeps one list for all activities: the launcher asks with codes 1 and 2, a session with others.
            while ((next = shadowOf(launcher).getNextStartedActivityForResult()) != null) {
                Activity parent = next.requestCode < 3 || sessions.isEmpty() ? launcher : sessions.get(sessions.size() - 1);
                if (Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())) {
                    boolean answer = !picked && parent == launcher;
                    shadowOf(parent).callOnActivityResult(next.requestCode, answer ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                            answer ? new Intent().setData(Uri.fromFile(entry)) : null);
                    picked |= answer;
                    continue;
                }
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity session = Robolectric.buildActivity(type, next.intent).setup().get();
                sessions.add(session);
                parents.put(session, parent);
                requests.put(session, next.requestCode);
                running.put(session, System.currentTimeMillis());
            }
            for (Activity session : new ArrayList<>(sessions)) {
                Long since = running.get(session);
                if (since != null && session.getTitle().toString().startsWith("SIPL finished")) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                    System.out.println("== " + session.getTitle() + "\n" + RuntimeActivityTest.console(session));
                    running.remove(session);
                    session.onBackPressed();
                } else if (since != null && System.currentTimeMillis() - since > 3000) {
                    running.put(session, System.currentTimeMillis());
                    session.onBackPressed();
                }
                if (session.isFinishing()) {
                    sessions.remove(session);
                    shadowOf(parents.get(session)).callOnActivityResult(requests.get(session),
                            shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
