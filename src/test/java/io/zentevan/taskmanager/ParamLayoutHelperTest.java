/*
 * Robolectric tests that build the parameter panel for a parsed effect with
 * ParamLayoutHelper.generateEffectLayout, work its controls and collect each reported change as
 * "name=value". They cover a seek bar and a switch, and the edit dialog opened from a float's
 * current value. They also cover a position's x and y fields, with a group that lists no params
 * placed ahead of its group.
 */
package io.zentevan.taskmanager;

import static io.zentevan.taskmanager.OfflineEffectTest.effectJson;
import static io.zentevan.taskmanager.OfflineEffectTest.param;
import static io.zentevan.taskmanager.OfflineEffectTest.parse;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.SeekBar;

import com.valrotro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParamLayoutHelperTest {

    @Test
    public void aControlPerParamReportsItsChangeUnderTheParamName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the panel is inflated, since the layout's widgets take their
        // attributes from it.
        activity.setTheme(R.style.Theme_Zalrotix);
        OfflineEffect oe = parse(activity, effectJson("1", "1", "", "", String.join(",",
                param(1, "float", "Strength", "\"strength\":\"0.5\""),
                param(2, "bool", "Glow", "\"glow\":\"0\""))));
        LinearLayout panel = new LinearLayout(activity);
        List<String> changes = new ArrayList<>();

        ParamLayoutHelper.generateEffectLayout(activity, panel, 1000, oe, (name, value) -> changes.add(name + "=" + value), R.style.Theme_Zalrotix);

        ViewGroup rows = panel.findViewById(R.id.group_params_layout);
        // One row per param, in the order the params are listed.
        assertEquals(2, rows.getChildCount());
        SeekBar seekbar = rows.getChildAt(0).findViewById(R.id.param_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seekbar).getOnSeekBarChangeListener();
        // The start and stop tracking calls bracket setProgress the way a drag would, and the
        // change is expected to be reported on stop.
        l.onStartTrackingTouch(seekbar);
        seekbar.setProgress(8);
        // Progress 8 in the range 0 to 1 with step 0.1 gives 8 × 0.1 = 0.8, reported as
        // Strength=0.8.
        l.onStopTrackingTouch(seekbar);
        ((SwitchCompat) rows.getChildAt(1).findViewById(R.id.param_switch)).setChecked(true);

        // The switch reports Glow=1, and the next assert shows that the value is also written back
        // to the param.
        assertEquals("[Strength=0.8, Glow=1]", changes.toString());
        assertEquals("1", oe.params[1].value);
    }

    @Test
    public void aValueTypedInTheEditDialogIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_Zalrotix);
        OfflineEffect oe = parse(activity, effectJson("1", "1", "", "", param(1, "float", "Strength", "\"strength\":\"0.5\"")));
        LinearLayout panel = new LinearLayout(activity);
        List<String> changes = new ArrayList<>();
        ParamLayoutHelper.generateEffectLayout(activity, panel, 1000, oe, (name, value) -> changes.add(name + "=" + value), R.style.Theme_Zalrotix);

        // Tapping the shown value opens an AlertDialog with an edit field.
        panel.findViewById(R.id.current_value).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText("0.35");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the positive button posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Strength=0.35]", changes.toString());
    }

    @Test
    public void aPositionWithAClearedYTakesANewXAndAGroupWithoutParamsIsSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_Zalrotix);
        // a first group that lists no params
        OfflineEffect oe = parse(activity, effectJson("1", "1", "", "", param(1, "position", "Centre", "\"x\":\"1\",\"y\":\"2\""))
                .replace("\"groups\":[", "\"groups\":[{\"header\":\"Empty\",\"footer\":\"\"},"));
        // Sets the position directly in its "x-y" form, here x=1 and y=2.
        oe.params[0].value = "1-2";
        LinearLayout panel = new LinearLayout(activity);
        List<String> changes = new ArrayList<>();
        ParamLayoutHelper.generateEffectLayout(activity, panel, 1000, oe, (name, value) -> changes.add(name + "=" + value), R.style.Theme_Zalrotix);

        ((EditText) panel.findViewById(R.id.param_edit_y)).setText("");
        ((EditText) panel.findViewById(R.id.param_edit_x)).setText("5");

        // Clearing y reports "1-" with an empty y, and typing 5 into x keeps y empty, giving "5-";
        // the empty group adds no change.
        assertEquals("[Centre=1-, Centre=5-]", changes.toString());
    }
}
