/*
 * Holds app-wide values: a mutable debug flag, request codes for QR scanning and camera
 * permission, the scan result extra key, and printer type codes 0 to 3.
 */
package com.nordabex.shangbao.model;

public class Constant {

    /**
     * 是否开发模式
     */
    public static boolean isDebug = false;
    public static final int REQ_QR_CODE = 11002;
    public static final int REQ_PERM_CAMERA = 11003;
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
    public static final int PRINTER_TYPE_NONE=0;//无打印机
    public static final int PRINTER_TYPE_PC=1;//当前系统有PC打印机
    public static final int PRINTER_TYPE_BT=2;//当前系统有蓝牙打印机
    public static final int PRINTER_TYPE_NET=3;//当前系统有网络打印机

}
