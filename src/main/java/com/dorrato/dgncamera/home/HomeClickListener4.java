/*
 * Click listener that holds a position index: action 0 shows the tab at that index on
 * HomeActivity, and any other code selects the mode at it.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class HomeClickListener4 implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;
    public final int index;

    public HomeClickListener4(HomeActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                // The index is fixed when the listener is built, so each tab or mode button needs
                // its own instance.
                this.activity.showTab(this.index);
                return;
            default:
                this.activity.selectMode(this.index);
                return;
        }
    }
}
