/*
 * Holds a build flavor flag; the expression here always evaluates to false.
 */
package com.zalrotix;

public class BuildFlags {

    /**
     * Comparing the literal "full" with itself makes this false, so Main.isFullVersion returns
     * true.
     */
    public static final boolean isNotFullFlavor = !"full".equals("full");
}
