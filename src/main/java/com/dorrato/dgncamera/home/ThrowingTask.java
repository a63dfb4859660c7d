package com.dorrato.dgncamera.home;

import java.io.IOException;

import org.json.JSONException;

/**
 * A task whose run may throw IOException or JSONException, unlike Runnable.
 */
public interface ThrowingTask {
    void run() throws IOException, JSONException;
}
