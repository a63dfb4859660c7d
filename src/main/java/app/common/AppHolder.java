package app.common;

import android.app.Application;

/**
 * The running Application, set by CameraApplication.onCreate.
 */
public final class AppHolder {
    public static volatile Application application;
}
