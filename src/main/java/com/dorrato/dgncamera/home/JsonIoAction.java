package com.dorrato.dgncamera.home;

import java.io.IOException;

import org.json.JSONException;

/**
 * Job body that may throw IOException or JSONException, leaving the caller to handle both.
 */
public interface JsonIoAction {
    void run() throws IOException, JSONException;
}
