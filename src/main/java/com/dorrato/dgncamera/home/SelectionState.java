package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * Result of a drafts clean: skipped, cleaned and failed counts, with one message per skip or
 * failure worth showing. Public fields, no checks.
 */
public final class SelectionState {
    public final ArrayList<String> errors = new ArrayList<>();
    public int blocked;
    public int cleaned;
    public int failed;
}
