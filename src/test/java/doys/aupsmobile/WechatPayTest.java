/*
 * Exercises WeChat login, WeChat and Alipay payment, H5 payment and WeChat sharing through the
 * bridge. installWechat registers a package that the WeChat SDK accepts, and what the app launches
 * is read from the started-activity queue. answer() feeds replies to the two entry activities,
 * which finish and bring MainActivity back with an intent delivered through controller.newIntent.
 * Results reach the page as evaluated scripts.
 */
package doys.aupsmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.galbevik.masocloud.wxapi.WXEntryActivity;
import com.galbevik.masocloud.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class WechatPayTest extends AppTest
{
	/**
	 * A full set of pay fields; one test renames prepayid to show that the bridge checks for it.
	 */
	private static final String PAY = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s1\"}";
	
	/**
	 * WeChat on the host: a com.tencent.mm package with the signature that the SDK checks.
	 */
	private void installWechat() throws Exception
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		// The signature string is read by reflection from the SDK's WXApiImplComm, so it always
		// equals the value the SDK compares against.
		info.signatures = new Signature[]{new Signature(ReflectionHelpers.<String>getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Integer.MAX_VALUE);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
		shadowOf(app.getPackageManager()).installPackage(info);
	}
	
	private Intent sentToWechat()
	{
		// Each call consumes the next started activity and checks that it targets the WeChat
		// package.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		return intent;
	}
	
	/**
	 * WeChat's answer reaches the entry activity, which brings MainActivity forward.
	 */
	private void answer(Class<? extends Activity> entry, BaseResp resp)
	{
		Activity activity = Robolectric.buildActivity(entry).setup().get();
		// onResp is looked up by its declared BaseResp parameter, so it is found even when resp is
		// a subclass.
		ReflectionHelpers.callInstanceMethod(activity, "onResp", ReflectionHelpers.ClassParameter.from(BaseResp.class, resp));
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Hands the intent to the running MainActivity as a new intent.
		controller.newIntent(intent);
	}
	
	@Test
	public void loginIsRefusedWithoutWechatOrForOtherProvider() throws Exception
	{
		start();
		// Without the package, login is refused; with it, providers other than WeChat are still
		// refused.
		assertTrue(android.oauthLogin("{\"provider\":\"wechat\"}").contains("未安装微信客户端"));
		installWechat();
		assertTrue(android.oauthLogin("{\"provider\":\"qq\"}").contains("不支持的授权登录方"));
	}
	
	@Test
	public void loginAsksWechatAndItsCodeReachesPage() throws Exception
	{
		installWechat();
		start();
		// The capitalised WeChat is accepted and later reported back as wechat.
		assertEquals("{\"ok\":true}", android.oauthLogin("{\"provider\":\"WeChat\"}"));
		sentToWechat();
		
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = 0;
		resp.code = "CODE1";
		answer(WXEntryActivity.class, resp);
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(js.startsWith("javascript:window.oauthLoginCallback("));
		// The result is the JSON between the first { and the last } of the callback script.
		JSONObject result = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
		assertEquals("wechat", result.getString("provider"));
		assertEquals(0, result.getInt("errCode"));
		assertEquals("CODE1", result.getString("code"));
	}
	
	@Test
	public void wechatPayIsSentAndItsAnswerReachesPage() throws Exception
	{
		start();
		String pay = "{\"payScene\":\"app\",\"payChannel\":\"wxpay\",\"payString\":" + JSONObject.quote(PAY) + "}";
		// The checks run in this order: a missing WeChat package first, then a missing prepayid
		// field; a launched payment calls onThirdPartyPaymentLaunched with an empty argument.
		assertTrue(android.wakeupPay(pay).contains("没有安装微信"));
		installWechat();
		assertTrue(android.wakeupPay(pay.replace("prepayid", "prepay")).contains("prepayid"));
		
		assertEquals("{\"ok\":true}", android.wakeupPay(pay));
		assertEquals("shellM.onThirdPartyPaymentLaunched(decodeURIComponent(''))", js());
		sentToWechat();
		
		PayResp resp = new PayResp();
		// errCode -2 reaches the page as a cancellation, and 0 as a launch.
		resp.errCode = -2;
		answer(WXPayEntryActivity.class, resp);
		assertTrue(js().startsWith("shellM.onThirdPartyPaymentCancelled("));
		resp.errCode = 0;
		answer(WXPayEntryActivity.class, resp);
		assertTrue(js().startsWith("shellM.onThirdPartyPaymentLaunched("));
	}
	
	@Test
	public void alipayLeftUnpaidIsCancelledAndOtherChoicesAreRefused() throws Exception
	{
		start();
		// With the unshadowed PayTask, the result is reported as a cancellation. An unknown
		// channel in the app or h5 scene, or an unknown scene, is refused with a message.
		assertEquals("{\"ok\":true}", android.wakeupPay("{\"payScene\":\"app\",\"payChannel\":\"alipay\",\"payString\":\"x\"}"));
		awaitJs("shellM.onThirdPartyPaymentCancelled(");
		assertTrue(android.wakeupPay("{\"payScene\":\"app\",\"payChannel\":\"unionpay\"}").contains("暂不支持的支付通道"));
		assertTrue(android.wakeupPay("{\"payScene\":\"h5\",\"payChannel\":\"unionpay\"}").contains("暂不支持的支付通道"));
		assertTrue(android.wakeupPay("{\"payScene\":\"mini\",\"payChannel\":\"alipay\"}").contains("暂不支持的支付场景"));
	}
	
	/**
	 * instrumentedPackages lets Robolectric instrument com.alipay.sdk, so the shadow of PayTask
	 * can take effect.
	 */
	@Test
	@Config(shadows = ShadowPaidTask.class, instrumentedPackages = "com.alipay.sdk")
	public void alipayPaidIsLaunched() throws Exception
	{
		start();
		android.wakeupPay("{\"payScene\":\"app\",\"payChannel\":\"alipay\",\"payString\":\"x\"}");
		awaitJs("shellM.onThirdPartyPaymentLaunched(");
	}
	
	/**
	 * A paid Alipay answer, set by the tests alone.
	 */
	@Implements(PayTask.class)
	public static class ShadowPaidTask
	{
		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean showLoading)
		{
			// resultStatus 9000 is reported to the page as a launched payment.
			return Map.of("resultStatus", "9000");
		}
	}
	
	@Test
	public void h5PayHandsPayLinksToSystemAndLoadsOthers() throws Exception
	{
		start();
		// H5 pay starts an intent for H5PayActivity, which loads payString with domain as the
		// Referer header.
		assertEquals("{\"ok\":true}", android.wakeupPay("{\"payScene\":\"h5\",\"payChannel\":\"wxpay\",\"payString\":\"https://pay.example/h5?id=1\",\"domain\":\"https://cloud.labelapp.example\"}"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		H5PayActivity pay = Robolectric.buildActivity(H5PayActivity.class, intent).setup().get();
		WebView payView = (WebView) ((ViewGroup) pay.findViewById(Window.ID_ANDROID_CONTENT)).getChildAt(0);
		assertEquals("https://pay.example/h5?id=1", shadowOf(payView).getLastLoadedUrl());
		assertEquals("https://cloud.labelapp.example", shadowOf(payView).getLastAdditionalHttpHeaders().get("Referer"));
		
		// Ordinary https links stay in the pay WebView; a weixin: link goes to the system, is
		// reported as launched and finishes the activity.
		assertFalse(shadowOf(payView).getWebViewClient().shouldOverrideUrlLoading(payView, request("https://pay.example/next")));
		assertFalse(pay.isFinishing());
		assertTrue(shadowOf(payView).getWebViewClient().shouldOverrideUrlLoading(payView, request("weixin://wap/pay?prepayid=1")));
		assertEquals("weixin://wap/pay?prepayid=1", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(js().startsWith("shellM.onThirdPartyPaymentLaunched("));
		assertTrue(pay.isFinishing());
	}
	
	private static WebResourceRequest request(String url)
	{
		// Only the URL varies; the other fields are fixed values of a main-frame GET.
		return new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}
	
	@Test
	public void shareSendsTextAndLinkWithSmallJpegThumb() throws Exception
	{
		start();
		android.shareToWechat("{\"type\":\"text\",\"content\":\"hi\"}");
		// Without WeChat the page gets a message through invokeJS instead of a share.
		assertTrue(arg(js()).startsWith("请先安装微信"));
		installWechat();
		
		android.shareToWechat("{\"type\":\"text\",\"content\":\"hi\"}");
		sentToWechat();
		android.shareToWechat("{\"type\":\"link\",\"url\":\"https://cloud.labelapp.example/t/1\",\"title\":\"模板\",\"desc\":\"d\"}");
		Intent intent = sentToWechat();
		assertEquals("模板", intent.getStringExtra("_wxobject_title"));
		byte[] thumb = intent.getByteArrayExtra("_wxobject_thumbdata");
		// The link thumbnail must be a JPEG, starting with FF D8, of at most 32768 bytes.
		assertTrue(thumb.length > 0 && thumb.length <= 32768);
		assertEquals((byte) 0xFF, thumb[0]);
		assertEquals((byte) 0xD8, thumb[1]);
		
		// An unknown type, and a link without a url, fail with messages to the page.
		android.shareToWechat("{\"type\":\"video\"}");
		assertTrue(arg(js()).startsWith("不支持的类型"));
		android.shareToWechat("{\"type\":\"link\"}");
		assertTrue(arg(js()).startsWith("分享失败"));
	}
}
