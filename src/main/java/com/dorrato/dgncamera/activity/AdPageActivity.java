/*
 * Ties one page's lifecycle and touches to its AdDispatcher, which onCreate builds with
 * adPageKey(). On resume it marks the page entered, flushes a deferred page_enter trigger once and
 * calls onPageEnter. On pause it clears that mark and, if finishing, stores its key for the
 * opener. The inherited return hook reports return_from_page with the key of the page that
 * finished.
 */
package com.dorrato.dgncamera.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import welvevan.AdDispatcher;

/**
 * A page with its own page ads: page_enter once resumed, button_click from taps, return_from_page
 * when a page opened from here finishes. Its key goes back to the opener when it finishes.
 */
public abstract class AdPageActivity extends AdNavigationActivity {

    public AdDispatcher adDispatcher;

    public abstract String adPageKey();

    @Override
    public String navigationPageKey() {
        return adPageKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate; onResume, onPause, onAdPageReturned and onDestroy use it
        // without a null check.
        adDispatcher = new AdDispatcher(this, adPageKey());
    }

    @Override
    protected void onResume() {
        // super.onResume may call onAdPageReturned, so return_from_page is reported before this
        // page's own enter handling.
        super.onResume();
        AdDispatcher dispatcher = adDispatcher;
        dispatcher.pageEnterReported = true;
        // A page_enter deferred by the dispatcher runs here once; the flag is cleared first so it
        // is not sent again.
        if (dispatcher.pendingEnter) {
            dispatcher.pendingEnter = false;
            dispatcher.reportPlanTrigger("page_enter", "", "");
        }
        dispatcher.onPageEnter();
    }

    @Override
    protected void onPause() {
        adDispatcher.pageEnterReported = false;
        // Only a finishing page hands its key back; a page merely covered by another activity
        // leaves returnedPageKey untouched.
        if (isFinishing()) {
            returnedPageKey = adPageKey();
        }
        super.onPause();
    }

    @Override
    public void onAdPageReturned(String from, String to) {
        adDispatcher.reportPlanTrigger("return_from_page", "", to);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Guarded because adDispatcher exists only once onCreate has run.
        if (adDispatcher != null) {
            adDispatcher.trackTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        adDispatcher.reset();
        super.onDestroy();
    }
}
