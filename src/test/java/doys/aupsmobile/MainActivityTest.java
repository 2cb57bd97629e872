/*
 * Covers MainActivity and the bridge apart from printing and payment: the start page and debug
 * switch, privacy consent and statistics, swipe refresh, the back key, device and app facts, the
 * upgrade link, the clipboard, share codes from the clipboard, quoting in invokeJS, and the start
 * URL of each flavour. Most tests call start() and then act as the page through bridge calls or by
 * answering evaluate callbacks.
 */
package doys.aupsmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.mobstat.StatService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Executors;

public class MainActivityTest extends AppTest
{
	@Test
	@org.robolectric.annotation.Config(shadows = ShadowDebugSwitch.class)
	public void startLoadsLoginPageWithBridgeAndWechat()
	{
		start();
		System.out.println("MainActivity started, webView1 loaded " + shadowOf(webView).getLastLoadedUrl() + ", bridge Android: " + android);
		assertTrue(shadowOf(webView).getLastLoadedUrl().matches("https://cloud\\.labelapp\\.example/land/project/cloud/mobile/login/login\\.html\\?rnd=\\d+"));
		assertNotNull(android);
		assertTrue(activity.findViewById(R.id.swipeRefresh) instanceof SwipeRefreshLayout);
		assertNotNull(activity.getWechatApi());
		assertFalse(StatService.started);
		// The app isn't debuggable at first, so start() switches WebView debugging off; after
		// FLAG_DEBUGGABLE is set, a second start switches it on.
		assertEquals(false, ShadowDebugSwitch.enabled);
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start();
		assertEquals(true, ShadowDebugSwitch.enabled);
	}
	
	@Implements(WebView.class)
	public static class ShadowDebugSwitch extends ShadowWebView
	{
		/**
		 * Stays null until the static setter runs, and nothing here resets it.
		 */
		static Boolean enabled;
		
		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled)
		{
			ShadowDebugSwitch.enabled = enabled;
		}
	}
	
	@Test
	public void consentIsStoredAndStartsStatisticsFromNextStart()
	{
		start();
		android.afterLogin();
		assertTrue(app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("agreed_privacy", false));
		
		Config.FLAG_AGREED_PRIVACY = false;
		// Running the Application's onCreate again reads the stored consent and starts statistics,
		// as a later launch would.
		app.onCreate();
		assertTrue(Config.FLAG_AGREED_PRIVACY);
		assertTrue(StatService.started);
	}
	
	@Test
	public void refreshAsksPageAndStopsSpinnerWhenItAnswers() throws Exception
	{
		start();
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
		assertFalse(swipe.isEnabled());
		android.setSwipeRefreshEnabled(true);
		assertTrue(swipe.isEnabled());
		// Called from another thread, the change only takes effect once the main looper runs,
		// which js() does before the check.
		Executors.newSingleThreadExecutor().submit(() -> android.setSwipeRefreshEnabled(false)).get();
		js();
		assertFalse(swipe.isEnabled());
		
		swipe.setRefreshing(true);
		// The listener is a private field of SwipeRefreshLayout, so it is fetched by reflection to
		// trigger a refresh as a pull would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		assertEquals("onShellRefresh()", shadowOf(webView).getLastEvaluatedJavascript());
		// Any answer from onShellRefresh, here null, stops the spinner.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertFalse(swipe.isRefreshing());
	}
	
	@Test
	public void backKeepsPageOnlyWhenPageAnswersTrue()
	{
		start();
		String startUrl = shadowOf(webView).getLastLoadedUrl();
		webView.loadUrl("https://cloud.labelapp.example/land/other.html");
		
		// Back asks the page through top.onShellBack(); true keeps the current page, and false
		// loads the start URL again.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("top.onShellBack()"));
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertEquals("https://cloud.labelapp.example/land/other.html", shadowOf(webView).getLastLoadedUrl());
		
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertEquals(startUrl, shadowOf(webView).getLastLoadedUrl());
	}
	
	@Test
	public void deviceAndAppFacts() throws Exception
	{
		start();
		JSONObject device = new JSONObject(android.getDeviceInfo());
		assertEquals(Build.MODEL, device.getString("model"));
		assertEquals(Build.BRAND, device.getString("brand"));
		assertEquals("{\"ok\":true,\"apiLevel\":35}", android.getApiLevel());
		assertEquals("1.0", new JSONObject(android.getAppVersion()).getString("appVersion"));
	}
	
	@Test
	public void upgradeOpensMarketPageOfTheApp()
	{
		start();
		android.appUpgrade();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.galbevik.masocloud", intent.getDataString());
	}
	
	@Test
	public void copyToClipboard()
	{
		start();
		android.copyToClipboard("ABC 码");
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC 码", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
	
	@Test
	public void shareCodeFromClipboardGoesToPageOnceAgreed() throws Exception
	{
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", "码尚云 分享 #MASO_8f3a# 打开"));
		start();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "x");
		// Without consent nothing is read from the clipboard, even after the page finishes and the
		// looper has run for a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull("not read without consent", shadowOf(webView).getLastEvaluatedJavascript());
		
		android.afterLogin();
		// After consent, a pause and resume make the activity read the clipboard; the code between
		// the # marks goes to shellM.clipboard and the clipboard is emptied.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		assertTrue(js.startsWith("shellM.clipboard("));
		assertEquals("MASO_8f3a", new JSONObject(arg(js)).getString("content"));
		assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
		
		// A code without the underscore is not taken, so no new script runs and the clipboard is
		// left as it was.
		cm.setPrimaryClip(ClipData.newPlainText("", "码尚云 分享 #MASO8f3a# 打开"));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
		assertEquals("码尚云 分享 #MASO8f3a# 打开", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
	
	@Test
	public void invokeJsKeepsQuotesAndChineseIntact()
	{
		start();
		// Quotes, a quoted Chinese word and a percent sign must arrive unchanged. Only the two
		// quotes of decodeURIComponent('...') may be apostrophes, so the input's apostrophe must
		// be encoded.
		activity.invokeJS("shellM.dialog", "it's \"打印\" 100%");
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		assertEquals(2, js.chars().filter(c -> c == '\'').count());
		assertEquals("it's \"打印\" 100%", arg(js));
	}
	
	@Test
	public void startUrlOfEachFlavour()
	{
		// getURL picks by APP_NAME: MLabel, set in resetStatics, gives the cloud login page,
		// wuhanxinxin a bundled project page, and PDA the bundled index, each with rnd= appended.
		assertTrue(Config.getURL().startsWith("https://cloud.labelapp.example/land/project/cloud/mobile/login/login.html?rnd="));
		Config.APP_NAME = "wuhanxinxin";
		assertTrue(Config.getURL().startsWith("file:///android_asset/DoYsLocal/projects/wuhanxinxin/html/login.html?rnd="));
		Config.APP_NAME = "PDA";
		assertTrue(Config.getURL().startsWith("file:///android_asset/index.html?rnd="));
	}
}
