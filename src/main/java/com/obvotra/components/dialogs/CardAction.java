/*
 * Keeps one String, set when the object is made and replaceable through setValue. getValue returns
 * the current value.
 */
package com.obvotra.components.dialogs;

/**
 * Mutable holder for one String reference, which may be null.
 */
public class CardAction {
    private String value;
    public CardAction(String str) {
        value = str;
    }

    public void perform() {
    }

    public String getValue(){
        return value;
    }

    public void setValue(String str) {
        value = str;
    }
}
