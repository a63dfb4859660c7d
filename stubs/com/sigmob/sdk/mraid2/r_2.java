// Stand-in for a Sigmob SDK internal MRAID callback (obfuscated r_2) and its a(...) call, reached
// only from a merged lambda kind the app never builds.
package com.sigmob.sdk.mraid2;

public class r_2 {
    public static void a(r_2 target, int first, int second) {
    }
}
