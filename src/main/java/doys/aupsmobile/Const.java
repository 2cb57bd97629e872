/*
 * Holds device-specific constants that initConst fills in: the device model and, depending on app
 * name and model, either the WeChat web app id or the barcode scanner's broadcast action and extra
 * names.
 */
package doys.aupsmobile;

import android.os.Build;

public class Const {
    public static String MODEL;
    // 针对优博讯PDA扫描
    public static String SCAN_ACTION;
    public static String SCAN_EXTRA;

    // 针对艾拓思T1
    public static String SCAN_OUTPUT_MODE_ACTION;
    public static String SCAN_OUTPUT_MODE_EXTRA;
    public static int SCAN_BROADCAST_KEYBOARD;
    public static int SCAN_BROADCAST_MODE;

    public static void initConst() {
        MODEL = Build.MODEL;
        // The branches are exclusive, so in an MLabel build the scan fields stay null even on a
        // DT40 or T1.
        if (Config.isMLabel()) {
            Config.WX_WEB_APP_ID = "WX_APP_ID_PLACEHOLDER";
        } else if (Const.isUrovoDT40()) {
            SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";
            SCAN_EXTRA = "barcode_string";
        } else if (Const.isiDataT1()) {
            SCAN_ACTION = "android.intent.action.SCANRESULT";
            SCAN_EXTRA = "value";
            SCAN_OUTPUT_MODE_ACTION = "android.intent.action.BARCODEOUTPUT";
            SCAN_OUTPUT_MODE_EXTRA = SCAN_OUTPUT_MODE_ACTION;
            SCAN_BROADCAST_MODE = 1;
            SCAN_BROADCAST_KEYBOARD = 0;
        }
    }

    public static boolean isPdaEnv() {
        return !Config.APP_NAME.equalsIgnoreCase("MLabel");
    }

    public static boolean isUrovoDT40() {
        // MODEL is only set by initConst, so these checks need it to have run first.
        return MODEL.equals("DT40");
    }

    public static boolean isiDataT1() {
        return MODEL.equals("T1");
    }

    public static boolean isWuhanxinxin() {
        return Config.APP_NAME.equalsIgnoreCase("wuhanxinxin");
    }
}
