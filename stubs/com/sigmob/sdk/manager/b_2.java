// Stand-in for a Sigmob SDK internal manager (obfuscated b_2) and its e(...) call, reached only
// from a merged lambda kind the app never builds.
package com.sigmob.sdk.manager;

public class b_2 {
    public static void e(b_2 manager, String key, int index, Object extra) {
    }
}
