package com.obvotra.components.dialogs;

/**
 * Mutable holder for one String reference, which may be null.
 */
public class StringHolder {
    private String value;
    public StringHolder(String str) {
        value = str;
    }

    public void clear() {
    }

    public String getValue(){
        return value;
    }

    public void setValue(String str) {
        value = str;
    }
}
