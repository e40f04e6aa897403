/*
 * Hosts a web app in a WebView and bridges it to native features such as QR scanning, printing and
 * cookie storage. onCreate checks connectivity first. If there is no network it shows a dialog and
 * leaves mWebView null, and androidCallJs and onDestroy both check for that. Otherwise it
 * configures the WebView, drops session cookies and loads the login URL built from the misType
 * metadata. Page scripts reach native code through the AndroidFunc object exposed as
 * "androidFunc", and native code answers by evaluating the page's androidCallJs function with a
 * task name and optional escaped data.
 */
package com.nordabex.shangbao.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.model.Constant;
import com.nordabex.shangbao.net.NetUtils;
import com.nordabex.shangbao.util.ComUtil;

@SuppressLint("JavascriptInterface")
public class MainActivity extends BaseActivity {
    private WebView mWebView;
    private String rootURL;
    private CookieManager cookieManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MyWebViewClient also reads rootURL, to decide which host stays in the app and when to
        // show the loading dialog, so it must be set before loadUrl.
        rootURL = "http://oa.example/login?misType=" + ComUtil.getMetaData(this, "misType");
        // 验证网络是否正常
        if (CheckNetwork()) {
            setContentView(R.layout.activity_main);
            mWebView = (WebView) findViewById(R.id.webView);
            // 清空缓存
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.requestFocus();
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setWebViewClient(new MyWebViewClient());
            // The bridge is registered before loadUrl so the first page can already call
            // window.androidFunc; only methods annotated with @JavascriptInterface are callable
            // from script.
            mWebView.addJavascriptInterface(new AndroidFunc(this), "androidFunc");
            WebSettings webSetting = mWebView.getSettings();

            // 设置缓存
            webSetting.setDomStorageEnabled(true);
            webSetting.setDatabaseEnabled(true);
            webSetting.setAppCacheEnabled(true);

            webSetting.setAllowFileAccess(true);
            // File access itself stays allowed, but scripts on file URLs may not read other file
            // URLs.
            webSetting.setAllowFileAccessFromFileURLs(false);

            // 开启javascript
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setSupportZoom(true);

            // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= 17) {
                webSetting.setMediaPlaybackRequiresUserGesture(false);
            }

            // Below API 21 the CookieSyncManager singleton must be created before cookies are
            // used; from 21 the manager syncs itself and removeSessionCookies takes an optional
            // callback, null here. Either branch drops session cookies left from an earlier run,
            // so the login page opens without a session.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(this);
                cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookie(); // 移除cookie
            } else {
                cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeSessionCookies(null); // 移除cookies
            }

            mWebView.loadUrl(rootURL);
        }
    }

    /**
     * 验证网络连接
     *
     * @return boolean
     */
    public boolean CheckNetwork() {// 自定义验证方法
        // Returns true when NetUtils reports a network. On false, both dialog buttons end the app,
        // and the positive one opens the wireless settings first.
        boolean flag = true;
        if (!NetUtils.isNetAvailable(this)) {
            flag = false;
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("网络发生错误").setMessage("无法连接到网络，请检查网络配置");
            ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    closeApp(MainActivity.this);
                }
            }).setPositiveButton("网络设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    closeApp(MainActivity.this);
                }
            }).create().show();
        }

        return flag;
    }

    /**
     * 调用js
     */
    public void androidCallJs(String task, String data) {
        // mWebView is null when onCreate found no network, so calls are silently dropped. The call
        // is made by loading a javascript: URL; with null data the page function gets one
        // argument. For example, task scanQrcode with data a'b becomes
        // javascript:androidCallJs('scanQrcode','a\'b').
        if (mWebView == null) {// 无网络启动时没有页面
            return;
        }
        if (data == null) {
            mWebView.loadUrl("javascript:androidCallJs('" + task + "')");
        } else {
            mWebView.loadUrl("javascript:androidCallJs('" + task + "','" + escapeJs(data) + "')");
        }
    }

    public void androidCallJs(String task) {
        androidCallJs(task, null);
    }

    /**
     * 转义后放入js单引号字符串
     */
    private static String escapeJs(String value) {
        // Backslashes are replaced first; doing it later would double the backslashes just added
        // before quotes and newlines. Example: it's becomes it\'s, and a line break becomes the
        // two characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The raw params and data strings go to PrintActivity as extras named "params" and "data",
     * which it reads in its onCreate.
     */
    private void print(String params, String data) {
        Intent intent = new Intent(this, PrintActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("data", data);
        startActivity(intent);
    }

    /**
     * 扫描二维码
     */
    private void scanQrCode() {
        // Without camera permission the request is issued, and scanning restarts from
        // onRequestPermissionsResult once granted. With permission, CaptureActivity starts and its
        // result arrives in onActivityResult under REQ_QR_CODE.
        int hasCameraPermission = ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA}, Constant.REQ_PERM_CAMERA);
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, Constant.REQ_QR_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.REQ_PERM_CAMERA:
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanQrCode();
                } else {
                    Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.REQ_QR_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The decoded text is sent to the page as task scanQrcode; a scan that does not
                // end with RESULT_OK sends nothing.
                String result = bundle.getString(Constant.INTENT_EXTRA_KEY_QR_SCAN);
                androidCallJs("scanQrcode", result);
            }
        }
    }

    /**
     * Time in milliseconds of the last back press passed to the page. It starts at 0, so the first
     * press is passed on.
     */
    long startTime = 0;

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Presses more than 2000 ms apart go to the page as backPressed so it can navigate; a
        // second press within 2000 ms exits. For example, presses at t and t+1500 exit, while
        // presses at t and t+2500 both reach the page.
        if ((currentTime - startTime) > 2000) {
            startTime = currentTime;
            androidCallJs("backPressed");
        } else {
            exitApp(MainActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        // mWebView stays null when the app started without a network, so there is nothing to
        // destroy.
        if (mWebView != null)
            try {
                mWebView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.onDestroy();
    }


    public class MyWebViewClient extends WebViewClient {

        /**
         * 本站以外的页面交给浏览器打开，不带 androidFunc
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL with no host, such as javascript: or about:blank, stays in the WebView just
            // like one on rootURL's host. Any other host is handed to ACTION_VIEW, returning true
            // so the WebView does not load it.
            String host = Uri.parse(url).getHost();
            if (host == null || host.equals(Uri.parse(rootURL).getHost())) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only the root URL shows the progress dialog, and onPageFinished dismisses it for the
            // same URL, so navigating to other pages shows none.
            if (url.equals(rootURL)) {
                showProgressDialog("正在加载,请稍等...");
            }
            super.onPageStarted(view, url + (url.contains("?") ? "&" : "?") + "&platform=android",
                    favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.equals(rootURL)) {
                dismissProgressDialog();
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Page scripts call these methods as androidFunc.name(...). WebView invokes them on its own
     * background thread, not the UI thread.
     */
    public class AndroidFunc {

        private Context mContext;

        public AndroidFunc(Context context) {
            mContext = context;
        }

        /**
         * 显示信息
         */
        @JavascriptInterface
        public void showInfo(String info) {
            Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
        }

        /**
         * 扫描二维码
         */
        @JavascriptInterface
        public void scanQrcode() {
            scanQrCode();
        }

        /**
         * 打印机类型
         * 1：PC
         * 2：Bluetooth
         * 3：Net
         */
        @JavascriptInterface
        public int getPrinterType() {
            // Reads the same Shared PRINTER_TYPE value that PrintActivity uses to choose a
            // printer.
            return mShared.getIntParam(Shared.PRINTER_TYPE);
        }

        /**
         * 打印
         *
         * @param params 打印参数
         * @param data   打印数据
         */
        @JavascriptInterface
        public void print(String params, String data) {
            MainActivity.this.print(params, data);
        }

        /**
         * 同步cookie
         */
        @JavascriptInterface
        public void syncCookie() {
            // Below API 21 cookies are written to storage through CookieSyncManager; from 21 on,
            // flush does it. The page calls this so its current cookies persist.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        }

        @JavascriptInterface
        public void closeApp() {
            // Uses the same exit path as a quick double back press.
            MainActivity.this.exitApp(MainActivity.this);
        }
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }
}
