// Stand-in for the GDT SDK's express ad size (ADSize: width, height; -1 full width, -2 auto).
package com.qq.e.ads.nativ;

public class ADSize {
    public final int width;
    public final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
