/*
 * Starts Main from outside the app, the way the system would after resolving an intent against the
 * manifest, and checks what Main makes of it. A shared image must become the photo in OptionsBox,
 * and an effect link must start PreviewActivity with that effect chosen. One StandInServer serves
 * the whole class, and every test points the app at it again before opening.
 */
package com.zalrotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.obvotra.components.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInRule;
import standin.StandInServer;

/** Main opened from outside: a photo shared into the app, and an effect link. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    // one server for the class: AppConfig keeps the server URLs of the first test in this JVM
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Repeated before every test, while the server itself is started only once per class.
        StandInRule.pointAppAt(server.baseUrl());
    }

    /** Starts the activity that the manifest picks for the intent, and lets its loads finish. */
    private Main open(Intent intent) throws InterruptedException {
        // Restricting the intent to this package makes resolveActivity return this app's matching
        // activity, never one from another installed package.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(Main.class.getName(), target.name);
        // a new Main, whose onCreate reads the intent, takes it also while one is on top
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, target.launchMode);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().visible().get();
        // Twenty-five rounds of 100 ms looper time plus a 40 ms real sleep give about 2.5 s of
        // looper time and 1 s of wall time, so background loads can finish and their posted
        // results can run.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(40);
        }
        return main;
    }

    @Test
    public void aPhotoSharedIntoTheAppBecomesThePhotoOfTheNextEffect() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        // A few arbitrary bytes are enough, because the test compares contents and never decodes
        // the image.
        Files.write(shared.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                Utils.getShareProviderAuthority(RuntimeEnvironment.getApplication()), shared);
        Main main = open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));

        // Main must copy the shared content into a file of its own; only the bytes at photoPath
        // are compared, so a different file name still passes.
        String photo = OptionsBox.getInstance(main).photoPath;
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(photo).toPath()));
    }

    @Test
    public void anEffectLinkOpensTheEffect() throws Exception {
        // Effect id 201 is the one the catalogue names Oil Paint, which the second assertion
        // checks through OptionsBox.
        Main main = open(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.buildEffectUrl("zalrotix", "201"))));
        assertEquals(PreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Oil Paint", OptionsBox.getInstance(main).effectName);
    }
}
