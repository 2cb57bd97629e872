/*
 * Bridges a web page to native Android features through @JavascriptInterface methods: device and
 * app details, Bluetooth printer discovery, connection and printing, WeChat login and sharing,
 * WeChat and Alipay payment, and the clipboard. Most methods that return strings parse a JSON
 * options argument and wrap their result or error with UtilReturn. Blocking work runs on new
 * threads and reports back to the page through activityMain.invokeJS callbacks such as
 * shellM.onBluePrinterConnected. The constructor registers a receiver, so results of a discovery
 * started by scanBluePrinter flow to onBluetoothDeviceFound and then to the page; destroy must be
 * called to unregister it.
 */
package doys.aupsmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class WebAppInterface {
  /**
   * The default adapter can be null on hardware without Bluetooth; only getBluetoothPrinterList
   * checks for that.
   */
  BluetoothAdapter bluetoothAdapter;
  MainActivity activityMain;
  /**
   * Singleton helper used for the Bluetooth permission check and request.
   */
  UtilActivity utilA;
  /**
   * Registered in the constructor and released by destroy, which also sets it to null.
   */
  BroadcastReceiver receiver;

  WebAppInterface(MainActivity activityMain) {
    this.activityMain = activityMain;
    this.utilA = UtilActivity.getInstance();
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // Only ACTION_FOUND broadcasts are acted on, matching the filter registered below; intents
    // without an action are ignored.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
          if (action.equals(BluetoothDevice.ACTION_FOUND)) {
            onBluetoothDeviceFound(intent);
          }
        }
      }
    };
    IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // Registering here ties the receiver's lifetime to this object, so every instance needs a
    // matching destroy call.
    activityMain.registerReceiver(receiver, filterFound);
  }

  public void destroy() {
    // Any exception from unregistering, such as from a second destroy call, is swallowed so
    // teardown never fails.
    try {
      activityMain.unregisterReceiver(receiver);
    } catch (Exception ex) {
    }
    receiver = null;
  }

  @JavascriptInterface
  public String getDeviceInfo() {
    // The result is plain JSON, not wrapped by UtilReturn, e.g.
    // {"manufacturer":"...","brand":"...","model":"..."}.
    HashMap map = new HashMap();
    map.put("manufacturer", Build.MANUFACTURER);
    map.put("brand", Build.BRAND);
    map.put("model", Build.MODEL);
    return new JSONObject(map).toString();
  }

  @JavascriptInterface
  public String getApiLevel() {
    return UtilReturn.getOk("apiLevel", Build.VERSION.SDK_INT);
  }

  @JavascriptInterface
  public void setSwipeRefreshEnabled(boolean enable) {
    // JavaScript interface calls do not arrive on the UI thread, so the view change is posted to
    // it.
    activityMain.runOnUiThread(() -> {
      SwipeRefreshLayout swipeRefresh = activityMain.findViewById(R.id.swipeRefresh);
      swipeRefresh.setEnabled(enable);
    });
  }

  @JavascriptInterface
  public void afterLogin() {
    // Only the first call writes the flag; commit writes synchronously, so the agreement is on
    // disk before the method returns.
    if (Config.FLAG_AGREED_PRIVACY == false) {
      Config.FLAG_AGREED_PRIVACY = true;
      activityMain.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        .edit()
          .putBoolean("agreed_privacy", true)
          .commit();
    }
  }

  @JavascriptInterface
  public void exitApp() {
    // Ends the whole process at once, so destroy and the activity's lifecycle callbacks do not
    // run.
    System.exit(0);
  }

  @JavascriptInterface
  public String getAppVersion() {
    try {
      String packageName = activityMain.getPackageName();
      PackageInfo packageInfo = activityMain.getPackageManager().getPackageInfo(packageName, 0);
      String appVersion = packageInfo.versionName;
      return UtilReturn.getOk("appVersion", appVersion);
    }
    catch (Exception ex) {
      // Failure yields an empty string rather than a UtilReturn error, so the page has to treat ""
      // as no version.
      return "";
    }
  }

  @JavascriptInterface
  public void appUpgrade() {
    String pkg = activityMain.getPackageName();
    // The market scheme asks an installed app store to show this package's own listing.
    Uri uri = Uri.parse("market://details?id=" + pkg);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    activityMain.startActivity(intent);
  }

  @JavascriptInterface
  public String checkBluetoothPermission() {
    try {
      return UtilReturn.getOk("hasBluetoothPermission", utilA.hasBluetoothPermission());
    }
    catch (Exception e) {
      return UtilReturn.getError(e.getMessage());
    }
  }

  @JavascriptInterface
  public String requestBluetoothPermission() {
    try {
      // The permission request is asynchronous; ok means only that the prompt was issued, not that
      // it was granted.
      utilA.requestBluetoothPermission(activityMain);
      return UtilReturn.getOk();
    }
    catch (Exception e) {
      return UtilReturn.getError(e.getMessage());
    }
  }

  @JavascriptInterface
  public String setScanOutputMode(String jsonOptions) {
    try {
      JSONObject options = new JSONObject(jsonOptions);
      int mode = options.getInt("mode");
      UtilActivity.getInstance().setScanOutputMode(mode, true);
      return UtilReturn.getOk();
    }
    catch (Exception e) {
      return UtilReturn.getError(e.getMessage());
    }
  }

  @JavascriptInterface
  public String openBluetooth(String jsonOptions) {
    try {
      JSONObject options = new JSONObject(jsonOptions);
      boolean boolEnable = options.optBoolean("open", false);
      if (boolEnable) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system enable dialog goes through the activity's launcher, and getOk is returned
        // right away, before the user answers.
        activityMain.enableBluetoothLauncher.launch(enableBtIntent);
        Log.d(Config.APP_NAME, "打开蓝牙");
      }
      else {
        Log.d(Config.APP_NAME, "关闭蓝牙");
      }
    }
    catch (Exception e) {
      return UtilReturn.getError(e.getMessage());
    }
    return UtilReturn.getOk();
  }

  @JavascriptInterface
  public String scanBluePrinter(String jsonOptions) {
    try {
      JSONObject options = new JSONObject(jsonOptions);
      boolean boolStart = options.optBoolean("start", false);
      if (boolStart) {
        // Without permission the request is raised and an error is returned, so the page must call
        // again once it is granted.
        if (!utilA.hasBluetoothPermission()) {
          utilA.requestBluetoothPermission(activityMain);
          return UtilReturn.getError("未获得蓝牙权限，请授权后再试。");
        }

        if (bluetoothAdapter.isEnabled() == false) {
          // A disabled adapter is reported as ok with bluetoothDisabled true rather than as an
          // error, leaving the page free to call openBluetooth.
          return UtilReturn.getOk("bluetoothDisabled", true);
        }

        boolean r = bluetoothAdapter.startDiscovery(); // 进行扫描，不保证一定成功
        if (r) {
          Log.d(Config.APP_NAME, "开始搜索蓝牙设备");
        }
        else {
          return UtilReturn.getError("启动蓝牙搜索失败。");
        }
      }
      else {
        // start false stops any running discovery; this path needs no permission check.
        bluetoothAdapter.cancelDiscovery();
        Log.d(Config.APP_NAME, "停止搜索蓝牙设备");
      }
    }
    catch (Exception e) {
      return UtilReturn.getError(e.getMessage());
    }
    return UtilReturn.getOk();
  }

  /**
   * Runs once for each ACTION_FOUND broadcast; only devices that isBluePrinter accepts reach the
   * page, as JSON like {"name":"...","address":"..."}.
   */
  private void onBluetoothDeviceFound(Intent intent) {
    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    if (device != null && BluetoothPrinter.isBluePrinter(device, true)) {
      String address = device.getAddress();
      String name = device.getName();
  
      HashMap info = new HashMap();
      info.put("name", name);
      info.put("address", address);
  
      String infoItem = new JSONObject(info).toString();
      Log.d(Config.APP_NAME, "通知UI发现经典蓝牙打印机设备：" + name + ", " + address);
      activityMain.invokeJS("shellM.onBluePrinterFound", infoItem);
    }
    else {
      Log.d(Config.APP_NAME, "发现非经典蓝牙打印机设备：" + device.getAddress() + "，name = " + device.getName());
    }
  }

  /**
   * 连接蓝牙打印机
   * 
   * @param jsonOptions 选项：silent 指示是否是静默调用（不用UI提示）；address 蓝牙设备地址。
   */
  @JavascriptInterface
  public void connectBluePrinter(String jsonOptions) {
    try {
      Log.d(Config.APP_NAME, "收到蓝牙打印机连接请求");
      JSONObject options = new JSONObject(jsonOptions);
      // Missing keys fall back to false and an empty string, so no address gives a connect attempt
      // with "".
      boolean silent = options.optBoolean("silent");
      String address = options.optString("address");
  
      // Connecting blocks, so it runs on a new thread; the outcome reaches the page only through
      // the callbacks below.
      new Thread(() -> {
        try {
          Log.d(Config.APP_NAME, "执行蓝牙打印机 " + address + " 连接");
          BluetoothPrinter.connect(address);
          Log.d(Config.APP_NAME, "蓝牙打印机 " + address + " 连接成功");
  
          HashMap map = new HashMap();
          map.put("address", address);
          String jsonParam = new JSONObject(map).toString();
  
          Log.d(Config.APP_NAME, "准备通知UI，蓝牙打印机 " + address + " 连接成功");
          activityMain.invokeJS("shellM.onBluePrinterConnected", jsonParam);
          Log.d(Config.APP_NAME, "已通知UI，蓝牙打印机 " + address + " 连接成功");
        }
        catch (Exception ex) {
          // silent selects a short toast; otherwise a dialog is shown, and either way the page
          // receives no connected callback.
          if (silent) {
            activityMain.invokeJS("vant.$toast", "蓝牙打印机 (" + address + ") 连接失败");
          }
          else {
            activityMain.invokeJS("shellM.dialog", "蓝牙打印机 (" + address + ") 连接失败");
          }
        }
      }).start();
    }
    catch (Exception ex) {
      // Only errors before the thread starts, such as malformed JSON, land here; they are logged
      // and the page is not told.
      Log.d(Config.APP_NAME, "蓝牙打印机连接失败，异常：" + ex.getMessage());
    }
  }

  @JavascriptInterface
  public void disconnectBluePrinter() {
    // Closing runs off the calling thread, and the page is given no callback when it finishes.
    new Thread(() -> {
      BluetoothPrinter.close();
      Log.d(Config.APP_NAME, "断开蓝牙打印机连接");
    }).start();
  }

  @JavascriptInterface
  public String getBluetoothPrinterList(String jsonOptions) {
    try {
      JSONObject options = UtilJson.fromJson(jsonOptions, JSONObject.class);
      boolean onlineOnly = options.optBoolean("onlineOnly", false);

      if (!utilA.hasBluetoothPermission()) {
        utilA.requestBluetoothPermission(activityMain);
        return UtilReturn.getError("尚未获得蓝牙权限，请同意后再试。");
      }

      // The adapter null check comes before isEnabled so devices without Bluetooth give an error
      // instead of a crash.
      if (bluetoothAdapter == null || bluetoothAdapter.isEnabled() == false) {
        return UtilReturn.getError("蓝牙未开启");
      }

      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      List listItem = new ArrayList();
      // Only bonded devices that are classic or dual-mode and recognised as printers are listed.
      // With onlineOnly each is tried by a connection and only those that answer are listed;
      // without it no connection is attempted and isOnline is reported as true.
      for (BluetoothDevice device : pairedDevices) {
        if (!isClassic(device)) {
          continue;
        }

        boolean isPrinter = BluetoothPrinter.isBluePrinter(device, true);
        // Short-circuiting means isOnline, which opens a real connection, runs only with
        // onlineOnly and only for printers; each attempt blocks this call until connect succeeds
        // or fails.
        if (!isPrinter || (onlineOnly && !isOnline(device))) {
          continue;
        }

        HashMap info = new HashMap();
        info.put("name", device.getName());
        info.put("address", device.getAddress());
        info.put("isOnline", true);
        listItem.add(info);
      }
      // The list holds maps like {"name":"...","address":"...","isOnline":true}; no matching
      // device gives an empty list, not an error.
      return UtilReturn.getOk("listPrinter", listItem);
    }
    catch (Exception ex) {
      return UtilReturn.getError(ex.getMessage());
    }
  }

  /**
   * Accepts classic and dual-mode devices; LE-only and unknown types are dropped.
   */
  private boolean isClassic(BluetoothDevice device) {
    int type = device.getType();
    return (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL);
  }

  /**
   * A device counts as online only if an RFCOMM connection to it succeeds; the socket is closed in
   * every case, so the probe leaves no connection open.
   */
  private boolean isOnline(BluetoothDevice device) {
    BluetoothSocket socket = null;
    try {
      // The Serial Port Profile UUID, the service record the probe connects to.
      UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
      socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
      socket.connect();
      return true;
    }
    catch (IOException e) {
      return false;
    }
    finally {
      if (null != socket) {
        try {
          socket.close();
        }
        catch (IOException ex1) {
        }
      }
    }
  }

  @JavascriptInterface
  public void print(String address, String text) {
    // Printing runs on a new thread; success sends nothing to the page, while failure shows a
    // dialog with the exception message.
    new Thread(() -> {
      try {
        BluetoothPrinter.print(address, text);
      }
      catch (Exception ex) {
        MainActivity.inst.invokeJS("shellM.dialog", "打印失败：" + ex.getMessage());
      }
    }).start();
  }

  @JavascriptInterface
  public String print1(String doysSV, String address, String labelCode, String tenantId, String extInfo, String totalCopies) {
    try {
      // A non-numeric totalCopies throws here, and the catch returns ex.toString(), e.g.
      // java.lang.NumberFormatException: For input string: "abc".
      int quantity = Integer.parseInt(totalCopies);
      HashMap map = UtilJson.fromJson(extInfo, HashMap.class);
      LabelPrintService printService = new LabelPrintService(
        null,
        address,
        doysSV,
        tenantId,
        labelCode,
        map,
        1,
        quantity);
      printService.start();
      // An empty string means start returned without error; any failure text comes back instead.
      return "";
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return ex.toString();
    }
  }

  @JavascriptInterface
  public String oauthLogin(String jsonOptions) {
    try {
      JSONObject options = new JSONObject(jsonOptions);
      String provider = options.getString("provider");
      // The match ignores case, so "WeChat" and "wechat" both work; any other provider is
      // rejected.
      if (provider.equalsIgnoreCase("wechat")) {
        IWXAPI api = activityMain.getWechatApi();
        boolean isInstalled = api.isWXAppInstalled();
        if (isInstalled) {
          SendAuth.Req req = new SendAuth.Req();
          req.scope = "snsapi_userinfo";
          req.state = "aups_mobile_login_state";
          // ok means only that the request was handed to WeChat; the authorization result does not
          // come back through this method.
          boolean ok = api.sendReq(req);
          if (!ok) {
            return UtilReturn.getError("发送登录请求失败：" + provider);
          }
        }
        else {
          return UtilReturn.getError("未安装微信客户端：" + provider);
        }
      }
      else {
        return UtilReturn.getError("不支持的授权登录方：" + provider);
      }
      return UtilReturn.getOk();
    }
    catch (Exception ex) {
      return UtilReturn.getError(ex.getMessage());
    }
  }

  /**
   * 唤起第三方支付（微信、支付宝）。
   * 
   * @param params 支付参数：payChannel 支付渠道；payScene 支付场景（app: 应用内支付，h5: H5 支付）；payString 支付字符串；domain 域名。
   */
  @JavascriptInterface
  public String wakeupPay(String params) {
    try {
      JSONObject payParams = new JSONObject(params);
      String payChannel = payParams.optString("payChannel"); // 支付渠道：支付宝: alipay、微信: wxpay
      String payScene = payParams.optString("payScene"); // 支付场景：app: 应用内支付、h5: H5 支付
      String payString = payParams.optString("payString"); // 微信: 支付字符串（一种 JSONObject 对象格式）、支付宝: 支付字符串（原样唤起参数字符串，无须修改）
      String domain = payParams.optString("domain");
      if (UtilString.equals(payScene, "app")) {
        if (UtilString.equals(payChannel, "wxpay")) { // 微信应用内支付
          JSONObject wechatPayInfo = new JSONObject(payString);
          // A fresh API object with the web app id is created and registered here, unlike
          // oauthLogin and shareToWechat, which use the activity's.
          IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.inst, Config.WX_WEB_APP_ID, true);
          boolean isInstalled = api.isWXAppInstalled();
          if (!isInstalled) {
            return UtilReturn.getError("您的手机中没有安装微信，无法完成支付。请先安装微信，或改用支付宝支付。");
          }
          api.registerApp(Config.WX_WEB_APP_ID);
          PayReq payReq = new PayReq();
          // payString must be a JSON object holding all seven lowercase keys; a missing one throws
          // JSONException, which becomes an error result.
          payReq.appId = wechatPayInfo.getString("appid");
          payReq.partnerId = wechatPayInfo.getString("partnerid");
          payReq.prepayId = wechatPayInfo.getString("prepayid");
          payReq.packageValue = wechatPayInfo.getString("package");
          payReq.nonceStr = wechatPayInfo.getString("noncestr");
          payReq.timeStamp = wechatPayInfo.getString("timestamp");
          payReq.sign = wechatPayInfo.getString("sign");
          api.sendReq(payReq);
          // The page is told payment was launched right after dispatch, not when the payment
          // finishes.
          MainActivity.inst.invokeJS("shellM.onThirdPartyPaymentLaunched", "");
        }
        else if (UtilString.equals(payChannel, "alipay")) { // 支付宝应用内支付
          // payV2 blocks until the user leaves the payment flow, so it runs on a worker thread
          // while wakeupPay returns ok at once.
          Runnable runnable = () -> {
            PayTask alipay = new PayTask(MainActivity.inst);
            Map result = alipay.payV2(payString, true);
            String resultStatus = (String) result.get("resultStatus");
            if (resultStatus.equals("6001")) { // 取消支付
              MainActivity.inst.invokeJS("shellM.onThirdPartyPaymentCancelled", "");
            }
            else {
              MainActivity.inst.invokeJS("shellM.onThirdPartyPaymentLaunched", "");
            }
          };
          Thread thread = new Thread(runnable);
          thread.start();
        }
        else {
          return UtilReturn.getError("暂不支持的支付通道：" + payChannel);
        }
      }
      else if (UtilString.equals(payScene, "h5")) {
        if (UtilString.equals(payChannel, "wxpay") || UtilString.equals(payChannel, "alipay")) {
          // For H5 either channel opens H5PayActivity, passing payString as the pay URL along with
          // domain.
          Intent intent = new Intent(MainActivity.inst, H5PayActivity.class);
          intent.putExtra("urlPay", payString);
          intent.putExtra("domain", domain);
          MainActivity.inst.startActivity(intent);
        }
        else {
          return UtilReturn.getError("暂不支持的支付通道：" + payChannel);
        }
      }
      else {
        return UtilReturn.getError("暂不支持的支付场景：" + payScene);
      }
      return UtilReturn.getOk();
    }
    catch (Exception ex) {
      return UtilReturn.getError(ex.getMessage());
    }
  }

  @JavascriptInterface
  public void shareToWechat(String jsonTemplate) {
    try {
      JSONObject model = new JSONObject(jsonTemplate);
      String type = model.getString("type"); // 支持：text（文本分享）、link（链接分享）
      IWXAPI api = activityMain.getWechatApi();
      boolean isInstalled = api.isWXAppInstalled();
      if (isInstalled) {
        WXMediaMessage msg = null;
        if (UtilString.equals(type, "text")) { // 文本分享
          // Text shares need content; link shares need url, title and desc, and a missing key
          // throws and is reported as a share failure.
          String text = model.getString("content");
          WXTextObject textObj = new WXTextObject(text);
          msg = new WXMediaMessage(textObj);
        }
        else if (UtilString.equals(type, "link")) { // 链接分享
          String url = model.getString("url");
          WXWebpageObject webPage = new WXWebpageObject(url);
          msg = new WXMediaMessage(webPage);
          msg.title = model.getString("title");
          msg.description = model.getString("desc");
          // Link shares always use the app logo as the thumbnail, whatever page is shared.
          Bitmap thumb = BitmapFactory.decodeResource(activityMain.getResources(), R.drawable.logo);
          msg.thumbData = bmpToByteArray(thumb);
        }
        else {
          MainActivity.inst.invokeJS("shellM.dialog", "不支持的类型：type = " + type);
          return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp keeps transaction ids distinct between requests sent in different
        // milliseconds.
        req.transaction = "T_" + System.currentTimeMillis();
        req.message = msg;
        // Shares go to a chat session, not to moments or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        boolean ok = api.sendReq(req);
        if (!ok) {
          MainActivity.inst.invokeJS("shellM.dialog", "分享失败，请重试。");
        }
      }
      else {
        MainActivity.inst.invokeJS("shellM.dialog", "请先安装微信，然后分享模板。");
      }
    }
    catch (Exception ex) {
      MainActivity.inst.invokeJS("shellM.dialog", "分享失败：" + ex.getMessage());
    }
  }

  /**
   * Encodes as JPEG and lowers quality by 10 until the result fits in 32768 bytes or quality
   * reaches 10; e.g. 50 KB at 100, 35 KB at 90 and 28 KB at 80 stops at 80. At most ten encodes
   * run, and data still too large at 10 is returned as is.
   */
  private byte[] bmpToByteArray(final Bitmap btmp) {
    if (btmp == null) {
      return null;
    }
    // quality tracks the level of the last encode.
    int quality = 100;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    btmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
    // 缩略图不超过 32KB，逐步降低质量压缩
    while (baos.toByteArray().length > 32768 && quality > 10) {
      // Without reset each new encode would be appended to the previous bytes and the size would
      // never shrink.
      baos.reset();
      quality -= 10;
      btmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
    }
    byte[] bytes = baos.toByteArray();
    try {
      baos.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return bytes;
  }

  @JavascriptInterface
  public void copyToClipboard(String text) {
    ClipboardManager clipboard = (ClipboardManager) activityMain.getSystemService(Context.CLIPBOARD_SERVICE);
    // The label is the clip's description; the copied content is text itself.
    ClipData clip = ClipData.newPlainText("复制内容", text);
    clipboard.setPrimaryClip(clip);
  }
}
