// Stand-in for a Sigmob SDK internal native ad loader (obfuscated y_2) and its b(...) call,
// reached only from a merged lambda kind the app never builds.
package com.sigmob.sdk.nativead;

import java.util.List;

public class y_2 {
    public static void b(y_2 loader, List ads, int token, String payload) {
    }
}
