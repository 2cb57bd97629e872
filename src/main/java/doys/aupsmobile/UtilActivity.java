/*
 * Keeps one shared helper, bound to the application context, for permission checks, vibration and
 * the hardware scanner's output mode. create builds it once, getInstance hands it out and destroy
 * clears it, so the static vibrate works only between create and destroy. The two mode fields
 * carry state across calls: the restore value is read from the scanner at construction, and the
 * working value changes only when setScanOutputMode is told to remember it.
 */
package doys.aupsmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class UtilActivity
{
	private static UtilActivity inst = null;
	private final Context ctxApplication;
	public int SCAN_OUTPUT_MODE_RESTORE = -1;//暂停时恢复的扫码输出方式
	/**
	 * -1 means no mode is stored, and setScanOutputMode ignores negative modes, so passing it does
	 * nothing.
	 */
	public int SCAN_OUTPUT_MODE = -1;
	
	public UtilActivity(Context context)
	{
		this.ctxApplication = context;
		// Calling the constructor directly also replaces the shared instance. SCAN_OUTPUT_MODE is
		// still -1 when the restore mode is read next, so on the iData T1 the recorded restore
		// mode is 4.
		inst = this;
		
		//记录出厂设置的扫码输出模式
		SCAN_OUTPUT_MODE_RESTORE = getScanOutputMode();
	}
	
	public static UtilActivity create(Context context)
	{
		if (inst == null)
		{
			inst = new UtilActivity(context);
		}
		return inst;
	}
	
	public static UtilActivity getInstance()
	{
		return inst;
	}
	
	public static void destroy()
	{
		inst = null;
	}
	
	public boolean hasBluetoothPermission()
	{
		// From API S onward both Bluetooth runtime permissions and fine location must be granted;
		// earlier versions check fine location alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			boolean result = true;
			int connectCheck = ContextCompat.checkSelfPermission(this.ctxApplication, Manifest.permission.BLUETOOTH_CONNECT);
			result = result && connectCheck == PackageManager.PERMISSION_GRANTED;
			
			int scanCheck = ContextCompat.checkSelfPermission(this.ctxApplication, Manifest.permission.BLUETOOTH_SCAN);
			result = result && scanCheck == PackageManager.PERMISSION_GRANTED;
			
			int accessFineLocationResult = ContextCompat.checkSelfPermission(this.ctxApplication, Manifest.permission.ACCESS_FINE_LOCATION);
			result = result && accessFineLocationResult == PackageManager.PERMISSION_GRANTED;
			
			return result;
		}
		else
		{
			int accessFineLocationResult = ContextCompat.checkSelfPermission(this.ctxApplication, Manifest.permission.ACCESS_FINE_LOCATION);
			return accessFineLocationResult == PackageManager.PERMISSION_GRANTED;
		}
	}
	
	public void requestBluetoothPermission(Activity a)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Both branches request with code 1001, which the permission result carries back.
			ActivityCompat.requestPermissions(a, new String[]{
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.ACCESS_FINE_LOCATION
				},
				1001);
		}
		else
		{
			ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
		}
	}
	
	/**
	 * 获取扫码的输出模式
	 */
	public int getScanOutputMode()
	{
		if (Const.isUrovoDT40())
		{
			ScanManager scanner = new ScanManager();
			return scanner.getOutputMode();
		}
		else if (Const.isiDataT1())
		{
			// Nothing is asked of the iData T1: the stored mode is returned, or 4 when none is
			// stored.
			return SCAN_OUTPUT_MODE >= 0 ? SCAN_OUTPUT_MODE : 4;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * 设置扫码的输出模式
	 */
	public void setScanOutputMode(int mode, boolean remember)
	{
		// Negative modes, such as the -1 defaults, are dropped before anything is sent.
		if (mode < 0)
		{
			return;
		}
		
		if (Const.isUrovoDT40())
		{
			ScanManager scanner = new ScanManager();
			scanner.switchOutputMode(mode);
		}
		else if (Const.isiDataT1())
		{
			// The iData T1 is switched by broadcasting the mode under Const's action and extra
			// names.
			Intent intent = new Intent(Const.SCAN_OUTPUT_MODE_ACTION);
			intent.putExtra(Const.SCAN_OUTPUT_MODE_EXTRA, mode);
			ctxApplication.sendBroadcast(intent);
		}
		
		// The mode is stored even on devices where nothing was switched, and onResume reapplies it
		// later.
		if (remember)
		{
			SCAN_OUTPUT_MODE = mode;
		}
	}
	
	public static void vibrate(int milliseconds)
	{
		// Requires create to have run first; otherwise getInstance returns null.
		Vibrator vibrator = (Vibrator) UtilActivity.getInstance().ctxApplication.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null)
		{
			return;
		}
		
		VibrationEffect ve = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE); //可以控制震动时长，强度等
		vibrator.vibrate(ve);
	}
}
