/*
 * Base activity that holds the app-wide current network type as one static field.
 */
package com.nordabex.shangbao.base;

import android.app.Activity;

import com.nordabex.shangbao.net.NetUtils;

public abstract class AbstractBaseActivity extends Activity {

    /**
     * 当前网络类型(NetUtils.NETWORK_*)，由 NetUtils.isNetAvailable 刷新
     */
    public static int mNetWorkState = NetUtils.NETWORK_NONE;
}
