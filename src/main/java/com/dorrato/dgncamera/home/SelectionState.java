package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * Mutable holder with public fields and no checks, so callers keep count and the indices
 * consistent.
 */
public final class SelectionState {
    public final ArrayList entries = new ArrayList<>();
    public int count;
    public int startIndex;
    public int endIndex;
}
