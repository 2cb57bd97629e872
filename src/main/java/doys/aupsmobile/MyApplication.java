/*
 * Copies the saved privacy consent from the app_config preferences into Config.FLAG_AGREED_PRIVACY
 * at process start. Baidu statistics are started only when consent is already recorded; otherwise
 * the choice is just logged.
 */
package doys.aupsmobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.mobstat.StatService;

public class MyApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		SharedPreferences sp = getSharedPreferences("app_config", Context.MODE_PRIVATE);
		// Read once per process; MainActivity's clipboard check depends on this flag as well.
		Config.FLAG_AGREED_PRIVACY = sp.getBoolean("agreed_privacy", false);
		if (Config.FLAG_AGREED_PRIVACY)
		{
			StatService.setAppKey("YOUR_BAIDU_APP_KEY"); // 替换为您的应用 key
			StatService.setAppChannel(this, "YourChannel", true); // 设置渠道
			StatService.start(this);
		}
		else
		{
			Log.d(Config.APP_NAME, "用户尚未同意隐私协议，不能启动百度跟踪。");
		}
	}
}
