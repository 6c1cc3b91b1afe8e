/*
 * Builds the Android views that edit an effect's parameters and lays them out in titled groups on
 * an options panel. generateEffectLayout walks effect.params and picks a create*Option builder
 * from each param's type string. It files each resulting view into a ParamGroup slot given by the
 * param's position in effect.groups, or into OTHER OPTIONS or DEBUG, then inflates the groups in
 * list order and adds them to the panel. Every builder writes edits back into the EffectParam's
 * string value field and reports them through a ParamChangeListener. Numeric params map seekbar
 * progress onto their min, max and increment, and also accept typed entry through showEditDialog.
 */
package io.zentevan.taskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.dialogs.ColorPickerDialog;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ParamLayoutHelper {

    /**
     * Receives the raw text from showEditDialog's OK button; the caller does its own parsing and
     * range check.
     */
    interface EditConfirmListener {
        void onConfirm(String newValue);
    }

    /**
     * Called by bindTextListeners with the EditText's full current text, not just the changed
     * part.
     */
    public interface TextChangeListener {
        void onTextChanged(String newValue);
    }

    /**
     * Receives the param's name and its new value already formatted as a string, for example "1"
     * for an enabled switch or "0.7" for a float.
     */
    public interface ParamChangeListener {
        void onParamChanged(String paramName, String newValue);
    }

    /**
     * Fired on every seekbar progress change with the formatted parameter value, which is more
     * often than ParamChangeListener is fired.
     */
    public interface ProgressListener {
        void onProgress(String newValue);
    }

    /**
     * Places paramView in the first ParamGroup whose OfflineEffect group lists paramId, at that
     * id's index in the group's params array. Params not listed anywhere go to DEBUG when display
     * is "none", otherwise to OTHER OPTIONS. A null view is dropped.
     */
    private static void addParamToGroup(int paramId, ViewGroup paramView, OfflineEffect.ParamGroup[] groups, List<ParamGroup> groupsViews, String display) {
        if (paramView != null) {
            // findGroup runs for each effect group, including groups createGroups skipped for
            // having no params; in that case it falls back to the last group, but the inner loop
            // then has nothing to match.
            for (OfflineEffect.ParamGroup g: groups) {
                //search for the group of this param
                ParamGroup gl = findGroup(groupsViews, g.header);

                for (int i = 0; g.params != null && i < g.params.length; i++) {
                    int param = g.params[i];
                    // The index i is the slot within the group, so views come out in the order the
                    // group declares, not the order of effect.params.
                    if (paramId == param) {
                        Utils.logDebug("paramsLayoutHelper", "Adding param " + paramId + " " + paramView
                                + " to group " + g.header + " in pos " + i);
                        //insert at position
                        gl.insertView(paramView, i);
                        // Return here so a param listed in several groups is placed only in the
                        // first match.
                        return;
                    }
                }
            }
            // display must be non-null; here "none" sends the view to DEBUG, and any other value
            // sends it to OTHER OPTIONS.
            if (display.equals("none")) {
                ParamGroup gl = findGroup(groupsViews, "DEBUG");
                gl.addView(paramView);
            } else { //add to other group
                ParamGroup gl = findGroup(groupsViews, "OTHER OPTIONS");
                gl.addView(paramView);
            }
        }
    }

    /**
     * The list must be non-empty. With duplicate titles the first match wins. An unknown header
     * falls back to the last group, which is DEBUG for lists made by createGroups.
     */
    private static ParamGroup findGroup(List<ParamGroup> groupsViews, String header) {
        //search for the group, falling back to the last one
        ParamGroup group = groupsViews.get(groupsViews.size() - 1);
        for (ParamGroup g: groupsViews) {
            if (g.title.equals(header)) {
                group = g;
                break;
            }
        }
        return group;
    }

    /**
     * Returns null when context is null. title and footer must be non-null; an empty string hides
     * the matching TextView instead of showing a blank line.
     */
    public static ViewGroup createGroupLayout(Context context, String title, String footer, ViewGroup groupLayout) {

        if (context != null) {
        ViewGroup groupView = null;
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // The layout is inflated with attachToRoot false, so groupLayout only supplies layout
            // params and the caller must add the returned view itself.
            groupView = (ViewGroup) inflater.inflate(Resources2.Layout.group_title_and_footer, groupLayout, false);

            if (!title.equals("")) {
                TextView groupTitle = (TextView) groupView.findViewById(Resources2.Id.group_title);
                groupTitle.setText(title);
            } else {
                groupView.findViewById(Resources2.Id.group_title).setVisibility(View.GONE);
            }

            if (!footer.equals("")) {
                TextView groupFooter = (TextView) groupView.findViewById(Resources2.Id.group_footer);
                groupFooter.setText(footer);
            } else {
                groupView.findViewById(Resources2.Id.group_footer).setVisibility(View.GONE);
            }

            return groupView;
        }

        return null;
    }

    //group the params
    private static List<ParamGroup> createGroups(OfflineEffect.ParamGroup[] groups) {

        // A LinkedList is enough here because groups are only appended and iterated, never indexed
        // by position.
        List<ParamGroup> groupsList = new LinkedList<ParamGroup>();

        for (OfflineEffect.ParamGroup g: groups) {

            // Groups with null or empty params get no ParamGroup, so their header never appears
            // and nothing can be placed in them.
            if (g.params != null && g.params.length > 0) {
                ParamGroup gl = new ParamGroup(g.header, g.footer, g.params.length);
                groupsList.add(gl);
            }
        }

        //add the OTHER and DEBUG groups
        groupsList.add(new ParamGroup("OTHER OPTIONS", ""));
        // DEBUG is added last on purpose: findGroup treats the last entry as its fallback.
        groupsList.add(new ParamGroup("DEBUG", ""));

        return groupsList;
    }

    /**
     * Collects the param views of one group in display order until generateEffectLayout inflates
     * the group layout and adds them.
     */
    public static class ParamGroup {
        /**
         * Can hold null placeholders for sized groups; generateEffectLayout skips nulls when it
         * adds the views.
         */
        List<ViewGroup> views;
        public String title;
        public String footer;


        //for some groups we don't know the size, but this is the case for the debug
        //where we display all the params
        public ParamGroup(String header, String footer) {
            Utils.logDebug("paramsLayoutHelper", "Created group " + header + " with variable size");
            // The unsized variant starts empty and only grows through addView, which suits the
            // catch-all groups.
            views = new LinkedList<ViewGroup>();
            title = header;
            this.footer = footer;
        }

        /**
         * Pre-fills size null slots so insertView can drop a view at its declared index even when
         * params arrive in a different order. For example, with size 3, inserting B at 1 gives
         * [null, B, null].
         */
        public ParamGroup(String header, String footer, int size) {
            Utils.logDebug("paramsLayoutHelper", "Created group " + header + " with size " + size);
            views = new ArrayList<ViewGroup>(size);
            for (int i = 0; i < size; i++) {
                views.add(null);
            }
            title = header;
            this.footer = footer;
        }

        /**
         * Appends after any existing entries, so in catch-all groups views keep the order of
         * effect.params.
         */
        public void addView(ViewGroup v) {
            views.add(v);
        }


        public void insertView(ViewGroup v, int position) {
            // A null placeholder at the position is replaced. If the slot is already filled, the
            // new view is inserted before it and the list grows: inserting C at 1 into [null, B,
            // null] gives [null, C, B, null].
            if (position < views.size() &&
                    views.get(position) == null) {
                views.remove(position);
            }
            views.add(position, v);
            Utils.logDebug("paramsLayoutHelper", "Temp param group Views order " + Arrays.toString(views.toArray()));
        }
    }

    /**
     * Returns null when context is null. attachToRoot is false, so intoViewGroup only guides
     * layout params and the caller attaches the view.
     */
    public static ViewGroup inflateLayout(Context context, int layout, ViewGroup intoViewGroup) {
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            return (ViewGroup) inflater.inflate(layout, intoViewGroup, false);
        }

        return null;
    }

    /**
     * Wraps the context in a ContextThemeWrapper so widgets such as SwitchCompat are styled with
     * appTheme rather than the caller's theme.
     */
    public static ViewGroup inflateThemedLayout(Context context, int layout, ViewGroup intoViewGroup, int appTheme) {
        if (context != null)
            return (ViewGroup) View.inflate(new ContextThemeWrapper(context, appTheme), layout, null);
        else return null;
    }

    /**
     * Sets the param title and footer on a freshly inflated option. opview must contain
     * param_title and param_footer, and footer must be non-null; an empty footer hides its view.
     */
    public static void bindOptionTitle(View opview, final String name, String footer) {
        if (opview != null) {
            final TextView title = (TextView) opview.findViewById(Resources2.Id.param_title);
            title.setText(name);
            Utils.logDebug("paramsLayoutHelper", "set title click listener to " + title);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logDebug("paramsLayoutHelper",  "click of " + v + " name " + name + " ellipsis " + title.getLayout().getEllipsisCount(0));
                    // A tap shows the full name in a toast only when the first line of the title
                    // is ellipsized; a title that fits shows nothing.
                    if (title.getLayout().getEllipsisCount(0) > 0) {
                        Utils.logDebug("paramsLayoutHelper", "long click of " + v + " name " + name);
                        if (v != null && v.getContext() != null) {
                            Toast tooltip = Toast.makeText(v.getContext(), name, Toast.LENGTH_SHORT);
                            tooltip.show();
                        }
                    }
                }
            });
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.showContextMenu();
                    // Returning false leaves the long click unconsumed, so other long-click
                    // handling on the view may still run after the context menu request.
                    return false;
                }
            });
            if (!footer.equals(""))  {
                TextView footerView = (TextView) opview.findViewById(Resources2.Id.param_footer);
                footerView.setText(footer);
            } else {
                View componentFooterView = opview.findViewById(Resources2.Id.param_footer);
                componentFooterView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an on/off option for "bool" params. Only the value "1" starts checked, and any other
     * string, including "true", starts unchecked.
     */
    protected static ViewGroup createSwitchOption(Context context, LinearLayout optionsPanel, final OfflineEffect
            .EffectParam param, final ParamChangeListener opvc, int appTheme) {
        if (context != null) {
            ViewGroup opview = inflateThemedLayout(context, Resources2.Layout.option_switch, optionsPanel,
                    appTheme);

            bindOptionTitle(opview, param.name, param.description);

            SwitchCompat paramSwitch = (SwitchCompat) opview.findViewById(Resources2.Id.param_switch);
            Utils.logDebug("paramsLayoutHelper", "param_switch  " + paramSwitch);

            if (paramSwitch != null) {
                Utils.logDebug("paramsLayoutHelper", "param_value: " + param.value);

                // param.value must be non-null here; the check is set before the listener is
                // attached, so this initial state does not trigger onParamChanged.
                paramSwitch.setChecked(param.value.equals("1"));

                paramSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Utils.logDebug("paramsLayoutHelper","onCheckedChanged CompoundButton: " + buttonView);
                        // The value is normalized to "1" or "0" on every toggle, whatever string
                        // the param held before.
                        param.value = isChecked? "1" : "0";
                        opvc.onParamChanged(param.name, param.value);
                    }
                });
            }

            return opview;
        }

        return null;
    }


    /**
     * Builds the seekbar row for "integer" params, with an expand button and a tappable value
     * label that opens showEditDialog. During a drag, param.value tracks the seekbar; the change
     * is reported once on release by setupIntSeekBar.
     */
    protected static ViewGroup createIntegerOption(final Context context, final int width, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            final ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_seekbar, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            // This first ProgressListener only mirrors progress into param.value; the
            // ParamChangeListener is invoked from onStopTrackingTouch.
            setupIntSeekBar(paramView, param.range.min, param.range.max, param.range.increment, param.value, new ProgressListener() {
                @Override
                public void onProgress(String newValue) {
                    param.value = newValue;
                }
            }, opvc);

            // setupExpandButton must run after setupIntSeekBar because toggleExpand sizes the
            // current_value label and seekbar in place.
            View expandButton = paramView.findViewById(Resources2.Id.expand_seekbar);
            setupExpandButton(context, width, paramView, expandButton);

            final TextView current = (TextView) paramView.findViewById(Resources2.Id.current_value);
            Utils.logDebug("paramsLayoutHelper", "setting int click listener, " + param.name);
            current.setClickable(true);

            current.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unparseable stored values are shown in the dialog as 0, and currentInt is
                    // also the fallback for unparseable input.
                    final int currentInt = Utils.parseIntOrDefault(param.value, 0);
                    Utils.logDebug("paramsLayoutHelper", "int click listener, " + param.name);
                    ParamLayoutHelper.showEditDialog(context, param.name, param.range.min, param.range.max,
                            Integer.toString(currentInt), "integer", new EditConfirmListener() {
                        @Override
                        public void onConfirm(String newValue) {

                            // Text that cannot be parsed becomes currentInt, which then passes the
                            // range check and is reapplied unchanged.
                            int i = Utils.parseIntOrDefault(newValue, currentInt);
                            if (isInRange(param.range, i)) {
                                param.value = Integer.toString(i);
                                ((SeekBar) paramView.findViewById(Resources2.Id.param_seekbar)).setOnSeekBarChangeListener(null);
                                // The old listener was cleared first because setupIntSeekBar calls
                                // setProgress before attaching the new one. The replacement
                                // listener reports on every progress change, not only on release.
                                setupIntSeekBar(paramView, param.range.min, param.range.max, param.range.increment, param.value, new ProgressListener() {
                                    @Override
                                    public void onProgress(String newValue) {
                                        param.value = newValue;
                                        opvc.onParamChanged(param.name, param.value);
                                    }
                                }, opvc);
                                // Reports the typed value once, since rebuilding the seekbar alone
                                // does not report it.
                                opvc.onParamChanged(param.name, param.value);
                            } else {
                                // Out-of-range input leaves param.value and the seekbar untouched
                                // and only shows a short toast.
                                Toast.makeText(context, Resources2.Str.invalid_value, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            });

            return paramView;
        }

        return null;
    }

    /**
     * Wires the button to toggleExpand, then forces the initial collapsed state: hiding the titles
     * first makes toggleExpand take its else branch, showing the titles and hiding the value
     * label.
     */
    private static void setupExpandButton(final Context context, final int width, final ViewGroup paramView, View expandButton) {
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand(context, width, paramView);
            }
        });
        paramView.findViewById(Resources2.Id.option_titles).setVisibility(View.GONE);
        toggleExpand(context, width, paramView);
    }

    /**
     * Switches a seekbar row between two modes based on whether option_titles is visible. Expanded
     * hides the title and gives the seekbar most of the width beside the value label. Collapsed
     * shows the title beside a fixed 150dp seekbar.
     */
    private static void toggleExpand(Context context, int width, View paramView) {
        if (context != null) {
            View titles = paramView.findViewById(Resources2.Id.option_titles);
            View expandButton = paramView.findViewById(Resources2.Id.expand_seekbar);
            SeekBar seekbar = (SeekBar) paramView.findViewById(Resources2.Id.param_seekbar);
            TextView current = (TextView) paramView.findViewById(Resources2.Id.current_value);
            View expandButtonImage = paramView.findViewById(Resources2.Id.expand_seekbar_image);

            // Titles visible means the row is collapsed, so this branch expands it.
            if (titles.getVisibility() == View.VISIBLE) {
                titles.setVisibility(View.GONE);
                expandButtonImage.setBackgroundResource(Resources2.Drawable2.param_collapse);

                // Fixed widths for the value label and the collapse button, converted to pixels
                // for the LayoutParams below.
                float editWidth = Utils.dpToPixels(context, 35);
                float closeWidth = Utils.dpToPixels(context, 30);
                int extraDp;
                if (Utils.isTablet(context)) {
                    extraDp = Utils.dpToPixels(context, 80);
                } else if (Utils.isPhablet(context)) {
                    extraDp = Utils.dpToPixels(context, 60);
                } else {
                    extraDp = Utils.dpToPixels(context, 40);
                }
                // The seekbar gets what is left of width. For example, with 1080 px and three
                // pixels per dp on a phone: 1080 - (105 + 90) - 120 = 765 px. A narrow width can
                // make this negative.
                float seekbarWidth = width - (editWidth + closeWidth) - extraDp;
                float pixelsHeight = context.getResources().getDimension(Resources2.Dimen.height_options_preview);
                Utils.logDebug("paramsLayoutHelper", "expand param to " + editWidth + "-" + seekbarWidth + "-" + closeWidth + " of " + width + " available");
                current.setLayoutParams(new LinearLayout.LayoutParams((int) editWidth, (int) pixelsHeight));
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) seekbarWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                seekbar.setLayoutParams(llp);

                expandButton.setLayoutParams(new LinearLayout.LayoutParams((int) closeWidth, (int) pixelsHeight));
                Utils.logDebug("paramsLayoutHelper", "enabled!!!");
                current.setVisibility(View.VISIBLE);
            } else {
                titles.setVisibility(View.VISIBLE);
                expandButtonImage.setBackgroundResource(Resources2.Drawable2.param_expand);
                float expandWidth = Utils.dpToPixels(context, 30);
                float seekbarWidth = Utils.dpToPixels(context, 150);
                float titleWidth = width -  (expandWidth + seekbarWidth) - Utils.dpToPixels(context, 40);
                float pixelsHeight = context.getResources().getDimension(Resources2.Dimen.height_options_preview);
                Utils.logDebug("paramsLayoutHelper", "collapse param to " + titleWidth + "-" + seekbarWidth + "-" + expandWidth + " of " + width + " available");
                titles.setLayoutParams(new FrameLayout.LayoutParams((int) titleWidth, FrameLayout.LayoutParams.MATCH_PARENT)); //FrameLayout
                TextView title = (TextView) titles.findViewById(Resources2.Id.param_title);
                title.setLayoutParams(new LinearLayout.LayoutParams((int) titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); //LinearLayout
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) seekbarWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                seekbar.setLayoutParams(llp);
                expandButton.setLayoutParams(new LinearLayout.LayoutParams((int) expandWidth, (int) pixelsHeight));
                current.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the integer range onto SeekBar progress 0..seekMax, where progress p stands for p * inc
     * + min. paramName is read from param_title, so bindOptionTitle must have run first.
     */
    private static void setupIntSeekBar(View paramView, String smin, String smax, String sinc, String svalue,
                                        final ProgressListener opc, final ParamChangeListener opvc) {
        final TextView current = (TextView) paramView.findViewById(Resources2.Id.current_value);
        current.setText(svalue);
        final String paramName = ((TextView) paramView.findViewById(Resources2.Id.param_title)).getText().toString();

        // Unparseable strings fall back to 5 for the value, then to value - 5 and value + 5 for
        // the bounds, and to 1 for the step.
        final int value = Utils.parseIntOrDefault(svalue, 5);
        final int min = Utils.parseIntOrDefault(smin, value - 5);
        final int max = Utils.parseIntOrDefault(smax, value + 5);
        final int inc = Utils.parseIntOrDefault(sinc, 1);

        // inc must be non-zero, or this integer division throws ArithmeticException. For example,
        // min 0, max 100, inc 5 gives seekMax 20.
        final int seekMax = (max - min) / inc;

        Utils.logDebug("paramsLayoutHelper", "seekbar string " + smin + "..." + smax + " +" + sinc + " value: " + svalue);
        Utils.logDebug("paramsLayoutHelper", "seekbar int " + min + "..." + max + " +" + inc + " value: " + value);


        final SeekBar seekbar = (SeekBar) paramView.findViewById(Resources2.Id.param_seekbar);
        seekbar.setMax(seekMax);
        // Integer division snaps the value down to a step: value 27 with min 0 and inc 5 gives
        // progress 5, which shows as 25 once the thumb moves.
        seekbar.setProgress((value - min) / inc);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Captured when a drag starts, so a release without movement does not report a change.
            int progressBefore;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 7 with inc 5 and min 0 gives 35.
                int paramProgress = progress * inc + min;
                Utils.logDebug("paramsLayoutHelper", "progress changed "+ paramProgress);
                current.setText(Integer.toString(paramProgress));
                opc.onProgress(Integer.toString(paramProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressBefore = seekBar.getProgress();
                Utils.logDebug("paramsLayoutHelper", "progress before " + progressBefore);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int after = seekBar.getProgress();
                int paramProgress = after * inc + min;
                // Only a drag that ends on a different step notifies the listener; taps that land
                // on the same step are ignored.
                if (progressBefore != after) {
                    opvc.onParamChanged(paramName, "" + paramProgress);
                    Utils.logDebug("paramsLayoutHelper", "progress after " + paramProgress);
                }
            }
        });
    }


    /**
     * The float version of createIntegerOption. It uses the same seekbar row, expand button and
     * edit dialog, but rebuilds the seekbar with setupFloatSeekBar and formats values with
     * Float.toString.
     */
    protected static ViewGroup createFloatOption(final Context context, final int width, final LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            final ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_seekbar, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            // As with integers, this listener only mirrors the drag into param.value, and the
            // release is reported by setupFloatSeekBar.
            setupFloatSeekBar(paramView, param.range.min, param.range.max, param.range.increment, param.value, new ProgressListener() {
                @Override
                public void onProgress(String newValue) {
                    param.value = newValue;
                }
            }, opvc);

            View expandButton = paramView.findViewById(Resources2.Id.expand_seekbar);
            setupExpandButton(context, width, paramView, expandButton);

            final TextView current = (TextView) paramView.findViewById(Resources2.Id.current_value);
            Utils.logDebug("paramsLayoutHelper", "setting float click listener " + param.name);
            current.setClickable(true);

            current.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored value that cannot be parsed is shown as 0.0 in the dialog.
                    final float currentFloat = Utils.parseFloatOrDefault(param.value, 0f);
                    Utils.logDebug("paramsLayoutHelper", "float click listener, " + param.name);
                    ParamLayoutHelper.showEditDialog(context, param.name, param.range.min, param.range.max,
                            Float.toString(currentFloat), "float", new EditConfirmListener() {
                        @Override
                        public void onConfirm(String newValue) {

                            // Text that cannot be parsed becomes currentFloat, so it passes the
                            // range check and is reapplied unchanged.
                            float f = Utils.parseFloatOrDefault(newValue, currentFloat);
                            if (isInRange(param.range, f)) {
                                // Stored with Float.toString, so typing 1 is saved as "1.0".
                                param.value = Float.toString(f);
                                ((SeekBar) paramView.findViewById(Resources2.Id.param_seekbar)).setOnSeekBarChangeListener(null);
                                setupFloatSeekBar(paramView, param.range.min, param.range.max, param.range.increment, param.value, new ProgressListener() {
                                    @Override
                                    public void onProgress(String newValue) {
                                        param.value = newValue;
                                        opvc.onParamChanged(param.name, param.value);
                                    }
                                }, opvc);
                                opvc.onParamChanged(param.name, param.value);
                            } else {
                                Toast.makeText(context, Resources2.Str.invalid_value, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            });

            return paramView;
        } else {
            return null;
        }
    }

    /**
     * Bounds that cannot be parsed default to 0 and 2.0. Both ends are inclusive, so 2.0 is
     * accepted against a max of "2.0".
     */
    private static boolean isInRange(OfflineEffect.EffectParam.NumericRange range, float f) {
        float min = Utils.parseFloatOrDefault(range.min, 0f);
        float max = Utils.parseFloatOrDefault(range.max, 2.0f);
        return  (min <= f) && (f <= max);

    }

    /**
     * Bounds that cannot be parsed default to 0 and 10, compared inclusively. For example, range
     * "1".."5" rejects 7.
     */
    private static boolean isInRange(OfflineEffect.EffectParam.NumericRange range, int i) {
        float min = Utils.parseIntOrDefault(range.min, 0);
        float max = Utils.parseIntOrDefault(range.max, 10);
        return  (min <= i) && (i <= max);

    }

    /**
     * Scales floats by 100 into integer hundredths so SeekBar's int progress can represent them;
     * only two decimal places survive. paramName comes from param_title, as in setupIntSeekBar.
     */
    private static void setupFloatSeekBar(View paramView, String smin, String smax, String sinc, String svalue,
                                          final ProgressListener opc, final ParamChangeListener opvc) {
        final TextView current = (TextView) paramView.findViewById(Resources2.Id.current_value);
        current.setText(svalue);
        final String paramName = ((TextView) paramView.findViewById(Resources2.Id.param_title)).getText().toString();

        float valuef = Utils.parseFloatOrDefault(svalue, 0.5f);
        // For example, "0.75" becomes 75 hundredths.
        final int value = Math.round(valuef * 100);
        float minf = Utils.parseFloatOrDefault(smin, valuef - 0.5f);
        float maxf = Utils.parseFloatOrDefault(smax, valuef + 0.5f);
        float incf = Utils.parseFloatOrDefault(sinc, 0.1f);
        // An increment under 0.005 rounds to 0 here, and the division below then throws
        // ArithmeticException.
        final int min = Math.round(minf * 100);
        final int max = Math.round(maxf * 100);
        final int inc = Math.round(incf * 100);

        // For example, min 0.0, max 2.0, inc 0.1 gives 0, 200 and 10, so seekMax is 20.
        int seekMax = (max - min) / inc;

        SeekBar seekbar = (SeekBar) paramView.findViewById(Resources2.Id.param_seekbar);
        seekbar.setMax(seekMax);
        // 75 hundredths with inc 10 gives progress 7, so the thumb sits at 0.7 while the label
        // still reads "0.75" until the user drags.
        seekbar.setProgress((value - min) / inc);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public int progressBefore;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back to the real value: progress 7 gives (70 + 0) / 100 = 0.7.
                float paramProgress = ((float) (progress * inc) + min) / 100.0f;
                Utils.logDebug("paramsLayoutHelper", "progress changed "+ paramProgress);
                current.setText(Float.toString(paramProgress));
                opc.onProgress(Float.toString(paramProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressBefore = seekBar.getProgress();
                Utils.logDebug("paramsLayoutHelper", "progress before " + progressBefore);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int after = seekBar.getProgress();
                float paramProgress = ((float) (after * inc) + min) / 100.0f;
                // As with integers, only a drag that changes the step notifies the listener.
                if (progressBefore != after) {
                    opvc.onParamChanged(paramName, "" + paramProgress);
                    Utils.logDebug("paramsLayoutHelper", "progress after " + paramProgress);
                }
            }
        });
    }

    /**
     * Builds a color swatch option; tapping it opens a picker preset to the current value, and a
     * pick stores the hex string, redraws the swatch and notifies.
     */
    public static ViewGroup createColorOption(final Context context, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            final ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_color, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            // Captured once at build time, so after later picks it still holds the original color;
            // it is only used in the log message.
            final String currentColor = param.value;
            // An empty value leaves the swatch at whatever the layout supplies.
            setColorThumb(currentColor, (ImageView)(paramView.findViewById(Resources2.Id.param_color)));

            paramView.findViewById(Resources2.Id.param_color).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ColorPickerDialog(context, new ColorPickerDialog.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int newcolor) {
                            // The picked int color is stored as a hex string so param.value stays
                            // a string like every other type.
                            param.value = Utils.colorToHex(newcolor);
                            Utils.logDebug("paramsLayoutHelper", "changed color " + param.value + " old color " + currentColor);
                            setColorThumb(param.value, (ImageView) paramView.findViewById(Resources2.Id.param_color));
                            opvc.onParamChanged(param.name, param.value);
                        }
                    }, Utils.parseColor(param.value)).show();
                }
            });

            return paramView;
        }

        return null;
    }

    /**
     * Skips empty strings so there is no parse of a blank color; color must be non-null.
     */
    private static void setColorThumb(String color, ImageView colorThumb) {
        if (!color.equals("")) {
            colorThumb.setImageDrawable(new ColorDrawable(Utils.parseColor(color)));
        }
    }

    /**
     * create the layout of spinner options according to the available width
     */
    public static ViewGroup createEnumOption(Context context, int width, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        // Returns null when context is null; otherwise the spinner row is sized for width by
        // updateEnumSize.
        if (context != null) {

            ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_enum, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            Spinner enumSpinner = (Spinner) paramView.findViewById(Resources2.Id.param_spinner_enum);

            // enumRange.max supplies the stored values and enumRange.min the labels shown; they
            // are matched by index, so both lists need the same order and length.
            final String[] options = new String[param.enumRange.max.size()];
            param.enumRange.max.toArray(options);

            final String[] optionsStrings = new String[param.enumRange.min.size()];
            param.enumRange.min.toArray(optionsStrings);

            // The adapter shows the labels, while selection handling below reads the stored value
            // at the same position.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context.getApplicationContext(),
                    Resources2.Layout.spinner, optionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            enumSpinner.setAdapter(adapter);

            // No break, so if values repeat the last match wins; with no match the spinner keeps
            // its default first position.
            for (int i = 0; i < options.length; i++) {
                String item = options[i];
                if (param.value.equals(item)) {
                    enumSpinner.setSelection(i, false);
                }
            }

            enumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // pos comes from the label list, so a label list longer than the values list
                    // would overrun options here.
                    param.value = options[pos];
                    opvc.onParamChanged(param.name, param.value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    return;
                }

            });

            // Must run after inflation so option_titles and the spinner exist to receive new
            // LayoutParams.
            updateEnumSize(context, width, paramView);

            return paramView;
        } else {
            return null;
        }
    }

    /**
     * Gives the spinner a fixed 160dp on the right and the title the remaining width minus a 40dp
     * margin.
     */
    private static void updateEnumSize(Context context, int width, ViewGroup paramView) {
        View titles = paramView.findViewById(Resources2.Id.option_titles);
        View enumSpinner = paramView.findViewById(Resources2.Id.param_spinner_enum);

        float enumWidth = Utils.dpToPixels(context, 160);
        // For example, 1080 px at three pixels per dp: 1080 - 480 - 120 = 480 px for the title.
        float titleWidth = width - enumWidth - Utils.dpToPixels(context, 40);
        float pixelsHeight = context.getResources().getDimension(Resources2.Dimen.height_options_preview);
        Utils.logDebug("paramsLayoutHelper", "update enum size param to " + titleWidth + "-" + enumWidth + " of " + width + " available");

        titles.setLayoutParams(new FrameLayout.LayoutParams((int) titleWidth, FrameLayout.LayoutParams.MATCH_PARENT)); //FrameLayout

        TextView title = (TextView) titles.findViewById(Resources2.Id.param_title);
        title.setLayoutParams(new LinearLayout.LayoutParams((int) titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); //LinearLayout
        FrameLayout.LayoutParams f = new FrameLayout.LayoutParams((int) enumWidth, (int) pixelsHeight);
        // Right alignment keeps the spinner at the row's edge whatever width the title ends up
        // with.
        f.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        enumSpinner.setLayoutParams(f);
    }

    /**
     * Builds two text fields for a "position" param stored as "x-y". Each field rewrites only its
     * own half of param.value on every change.
     */
    private static ViewGroup createPositionOption(Context context, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_position, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            //first 2 floats separated by a -
            String[] positions = param.value.split("-", -1);
            // split with limit -1 keeps empty parts, so "3-" gives "3" and "". The value needs at
            // least one '-' or positions[1] throws, and a leading minus sign adds an extra empty
            // part: "-3-4" splits into "", "3", "4".
            EditText editParamX = (EditText) paramView.findViewById(Resources2.Id.param_edit_x);
            // The initial text is set before the listener is bound, so loading does not report a
            // change.
            editParamX.setText(positions[0]);
            bindTextListeners(editParamX, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    // Re-splits the current param.value instead of using the array captured at
                    // build time, so an edit in the Y field is kept.
                    String[] positions = param.value.split("-", -1);
                    param.value = newValue + "-" + positions[1];
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            EditText editParamY = (EditText) paramView.findViewById(Resources2.Id.param_edit_y);
            editParamY.setText(positions[1]);
            bindTextListeners(editParamY, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    String[] positions = param.value.split("-", -1);
                    param.value = positions[0] + "-" + newValue;
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            return paramView;
        } else {
            return null;
        }
    }


    /**
     * Same scheme as createPositionOption for a "line" param stored as "x0-y0-x1-y1"; the value
     * needs at least three '-' separators or lines[3] throws.
     */
    private static ViewGroup createLineOption(Context context, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_line, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            // Each listener below rebuilds all four parts from the live value, replacing only its
            // own index.
            String[] lines = param.value.split("-", -1);

            EditText editParamX0 = (EditText) paramView.findViewById(Resources2.Id.param_edit_x0);
            editParamX0.setText(lines[0]);
            bindTextListeners(editParamX0, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    String[] lines = param.value.split("-", -1);
                    param.value = newValue + "-" + lines[1] + "-" + lines[2] + "-" + lines[3];
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            EditText editParamY0 = (EditText) paramView.findViewById(Resources2.Id.param_edit_y0);
            editParamY0.setText(lines[1]);
            bindTextListeners(editParamY0, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + newValue + "-" + lines[2] + "-" + lines[3];
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            EditText editParamX1 = (EditText) paramView.findViewById(Resources2.Id.param_edit_x1);
            editParamX1.setText(lines[2]);
            bindTextListeners(editParamX1, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + lines[1] + "-" + newValue + "-" + lines[3];
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            EditText editParamY1 = (EditText) paramView.findViewById(Resources2.Id.param_edit_y1);
            editParamY1.setText(lines[3]);
            bindTextListeners(editParamY1, new TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + lines[1] + "-" + lines[2] + "-" + newValue;
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            return paramView;
        } else {
            return null;
        }
    }

    /**
     * Shows param.value as read-only text; no ParamChangeListener is taken because nothing here
     * can change it.
     */
    private static ViewGroup createStringOption(Context context, LinearLayout optionsPanel, final OfflineEffect.EffectParam param) {
        if (context != null) {
            ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_string, optionsPanel);

            bindOptionTitle(paramView, param.name, param.description);

            // string must be set after bindOptionTitle, but needs no listener since the value is
            // display-only.
            TextView string = (TextView) paramView.findViewById(Resources2.Id.param_string);
            string.setText(param.value);

            return paramView;
        } else {
            return null;
        }
    }

    /**
     * Fallback editor for unrecognized types and the DEBUG group: a title, a footer describing the
     * type, and a free-text field that writes any typed string straight into param.value.
     */
    private static ViewGroup createDebugOption(Context context, LinearLayout optionsPanel, final OfflineEffect.EffectParam param, final ParamChangeListener opvc) {
        if (context != null) {
            ViewGroup paramView = inflateLayout(context, Resources2.Layout.option_debug, optionsPanel);

            ((TextView) paramView.findViewById(Resources2.Id.param_title)).setText(param.name);
            // For enums the footer lists the label list. For other types it reads like "float:
            // 0.0...2.0".
            if (param.type.equals("enum")) {
                ((TextView) paramView.findViewById(Resources2.Id.param_footer)).setText(param.enumRange.min.toString());
                ((EditText) paramView.findViewById(Resources2.Id.param_edit)).setText(param.enumRange.defaultValue);
            } else {
                String paramFooter = param.type + ": " + param.range.min + "..." + param.range.max;
                ((TextView) paramView.findViewById(Resources2.Id.param_footer)).setText(paramFooter);
                ((EditText) paramView.findViewById(Resources2.Id.param_edit)).setText(param.computeDefaultValue());
            }

            EditText editParam = (EditText) paramView.findViewById(Resources2.Id.param_edit);
            // Replaces the default text set above with the current value, before the listener is
            // bound so this does not report a change.
            editParam.setText(param.value);
            bindTextListeners(editParam, new ParamLayoutHelper.TextChangeListener() {
                @Override
                public void onTextChanged(String newValue) {
                    param.value = newValue;
                    opvc.onParamChanged(param.name, param.value);
                }
            });

            return paramView;
        } else {
            return null;
        }
    }

    /**
     * Reports the field's text through three paths: every text change, every editor action, and
     * focus loss. The same value can therefore arrive several times, and callers must tolerate
     * repeated reports.
     */
    private static void bindTextListeners(EditText edit, final TextChangeListener onTextChangedCallback) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Fires on every keystroke, so position, line and debug params are reported while the
            // user is still typing.
            @Override
            public void afterTextChanged(Editable s) {
                onTextChangedCallback.onTextChanged(s.toString());
            }
        });

        // Both branches send the same text and differ only in the log message.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // the event is null when the action comes from the soft keyboard
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onTextChangedCallback.onTextChanged(((EditText) v).getText().toString());
                    Utils.logDebug("paramsLayoutHelper", "set back param " + ((EditText) v).getText().toString());
                } else {
                    onTextChangedCallback.onTextChanged(((EditText) v).getText().toString());
                    Utils.logDebug("paramsLayoutHelper", "set editor param " + ((EditText) v).getText().toString());
                }

                // Returning false lets the system run its default handling for the action after
                // the value is reported.
                return false;
            }
        });

        // Only losing focus reports; gaining focus does nothing.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        onTextChangedCallback.onTextChanged(((EditText) v).getText().toString());
                        Utils.logDebug("paramsLayoutHelper", "set focus param " + ((EditText) v).getText().toString());
                    }
                }
            });
    }

    /**
     * Builds a five-level enum whose stored values are fixed English words and whose labels are
     * localized when a context exists, with "Medium" as the default.
     */
    public static OfflineEffect.EffectParam.EnumRange getIntensityOptions(Context context) {
        OfflineEffect.EffectParam.EnumRange option;


        // These stored strings are the values written to param.value, so they stay the same
        // whatever the display language.
        String[] intensityOptions = new String[]{"Lowest", "Low", "Medium", "High", "Highest"};
        if (context != null) {
            String[] intensityOptionsStrings = new String[]{
                    context.getString(Resources2.Str.lowest),
                    context.getString(Resources2.Str.low),
                    context.getString(Resources2.Str.medium),
                    context.getString(Resources2.Str.high),
                    context.getString(Resources2.Str.highest)};
            // Index 2 picks "Medium" as the default value.
            option = new OfflineEffect.EffectParam.EnumRange(intensityOptions[2],
                    new ArrayList<String>(Arrays.asList(intensityOptionsStrings)),
                    new ArrayList<String>(Arrays.asList(intensityOptions)), "", "");

        } else {
            // Without a context the English words serve as both labels and values.
            option = new OfflineEffect.EffectParam.EnumRange(intensityOptions[2],
                    new ArrayList<String>(Arrays.asList(intensityOptions)),
                    new ArrayList<String>(Arrays.asList(intensityOptions)), "", "");
        }
        return option;
    }

    /**
     * Builds a three-way alignment enum: left, center and right when wide, top, center and bottom
     * otherwise. Labels are localized only when a context is given.
     */
    public static OfflineEffect.EffectParam.EnumRange getAlignOptions(Context context, boolean wide) {
        String[] alignOptionsWide = new String[]{
                "Left", "Center", "Right"};

        String[] alignOptionsTall = new String[]{
                "Top", "Center", "Bottom"};

        String[] alignOptionsStrings;

        if (context != null) {
            String[] alignOptionsStringsTall = new String[]{
                    context.getString(Resources2.Str.top),
                    context.getString(Resources2.Str.center),
                    context.getString(Resources2.Str.bottom)};

            String[] alignOptionsStringsWide = new String[]{
                    context.getString(Resources2.Str.left),
                    context.getString(Resources2.Str.center),
                    context.getString(Resources2.Str.right)};

            // wide picks the horizontal labels; the stored values are chosen separately below with
            // the same flag, so labels and values always match.
            if (wide) {
                alignOptionsStrings = alignOptionsStringsWide;
            } else {
                alignOptionsStrings = alignOptionsStringsTall;
            }
        } else {
            if (wide) {
                alignOptionsStrings = alignOptionsWide;
            } else {
                alignOptionsStrings = alignOptionsTall;
            }
        }

        // The stored values are always the fixed English words, whatever language the labels use.
        String[] alignOptions;
        if (wide) {
            alignOptions = alignOptionsWide;
        } else {
            alignOptions = alignOptionsTall;
        }

        // Index 2 makes "Right" or "Bottom" the default.
        return new OfflineEffect.EffectParam.EnumRange(
                alignOptions[2],
                new ArrayList<String>(Arrays.asList(alignOptionsStrings)),
                new ArrayList<String>(Arrays.asList(alignOptions)),
                "", "");
    }

    /**
     * Entry point for building the panel. Does nothing when effect or context is null;
     * effect.groups and effect.params must be non-null. Views are added to paramOptions only in
     * the final loop, so the group order is kept.
     */
    public static void generateEffectLayout(Context context, LinearLayout paramOptions, int width, OfflineEffect effect, ParamChangeListener opvc, int appTheme) {
        if (effect != null && context != null) {
            List<ParamGroup> groups = createGroups(effect.groups);
            Utils.logDebug("paramsLayoutHelper", "Generate effect layout in " + paramOptions + " width " + width);

            // Params with display "none" are built only in debug builds; otherwise they are
            // skipped entirely.
            for (OfflineEffect.EffectParam param : effect.params) {
                ViewGroup paramView;

                Utils.logDebug("paramsLayoutHelper", "param type: " + param.type + " display: " + param.display);

                if (!param.display.equals("none") || AppConfig.debug) {
                    // param.type must be non-null for the string switch. Unknown types, including
                    // those not listed, fall to the debug editor.
                    switch (param.type) {
                        case "bool":
                            paramView = createSwitchOption(context, paramOptions, param, opvc, appTheme);
                            break;
                        case "integer":
                            paramView = createIntegerOption(context, width, paramOptions, param, opvc);
                            break;
                        case "float":
                            paramView = createFloatOption(context, width, paramOptions, param, opvc);
                            break;
                        case "color":
                            paramView = createColorOption(context, paramOptions, param, opvc);
                            break;
                        case "enum":
                            paramView = createEnumOption(context, width, paramOptions, param, opvc);
                            break;
                        case "position":
                            paramView = createPositionOption(context, paramOptions, param, opvc);
                            break;
                        case "line":
                            paramView = createLineOption(context, paramOptions, param, opvc);
                            break;
                        case "string":
                            paramView = createStringOption(context, paramOptions, param);
                            break;
                        default:
                            paramView = createDebugOption(context, paramOptions, param, opvc);
                            break;
                    }

                    // A paramId that cannot be parsed becomes -1, which is expected to match no
                    // group, so the view goes to a catch-all group.
                    addParamToGroup(Utils.parseIntOrDefault(param.paramId, -1), paramView, effect.groups, groups, param.display);
                } // else don't add
            }

            // Groups are emitted in createGroups order: declared groups first, then OTHER OPTIONS,
            // then DEBUG.
            for (ParamGroup gl: groups) {
                Utils.logDebug("paramsLayoutHelper", "group " + gl.title);
                // Both catch-all groups are hidden outside debug builds, so params not listed in
                // any declared group are built but never shown there.
                boolean isDebugGroup = gl.title.equals("DEBUG") || gl.title.equals("OTHER OPTIONS");
                if (gl.views.size() > 0) {
                    // Empty groups are skipped, including declared groups whose params were all
                    // hidden.
                    if (!isDebugGroup || AppConfig.debug) {
                        ViewGroup viewGroup = createGroupLayout(context, gl.title, gl.footer, paramOptions);
                        ViewGroup paramsLayout = (ViewGroup) viewGroup.findViewById(Resources2.Id.group_params_layout);
                        // Skips the null placeholders left by ParamGroup's sized constructor for
                        // params that were never placed.
                        for (int i = 0; i < gl.views.size(); i++) {
                            ViewGroup viewParam = gl.views.get(i);
                            if (viewParam != null) {
                                paramsLayout.addView(viewParam);
                            }
                        }
                        Utils.logDebug("paramsLayoutHelper", "Group add " + viewGroup + " to " + paramOptions);
                        paramOptions.addView(viewGroup);
                    }
                }
            }
        }
    }

    /**
     * Shows a modal text dialog titled with the param name and showing min and max as plain
     * labels. It passes whatever text is entered on OK to editOk without validation; type only
     * selects the keyboard. Cancel calls nothing.
     */
    public static void showEditDialog(final Context context, String paramName, String min, String max, String initialText,
                                      String type, final EditConfirmListener editOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(paramName);

        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogEditView = inflater.inflate(Resources2.Layout.dialog_edit_view, null, false);

        // min and max are shown as the raw range strings, so an unset bound appears exactly as
        // stored.
        TextView textMin = (TextView) dialogEditView.findViewById(Resources2.Id.text_min_value);
        textMin.setText(min);
        TextView textMax = (TextView) dialogEditView.findViewById(Resources2.Id.text_max_value);
        textMax.setText(max);

        // Set up the input
        final EditText input = (EditText) dialogEditView.findViewById(Resources2.Id.edit_value);
        // Specify the type of input expected
        if (type.equals("integer")) {
            // Integers allow a sign, floats allow a decimal point, and any other type gets a plain
            // text keyboard.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (type.equals("float")) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        input.setText(initialText);
        builder.setView(dialogEditView);

        // Set up the buttons
        builder.setPositiveButton(context.getString(Resources2.Str.ok_normal), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read before clearFocus so the confirmed value is the one typed,
                // which is then passed to editOk unparsed.
                String text = input.getText().toString();
                input.clearFocus();
                input.setText(text);
                editOk.onConfirm(text);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(context.getString(Resources2.Str.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses and hides the keyboard; param values and the seekbar stay
                // as they were.
                dialog.cancel();

                input.clearFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        // show builds and displays the dialog in one step; the builder is not reused after this.
        builder.show();
    }
}
