/*
 * Drives the Bluetooth side of the bridge and BluetoothPrinter against Robolectric's adapter and
 * device shadows, covering permissions, enabling, discovery, the bonded printer list, connecting,
 * printing and the printer test. Answers come back as JSON from the bridge or as scripts that the
 * activity evaluates, read with awaitJs and arg. Every shadow device shares one socket, so closing
 * it or resetting the shadows between steps decides whether a printer looks online and whether a
 * connect succeeds.
 */
package doys.aupsmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Base64;
import java.util.Set;
import java.util.UUID;

public class BluetoothTest extends AppTest
{
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	@Test
	public void permissionIsCheckedAndRequested() throws Exception
	{
		start();
		// No permission is granted at start, so the check is false; the request only asks the
		// system and still answers ok.
		assertFalse(new JSONObject(android.checkBluetoothPermission()).getBoolean("hasBluetoothPermission"));
		assertEquals("{\"ok\":true}", android.requestBluetoothPermission());
		assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.BLUETOOTH_CONNECT));
		grantBluetooth();
		assertTrue(new JSONObject(android.checkBluetoothPermission()).getBoolean("hasBluetoothPermission"));
	}
	
	@Test
	public void openAsksSystemToEnableBluetooth()
	{
		start();
		assertEquals("{\"ok\":true}", android.openBluetooth("{\"open\":true}"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
	
	@Test
	public void scanTellsPageOfEachPrinterFound() throws Exception
	{
		start();
		// The checks run in this order: without permission ok is false, with Bluetooth off the
		// answer flags bluetoothDisabled, and only then does discovery start.
		assertFalse(new JSONObject(android.scanBluePrinter("{\"start\":true}")).getBoolean("ok"));
		grantBluetooth();
		shadowOf(adapter).setEnabled(false);
		assertTrue(new JSONObject(android.scanBluePrinter("{\"start\":true}")).getBoolean("bluetoothDisabled"));
		
		shadowOf(adapter).setEnabled(true);
		assertEquals("{\"ok\":true}", android.scanBluePrinter("{\"start\":true}"));
		assertTrue(adapter.isDiscovering());
		
		// A classic device with a class that the printer test rejects sends nothing to the page,
		// so js() stays null.
		found(device("11:22:33:44:55:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0404));
		assertNull(js());
		found(printer("11:22:33:44:55:02"));
		// The found printer reaches the page as JSON with its address and name, decoded here with
		// arg.
		JSONObject info = new JSONObject(arg(awaitJs("shellM.onBluePrinterFound(")));
		assertEquals("11:22:33:44:55:02", info.getString("address"));
		assertEquals("Printer 11:22:33:44:55:02", info.getString("name"));
		
		android.scanBluePrinter("{\"start\":false}");
		assertFalse(adapter.isDiscovering());
	}
	
	private void found(BluetoothDevice device)
	{
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
	
	@Test
	public void pairedPrinterListKeepsClassicPrintersAndOnlineOnes() throws Exception
	{
		start();
		String onlineOnly = "{\"onlineOnly\":true}";
		// Permission and enabled checks answer with a message instead of a list, and an argument
		// that isn't JSON gives ok false.
		assertTrue(android.getBluetoothPrinterList(onlineOnly).contains("尚未获得蓝牙权限"));
		grantBluetooth();
		shadowOf(adapter).setEnabled(false);
		assertTrue(android.getBluetoothPrinterList(onlineOnly).contains("蓝牙未开启"));
		assertFalse(new JSONObject(android.getBluetoothPrinterList("onlineOnly")).getBoolean("ok"));
		
		bondTwoPrintersAndOneOther();
		// Only the two classic printers are listed and the LE device is dropped; the probe of the
		// still-open shared socket marks the first as online.
		JSONArray list = new JSONObject(android.getBluetoothPrinterList("{\"onlineOnly\":false}")).getJSONArray("listPrinter");
		assertEquals(2, list.length());
		assertTrue(list.getJSONObject(0).getBoolean("isOnline"));
		assertTrue(list.getJSONObject(1).getString("name").startsWith("Printer 11:22:33:44:55:0"));
		
		// With the shared socket closed every probe fails, so the online-only list is empty while
		// the full list keeps both printers.
		socket().close();
		assertEquals(0, new JSONObject(android.getBluetoothPrinterList(onlineOnly)).getJSONArray("listPrinter").length());
		assertEquals(2, new JSONObject(android.getBluetoothPrinterList("{\"onlineOnly\":false}")).getJSONArray("listPrinter").length());
	}
	
	@Test
	@Config(shadows = ShadowDeviceWithOwnSocket.class)
	public void onlinePrintersAreListed() throws Exception
	{
		start();
		grantBluetooth();
		bondTwoPrintersAndOneOther();
		// Each probe gets a new socket here, so both printers pass the online filter, unlike with
		// the shared socket above.
		assertEquals(2, new JSONObject(android.getBluetoothPrinterList("{\"onlineOnly\":true}")).getJSONArray("listPrinter").length());
	}
	
	/**
	 * A socket for each connection, as a real device gives, where Robolectric shares one.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowDeviceWithOwnSocket extends ShadowBluetoothDevice
	{
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
		{
			return Shadow.newInstanceOf(BluetoothSocket.class);
		}
	}
	
	private void bondTwoPrintersAndOneOther()
	{
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Set.of(printer("11:22:33:44:55:03"), printer("11:22:33:44:55:04"),
			device("11:22:33:44:55:05", "BLE Printer", BluetoothDevice.DEVICE_TYPE_LE, 0x0600)));
	}
	
	@Test
	public void connectTellsPageAndFailureGoesToToastOrDialog() throws Exception
	{
		start();
		grantBluetooth();
		// A successful connect reports the address to the page and leaves the shared socket
		// connected.
		android.connectBluePrinter("{\"address\":\"11:22:33:44:55:06\"}");
		assertEquals("11:22:33:44:55:06", new JSONObject(arg(awaitJs("shellM.onBluePrinterConnected("))).getString("address"));
		assertTrue(socket().isConnected());
		android.disconnectBluePrinter();
		// The disconnect lands later, so this waits up to about 5 seconds for the socket to close.
		for (int i = 0; i < 100 && socket().isConnected(); i++)
		{
			Thread.sleep(50);
		}
		assertFalse(socket().isConnected());
		
		// With the shadows reset and the socket closed, connects to 07 fail; silent sends the
		// message to vant.$toast, and without it the message goes to shellM.dialog.
		ShadowBluetoothDevice.reset();
		socket().close();
		android.connectBluePrinter("{\"address\":\"11:22:33:44:55:07\",\"silent\":true}");
		assertEquals("蓝牙打印机 (11:22:33:44:55:07) 连接失败", arg(awaitJs("vant.$toast(")));
		android.connectBluePrinter("{\"address\":\"11:22:33:44:55:07\"}");
		assertEquals("蓝牙打印机 (11:22:33:44:55:07) 连接失败", arg(awaitJs("shellM.dialog(")));
	}
	
	@Test
	public void printWritesDecodedBytesAndFailureGoesToDialog() throws Exception
	{
		start();
		grantBluetooth();
		// The command is sent as Base64 text, and the write lands later, so the loop waits up to
		// about 5 seconds for bytes in the sink.
		android.print("11:22:33:44:55:08", Base64.getEncoder().encodeToString("SIZE 40 mm\r\nPRINT 1\r\n".getBytes()));
		for (int i = 0; i < 100 && shadowOf(socket()).getOutputStreamSink().available() == 0; i++)
		{
			Thread.sleep(50);
		}
		assertEquals("SIZE 40 mm\r\nPRINT 1\r\n", printed());
		
		// Text that isn't valid Base64 makes print show a dialog that starts with the failure
		// prefix.
		android.print("11:22:33:44:55:08", "不是base64");
		assertTrue(arg(awaitJs("shellM.dialog(")).startsWith("打印失败："));
	}
	
	@Test
	public void printerIsKnownByClassThenTypeThenName()
	{
		// Class decides first, then type, then name. Classes 0x0680 and 0x0640 pass on LE and
		// unknown types, the same LE device fails with true and passes with false, a dual device
		// passes by its name, and the classic Scanner and the unnamed classic device fail.
		assertTrue(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:01", null, BluetoothDevice.DEVICE_TYPE_LE, 0x0680), true));
		assertTrue(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:02", "Label", BluetoothDevice.DEVICE_TYPE_UNKNOWN, 0x0640), true));
		assertFalse(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:03", "MyPrinter-01", BluetoothDevice.DEVICE_TYPE_LE, 0x0600), true));
		assertTrue(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:04", "MyPrinter-01", BluetoothDevice.DEVICE_TYPE_LE, 0x0600), false));
		assertTrue(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:05", "标签打印机", BluetoothDevice.DEVICE_TYPE_DUAL, 0x0200), true));
		assertFalse(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:06", "Scanner", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0600), true));
		assertFalse(BluetoothPrinter.isBluePrinter(device("A0:00:00:00:00:07", null, BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0200), true));
	}
	
	@Test
	public void liveLinkIsReusedAndRebuiltAfterFailedProbe() throws Exception
	{
		// BluetoothPrinter is driven without an activity; a first TSPL connect sends CLS, and a
		// second one on the live link sends only a single NUL byte.
		grantBluetooth();
		BluetoothPrinter.connect("11:22:33:44:55:09", "TSPL");
		assertEquals("CLS\r\n", printed());
		BluetoothPrinter.connect("11:22:33:44:55:09", "TSPL");
		assertEquals("\0", printed());
		
		// A closed sink makes that one-byte write fail, so the link is rebuilt and CLS goes out
		// again.
		shadowOf(socket()).getOutputStreamSink().close();
		ShadowBluetoothDevice.reset();
		BluetoothPrinter.connect("11:22:33:44:55:09", "TSPL");
		assertEquals("CLS\r\n", printed());
		
		BluetoothPrinter.close();
		ShadowBluetoothDevice.reset();
		// A connect without the language argument writes nothing.
		BluetoothPrinter.connect("11:22:33:44:55:09");
		assertEquals("", printed());
	}
}
