package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * Drafts listed by BitmapUtils.listDrafts and a listing warning. text starts as an empty string, not null.
 */
public final class TextListHolder {
    public final ArrayList<DraftItem> items = new ArrayList<>();
    public String text = "";
}
