/*
 * Same-shaped contract: a no-argument step allowed to throw I/O or JSON errors.
 */
package com.dorrato.dgncamera.home;

import java.io.IOException;

import org.json.JSONException;

public interface JsonIoCallback {
    void run() throws IOException, JSONException;
}
