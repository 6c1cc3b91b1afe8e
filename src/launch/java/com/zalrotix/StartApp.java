/*
 * Runs the app inside Robolectric from a plain main(): JUnitCore runs the single start() test,
 * which builds Splash, rebuilds the activity Splash asked for from the same intent, and pumps the
 * main looper so that background loads can post their results. It then prints every visible text
 * and renders the window, with any shown dialogs, to a PNG. settle() has to follow each setup,
 * because results posted by worker threads reach the views only when the looper is idled.
 * printTexts and writeScreenshot read the same decor view and dialog list, so the printout and the
 * picture show one state. The server is stopped in finally, whatever fails.
 */
package com.zalrotix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInRule;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host. Starts the stand-in server, points the app's server
 * preferences at it, starts the launcher activity Splash, follows it to the activity it starts
 * (Main), lets the loads finish, prints the texts on screen and writes a PNG of the window to
 * target/start-screen.png. This is no test: README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * JUnitCore prints no report of its own here, so each failure's stack trace goes to stderr
     * first, and the process exits 0 only when every test passed. System.exit also ends any
     * threads the run left behind.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            // This has to happen before Splash is built, so the app's very first request already
            // goes to the server just started.
            StandInRule.pointAppAt(server.baseUrl());

            Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
            settle(200);
            // Robolectric does not launch the started activity by itself; it records the intent,
            // and this call takes that intent so the next activity can be built from it.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null) {
                throw new IllegalStateException("Splash started no activity");
            }
            // Built from Splash's own intent, so its data and extras arrive as on a real launch.
            // visible() attaches the window so the decor view gets measured and laid out; without
            // it the sizes would be 0 and the screenshot would shrink to 1x1.
            Activity main = Robolectric.buildActivity(Main.class, next).setup().visible().get();
            // About three seconds of wall time in 100 ms steps, roughly 30 looper passes, for the
            // network loads to finish.
            settle(3000);

            System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getTitle());
            View decor = main.getWindow().getDecorView();
            printTexts(decor, "");
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (Dialog d : dialogs) {
                if (d.isShowing()) {
                    System.out.println("== dialog");
                    printTexts(d.getWindow().getDecorView(), "");
                }
            }
            // The folder comes from the system property start.out and defaults to "target",
            // relative to the working directory.
            File png = new File(System.getProperty("start.out", "target"), "start-screen.png");
            writeScreenshot(decor, dialogs, png);
            System.out.println("== screenshot " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper while the background loads post their results. */
    static void settle(long millis) throws InterruptedException {
        // Each pass advances the looper clock by 100 ms and then sleeps 100 ms of real time, so
        // worker threads can finish and post. For example, 200 ms gives about two passes, and the
        // final idle() then runs whatever was posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void printTexts(View v, String indent) {
        // A hidden or gone view is skipped together with its whole subtree. indent is passed down
        // unchanged, so every line shares the caller's prefix.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Texts that are null, empty or only whitespace are skipped, and printed texts are
            // trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + text.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }

    /** Draws the window and, centred on it, each dialog that shows. */
    static void writeScreenshot(View decor, List<Dialog> dialogs, File png) throws Exception {
        // The bitmap takes the decor view's size. Math.max(1, …) keeps a zero width or height from
        // reaching createBitmap, which rejects it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The loop runs over a copy, so changes to the shown-dialog list while dialogs draw cannot
        // disturb it.
        for (Dialog d : new ArrayList<>(dialogs)) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Centres the dialog over the window. For example, a 360 px window and a 300 px
                // dialog give a shift of 30 px. save/restore confine the shift to this one dialog.
                canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        // Creates the output folder if it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
