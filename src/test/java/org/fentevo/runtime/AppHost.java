package org.fentevo.runtime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (mvn -B -q test -Dtest=AppHost -Dentry=FILE): LauncherActivity, its
 * picker answered with FILE, then each activity that the app asks for. Prints each session's title and
 * console when its VM has returned. Not a test: it asserts nothing, and mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void run() throws Exception {
        File entry = new File(System.getProperty("entry"));
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Map<Activity, IntentForResult> asked = new HashMap<>();
        Map<Activity, Activity> parents = new LinkedHashMap<>();
        Map<Activity, Long> waits = new HashMap<>();
        parents.put(launcher, null);
        boolean picked = false;
        while (!launcher.isFinishing()) {
            for (Activity activity : new ArrayList<>(parents.keySet())) {
                IntentForResult next;
                while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    if (Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())) {
                        shadowOf(activity).callOnActivityResult(next.requestCode, picked ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                                picked ? null : new Intent().setData(Uri.fromFile(entry.getAbsoluteFile())));
                        picked = true;
                        continue;
                    }
                    Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity session = Robolectric.buildActivity(type, next.intent).setup().get();
                    parents.put(session, activity);
                    asked.put(session, next);
                    waits.put(session, System.currentTimeMillis());
                }
                if (activity == launcher) continue;
                Long since = waits.get(activity);
                if (since != null && activity.getTitle().toString().startsWith("SIPL finished")) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                    ViewGroup console = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
                    System.out.println("== " + activity.getTitle() + "\n" + ((TextView) console.getChildAt(0)).getText());
                    waits.remove(activity);
                    activity.onBackPressed();
                } else if (since != null && System.currentTimeMillis() - since > 3000) {
                    waits.put(activity, System.currentTimeMillis());
                    activity.onBackPressed();
                }
                if (activity.isFinishing()) {
                    shadowOf(parents.remove(activity)).callOnActivityResult(asked.get(activity).requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
