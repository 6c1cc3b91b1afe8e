/*
 * Mirrors selected resource ids of the app into nested holder classes grouped by resource type:
 * layouts, view ids, strings, drawables and dimensions. Task manager code reads them through
 * Resources2 instead of reaching into the app's R class directly. The classes hold only ints and
 * have no behaviour. Adding a resource means adding a field whose name matches its R entry.
 */
package io.zentevan.taskmanager;

import com.valrotro.R;

/** The task manager's table of resource ids by name; each field is the app's R value of the same name. */
public final class Resources2 {

    /**
     * Private and empty, so the holder is never instantiated; its values are reached only through
     * the static nested classes.
     */
    private Resources2() {
    }

    /**
     * Layout ids for the option rows, the edit dialog, the group title and footer, and the
     * spinner.
     */
    public static final class Layout {
        public static final int dialog_edit_view = R.layout.dialog_edit_view;
        public static final int group_title_and_footer = R.layout.group_title_and_footer;
        public static final int option_color = R.layout.option_color;
        public static final int option_debug = R.layout.option_debug;
        public static final int option_enum = R.layout.option_enum;
        public static final int option_line = R.layout.option_line;
        public static final int option_position = R.layout.option_position;
        public static final int option_seekbar = R.layout.option_seekbar;
        public static final int option_string = R.layout.option_string;
        public static final int option_switch = R.layout.option_switch;
        public static final int spinner = R.layout.spinner;
    }

    /**
     * View ids found in those layouts, kept under the same names as in R.id, so renaming an id in
     * a layout needs a matching rename here.
     */
    public static final class Id {
        public static final int current_value = R.id.current_value;
        public static final int edit_value = R.id.edit_value;
        public static final int expand_seekbar = R.id.expand_seekbar;
        public static final int expand_seekbar_image = R.id.expand_seekbar_image;
        public static final int group_footer = R.id.group_footer;
        public static final int group_params_layout = R.id.group_params_layout;
        public static final int group_title = R.id.group_title;
        public static final int option_titles = R.id.option_titles;
        public static final int param_color = R.id.param_color;
        public static final int param_edit = R.id.param_edit;
        public static final int param_edit_x = R.id.param_edit_x;
        public static final int param_edit_x0 = R.id.param_edit_x0;
        public static final int param_edit_x1 = R.id.param_edit_x1;
        public static final int param_edit_y = R.id.param_edit_y;
        public static final int param_edit_y0 = R.id.param_edit_y0;
        public static final int param_edit_y1 = R.id.param_edit_y1;
        public static final int param_footer = R.id.param_footer;
        public static final int param_seekbar = R.id.param_seekbar;
        public static final int param_spinner_enum = R.id.param_spinner_enum;
        public static final int param_string = R.id.param_string;
        public static final int param_switch = R.id.param_switch;
        public static final int param_title = R.id.param_title;
        public static final int text_max_value = R.id.text_max_value;
        public static final int text_min_value = R.id.text_min_value;
    }

    /**
     * String ids, under the short class name Str; a field whose R.string entry does not exist
     * stops the class from compiling.
     */
    public static final class Str {
        public static final int bottom = R.string.bottom;
        public static final int cancel = R.string.cancel;
        public static final int center = R.string.center;
        public static final int high = R.string.high;
        public static final int highest = R.string.highest;
        public static final int invalid_value = R.string.invalid_value;
        public static final int left = R.string.left;
        public static final int low = R.string.low;
        public static final int lowest = R.string.lowest;
        public static final int medium = R.string.medium;
        public static final int ok_normal = R.string.ok_normal;
        public static final int right = R.string.right;
        public static final int top = R.string.top;
    }

    /**
     * Drawable ids for the expand and collapse images of a parameter.
     */
    public static final class Drawable2 {
        public static final int param_collapse = R.drawable.param_collapse;
        public static final int param_expand = R.drawable.param_expand;
    }

    public static final class Dimen {
        public static final int height_options_preview = R.dimen.height_options_preview;
    }
}
