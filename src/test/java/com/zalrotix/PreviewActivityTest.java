/*
 * Opens PreviewActivity the way Main would prepare it: the effect's JSON is loaded from the
 * StandInRule server, it and a test photo are set on the shared OptionsBox, and then the activity
 * is built. The render it starts is followed through the result path held by the activity's
 * private EffectTaskManagerSP, read by reflection and polled with waitFor, which pumps the main
 * looper. Tests cover an offline render and a re-render after a parameter change, a custom output
 * size, an online render checked through RenderRoutes, the photo, crop and mask flow of a cut-out
 * effect, and the no-internet dialog.
 */
package com.zalrotix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvotra.components.effects.ZalroTixEffect;
import com.obvotra.components.net.HttpUtils;
import com.valrotro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.zentevan.ipvm.CropActivity;
import standin.RenderRoutes;
import standin.StandInRule;

/** An effect opened in PreviewActivity with a photo the test made, rendered offline or online. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewActivityTest {

    @Rule
    public final StandInRule server = new StandInRule();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // RenderRoutes.lastProcess is static and keeps the last upload of an earlier test, so it
        // is emptied here; the offline test relies on that to show nothing was posted.
        RenderRoutes.lastProcess = java.util.Collections.emptyMap();
        context = RuntimeEnvironment.getApplication();
        StandInRule.pointAppAt(server.baseUrl());
    }

    /** Opens the effect as Main does: its JSON from the catalogue, then the photo, then the screen. */
    private PreviewActivity open(String effid) throws Exception {
        return open(effid, false);
    }

    /**
     * serverDown stops the server only after the effect JSON has been fetched, because the JSON
     * comes from the same server.
     */
    private PreviewActivity open(String effid, boolean serverDown) throws Exception {
        return open(effid, serverDown, true);
    }

    private PreviewActivity open(String effid, boolean serverDown, boolean withPhoto) throws Exception {
        // Only the first entry of the data array is used as the effect.
        JSONObject json = new JSONObject(HttpUtils.get(server.baseUrl() + "/json/get_effect/" + effid + "?offline=yes"))
                .getJSONArray("data").getJSONObject(0);
        OptionsBox options = OptionsBox.getInstance(context);
        // Stored preferences, such as a pref_quality a test has written beforehand, are loaded
        // before the effect is set.
        options.loadPreferences(context);
        options.setEffect(ZalroTixEffect.fromJson(context, json, true));
        File photo = new File(context.getCacheDir(), "photo" + effid + ".jpg");
        // The photo is written on every open, even when withPhoto is false; the cut-out test later
        // picks this very file from the gallery.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // An empty path leaves the activity without a photo, and the cut-out test shows it then
        // offers PickPhotoDialog.
        options.setPhotoPath(withPhoto ? photo.getAbsolutePath() : "");
        if (serverDown)
            server.stop();
        return Robolectric.buildActivity(PreviewActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 rounds of 20 ms, about 20 seconds, and a last idle runs whatever was
        // posted as the condition turned true. A timeout does not fail here, so callers assert
        // afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EffectTaskManagerSP manager(PreviewActivity activity) {
        try {
            // The field is read by name, so renaming effectTaskManager makes every test here fail
            // with an AssertionError.
            java.lang.reflect.Field f = PreviewActivity.class.getDeclaredField("effectTaskManager");
            f.setAccessible(true);
            return (EffectTaskManagerSP) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The path of the rendered preview that the screen shows, "" before one arrives. */
    private static String result(PreviewActivity activity) {
        return manager(activity).getResultPath();
    }

    @Test
    public void anOfflineEffectRendersThroughTheEngineAndAgainWhenAParamChanges() throws Exception {
        PreviewActivity activity = open("101");
        waitFor(() -> !result(activity).isEmpty());
        assertTrue(new File(result(activity)).length() > 0);
        assertTrue(RenderRoutes.lastProcess.isEmpty());
        // Output size offers the offline sizes from the start
        android.widget.SpinnerAdapter sizes = ((android.widget.Spinner) activity.findViewById(R.id.param_quality_enum)).getAdapter();
        // The last entry of the Output size spinner must be extra_large as soon as the screen
        // opens.
        assertEquals(activity.getString(R.string.extra_large), sizes.getItem(sizes.getCount() - 1));

        // moving the Strength seek bar to its end renders again with 1.0
        String first = result(activity);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        SeekBar strength = ((ViewGroup) activity.findViewById(R.id.param_options)).findViewById(R.id.param_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(strength).getOnSeekBarChangeListener();
        // The start and stop calls bracket setProgress the way a drag would, so whichever of the
        // three calls reacts sees the bar at its end.
        listener.onStartTrackingTouch(strength);
        strength.setProgress(strength.getMax());
        listener.onStopTrackingTouch(strength);
        // The new result path must differ from the first, and at the bar's maximum the first
        // parameter's value must read 1.0.
        waitFor(() -> !result(activity).equals(first));
        assertTrue(!result(activity).equals(first));
        assertEquals("1.0", manager(activity).effectConfig.params[0].value);
    }

    @Test
    public void aCustomOutputSizeRendersAtTheSizeChosenOnItsBar() throws Exception {
        PreviewActivity activity = open("103");
        waitFor(() -> !result(activity).isEmpty());
        ((android.widget.Spinner) activity.findViewById(R.id.param_quality_enum)).setSelection(2);
        SeekBar bar = activity.findViewById(R.id.resolution_seekbar);
        waitFor(() -> bar.isShown());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // With the bar at 0 the render must come back 200 pixels wide.
        bar.setProgress(0);
        listener.onStopTrackingTouch(bar);
        waitFor(() -> width(result(activity)) == 200);
        assertEquals(200, width(result(activity)));
    }

    /**
     * Returns 0 for a missing or unreadable file, so waitFor keeps polling while the result is
     * absent or still being written.
     */
    private static int width(String image) {
        try {
            return ImageIO.read(new File(image)).getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void anOnlineEffectRendersOnTheRenderServer() throws Exception {
        // Large, last chosen for an offline effect, is HD for an online one
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_quality", "ld").commit();
        PreviewActivity activity = open("102");
        waitFor(() -> !result(activity).isEmpty());
        assertEquals("102", RenderRoutes.lastProcess.get("effid"));
        // the Output size value reads clearly against its row
        android.widget.Spinner size = activity.findViewById(R.id.param_quality_enum);
        assertEquals(activity.getString(R.string.hd), size.getSelectedItem());
        // The selected row is built through the adapter's getView; its text colour and
        // ColorDrawable background must differ in luminance by more than 0.5 on the 0 to 1 scale.
        View row = size.getAdapter().getView(size.getSelectedItemPosition(), null, size);
        int text = ((TextView) row.findViewById(R.id.text_main_seen)).getCurrentTextColor();
        int back = ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor();
        assertTrue(Math.abs(android.graphics.Color.luminance(text) - android.graphics.Color.luminance(back)) > 0.5f);
        // The online result must equal the photo in OptionsBox byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(OptionsBox.getInstance(context).photoPath).toPath()),
                Files.readAllBytes(new File(result(activity)).toPath()));
    }

    @Test
    public void aPhotoPickedForACutOutOpensThePainterAndTheMaskIsTheMaskSourceOfTheRender() throws Exception {
        PreviewActivity activity = open("501", false, false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PickPhotoDialog);
        // Reading from the gallery needs READ_EXTERNAL_STORAGE, so it is granted before the
        // gallery button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery result points at photo501.jpg, the file open wrote even though it left the
        // photo path empty.
        Uri photo = Uri.fromFile(new File(context.getCacheDir(), "photo501.jpg"));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // The crop button is reached by position: the first child of the content view, its second
        // child, and that group's second child.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();
        // Each child activity's result code and intent are fed back to PreviewActivity by hand, in
        // the order it started them: gallery, crop, then FingerPaint.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent paint = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FingerPaint.class.getName(), paint.getComponent().getClassName());
        FingerPaint painter = Robolectric.buildActivity(FingerPaint.class, paint).setup().visible().get();
        View canvas = ((ViewGroup) painter.findViewById(R.id.get_user_fingerpaint)).getChildAt(1);
        // A down at (40,40) and an up at (120,90) make the stroke, with no move event between
        // them.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 120, 90, 0));
        shadowOf(painter).clickMenuItem(R.id.fingerpaint_go);
        shadowOf(activity).receiveResult(paint, shadowOf(painter).getResultCode(), shadowOf(painter).getResultIntent());

        waitFor(() -> !result(activity).isEmpty());
        String mask = null;
        // The mask path is taken from the Ipvm log line with this prefix; if several match, the
        // last one wins, and it must name a file BitmapFactory can decode.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ipvm"))
            if (item.msg.startsWith("Adding mask userPhotoMask "))
                mask = item.msg.substring("Adding mask userPhotoMask ".length());
        assertNotNull(mask);
        assertTrue(BitmapFactory.decodeFile(mask) != null);
    }

    @Test
    public void noConnectionShowsTheNoInternetDialog() throws Exception {
        // The server is stopped after the JSON loads, so the online effect finds no connection,
        // and the message of the latest dialog must be no_internet.
        open("102", true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.no_internet), message.getText().toString());
    }
}
