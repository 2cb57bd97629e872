/*
 * Picks the start page URL the app loads, based on APP_NAME and, for MLabel builds, on whether a
 * debugger is attached.
 */
package doys.aupsmobile;

import android.os.Debug;

import java.util.Date;

public class Config {
    public static String APP_NAME = "MLabel";
    public static String WX_WEB_APP_ID;
    public static boolean FLAG_AGREED_PRIVACY;

    public static boolean isMLabel() {
        return APP_NAME.equalsIgnoreCase("MLabel");
    }

    public static String getURL() {
        String URL;
        if (Config.isMLabel()) {
            String server;
            if (Debug.isDebuggerConnected()) {
                server = "192.168.8.100";
            } else {
                server = "cloud.labelapp.example";
            }
            // The cloud host is served over https under /land, the LAN host over plain http under
            // /DoYsUI.
            if (server.equals("cloud.labelapp.example")) {
                URL = "https://" + server + "/land/project/cloud/mobile/login/login.html";
            } else {
                URL = "http://" + server + "/DoYsUI/project/cloud/mobile/login/login.html";
            }
        } else if (Const.isWuhanxinxin()) {
            URL = "file:///android_asset/DoYsLocal/projects/wuhanxinxin/html/login.html";
        } else {
            URL = "file:///android_asset/index.html";
        }
        // Appends the current time in milliseconds as rnd, so each call yields a different query
        // string.
        URL = URL + "?rnd=" + new Date().getTime();
        return URL;
    }

}
