/*
 * Keeps one shared Bluetooth RFCOMM printer connection in static fields and writes raw print data
 * to it, with every public operation synchronized on the class. print goes through connect, which
 * reuses the open socket only when the address matches and a one-byte probe write succeeds, and
 * otherwise closes and reconnects. isBluePrinter is a separate filter that judges from a device's
 * class, type and name whether it looks like a printer.
 */
package doys.aupsmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.OutputStream;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙打印机
 *
 */
public class BluetoothPrinter {
  private static OutputStream mStream;
  private static BluetoothSocket mSocket;
  private static String mAddress = "";
  private static String mPdl = "";

  public synchronized static void connect(String deviceAddress) throws Exception {
    connect(deviceAddress, "");
  }

  public synchronized static void connect(String deviceAddress, String pdl) throws Exception {
    if (deviceAddress.equals(mAddress) && (mSocket != null && mSocket.isConnected())) {
      // 如果要连接的地址和当前连接的地址一致，且当前连接也没有断开，尝试发送一次数据，检测是否真的有效
      try {
        mStream.write(0);
        mStream.flush();
        return;
      } catch (Exception e) {
        // 出现异常，有可能是蓝牙打印机已经关机，尝试重连
        Log.d(Config.APP_NAME, "蓝牙打印机心跳测试失败，准备断开重连");
      }
    }

    // Closing first means neither a failed probe nor a different address can leave the old stream
    // in place.
    close();
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
      bluetoothAdapter.cancelDiscovery(); // 正在搜索时取消搜索。
    }
    try {
      BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress); // 蓝牙设备mac地址
      BluetoothSocket socket = device
          .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")); // 固定的UUID

      // mSocket is stored before connect() so that the catch block's close() also releases a
      // socket whose connect failed.
      mSocket = socket;
      socket.connect();
      mStream = socket.getOutputStream();
      mAddress = deviceAddress;
      mPdl = pdl;
      clear();
    } catch (Exception e) {
      close();
      throw e;
    }
  }

  private static synchronized void clear() throws Exception {
    if (mPdl.equalsIgnoreCase("TSPL")) {
      mStream.write("CLS\r\n".getBytes());
    }
  }

  public synchronized static void close() {
    try {
      if (mStream != null)
        mStream.close();
      if (mSocket != null)
        mSocket.close();
    } catch (Exception e) {
      // 关闭失败时忽略
    } finally {
      mStream = null;
      mSocket = null;
      mAddress = "";
    }
  }

  public synchronized static void print(String deviceAddress, String base64) throws Exception {
    // This overload passes "" as the printer language, so if print has to reconnect, mPdl becomes
    // "" and clear() sends no CLS.
    connect(deviceAddress);
    byte[] buffer = Base64.getDecoder().decode(base64);
    mStream.write(buffer);
    mStream.flush();
  }

  public static boolean isBluePrinter(BluetoothDevice device, boolean classicOnly) {
    // 1664=0x0680 Printer
    // 1600 = 0x640 Printer:Rendering
    int major = device.getBluetoothClass().getMajorDeviceClass();
    int deviceClass = device.getBluetoothClass().getDeviceClass();
    if (major == BluetoothClass.Device.Major.IMAGING && (deviceClass == 1664 || deviceClass == 1600)) {
      return true;
    }
    // With classicOnly, a device that failed the class test must also be classic or dual mode
    // before its name is checked; devices that passed the class test ignore this flag.
    if (classicOnly) {
      int type = device.getType();
      if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
        return false;
      }
    }
    String name = device.getName();
    if (null != name) {
      // Name fallback is a case-insensitive substring search, so for example "Label PRINTER 01"
      // matches through "print".
      Pattern pattern = Pattern.compile("print|打印", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(name);
      if (matcher.find()) {
        return true;
      }
    }
    return false;
  }
}
