package com.dorrato.dgncamera.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activities that host page ads. When an {@link AdPageActivity} opened from here
 * finishes, onAdPageReturned(from, to) is called on resume with this activity's page key at the
 * time it was left and the key of the page the user came back from.
 */
public abstract class AdNavigationActivity extends AppCompatActivity {

    /**
     * Key of the AdPageActivity that finished last, taken by the next navigation activity to resume.
     */
    static String returnedPageKey;

    /**
     * navigationPageKey() when this activity was last paused.
     */
    String leftPageKey;

    public String navigationPageKey() {
        return null;
    }

    public void onAdPageReturned(String from, String to) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        String to = returnedPageKey;
        String from = leftPageKey;
        returnedPageKey = null;
        leftPageKey = null;
        if (to != null && from != null) {
            onAdPageReturned(from, to);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        leftPageKey = navigationPageKey();
    }
}
