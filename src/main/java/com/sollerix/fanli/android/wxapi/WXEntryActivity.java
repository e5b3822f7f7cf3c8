/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent both pass the incoming intent to the
 * SDK, which calls back onReq or onResp on this activity. An auth response whose transaction
 * contains a pipe is turned into an intent for the screen named after the first pipe, carrying the
 * outcome and the auth code. Every callback path ends in finish(), so the activity never stays on
 * screen.
 */
package com.sollerix.fanli.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat SDK callback entry. An auth response is handed to the activity named in its transaction
 * ("login|activity.LoginActivity", "bind|..."), which reads it in onNewIntent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onNewIntent reuses this instance, so it depends on onCreate having run first for the
        // same activity.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a reused activity would keep returning the first delivery from
        // getIntent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.transaction != null
                && resp.transaction.contains("|")) {
            // Everything after the first pipe is the target, so "login|activity.LoginActivity"
            // yields "activity.LoginActivity" and the full class name
            // "com.sollerix.fanli.android.activity.LoginActivity".
            String target = resp.transaction.substring(resp.transaction.indexOf('|') + 1);
            Intent intent = new Intent();
            intent.setClassName(this, "com.sollerix.fanli.android." + target);
            intent.putExtra("isFromWx", true);
            // succ is true only for ERR_OK, but code is sent in every case, so a receiver has to
            // check succ before trusting code.
            intent.putExtra("succ", resp.errCode == BaseResp.ErrCode.ERR_OK);
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
            // With CLEAR_TOP and SINGLE_TOP, an instance of the target already on the stack is
            // brought to the top and gets this intent in onNewIntent instead of a second copy
            // being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
