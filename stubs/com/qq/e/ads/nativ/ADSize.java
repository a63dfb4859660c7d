// Stand-in for the GDT SDK's express ad size (ADSize: width, height; -1 full width, -2 auto).
package com.qq.e.ads.nativ;

public class ADSize {
    public ADSize(int width, int height) {
    }
}
