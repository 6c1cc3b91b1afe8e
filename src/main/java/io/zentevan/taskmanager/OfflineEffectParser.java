/*
 * Turns an effect's JSON text into an OfflineEffect on a worker thread. The result is posted to
 * callback.a on the activity's UI thread. Every Param in the effect is built by ParamDeserializer.
 * If specificSetupOnline finds the effect needs online setup, null is posted instead of the
 * effect.
 */
package io.zentevan.taskmanager;

import android.app.Activity;
import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.obvotra.components.utils.n;

import java.lang.reflect.Type;
import java.util.Map;

public class OfflineEffectParser {

    /**
     * Gson instantiates the type returned here, so a subclass can override it to parse into its
     * own OfflineEffect subtype.
     */
    public Class<? extends OfflineEffect> effectClass() {
        return OfflineEffect.class;
    }

    /**
     * Registered for OfflineEffect.Param, so each Param value Gson meets while building the effect
     * is made here instead of by reflection.
     */
    private class ParamDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseParam(json, typeOfT, context);
        }

        public OfflineEffect.Param parseParam(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {

            JsonObject param = json.getAsJsonObject();
            // type is required: if the key is missing, get returns null and getAsString throws.
            // cv_ver may be absent and then stays null.
            String type = param.get("type").getAsString();
            JsonElement cv_ver_je = param.get("cv_ver");
            String cv_ver = null;
            if (cv_ver_je!=null)
                cv_ver = cv_ver_je.getAsString();
            // Other keys go through the context, where an absent key yields null.
            String paramId = context.deserialize(param.get("paramId"), String.class);
            String name = context.deserialize(param.get("name"), String.class);
            String description = context.deserialize(param.get("description"), String.class);
            Type mapStrings = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> values = context.deserialize(param.get("values"), mapStrings);
            String display = context.deserialize(param.get("display"), String.class);
            String gesture = context.deserialize(param.get("gesture"), String.class);
            OfflineEffect.Param p;
            // An enum parameter reads its range as RangeEnum and gets an empty cv_ver whatever the
            // JSON held. Other types keep cv_ver and read Range, or get a Range of five empty
            // strings when the key is absent.
            if (type.equals("enum")) {
                n.e("OfflineParser", "parsing range enum " + param.get("range"));
                OfflineEffect.Param.RangeEnum range = context.deserialize(param.get("range"), OfflineEffect.Param.RangeEnum.class);
                n.e("OfflineParser", "rangeenum " + range.toString());
                p = new OfflineEffect.Param(paramId, name, type, "", description, values, display, gesture, range, false);
            }
            else if (param.get("range")!=null) {
                n.e("OfflineParser", "parsing range " + param.get("range"));
                OfflineEffect.Param.Range range = context.deserialize(param.get("range"), OfflineEffect.Param.Range.class);
                n.e("OfflineParser", "range " + range.toString());
                p = new OfflineEffect.Param(paramId, name, type, cv_ver, description, values, display, gesture, range, false);
            } else
                p = new OfflineEffect.Param(paramId, name, type, cv_ver, description, values, display, gesture, new OfflineEffect.Param.Range("", "", "", "", ""), false);
            return p;

        }
    }


    /**
     * Returns at once. A JsonParseException on the worker thread is passed to n.c, and no callback
     * is made.
     */
    public void parseAsync(final Activity activity, final String jsonString, final d callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    parse(activity, jsonString, callback);
                } catch (JsonParseException e) {
                    n.c("OfflineParser", "JsonParseException: " + e);
                }
            }
        }).start();

    }

    /**
     * Deserializes the OfflineEffect json and hands the result to the callback on the UI thread.
     */
    private void parse(final Activity activity, final String jsonString, final d callback)
            throws JsonParseException {

        n.e("OfflineParser", "json string " + jsonString);

        final OfflineEffect oe;
        GsonBuilder gsonBuilder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        gsonBuilder.registerTypeAdapter(OfflineEffect.Param.class, new ParamDeserializer());
        Gson gson = gsonBuilder.create();

        // Gson returns null for empty input, and needsOnlineSetup counts a null effect as needing
        // setup.
        oe = gson.fromJson(jsonString, effectClass());

        if (oe!=null) {
            n.e("OfflineParser", "oe.lua_ver:" + oe.lua_ver);
            n.e("OfflineParser", "oe.cv_ver:" + oe.cv_ver);
            n.e("OfflineParser", "oe.script_lua:" + oe.script_lua);
        }

        // True means null was already posted to the callback. Otherwise the effect is posted, but
        // only when activity is non-null.
        if (!specificSetupOnline(activity, oe, callback)) {
            try {
                // An OutOfMemoryError while building this text is passed to n.a, and the effect is
                // then not posted.
                Gson prettyGson = new GsonBuilder()
                        .setPrettyPrinting()
                        .create();

                String nice_json = prettyGson.toJson(oe, OfflineEffect.class);
                n.e("OfflineParser", "offline effect "+oe);
                n.e("OfflineParser", "deserialized " + nice_json);

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.a(oe);
                        }
                    });
                }
            } catch (OutOfMemoryError e) {
                n.a(e);
            }
        }
    }

    /**
     * Returns true only when setup is needed and activity is non-null; with a null activity, parse
     * goes on as if no setup were needed.
     */
    protected boolean specificSetupOnline(final Activity activity, final OfflineEffect oe, final d callback) {
        if (needsOnlineSetup(activity, oe)) {
            n.e("OfflineParser", "specificSetup Online");

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            callback.a(null);
                        } catch (IllegalArgumentException e) {
                            n.c("OfflineParser", "IllegalArgumentException: "+e);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Example: lua_ver "1" and cv_ver "2" with an empty script_lua need setup only when c is
     * non-null and its package name starts with the checked prefix.
     */
    private boolean needsOnlineSetup(Context c, OfflineEffect oe) {
        if (oe==null || oe.lua_ver == null || oe.lua_ver.equals("") ||
                oe.cv_ver == null || oe.cv_ver.equals(""))
            return true;
        else if (c != null && c.getPackageName().startsWith("com.zalrotix") &&
                    (oe.script_lua == null || oe.script_lua.equals("")))
            return true;
        return false;
    }
}
