// Stand-in for the CSJ SDK's ad error (CSJAdError); the first commit also calls it errors.DigestUtil.
package com.byazt.va;

public final class v_2 {
    final int code;
    final String msg;

    public v_2(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
