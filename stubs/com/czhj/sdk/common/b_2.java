// Stand-in for the Sigmob common library's merged lambda Runnable (com.czhj.sdk.common, obfuscated
// b_2), built with its kind; the app builds only kind 2, the action that does nothing (an action
// sheet's "cancel").
package com.czhj.sdk.common;

public final class b_2 implements Runnable {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
