/*
 * Shows a print preview and sends a report to a PC, Bluetooth or network printer chosen in stored
 * settings. onCreate takes the params and data strings passed by MainActivity. onResume reads the
 * paper and printer type, then queues a preview render (except for PC printers) and a connection
 * attempt on one single-thread executor. onPause queues closing of any open printer. The printers
 * report through the PrinterIOCallback methods, which update the status text and enable printing
 * only after a successful open. Printing runs on its own thread: PC printers get the raw params
 * and data, the others print the report prepared in mPrinterCanvas.
 */
package com.nordabex.shangbao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordabex.printer.BTPrinter;
import com.nordabex.printer.NETPrinter;
import com.nordabex.printer.PCPrinter;
import com.nordabex.printer.PrinterCanvas;
import com.nordabex.printer.PrinterIO;
import com.nordabex.printer.PrinterIOCallback;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.model.Constant;
import com.nordabex.shangbao.util.ConvertUtil;
import com.nordabex.shangbao.util.Parse;
import com.nordabex.shangbao.util.Prints;
import com.nordabex.shangbao.view.PreviewView;
import com.nordabex.shangbao.view.TitleBarView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintActivity extends BaseActivity implements View.OnClickListener,
        PrinterIOCallback {

    /**
     * Each printer object is created lazily the first time its type is selected and kept for later
     * resumes; mPrinterType decides which one is used.
     */
    BTPrinter mBTPrinter;
    NETPrinter mNETPrinter;
    PCPrinter mPCPrinter;
    /**
     * Shared by TaskPreview, which renders the report into it, and TaskPrint, which prints from
     * it. onResume binds it to the current Bluetooth or network printer.
     */
    PrinterCanvas mPrinterCanvas = new PrinterCanvas();
    /**
     * 单线程按提交顺序执行：预览先于连接完成，关闭先于再次连接
     */
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    int mPrinterType;
    int mPagerType;
    String mPrintParams;
    String mPrintData;

    //region items
    TextView mTxtPrinterType;
    TextView mTxtPrinterInfo;
    TextView mConnectStatus;
    Button mBtnPrint;
    //endregion

    @Override
    protected int setGoBack() {
        return R.id.btn_back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print);

        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.view_title_bar);
        titleBarView.setTitle("打印预览");

        mTxtPrinterType = (TextView) findViewById(R.id.txt_printer_type);
        mTxtPrinterInfo = (TextView) findViewById(R.id.txt_printer_info);
        mConnectStatus = (TextView) findViewById(R.id.txt_connect_status);
        mBtnPrint = (Button) findViewById(R.id.btn_print);

        mConnectStatus.setOnClickListener(this);
        mBtnPrint.setOnClickListener(this);

        mPrintParams = getIntent().getStringExtra("params");
        mPrintData = getIntent().getStringExtra("data");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button stays disabled until onOpen reports a connection, so printing needs a fresh
        // connection after every resume.
        mBtnPrint.setEnabled(false);

        mPagerType = mShared.getIntParam(Shared.PAGER_TYPE);
        mPrinterType = mShared.getIntParam(Shared.PRINTER_TYPE);

        // PC printers get no preview, because they receive the raw params and data at print time.
        if (mPrinterType != Constant.PRINTER_TYPE_PC) {
            mExecutorService.execute(new TaskPreview(this, mPrintData, mPagerType));
        }
        switch (mPrinterType) {
            case Constant.PRINTER_TYPE_PC:
                mTxtPrinterType.setText("PC打印机");
                String ip = mShared.getStrParam(Shared.PRINTER_ADDRESS);
                mTxtPrinterInfo.setText(ip);
                mConnectStatus.setText("设置");
                // With no stored address the status just invites setup and no connection is tried,
                // so the print button stays disabled.
                if (ip != null && !ip.isEmpty()) {
                    if (mPCPrinter == null) {
                        mPCPrinter = new PCPrinter(this);
                        mPCPrinter.setCallback(this);
                    }
                    mConnectStatus.setText("正在连接...");
                    mExecutorService.execute(new TaskOpenPCPrinter(mPCPrinter, ip));
                }
                break;
            case Constant.PRINTER_TYPE_BT:
                mTxtPrinterType.setText("蓝牙打印机");
                String name = mShared.getStrParam(Shared.PRINTER_DEVICE_NAME);
                String address = mShared.getStrParam(Shared.PRINTER_DEVICE_ADDRESS);
                mTxtPrinterInfo.setText(name);
                mConnectStatus.setText("设置");
                // Both the device name and the address must be present; the name is only
                // displayed, and the connection uses the address.
                if ((name != null && !name.isEmpty()) && (address != null && !address.isEmpty())) {
                    if (mBTPrinter == null) {
                        mBTPrinter = new BTPrinter();
                        mBTPrinter.setCallback(this);
                    }
                    mPrinterCanvas.set(mBTPrinter);
                    mConnectStatus.setText("正在连接...");
                    // mActivity, inherited from BaseActivity, serves as the context the Bluetooth
                    // printer opens with.
                    mExecutorService.execute(new TaskOpenBTPrinter(mBTPrinter, address, mActivity));
                }
                break;
            case Constant.PRINTER_TYPE_NET:
                mTxtPrinterType.setText("网口打印机");
                String ipDevice = mShared.getStrParam(Shared.PRINTER_IP);
                String portDevice = mShared.getStrParam(Shared.PRINTER_PORT);
                mConnectStatus.setText("设置");
                if ((ipDevice != null && !ipDevice.isEmpty()) && (portDevice != null && !portDevice.isEmpty())) {
                    mTxtPrinterInfo.setText(ipDevice + ":" + portDevice);
                    if (mNETPrinter == null) {
                        mNETPrinter = new NETPrinter();
                        mNETPrinter.setCallback(this);
                    }
                    mPrinterCanvas.set(mNETPrinter);
                    mConnectStatus.setText("正在连接...");
                    // The port is stored as a string and converted with Parse.toInt just before
                    // opening.
                    mExecutorService.execute(new TaskOpenNETPrinter(mNETPrinter, ipDevice, Parse.toInt(portDevice)));
                } else {
                    mTxtPrinterInfo.setText("");
                    mConnectStatus.setText("设置");
                }
                break;
            // Any type other than the three known ones, including an unset value, only shows setup
            // text; no preview printer is bound and no connection is made.
            default:
                //0：未设置
                mTxtPrinterType.setText("打印机未设置");
                mTxtPrinterInfo.setText("");
                mConnectStatus.setText("设置");
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing runs on the same executor as opening, so a close queued here finishes before the
        // connect that the next onResume queues.
        if (mPCPrinter != null && mPCPrinter.isOpened())
            mExecutorService.execute(new TaskClose(mPCPrinter));
        if (mBTPrinter != null && mBTPrinter.isOpened())
            mExecutorService.execute(new TaskClose(mBTPrinter));
        if (mNETPrinter != null && mNETPrinter.isOpened())
            mExecutorService.execute(new TaskClose(mNETPrinter));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown still runs tasks already queued, such as a close from onPause, but accepts no
        // new ones.
        mExecutorService.shutdown();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_connect_status:
                Intent intent = new Intent(this, PrinterSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_print:
                // Printing runs on a new thread outside the executor, and the result comes back as
                // a toast.
                if (mPrinterType == Constant.PRINTER_TYPE_PC) {
                    new Thread(new TaskPCPrint()).start();
                } else {
                    new Thread(new TaskPrint(mPrinterCanvas)).start();
                }
                break;
        }
    }

    @Override
    public void onOpen() {
        // open and close run on the executor thread, so callbacks post their view changes to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectStatus.setText("已连接");
                mBtnPrint.setEnabled(true);
            }
        });
    }

    @Override
    public void onOpenFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectStatus.setText("连接失败");
                mBtnPrint.setEnabled(false);
            }
        });
    }

    @Override
    public void onClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConnectStatus.setText("已关闭");
                mBtnPrint.setEnabled(false);
            }
        });
    }

    private class TaskPrint implements Runnable {
        PrinterCanvas pc;

        public TaskPrint(PrinterCanvas pc) {
            this.pc = pc;
        }

        @Override
        public void run() {
            // printReport returns whether printing succeeded, and the result is shown as a fixed
            // success or failure toast.
            final boolean success = Prints.printReport(this.pc);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(success ? "打印成功" : "打印失败");
                }
            });
        }
    }

    private class TaskPCPrint implements Runnable {
        @Override
        public void run() {
            // PCPrinter.print returns the message to show, which is toasted as it is.
            final String msg = mPCPrinter.print(mPrintParams, mPrintData);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast(msg);
                }
            });
        }
    }

    /**
     * Runs on the executor; the result arrives through onOpen or onOpenFailed, not as a return
     * value.
     */
    private class TaskOpenPCPrinter implements Runnable {
        PCPrinter printer;
        String address;

        public TaskOpenPCPrinter(PCPrinter printer, String address) {
            this.printer = printer;
            this.address = address;
        }

        @Override
        public void run() {
            this.printer.open(this.address);
        }
    }

    public class TaskOpenBTPrinter implements Runnable {
        BTPrinter printer;
        String address;
        Context context;

        public TaskOpenBTPrinter(BTPrinter printer, String address, Context context) {
            this.printer = printer;
            this.address = address;
            this.context = context;
        }

        @Override
        public void run() {
            this.printer.open(this.address, this.context);
        }
    }

    private class TaskClose implements Runnable {
        PrinterIO io;

        public TaskClose(PrinterIO io) {
            this.io = io;
        }

        /**
         * Runs on the executor, in order with any open tasks; the printer reports the result
         * through onClose.
         */
        @Override
        public void run() {
            io.close(false);
        }
    }

    private class TaskOpenNETPrinter implements Runnable {
        NETPrinter printer;
        String ip;
        int port;

        public TaskOpenNETPrinter(NETPrinter printer, String ip, int port) {
            this.printer = printer;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            this.printer.open(this.ip, this.port);
        }
    }

    public class TaskPreview implements Runnable {
        Context context;
        String data;
        PreviewView previewView;
        int pagerType;
        LinearLayout previewLayout;
        LinearLayout.LayoutParams params;

        public TaskPreview(Context context, String data, int pagerType) {
            this.context = context;
            this.data = data;
            this.pagerType = pagerType;
        }

        @Override
        public void run() {
            // Width is the paper width for pagerType in dp, converted to screen pixels.
            // prepareReport renders the data into mPrinterCanvas at the printer's pixel width and
            // returns a printer-pixel length. px2dp converts that to dp for the same paper type,
            // and dp2px turns it into the screen height.
            int width_0 = ConvertUtil.getPrinterWidth_dp(pagerType);
            int width = ConvertUtil.dp2px(this.context, width_0);
            int height_0 = ConvertUtil.px2dp(pagerType, Prints.prepareReport(getApplicationContext(), mPrinterCanvas, this.data, ConvertUtil.getPrinterWidth_px(pagerType)));
            int height = ConvertUtil.dp2px(this.context, height_0);
            params = new LinearLayout.LayoutParams(width, height);
            previewLayout = (LinearLayout) findViewById(R.id.ll_preview);
            // The bitmap passed here is the one prepareReport just drew into mPrinterCanvas.
            previewView = new PreviewView(this.context, mPrinterCanvas.getBitmap());
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing old children first means a preview rendered on a later resume
                    // replaces the previous one instead of stacking below it.
                    if (previewLayout.getChildCount() > 0) {
                        previewLayout.removeAllViews();
                    }
                    previewLayout.addView(previewView, params);
                }
            });
        }
    }
}
