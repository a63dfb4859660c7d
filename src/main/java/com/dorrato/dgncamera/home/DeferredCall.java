/*
 * Carries up to five untyped arguments into a Runnable and dispatches on kind when run. Kind 0
 * rebuilds the album collage sort list, kind 1 the GIF maker sort list, kind 2 attempts a feed
 * renderer revenue report, and any other kind sizes the welcome privacy panel. The arguments are
 * cast to the types their branch expects, so mismatched arguments throw ClassCastException in run.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public DeferredCall(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((AlbumCollageActivity)first).rebuildSortList(
                    (LinearLayout)second, (ArrayList)third, (HashMap)fourth,
                    (Runnable[])fifth);
            return;
        }
        if (kind == 1) {
            ((GifMakerActivity)first).renderSortList((LinearLayout)second,
                    (ArrayList)third, (HashMap)fourth, (Runnable[])fifth);
            return;
        }
        if (kind != 2) {
            WelcomeActivity.sizePrivacyPanelIfShowing((WelcomeActivity)first, (Dialog)second,
                    (Window)third, (View)fourth, (View)fifth);
            return;
        }
        welvevan.FeedRenderer renderer = (welvevan.FeedRenderer)first;
        u2.r0 holder = (u2.r0)second;
        String rawJson = (String)third;
        String requestId = (String)fourth;
        String slot = (String)fifth;
        // The report is skipped when the holder is no longer the controller's current one, or when
        // revenue was already sent.
        if (holder != renderer.controller.adHolder || renderer.controller.revenueSent) {
            return;
        }
        // A fixed-width controller whose container is missing or hidden gets pendingRevenue set
        // instead. revenueSent stays false, so a later attempt can still report.
        if (renderer.controller.fixedWidth && (renderer.controller.container == null
                || !renderer.controller.container.isShown())) {
            renderer.controller.pendingRevenue = true;
            return;
        }
        // revenueSent is set before reportRevenue, so at most one report goes out per controller.
        renderer.controller.revenueSent = true;
        renderer.controller.reportRevenue(holder, rawJson, requestId, slot);
    }
}
