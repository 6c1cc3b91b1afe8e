package com.obvotra.components;

import com.valrotro.R;

/**
 * The library's table of resource ids by name. Each field is the app's R value of the same
 * name, so that the library reaches the app's resources and both name the same views.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class ColorRes {
    }

    public static final class DimenRes {
    }

    public static final class DrawableRes {
    }

    public static final class IdRes {
    }

    public static final class IntegerRes {
    }

    public static final class LayoutRes {
    }

    public static final class MenuRes {
    }

    public static final class StringRes {
    }

    public static final class StyleRes {
    }

    /** The strings InternetUtils shows. */
    public static final class string {
    }
}
