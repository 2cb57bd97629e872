/*
 * Hosts a throwaway WebView that loads a payment page with a Referer header and hands any WeChat
 * or Alipay app link it navigates to off to the system as a view intent. The activity then
 * finishes, and the result is reported back to the page in MainActivity through invokeJS.
 */
package doys.aupsmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class H5PayActivity extends Activity {
    /**
     * 外接支付app：加载支付页面，拦截第三方支付链接并拉起对应app
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            WebView webView = new WebView(this);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            setContentView(webView);
            String html="<h3 style='text-align:center;margin-top:40%;color:#666;'>" +
                    "正在转接第三方支付..." +
                    "</h3>";
            // A placeholder message is shown until the payment page replaces it.
            webView.loadDataWithBaseURL(null, html,"text/html", "UTF-8",null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Only these scheme prefixes are intercepted; returning true stops the WebView
                    // from loading them, while every other URL returns false and loads normally in
                    // the WebView.
                    if (url.startsWith("weixin://wap/pay?")||url.startsWith("alipay://")
                            ||url.startsWith("alipays://") || url.startsWith("alipayxs://")) {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            // Success here only means an app accepted the intent, not that the
                            // payment completed.
                            MainActivity.inst.invokeJS("shellM.onThirdPartyPaymentLaunched", "");
                        }catch (Exception ex){
                            MainActivity.inst.invokeJS("shellM.dialog",
                                    "第三方支付调用失败："+ex.getMessage());
                        }finally {
                            //拦截到知名第三方支付类型了,结束本Activity
                            finish();
                        }
                        return true;
                    }
                    return false;
                }
            });

            String urlPay = getIntent().getStringExtra("urlPay");
            String domain = getIntent().getStringExtra("domain");
            Map<String, String> extraHeaders = new HashMap<>();
            // The domain extra is sent as Referer, so the payment page sees the request as coming
            // from that domain.
            extraHeaders.put("Referer", domain);
            webView.loadUrl(urlPay, extraHeaders);
        } catch (Exception ex) {
            Log.d(Config.APP_NAME, Objects.requireNonNull(ex.getMessage()));
        }
    }
}
