/*
 * Parses effect JSON into an OfflineEffect off the main thread and reports the outcome to an
 * OfflineCallback on the activity's UI thread. parseAsync starts a thread running parse, which
 * uses Gson with ParamDeserializer for each EffectParam, then lets notifyOnline decide whether the
 * effect lacks what offline use needs. In that case, including a JsonParseException, the callback
 * receives null; otherwise the effect gets its pretty-printed niceJson and is delivered. With a
 * null activity no callback is made at all.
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
import com.obvotra.components.utils.Utils;

import java.lang.reflect.Type;
import java.util.Map;

public class OfflineParser {

    /**
     * Target type for Gson; overriding it lets a subclass parse into an OfflineEffect subclass.
     */
    public Class<? extends OfflineEffect> getEffectClass()
    {
        return OfflineEffect.class;
    }

    /**
     * Builds each EffectParam through its constructors, so value always starts from
     * computeDefaultValue and any value key in the JSON is ignored.
     */
    private class ParamDeserializer implements JsonDeserializer<OfflineEffect.EffectParam> {

        @Override
        public OfflineEffect.EffectParam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseParam(json, typeOfT, context);
        }

        public OfflineEffect.EffectParam parseParam(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject param = json.getAsJsonObject();
            OfflineEffect.EffectParam p;

            // type must be present, as getAsString is called on it directly; the other fields may
            // be absent and then come back null.
            String type = param.get("type").getAsString();
            String paramId = context.deserialize(param.get("paramId"), String.class);
            String name = context.deserialize(param.get("name"), String.class);
            String description = context.deserialize(param.get("description"), String.class);
            Type mapStrings = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> values = context.deserialize(param.get("values"), mapStrings);
            String display = context.deserialize(param.get("display"), String.class);
            String gesture = context.deserialize(param.get("gesture"), String.class);

            // enum params get an EnumRange, others a NumericRange read from range, or one of empty
            // strings when that key is missing.
            if (type.equals("enum")) {
                Utils.logDebug("OfflineParser", "parsing range enum " + param.get("range"));
                OfflineEffect.EffectParam.EnumRange range = context.deserialize(param.get("range"), OfflineEffect.EffectParam.EnumRange.class);
                Utils.logDebug("OfflineParser", "rangeenum " + range.toString());
                p = new OfflineEffect.EffectParam(paramId, name, type, description, values, display, gesture, range);
            } else if(param.get("range") != null) {
                Utils.logDebug("OfflineParser", "parsing range " + param.get("range"));
                OfflineEffect.EffectParam.NumericRange range = context.deserialize(param.get("range"), OfflineEffect.EffectParam.NumericRange.class);
                Utils.logDebug("OfflineParser", "range " + range.toString());
                p = new OfflineEffect.EffectParam(paramId, name, type, description, values, display, gesture, range);
            } else {
                OfflineEffect.EffectParam.NumericRange range = new OfflineEffect.EffectParam.NumericRange("", "", "", "", "");
                p = new OfflineEffect.EffectParam(paramId, name, type, description, values, display, gesture, range);
            }
            return p;
        }
    }

    /**
     * Starts a new thread per call and returns at once; the result arrives only through the
     * callback.
     */
    public void parseAsync(final Activity a, final String jsonString, final OfflineCallback pc) {
        new Thread(new Runnable() {
            @Override
            public void run(){
                parse(a, jsonString, pc);
            }
        }).start();
    }

    private void parse(final Activity a, String jsonString, final OfflineCallback pc){

        Utils.logDebug("OfflineParser", "json string " + jsonString);

        GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        gsonBuilder.registerTypeAdapter(OfflineEffect.EffectParam.class, new ParamDeserializer());
        Gson gson = gsonBuilder.create();
        OfflineEffect parsed;
        try {
            // A JsonParseException leaves parsed null, which isOnlineRequired treats as needing
            // online, so the callback receives null.
            parsed = gson.fromJson(jsonString, getEffectClass());
        } catch (JsonParseException e) {
            Utils.logDebug("OfflineParser", "parse failed " + e);
            parsed = null;
        }
        final OfflineEffect oe = parsed;

        if (oe != null) {
            Utils.logDebug("OfflineParser", "oe.lua_ver:" + oe.luaVer);
            Utils.logDebug("OfflineParser", "oe.cv_ver:" + oe.cvVer);
            Utils.logDebug("OfflineParser", "oe.script_lua:" + oe.scriptLua);
        }

        // notifyOnline runs first and may already have posted null; only when it did not and an
        // effect exists is niceJson filled, from the effect as parsed, and the effect delivered.
        if (!notifyOnline(a, oe, pc) && oe != null) {
            String nice_json = new GsonBuilder().setPrettyPrinting().create().toJson(oe, OfflineEffect.class);
            oe.niceJson = nice_json;
            Utils.logDebug("OfflineParser", "offline effect " + oe);
            Utils.logDebug("OfflineParser", "deserialized " + nice_json);
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pc.onEffectLoaded(oe);
                    }
                });
            }
        }
    }

    /**
     * Returns true only after posting null to the callback; with a null activity nothing is posted
     * and false comes back even when online handling is required.
     */
    protected boolean notifyOnline(Activity a, OfflineEffect oe,  final OfflineCallback pc) {
        if (isOnlineRequired(a, oe)) {
            Utils.logDebug("OfflineParser", "specificSetup Online");
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pc.onEffectLoaded(null);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * True for a null effect, a missing or empty lua_ver or cv_ver, or, when the package name has
     * the checked prefix, a missing or empty script_lua; luaVer "1" with cvVer "" gives true.
     */
    private boolean isOnlineRequired(Context context, OfflineEffect oe) {
        return oe == null ||
                (oe.luaVer == null || oe.luaVer.equals("")
                        || oe.cvVer == null || oe.cvVer.equals(""))
                || (context != null && context.getPackageName().startsWith("com.zalrotix")
                        && (oe.scriptLua == null || oe.scriptLua.equals("")));
    }
}
