package org.fentevo.runtime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.fentevo.runtime.RuntimeActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    private IntentForResult pick(ShadowActivity shadow, File file) {
        IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        shadow.callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return shadow.getNextStartedActivityForResult();
    }

    @Test public void importsOpensAndAsksAgain() throws Exception {
        File source = File.createTempFile("pick", ".sipl");
        source.deleteOnExit();
        Files.writeString(source.toPath(), "imported\nexit 4\n");
        ShadowActivity shadow = shadowOf(launcher);
        IntentForResult toolkit = pick(shadow, source);
        File entry = new File(files(), "main.sipl");
        assertEquals(ToolkitActivity.class.getName(), toolkit.intent.getComponent().getClassName());
        assertEquals(entry.getPath(), toolkit.intent.getStringExtra("entry"));
        assertEquals(files().getPath(), toolkit.intent.getStringExtra("workspace"));
        RuntimeActivity session = finished(Robolectric.buildActivity(ToolkitActivity.class, toolkit.intent).setup().get());
        assertTrue(console(session).contains("imported"));
        shadow.callOnActivityResult(toolkit.requestCode, Activity.RESULT_OK, new Intent().putExtra("exitCode", 4));
        IntentForResult again = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, again.intent.getAction());
        shadow.callOnActivityResult(again.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }

    @Test public void refusesLargeOrUnreadableFiles() throws Exception {
        assertEquals(5, LauncherActivity.bounded(new ByteArrayInputStream(new byte[5]), 5).length);
        assertThrows(IOException.class, () -> LauncherActivity.bounded(new ByteArrayInputStream(new byte[6]), 5));
        File large = File.createTempFile("large", ".sipl");
        large.deleteOnExit();
        Files.write(large.toPath(), new byte[1048577]);
        ShadowActivity shadow = shadowOf(launcher);
        IntentForResult next = pick(shadow, large);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1048576"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, next.intent.getAction());
        shadow.callOnActivityResult(next.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(large + ".gone"))));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadow.getNextStartedActivityForResult().intent.getAction());
        assertFalse(new File(files(), "main.sipl").exists());
    }
}
