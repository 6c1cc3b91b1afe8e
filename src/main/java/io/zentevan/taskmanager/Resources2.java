package io.zentevan.taskmanager;

import com.valrotro.R;

/** The task manager's table of resource ids by name; each field is the app's R value of the same name. */
public final class Resources2 {

    private Resources2() {
    }

    public static final class Layout {
    }

    public static final class Id {
    }

    public static final class Str {
    }

    public static final class Drawable2 {
    }

    public static final class Dimen {
    }
}
