/*
 * Base for the app's Robolectric tests, playing the page's part against MainActivity. resetStatics
 * runs before each test, and start() then builds the activity and takes its WebView and the object
 * bound as "Android". Bridge calls act for the page. js() and awaitJs read what the activity
 * evaluated, and arg() recovers the text passed through invokeJS. The Bluetooth helpers build
 * shadow devices, and printed() reads the one socket that Robolectric shares among them.
 */
package doys.aupsmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.baidu.mobstat.StatService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Starts the app as Robolectric's host does and plays the page's side: the bridge "Android" and
 * what the WebView evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected Application app;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected WebView webView;
	protected WebAppInterface android;
	
	/**
	 * Static fields outlive a test, so the flavour goes back to MLabel, consent and the statistics
	 * flag are cleared, and the static teardowns of UtilActivity and BluetoothPrinter run before
	 * each test.
	 */
	@Before
	public void resetStatics()
	{
		app = RuntimeEnvironment.getApplication();
		Config.APP_NAME = "MLabel";
		Config.FLAG_AGREED_PRIVACY = false;
		StatService.started = false;
		UtilActivity.destroy();
		BluetoothPrinter.close();
	}
	
	protected void start()
	{
		// setup() takes the activity through create, start and resume before it is read.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		android = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
	}
	
	protected String js()
	{
		// Queued main-looper tasks run first, so scripts posted from other threads count; the
		// result is null while nothing has been evaluated.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}
	
	/**
	 * Waits until work done off the main thread calls the page's function.
	 */
	protected String awaitJs(String function) throws InterruptedException
	{
		// Up to 100 polls 50 ms apart, about 5 seconds. Only the last evaluated script is
		// compared, by prefix, so a call that a later one overwrote is not seen.
		for (int i = 0; i < 100; i++)
		{
			String js = js();
			if (js != null && js.startsWith(function))
			{
				return js;
			}
			Thread.sleep(50);
		}
		fail(function + " was not called; last: " + js());
		return null;
	}
	
	/**
	 * The text that invokeJS handed to the page's function.
	 */
	protected static String arg(String js)
	{
		// 20 is the length of decodeURIComponent(' so begin lands on the encoded text, which ends
		// at the last ') of the script; shellM.f(decodeURIComponent('a%20b')) yields "a b".
		int begin = js.indexOf("decodeURIComponent('") + 20;
		return Uri.decode(js.substring(begin, js.lastIndexOf("')")));
	}
	
	protected void grantBluetooth()
	{
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	protected static BluetoothDevice device(String address, String name, int type, int deviceClass)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		// The class int is written into a Parcel and read back by BluetoothClass.CREATOR, which
		// needs the data position rewound to 0 first.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(deviceClass);
		parcel.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		return device;
	}
	
	protected static BluetoothDevice printer(String address)
	{
		return device(address, "Printer " + address, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothClass.Device.Major.IMAGING);
	}
	
	/**
	 * The one socket that Robolectric hands every device.
	 */
	protected static BluetoothSocket socket() throws Exception
	{
		// Any address works because every device returns the same socket, so the random UUID has
		// no effect.
		return printer("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
	}
	
	/**
	 * What has reached the printer since the last call, once the writers have finished.
	 */
	protected static String printed() throws Exception
	{
		// Each live LabelPrintService thread is joined for up to 5 seconds, so its writes land
		// before the sink is read.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof LabelPrintService)
			{
				thread.join(5000);
			}
		}
		PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
		// Reads only the bytes buffered now and consumes them, so the next call returns only newer
		// output.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
