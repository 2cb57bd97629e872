/*
 * Receives a WeChat payment result and passes its error code back to MainActivity. onCreate
 * creates the IWXAPI and lets handleIntent dispatch the launching intent to this handler.
 */
package com.galbevik.masocloud.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import doys.aupsmobile.Config;
import doys.aupsmobile.MainActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Config.WX_WEB_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Responses other than PayResp are not forwarded, but the activity still finishes.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        //处理微信支付回传结果
        if(baseResp instanceof PayResp){
            // Forwarded unchanged under "wxPayResult"; MainActivity.onNewIntent tells the page.
            int errorCode = baseResp.errCode;//错误码
            Intent intent = new Intent(this, MainActivity.class);
            // The flags bring an existing MainActivity to the top and close the activities above
            // it, so no duplicate copy is created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("wxPayResult", errorCode);
            startActivity(intent);
        }
        //关闭窗口
        finish();
    }
}
