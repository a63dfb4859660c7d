// Stand-in for a Sigmob SDK internal video player (obfuscated j_2) and its l(...) call, reached
// only from a merged lambda kind the app never builds.
package com.sigmob.sdk.videoplayer;

public class j_2 {
    public static void l(j_2 player, float value) {
    }
}
