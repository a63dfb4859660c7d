package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/** Ordered selection; toggling a selected key removes it, single mode clears the rest before adding. */
public final class ToggleSet {
        public final ArrayList<String> items = new ArrayList<String>();
        /**
         * remove both tests and deselects, so toggle never adds a duplicate key.
         */
        public final void toggle(String key, boolean single) { if (items.remove(key)) return; if (single) items.clear(); items.add(key); }
    }
