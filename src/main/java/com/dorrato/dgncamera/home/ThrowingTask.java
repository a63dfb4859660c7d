/*
 * Task whose run may throw I/O, algorithm-lookup or JSON checked exceptions.
 */
package com.dorrato.dgncamera.home;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface ThrowingTask {
    void run() throws IOException, NoSuchAlgorithmException, JSONException;
}
