// Stand-in for a Sigmob SDK internal network/plugin loader (obfuscated e_2) with its two callback
// types, reached only from merged lambda kinds the app never builds.
package com.sigmob.sdk.base.network;

public class e_2 {
    public interface a_2 {
    }

    public interface b_2 {
    }

    public static void h(e_2 network, String pluginName, String configJson, a_2 callback) {
    }

    public static void e(e_2 network, String pluginName, String configJson, b_2 callback) {
    }
}
