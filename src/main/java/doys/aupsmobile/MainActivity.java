/*
 * Hosts the web app in a full-screen WebView and connects native features to it. These are a
 * JavaScript bridge object named "Android", page callbacks driven by clipboard text, barcode
 * broadcasts and incoming intents, and Bluetooth permission and WeChat API setup, each chosen by
 * flags in Config and Const. onCreate builds everything and publishes the activity through the
 * static inst only at the end. onResume and onPause register and unregister the scan receiver and
 * switch the scanner output mode through UtilActivity. The page-finished flag holds back the
 * delayed clipboard check until the page can take its callback.
 */
package doys.aupsmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Assigned only as the last step of onCreate, so code that runs during setup still sees
	 * whatever value it held before.
	 */
	public static MainActivity inst;
	
	private boolean isScanReceiverRegistered = false;
	private static final int REQUEST_LOCATION_PERMISSION = 1;
	
	private UtilActivity utilA;
	private WebView wv;
	private WebAppInterface appInterface;
	private ScanReceiver scanReceiver;
	private IWXAPI api;
	/**
	 * Set by the first onPageFinished only; later page loads leave it true and do not repeat the
	 * clipboard check from there.
	 */
	private boolean PAGE_FINISHED;
	
	/**
	 * Declared as a field initializer because result launchers have to be registered before the
	 * activity starts; the callback only logs whether the user turned Bluetooth on.
	 */
	public ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),	
		result ->
		{
			if (result.getResultCode() == Activity.RESULT_OK)
			{
				Log.d(Config.APP_NAME, "用户已开启蓝牙");
			}
			else
			{
				Log.d(Config.APP_NAME, "用户拒绝开启蓝牙");
			}
		}
	);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_main);
		
		SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeRefresh);
		// With edge-to-edge drawing enabled, padding the container by the system bar insets keeps
		// the page out from under the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(swipeContainer, (v, insets) ->
		{
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			return insets;
		});
		
		// Asks the page to refresh itself and stops the spinner once the script returns, whatever
		// it returned.
		swipeContainer.setOnRefreshListener(() ->
			wv.evaluateJavascript("onShellRefresh()", (value) -> swipeContainer.setRefreshing(false))
		);
		
		swipeContainer.setEnabled(false);
		
		Const.initConst();
		// Passing the application context keeps the UtilActivity singleton from holding on to this
		// activity.
		utilA = UtilActivity.create(getApplicationContext());
		initWebView(Config.getURL());
		
		if (!Config.isMLabel() && !Const.isWuhanxinxin())
		{
			initBluetooth();
		}
		
		// The receiver exists only in PDA environments, and onResume registers it only under the
		// same condition.
		if (Const.isPdaEnv())
		{
			scanReceiver = new ScanReceiver();
		}
		
		if (Config.isMLabel())
		{
			api = WXAPIFactory.createWXAPI(this, Config.WX_WEB_APP_ID, true);
			api.registerApp(Config.WX_WEB_APP_ID);
		}

		inst = this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Registration needs a known scan action. The later setScanOutputMode call passes
		// SCAN_OUTPUT_MODE, which starts at -1 and is ignored, so the mode changes here only after
		// a mode was stored with remember set to true.
		if (Const.isPdaEnv() && UtilString.notEmpty(Const.SCAN_ACTION))
		{
			IntentFilter filter = new IntentFilter(Const.SCAN_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
			isScanReceiverRegistered = true;
			Log.d(Config.APP_NAME, "BroadcastReceiver registered.");
			
			utilA.setScanOutputMode(utilA.SCAN_OUTPUT_MODE, false);
		}
		
		// Until the first page load finishes the page cannot take the clipboard callback, so the
		// first check waits for onPageFinished.
		if (PAGE_FINISHED)
		{
			checkClipBoard();
		}
	}
	
	@Override
	protected void onPause()
	{
		// Restores the output mode read when UtilActivity was built; on devices other than the two
		// handled scanners that value is -1 and nothing is switched.
		utilA.setScanOutputMode(utilA.SCAN_OUTPUT_MODE_RESTORE, false);
		if (Const.isPdaEnv() && isScanReceiverRegistered)
		{
			unregisterReceiver(scanReceiver);
			Log.d(Config.APP_NAME, "BroadcastReceiver unregistered");
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the bridge object, clears the UtilActivity singleton so the next create builds
		// a new one, and calls BluetoothPrinter.close before the base class tears down.
		appInterface.destroy();
		UtilActivity.destroy();
		BluetoothPrinter.close();
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final String url)
	{
		wv = findViewById(R.id.webView1);
		// Clearing the cache, disk files included, makes each launch fetch the page again.
		wv.clearCache(true);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (!PAGE_FINISHED)
				{
					PAGE_FINISHED = true;
					checkClipBoard();
				}
				super.onPageFinished(view, url);
			}
		});
		wv.setWebChromeClient(new WebChromeClient());
		appInterface = new WebAppInterface(this);
		wv.addJavascriptInterface(appInterface, "Android");
		// Remote inspection of the page is enabled only in debuggable builds.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAllowUniversalAccessFromFileURLs(false);
		ws.setAllowFileAccessFromFileURLs(false);
		ws.setDomStorageEnabled(true);
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		wv.loadUrl(url);
		
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				// The typeof guard makes the script yield false when the page has no onShellBack.
				// Only a result of true, compared trimmed and ignoring case, counts as handled;
				// anything else reloads the start URL, so this callback never closes the activity.
				wv.evaluateJavascript("typeof top.onShellBack === 'function' ? top.onShellBack() : false", (value) ->
				{
					if (UtilString.equals(value, Boolean.TRUE.toString()))
					{
						return;
					}
					wv.loadUrl(url);
				});
			}
		});
	}
	
	/**
	 * 安卓主动调用JavaScript函数，同时传入数据
	 */
	public void invokeJS(String functionName, String data)
	{
		//Uri.encode不编码单引号，需另行转义，避免破坏JS字符串
		String enc = Uri.encode(data).replace("'", "%27");
		// Posting to the UI thread lets callers on any thread use this method, because the WebView
		// must be driven from its own thread. With function f and data it's, the script run is
		// f(decodeURIComponent('it%27s')), and the page receives it's unchanged.
		runOnUiThread(() ->
		{
			String js = functionName + "(decodeURIComponent('" + enc + "'))";
			wv.evaluateJavascript(js, null);
		});
	}
	
	public void invokeJS(String functionName, HashMap<String, Object> data)
	{
		// The map is serialised with org.json, so the JS function receives JSON text as its string
		// argument.
		invokeJS(functionName, new JSONObject(data).toString());
	}
	
	/**
	 * 初始化并检查蓝牙权限
	 */
	private void initBluetooth()
	{
		if (utilA.hasBluetoothPermission())
		{
			Toast.makeText(this, "已有蓝牙权限(定位权限)", Toast.LENGTH_SHORT).show();
		}
		else
		{
			utilA.requestBluetoothPermission(this);
		}
	}
	
	public IWXAPI getWechatApi()
	{
		return api;
	}
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);
		setIntent(newIntent);
		
		// Missing extras read as -1 for the error code and null for the code, and only a non-blank
		// code triggers the login callback.
		int errorCode = newIntent.getIntExtra("errorCode", -1);
		String code = newIntent.getStringExtra("wechatCode");
		if (UtilString.notEmpty(code))
		{
			String str;
			try
			{
				JSONObject obj = new JSONObject();
				obj.put("provider", "wechat");
				obj.put("errCode", errorCode);
				obj.put("code", code);
				// The JSON object is inserted as a literal, so the page callback receives an
				// object, not a string.
				str = String.format("javascript:window.oauthLoginCallback(%s)", obj);
			}
			catch (Exception ex)
			{
				str = String.format("javascript:window.androidMessage('%s', '%s')", ex.getMessage(), "error");
			}
			wv.evaluateJavascript(str, null);
		}
		
		if (newIntent.hasExtra("wxPayResult"))
		{
			int payResult = newIntent.getIntExtra("wxPayResult", -1);
			// A result of -2 reports cancellation to the page; every other value reports that
			// payment was launched.
			invokeJS(payResult == -2 ? "shellM.onThirdPartyPaymentCancelled" : "shellM.onThirdPartyPaymentLaunched", "");
		}
	}
	
	private void checkClipBoard()
	{
		// No clipboard read happens until privacy consent is recorded in
		// Config.FLAG_AGREED_PRIVACY.
		if (!Config.FLAG_AGREED_PRIVACY)
		{
			Log.d(Config.APP_NAME, "用户尚未同意隐私协议，不能读取剪贴板。");
			return;
		}
		
		// The read runs 750 ms later on the main thread, and only the first clip item's text is
		// examined.
		new Handler(Looper.getMainLooper()).postDelayed(() ->
		{
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm == null)
			{
				return;
			}
			
			ClipData cd = cm.getPrimaryClip();
			if (cd == null || cd.getItemCount() == 0)
			{
				return;
			}
			
			CharSequence cs = cd.getItemAt(0).getText();
			if (TextUtils.isEmpty(cs))
			{
				return;
			}
			
			String content = cs.toString();
			// Only MLabel builds act, and only on text that carries one of the two marker
			// substrings.
			if (Config.isMLabel() && (content.contains("码尚云") || content.contains("MASO")))
			{
				String targetCode = getValidClipContent_MLabel(content);
				if (UtilString.notEmpty(targetCode))
				{
					HashMap<String, Object> params = new HashMap<>();
					params.put("content", targetCode);
					// After the code reaches the page, the clipboard is overwritten with empty
					// text so the next resume does not deliver the same code again.
					invokeJS("shellM.clipboard", params);
					
					//清空剪贴板
					cm.setPrimaryClip(ClipData.newPlainText("", ""));
				}
			}
		}, 750);
	}
	
	private String getValidClipContent_MLabel(String content)
	{
		if (content.contains("码尚云") || content.contains("MASO"))
		{
			//取两个#之间且含下划线的内容
			int idx1 = content.indexOf("#");
			if (idx1 >= 0)
			{
				// Searching from idx1 + 5 makes the enclosed code at least four characters long.
				// For ab#X_12#cd, idx1 is 2, the search from 7 finds # at 7, and X_12 is returned
				// because it contains an underscore; a # closer than that is skipped.
				int idx2 = content.indexOf("#", idx1 + 5);
				if (idx2 > idx1)
				{
					String targetCode = content.substring(idx1 + 1, idx2);
					if (targetCode.contains("_"))
					{
						return targetCode;
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Being static, it holds no reference to an activity. It reaches the WebView by casting the
	 * context it receives, which assumes it was registered from MainActivity.
	 */
	private static class ScanReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (UtilString.isEmpty(Const.SCAN_ACTION))
				{
					Log.e(Config.APP_NAME, "未知的设备型号，暂不监听扫码事件");
					return;
				}
				
				// Broadcasts with any other action are ignored.
				if (Const.SCAN_ACTION.equals(intent.getAction()))
				{
					String barcode = intent.getStringExtra(Const.SCAN_EXTRA);
					if (UtilString.isEmpty(barcode))
					{
						Toast.makeText(context, "条码内容为空。", Toast.LENGTH_SHORT).show();
						return;
					}
					
					UtilAudio.beepScan();
					UtilActivity.vibrate(100);
					
					// Characters outside printable ASCII are stripped and the rest is quoted as a
					// JS string, so AB\r\n12 is passed as "AB12".
					String param = JSONObject.quote(barcode.replaceAll("[^\\x20-\\x7E]", ""));
					((MainActivity) context).wv.evaluateJavascript("javascript:androidCallJS(" + param + ")", (value) ->
					{
						// A null or "null" result means the page has no androidCallJS or it
						// returned nothing, and the user is told so.
						if (value == null || value.equals("null"))
						{
							Toast.makeText(context, "Web主页面缺少函数或函数没有返回值：androidCallJS（barcode）", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			catch (Exception ex)
			{
				Log.e(Config.APP_NAME, "Error receiving scan data: " + ex.getMessage());
			}
		}
	}
}
