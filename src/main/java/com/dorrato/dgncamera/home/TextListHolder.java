package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * Holder for a list and its text. text starts as an empty string, not null.
 */
public final class TextListHolder {
    public final ArrayList items = new ArrayList<>();
    public String text = "";
}
