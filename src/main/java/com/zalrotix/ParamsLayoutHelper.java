/*
 * Builds the parameter controls for an effect and ties each one back to the shared OptionsBox.
 * populateParams creates one titled group. For each requested type in the list, it adds an enum
 * selector (intensity, alignment) or a colour picker (colour slots 1 to 5), seeded with the value
 * already stored in OptionsBox. Every change listener writes the new value into OptionsBox. When
 * the task manager's onlineAddEffect flag is set, the listener also queues a task with addTask.
 */
package com.zalrotix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.Utils;
import com.valrotro.R;

import io.zentevan.taskmanager.EffectTaskManager;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.ParamLayoutHelper;

import java.util.List;

/**
 * Extending ParamLayoutHelper gives access to the inherited group, enum and colour option builders
 * used below.
 */
public class ParamsLayoutHelper extends ParamLayoutHelper {

    /**
     * params lists the control types in display order. A repeated type makes another control bound
     * to the same OptionsBox field. An empty list hides the inner layout and adds nothing to
     * param_options.
     */
    public static void populateParams(final Context context, LinearLayout param_options, final int width,
                                      final List<String> params, final OptionsBox ob, final EffectTaskManager etm) {
        // The group title comes from the options string, with an empty footer.
        ParamLayoutHelper.ParamGroup online_options = new ParamLayoutHelper.ParamGroup(context.getString(R.string.options), "");
        //Creating the layout view
        ViewGroup view_group = createGroupLayout(context, online_options.title, online_options.footer, param_options);
        // Controls go into this inner layout, not straight into param_options.
        ViewGroup params_layout = (ViewGroup) view_group.findViewById(R.id.group_params_layout);

        if (params.size() == 0)
            params_layout.setVisibility(View.GONE);
        else {
            for (String param_type : params) {
                Utils.logDebug("paramsLayoutHelperSP", "param : " + param_type);
                ViewGroup view_param = null;
                // Each case gives its EffectParam a distinct id string, from 0 for intensity to 6
                // for colour 5.
                switch (param_type) {
                    case "intensity":
                        // The intensity value starts as ob.effectMode, for example Medium after
                        // setEffect loads an intensity effect.
                        final OfflineEffect.EffectParam.EnumRange intensity_adapter = getIntensityOptions(context);
                        OfflineEffect.EffectParam param = new OfflineEffect.EffectParam("0",
                                context.getString(R.string.intensity), "enum", "",
                                null, "", "", intensity_adapter);
                        // Seeding from OptionsBox shows the default or previously chosen value
                        // when the controls are rebuilt.
                        param.value = ob.effectMode;

                        view_param = createEnumOption(context, width, param_options,
                                param, new ParamLayoutHelper.ParamChangeListener() {
                                    @Override
                                    public void onParamChanged(String param_name, String param_value) {
                                        ob.effectMode = param_value;
                                        Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                        // A task is queued only when onlineAddEffect is true;
                                        // otherwise the choice is only stored in OptionsBox.
                                        if (etm.onlineAddEffect)
                                            etm.addTask();
                                    }
                                });
                        break;

                    case "alignment":
                        // Orientation is worked out again from the current photo each time,
                        // because the alignment choices offered depend on whether the photo is
                        // portrait.
                        ob.isPortrait = ImageDownloader.isPortrait(ob.photoPath);
                        final OfflineEffect.EffectParam.EnumRange alignment_adapter = getAlignOptions(context, ob.isPortrait);
                        OfflineEffect.EffectParam param2 = new OfflineEffect.EffectParam("1",
                                context.getString(R.string.alignment), "enum", "",
                                null, "", "", alignment_adapter);
                        // Starts from the alignment that updateDefaults or an earlier choice
                        // stored, which may be empty.
                        param2.value = ob.alignment;

                        view_param = createEnumOption(context, width, param_options,
                                param2, new ParamLayoutHelper.ParamChangeListener() {
                                    @Override
                                    public void onParamChanged(String param_name, String param_value) {
                                ob.alignment = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;


                    case "color1":
                        // An empty title falls back to the localised colour word plus the slot
                        // number. The fallback is written into OptionsBox, so it stays until
                        // loadPreferences clears it.
                        if (ob.colorTitle1.equals(""))
                            ob.colorTitle1 = context.getString(R.string.color) + " 1";
                        // Colour parameters carry an empty numeric range. Their starting value is
                        // the slot's colour, which is empty when setEffect found no default.
                        OfflineEffect.EffectParam param3 = new OfflineEffect.EffectParam("2",
                                ob.colorTitle1, "color", "",
                                null, "", "", new OfflineEffect.EffectParam.NumericRange("", "", "", "", ""));
                        param3.value = ob.color1;

                        view_param = createColorOption(context, param_options, param3, new ParamLayoutHelper.ParamChangeListener() {
                            @Override
                            public void onParamChanged(String param_name, String param_value) {
                                // The picked colour replaces ob.color1 at once, before any task is
                                // queued.
                                ob.color1 = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;

                    case "color2":
                        // Slots 2 to 5 repeat the colour 1 pattern: a default title, an id one
                        // higher, and reads and writes to their own colorN and colorTitleN fields.
                        if (ob.colorTitle2.equals(""))
                            ob.colorTitle2 = context.getString(R.string.color) + " 2";

                        OfflineEffect.EffectParam param4 = new OfflineEffect.EffectParam("3",
                                ob.colorTitle2, "color", "",
                                null, "", "", new OfflineEffect.EffectParam.NumericRange("", "", "", "", ""));
                        param4.value = ob.color2;

                        view_param = createColorOption(context, param_options, param4, new ParamLayoutHelper.ParamChangeListener() {
                            @Override
                            public void onParamChanged(String param_name, String param_value) {
                                ob.color2 = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;

                    case "color3":
                        if (ob.colorTitle3.equals(""))
                            ob.colorTitle3 = context.getString(R.string.color) + " 3";

                        OfflineEffect.EffectParam param5 = new OfflineEffect.EffectParam("4",
                                ob.colorTitle3, "color", "",
                                null, "", "", new OfflineEffect.EffectParam.NumericRange("", "", "", "", ""));
                        param5.value = ob.color3;

                        view_param = createColorOption(context, param_options, param5, new ParamLayoutHelper.ParamChangeListener() {
                            @Override
                            public void onParamChanged(String param_name, String param_value) {
                                ob.color3 = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;

                    case "color4":
                        if (ob.colorTitle4.equals(""))
                            ob.colorTitle4 = context.getString(R.string.color) + " 4";
                        OfflineEffect.EffectParam param6 = new OfflineEffect.EffectParam("5",
                                ob.colorTitle4, "color", "",
                                null, "", "", new OfflineEffect.EffectParam.NumericRange("", "", "", "", ""));
                        param6.value = ob.color4;

                        view_param = createColorOption(context, param_options, param6, new ParamLayoutHelper.ParamChangeListener() {
                            @Override
                            public void onParamChanged(String param_name, String param_value) {
                                ob.color4 = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;

                    case "color5":
                        if (ob.colorTitle5.equals(""))
                            ob.colorTitle5 = context.getString(R.string.color) + " 5";
                        OfflineEffect.EffectParam param7 = new OfflineEffect.EffectParam("6",
                                ob.colorTitle5, "color", "",
                                null, "", "", new OfflineEffect.EffectParam.NumericRange("", "", "", "", ""));
                        param7.value = ob.color5;

                        view_param = createColorOption(context, param_options, param7, new ParamLayoutHelper.ParamChangeListener() {
                            @Override
                            public void onParamChanged(String param_name, String param_value) {
                                ob.color5 = param_value;
                                Utils.logDebug("online_addEffect", "online_addEffect: " + etm.onlineAddEffect);
                                if (etm.onlineAddEffect)
                                    etm.addTask();
                            }
                        });
                        break;
                }
                // Unrecognised types leave view_param null and add nothing.
                if (view_param != null)
                    params_layout.addView(view_param);
            }

            // The group is attached whenever the list is non-empty, even if none of its types was
            // recognised.
            param_options.addView(view_group);
        }
    }

}
