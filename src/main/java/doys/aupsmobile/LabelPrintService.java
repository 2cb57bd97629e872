/*
 * Runs one label print job on its own thread. The constructor, on the caller's thread, opens or
 * reuses a Bluetooth RFCOMM connection and throws if the printer cannot be reached. run() then
 * asks a print server to render the label and writes the returned commands to that connection,
 * logging its own errors instead of throwing. Socket, stream and address are static and shared by
 * every job, separate from BluetoothPrinter's connection, so a job reuses the previous link when
 * the address matches.
 */
package doys.aupsmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LabelPrintService extends Thread {
    private Context mContext;
    private String mDoYsSV;
    private String mTenantId;
    private String mLabelCode;
    private Map<String, String> mVariables;
    private int mQty;
    private int mCopies;
    // The printer stream that this job's constructor opened or reused; run() writes to it.
    private OutputStream mOut;

    /**
     * Connection state is static and shared by every instance; the constructor opens it.
     */
    private static OutputStream mOutBlue;
    private static String mMacAddr;
    private static BluetoothSocket mSocket;

    public LabelPrintService(Context context, String macAddr, String doysSV, String tenantId,
                             String labelCode, Map<String, String> variables, int qty, int copies) throws Exception {
        mContext = context;
        mDoYsSV = doysSV;
        mTenantId = tenantId;
        mLabelCode = labelCode;
        mVariables = variables;
        mQty = qty;
        mCopies = copies;
        //打开蓝牙端口
        boolean cleared = false;
        // Reuse is tested by actually sending CLS: a write that succeeds shows the link still
        // works and also clears the printer's buffer.
        if (macAddr.equals(mMacAddr) && mSocket != null) {
            //打印机没有关闭,清空缓存
            try {
                mOutBlue.write("CLS\r\n".getBytes());
                cleared = true;
            } catch (Exception ex) {
                Log.d("LabelPrint", "send CLS command error,ignore," + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // On first use mMacAddr is null, so macAddr.equals returns false and this path always
        // runs.
        if (!cleared) {
            //打印机不一致或连接不可用,关闭当前连接
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (Exception ex) {
                Log.d("LabelPrint", "close socket error,ignore," + ex.getMessage());
            }
            //建立新的连接
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(macAddr);
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 固定的UUID
                BluetoothSocket socketBlue = remoteDevice.createRfcommSocketToServiceRecord(uuid);
                // mSocket is assigned before connect(), so a later job can still close this socket
                // even when connecting threw.
                mSocket = socketBlue;
                socketBlue.connect();
                mOutBlue = socketBlue.getOutputStream();
                mOutBlue.write("CLS\r\n".getBytes());
            } catch (Exception ex) {
                Log.e("LabelPrint", "打开Socket失败,message=" + ex.getMessage());
                throw ex;
            }
        }
        // The address is recorded only after the connection is confirmed, since a throw above
        // skips these lines.
        mMacAddr = macAddr;
        // Copying the stream into the instance means run() writes where this job connected, even
        // if a later job's constructor replaces the static stream first.
        mOut = mOutBlue;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            Date dt1 = new Date();
            Log.d("LabelPrint", "连接标签打印服务器");
            URL url = new URL(mDoYsSV + "/aups/api/print/pdf/bluetooth");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            // The body is assembled by hand, with strings passed through JSONObject.quote and the
            // map through new JSONObject. For example, tenantId "t1", labelCode "A01", qty 2 and
            // copies 1 give
            // {"tenantId":"t1","labelCode":"A01","qty":2,"copies":1,"variables":{...},"set":"tspl"}.
            // A null tenantId or labelCode is sent as the string "null" because of String.valueOf.
            String json = "{" +
                    "\"tenantId\":" + JSONObject.quote(String.valueOf(mTenantId)) + "," +
                    "\"labelCode\":" + JSONObject.quote(String.valueOf(mLabelCode)) + "," +
                    "\"qty\":" + mQty + "," +
                    "\"copies\":" + mCopies + "," +
                    "\"variables\":" + new JSONObject(mVariables) + "," +
                    "\"set\":\"tspl\"}";
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes());
            out.flush();
            out.close();
            // getResponseCode blocks until the server answers, so dt1 to dt2 measures that round
            // trip in milliseconds.
            int code = conn.getResponseCode();
            Log.d("LabelPrint", "从标签打印服务器获取结果指令");
            Date dt2 = new Date();
            Log.d("LabelPrint", "receive data from lms server ms:" + (dt2.getTime() - dt1.getTime()));
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder response = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    response.append(line);
                }
                responseStream.close();
                //结束流数据
                String readData = response.toString();
                JSONObject result = new JSONObject(readData);
                Log.d("LabelPrint", "读取到指令");
                boolean ok = result.getBoolean("ok");
                String printStatus = result.getString("printStatus");
                // Printing requires both ok true and printStatus exactly "0"; getBoolean and
                // getString throw if either key is missing, and the outer catch logs it.
                if (ok && printStatus.equals("0")) {
                    //从服务器获取打印机命令成功,命令为Base64
                    if (result.has("command")) {
                        String commandBase64 = result.getString("command");
                        // Invalid Base64 throws here, outside the inner try, so it is only logged
                        // and the user sees no dialog.
                        byte[] commandBytes = Base64.getDecoder().decode(commandBase64);
                        try {
                            Log.d("LabelPrint", "开始向蓝牙接口写指令数据");
                            Date dt3 = new Date();
                            Log.d("LabelPrint", "send data to printer start ms:" + (dt3.getTime() - dt1.getTime()));
                            mOut.write(commandBytes);
                            mOut.flush();
                            Log.d("LabelPrint", "打印完成");
                            Date dt4 = new Date();
                            Log.d("LabelPrint", "send data to printer final ms:" + (dt4.getTime() - dt1.getTime()));
                        } catch (Exception ex) {
                            Log.e("LabelPrint", "蓝牙打印失败,message=" + ex.getMessage());
                            ex.printStackTrace();
                            // Only a failed Bluetooth write is shown to the user; every other
                            // failure in run() is only logged.
                            MainActivity.inst.invokeJS("shellM.dialog", "打印失败：" + ex.getMessage());
                        }
                    } else {
                        Log.e("LabelPrint", "服务器未返回打印机命令");
                    }
                } else {
                    Log.e("LabelPrint", "从服务器获取打印数据失败");
                    Log.e("LabelPrint", result.getString("printStatusMessage"));
                }
            } else {
                Log.e("LabelPrint", "HTTP服务器返回代码" + code);
            }
        } catch (Exception ex) {
            Log.e("LabelPrint", "未知错误,message=" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            //关闭连接
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
