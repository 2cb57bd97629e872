/*
 * Runs the app as the PDA flavour on a chosen Build.MODEL and checks the scanner: the local start
 * page and Bluetooth request, what a scan broadcast does, and how the scan output mode is applied
 * per model and undone on pause. startPda sets both values before start(), and scan() hands the
 * broadcast straight to the receiver that the activity registered.
 */
package doys.aupsmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.device.ScanManager;
import android.media.AudioTrack;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PdaTest extends AppTest
{
	private void startPda(String model)
	{
		// Both are set before start() so the activity is created under this flavour and model.
		Config.APP_NAME = "PDA";
		ShadowBuild.setModel(model);
		start();
	}
	
	@Test
	public void pdaStartsOnLocalPageAndAsksForBluetooth()
	{
		startPda("DT40");
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_asset/index.html?rnd="));
		assertNull(activity.getWechatApi());
		assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
	
	/**
	 * The speaker takes the beep's samples, which Robolectric's AudioTrack leaves unwritten.
	 */
	@Implements(AudioTrack.class)
	public static class ShadowSpeaker extends ShadowAudioTrack
	{
		@Implementation
		protected int native_write_short(short[] audioData, int offset, int size, int format, boolean isBlocking)
		{
			return size;
		}
	}
	
	@Test
	@org.robolectric.annotation.Config(shadows = ShadowSpeaker.class)
	public void scanBeepsVibratesAndCallsPage()
	{
		startPda("DT40");
		scan("6901234567892\n");
		// A scan reaches the page as androidCallJS with the trailing newline removed, and the
		// device vibrates for 100 ms.
		assertEquals("javascript:androidCallJS(\"6901234567892\")", js());
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		
		// An empty barcode shows a toast instead of calling the page.
		scan("");
		assertEquals("条码内容为空。", ShadowToast.getTextOfLatestToast());
	}
	
	/**
	 * The scanner's broadcast, handed as the system does to the receiver that MainActivity registered,
	 * with the activity as its context.
	 */
	private void scan(String barcode)
	{
		Intent intent = new Intent(Const.SCAN_ACTION).putExtra(Const.SCAN_EXTRA, barcode);
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
		// Exactly one receiver is asserted, so no registration, or a second one, fails here.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(activity, intent);
	}
	
	@Test
	public void dt40OutputModeIsRestoredOnPauseAndReappliedOnResume()
	{
		// A new ScanManager reads the current mode. The factory value plus one is applied, dropped
		// on pause and applied again on resume, and a request without mode answers ok false.
		int factory = new ScanManager().getOutputMode();
		startPda("DT40");
		assertEquals("{\"ok\":true}", android.setScanOutputMode("{\"mode\":" + (factory + 1) + "}"));
		assertEquals(factory + 1, new ScanManager().getOutputMode());
		controller.pause();
		assertEquals(factory, new ScanManager().getOutputMode());
		controller.resume();
		assertEquals(factory + 1, new ScanManager().getOutputMode());
		assertTrue(android.setScanOutputMode("{}").contains("\"ok\":false"));
	}
	
	@Test
	public void t1OutputModeGoesByBroadcast()
	{
		startPda("T1");
		android.setScanOutputMode("{\"mode\":1}");
		controller.pause();
		controller.resume();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// On a T1 the mode goes out as BARCODEOUTPUT broadcasts: 1 when set, 4 on pause, and 1
		// again on resume.
		int[] modes = sent.stream().filter(i -> "android.intent.action.BARCODEOUTPUT".equals(i.getAction()))
			.mapToInt(i -> i.getIntExtra("android.intent.action.BARCODEOUTPUT", -1)).toArray();
		assertArrayEquals(new int[]{1, 4, 1}, modes);
	}
}
