// Stand-in for Tencent XG push (not on Maven Central): the outcome of a registration.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private final String mToken;

    public XGPushRegisterResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
