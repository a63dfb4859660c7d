package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * The works read from the app's index: the readable items, how many recorded works are gone or
 * unreadable, and a message to show instead of the list (empty when none).
 */
public final class WorkHistory {
    public final ArrayList<WorkItem> items;
    public final int failed;
    public final String message;

    public WorkHistory(ArrayList<WorkItem> items, int failed, String message) {
        this.items = items;
        this.failed = failed;
        this.message = message;
    }
}
