/*
 * Callback with three outcomes: completion, a string result, or cancellation.
 */
package com.dorrato.dgncamera.home;

public interface ActionCallback {
    void onDone();

    void onResult(String value);

    void onCancel();
}
