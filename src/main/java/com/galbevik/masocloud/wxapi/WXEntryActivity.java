/*
 * Receives the result of a WeChat login authorization and passes it back to MainActivity. onCreate
 * builds an IWXAPI from Config's app id, and handleIntent dispatches the launching intent to onReq
 * or onResp here. onResp then finishes this activity whatever the response type.
 */
package com.galbevik.masocloud.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import doys.aupsmobile.Config;
import doys.aupsmobile.MainActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Config.WX_WEB_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {

    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp baseResp) {
        if(baseResp instanceof SendAuth.Resp){
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            int errorCode = resp.errCode;
            String wechatCode = "";
            // On a non-zero error code, wechatCode stays empty, so MainActivity gets an empty code
            // together with the failure code.
            if(errorCode==0){
                wechatCode = resp.code;//授权临时票据 code
            }
            // 回到主页面
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes activities above
            // it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("wechatCode", wechatCode);
            intent.putExtra("errorCode", errorCode);
            startActivity(intent);
        }
        //关闭窗口
        finish();
    }
}
