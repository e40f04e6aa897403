/*
 * Edits, tests and saves the IP address and port of a network printer. onCreate fills the fields
 * from mShared and defaults the port to 9100. validate copies the trimmed field values into
 * printer_ip and printer_port, and both the connect and save actions call it first. The connection
 * test runs NETPrinter on one background thread and reports through this activity's
 * PrinterIOCallback methods on the UI thread.
 */
package com.nordabex.shangbao.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nordabex.printer.NETPrinter;
import com.nordabex.printer.PrinterIOCallback;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.util.ComUtil;
import com.nordabex.shangbao.util.Parse;
import com.nordabex.shangbao.view.TitleBarView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterSettingNetActivity extends BaseActivity implements View.OnClickListener, PrinterIOCallback
{
    EditText edt_printer_ip;
    EditText edt_printer_port;

    /**
     * These hold the last values read from the store or from the fields by validate; connect and
     * save use them rather than the fields.
     */
    String printer_ip;
    String printer_port;

    NETPrinter mNETPrinter;
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting_net);
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.view_title_bar);
        titleBar.setTitle("网口打印机设置");

        edt_printer_ip = (EditText)findViewById(R.id.edt_printer_ip);
        edt_printer_port = (EditText)findViewById(R.id.edt_printer_port);

        printer_ip = mShared.getStrParam(Shared.PRINTER_IP);
        printer_port = mShared.getStrParam(Shared.PRINTER_PORT);

        if(printer_ip!=null)
        {
            edt_printer_ip.setText(printer_ip);
        }

        // Uses 9100 when no port was saved, so a new setup shows a default port while the IP field
        // stays empty.
        if(printer_port==null || printer_port=="")
        {
            printer_port = "9100";
        }

        edt_printer_port.setText(printer_port);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    /**
     * Returns false at the first empty field, checking the IP before the port, so at most one
     * empty-field message appears; it does not check that the port text is numeric.
     */
    private boolean validate()
    {
        printer_ip = edt_printer_ip.getText().toString().trim();
        printer_port = edt_printer_port.getText().toString().trim();

        if(ComUtil.validateEmpty(this, printer_ip, "地址(ip)\u05b7")==true){return false;}
        if(ComUtil.validateEmpty(this, printer_port, "端口(port)")==true){return false;}
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mExecutorService.shutdown();
    }

    @Override
    protected int setGoBack()
    {
        return R.id.btn_back;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_connect:

                if(validate()==true)
                {
                    if (mNETPrinter == null)
                    {
                        mNETPrinter = new NETPrinter();
                        mNETPrinter.setCallback(this);
                    }

                    // Parse.toInt converts the port text, which validate has only checked for
                    // being non-empty.
                    int port = Parse.toInt(printer_port);

                    mExecutorService.execute(new TaskTestConnect (mNETPrinter, printer_ip, port));
                }

                break;
            case R.id.btn_save:

                if(validate()==true)
                {
                    // The screen closes only when both values were saved. If the IP save fails,
                    // the port save is skipped and an error message is shown; the finally block
                    // also shows it if saveParam throws.
                    Boolean ok = false;

                    try
                    {
                        if(mShared.saveParam(Shared.PRINTER_IP, printer_ip)==true)
                        {
                            if(mShared.saveParam(Shared.PRINTER_PORT, printer_port)==true)
                            {
                                ok = true;
                            }
                        }
                    }
                    finally
                    {
                        if(ok==true)
                        {
                            finish();
                        }
                        else
                        {
                            showMsg("保存失败!");
                        }
                    }
                }

                break;
        }

    }

    @Override
    public void onOpen()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toast("连接成功！");
            }
        });
    }

    @Override
    public void onOpenFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toast("连接失败");
            }
        });
    }

    @Override
    public void onClose()
    {

    }

    /**
     * Opens a connection to the given IP and port and closes it again if it opened, as a
     * reachability test run off the UI thread.
     */
    private class TaskTestConnect implements Runnable
    {
        NETPrinter printer;
        String ip;
        int port;

        public TaskTestConnect(NETPrinter printer, String ip, int port)
        {
            this.printer = printer;
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run()
        {
            printer.open(ip, port);
            if (printer.isOpened())
            {
                printer.close(false);
            }
        }
    }
}
