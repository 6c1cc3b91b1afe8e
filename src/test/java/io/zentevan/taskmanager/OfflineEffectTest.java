/*
 * Shared helpers and tests for parsing offline effect JSON. effectJson and param assemble a
 * minimal effect as a string, parse runs OfflineParser and waits for its answer, and waitFor polls
 * a condition while running the main looper. The other test classes in this package import all
 * four. The tests check how generateParams flattens each param type into named string, int and
 * float lists, and that a truncated JSON is answered with null.
 */
package io.zentevan.taskmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.zentevan.ipvm.ParamList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OfflineEffectTest {

    /** An offline effect JSON with the given resources, sized (sd) resources and params. */
    static String effectJson(String cv, String lua, String resources, String sd, String params) {
        // Only cv_ver, lua_ver, resources, resources_sd and params vary; the one group always
        // lists param ids 1 to 8, whether or not those params exist.
        return "{\"cv_ver\":\"" + cv + "\",\"lua_ver\":\"" + lua + "\",\"script_lua\":\"f = loadfile('ml.lua') f() ml.fx()\","
                + "\"resources\":{" + resources + "},\"resources_ssd\":{},\"resources_sd\":{" + sd + "},\"resources_md\":{},\"resources_hd\":{},"
                + "\"output_resolutions\":[],\"sources\":{\"userPhoto\":{\"Src\":\"\",\"Mask\":\"\"}},\"destinations\":\"result\","
                + "\"groups\":[{\"header\":\"Look\",\"footer\":\"\",\"params\":[1,2,3,4,5,6,7,8]}],\"params\":[" + params + "],"
                + "\"O_estimation\":{\"space\":\"1\",\"time\":\"1\"}}";
    }

    /**
     * Every param gets a range of 0 to 1 in steps of 0.1, which the seek bar test in
     * ParamLayoutHelperTest depends on.
     */
    static String param(int id, String type, String name, String values) {
        return "{\"paramId\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"description\":\"\",\"values\":{"
                + values + "},\"display\":\"\",\"gesture\":\"\",\"range\":{\"predef\":\"\",\"min\":\"0\",\"max\":\"1\",\"increment\":\"0.1\",\"default\":\"\"}}";
    }

    /** Parses through OfflineParser as PreviewActivity does: on its thread, answered on the UI thread. */
    static OfflineEffect parse(Activity activity, String json) {
        AtomicReference<OfflineEffect> out = new AtomicReference<>();
        // The answer comes through the main looper, so it is only delivered while waitFor idles
        // that looper.
        new OfflineParser().parseAsync(activity, json, out::set);
        // Waits for a non-null effect, so a null answer keeps this waiting the full 20 seconds and
        // then returns null.
        waitFor(() -> out.get() != null);
        return out.get();
    }

    static void waitFor(BooleanSupplier done) {
        // Deadline of 20000 ms; on timeout the method returns without failing, and the caller's
        // assertions report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, where the answers land, before checking
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generateParamsTurnsEachParamTypeIntoEngineVariables() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String params = String.join(",",
                param(1, "bool", "On", "\"on\":\"1\""),
                param(2, "integer", "Count", "\"count\":\"7\""),
                param(3, "float", "Strength", "\"strength\":\"0.5\""),
                param(4, "color", "Tint", "\"red\":\"255\",\"green\":\"128\",\"blue\":\"0\""),
                param(5, "string", "Folder", "\"path\":\"/x\""),
                param(6, "position", "Centre", "\"x\":\"1\",\"y\":\"2\""),
                param(7, "rect", "Box", "\"x0\":\"1\",\"y0\":\"2\",\"x1\":\"3\",\"y1\":\"4\""),
                "{\"paramId\":\"8\",\"type\":\"enum\",\"name\":\"Mode\",\"description\":\"\",\"values\":{\"mode\":\"soft\"},\"display\":\"\",\"gesture\":\"\","
                        + "\"range\":{\"min\":[\"Soft\",\"Hard\"],\"max\":[\"soft\",\"hard\"]}}");
        // The general resource a and the sd resource tex differ, so res_paths shows which set was
        // chosen.
        OfflineEffect oe = parse(activity, effectJson("1", "1", "\"a\":\"http://h/a.png\"", "\"tex\":\"http://h/t/tex.png\"", params));
        oe.effectFolder = new File("/fx");
        oe.setUserPhoto("userPhoto", "/p.jpg");
        // An empty mask is expected to give userPhotoHasMask = 0.
        oe.addMask("userPhoto", "");

        // Although "md" is passed, the expected output_resolution is "sd" and res_paths holds only
        // /fx/tex.png, the sd resource's file name joined to the effect folder.
        ParamList pl = oe.generateParams("md", true, "all", 700, 1);

        // The expected lists show the color split into the ints red, green and blue (255, 128, 0),
        // the rect into the strings x0 to y1, the enum as its value "soft", and "all" stored as
        // area_param.
        assertEquals(Arrays.asList("path", "output_resolution", "area_param", "x0", "y0", "x1", "y1", "mode"), Arrays.asList(pl.getStringNames()));
        assertArrayEquals(new String[]{"/fx/", "sd", "all", "1", "2", "3", "4", "soft"}, pl.getStringValues());
        assertEquals(Arrays.asList("userPhotoHasMask", "frames", "on", "count", "red", "green", "blue"), Arrays.asList(pl.getIntNames()));
        assertArrayEquals(new int[]{0, 1, 1, 7, 255, 128, 0}, pl.getIntValues());
        assertArrayEquals(new String[]{"strength"}, pl.getFloatNames());
        assertArrayEquals(new float[]{0.5f}, pl.getFloatValues(), 0f);
        // The regex keeps only the text between "res_paths [" and the next "]" in toString.
        assertEquals("/fx/tex.png", pl.toString().replaceAll("(?s).*res_paths \\[(.*?)].*", "$1"));
    }

    @Test
    public void aTruncatedJsonIsAnsweredWithNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean answered = new AtomicBoolean();
        AtomicReference<OfflineEffect> out = new AtomicReference<>();
        // The JSON stops after its first field, so parsing cannot finish.
        new OfflineParser().parseAsync(activity, "{\"cv_ver\":\"1\",", oe -> {
            out.set(oe);
            answered.set(true);
        });
        // Waits on a flag rather than on out, since the expected answer is null.
        waitFor(answered::get);
        assertTrue(answered.get());
        assertNull(out.get());
    }
}
