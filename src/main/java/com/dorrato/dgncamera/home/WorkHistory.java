package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * The works read from the app's index: states holds the readable items, index counts the recorded
 * works that are gone or unreadable, and saved is a message to show instead of the list (empty
 * when none).
 */
public final class WorkHistory {
    public final ArrayList<WorkItem> states;
    public final int index;
    public final String saved;

    public WorkHistory(ArrayList<WorkItem> states, int index, String saved) {
        this.states = states;
        this.index = index;
        this.saved = saved;
    }
}
