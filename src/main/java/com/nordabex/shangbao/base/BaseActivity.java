/*
 * Common base for the app's screens. onCreate keeps the activity and a Shared store for
 * subclasses, setContentView wires an optional back button named by setGoBack, and helpers show
 * toasts, message boxes and one reused progress dialog.
 */
package com.nordabex.shangbao.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.nordabex.shangbao.db.Shared;

public class BaseActivity extends AbstractBaseActivity {
    protected Activity mActivity;
    protected Shared mShared;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that subclasses, which call super.onCreate first, can use mShared right
        // after it (as PrinterSettingPcActivity does).
        mActivity = this;
        mShared = new Shared(this);
    }

    /**
     * 设置布局后，setGoBack 返回的控件点击时关闭当前页面
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Asked only after the layout is set, so findViewById can find the button; the id must be
        // present in that layout.
        int goBackId = setGoBack();
        if (goBackId != 0) {
            findViewById(goBackId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * 返回按钮的id，0 表示没有
     */
    protected int setGoBack() {
        return 0;
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMsg(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("确定", null).show();
    }

    public void showProgressDialog(String msg) {
        // Created once and reused, so repeated calls change the message of the same dialog instead
        // of stacking dialogs; it is not cancelable, so only dismissProgressDialog hides it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 关闭当前页面
     */
    public void closeApp(Activity activity) {
        activity.finish();
    }

    /**
     * 关闭本应用的全部页面
     */
    public void exitApp(Activity activity) {
        activity.finishAffinity();
    }
}
