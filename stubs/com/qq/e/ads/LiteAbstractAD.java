// Stand-in for the GDT SDK's base of full-screen ads (LiteAbstractAD: validity, extra info).
package com.qq.e.ads;

import java.util.Map;

public abstract class LiteAbstractAD {
    public boolean isValid() {
        return false;
    }

    public Map<String, Object> getExtraInfo() {
        return null;
    }
}
