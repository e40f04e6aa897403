/*
 * Shows the paired Bluetooth devices as a single-choice list, remembers the chosen device and lets
 * the user test a connection to it. onResume rebuilds the list and restores the selection from the
 * saved device name. Item taps set or clear mSelectedDevice, and onPause saves that device's name
 * and address, or empty strings when none is chosen. The connection test runs BTPrinter on one
 * background thread, and this activity, as the printer's callback, shows the outcome with a toast
 * on the UI thread.
 */
package com.nordabex.shangbao.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nordabex.printer.BTPrinter;
import com.nordabex.printer.PrinterIOCallback;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.util.BluetoothUtil;
import com.nordabex.shangbao.view.TitleBarView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterSettingBtActivity extends BaseActivity implements View.OnClickListener, PrinterIOCallback
{

    ListView mLstPairedDevices;
    Button mBtnSetting;
    Button mBtnConnect;
    DeviceListAdapter mAdapter;
    BTPrinter mBTPrinter;
    /**
     * A single worker thread means repeated test taps queue up and run one after another, never
     * opening the printer concurrently; it is shut down in onDestroy.
     */
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * The selected device, or null; the adapter checks the box only on the row whose device is
     * this same object.
     */
    BluetoothDevice mSelectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting_bt);

        TitleBarView titleBar = (TitleBarView)findViewById(R.id.view_title_bar);
        titleBar.setTitle("蓝牙打印机设置");

        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refilling on every resume picks up devices that were paired in the system Bluetooth
        // settings opened by the setting button.
        fillAdapter();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        String deviceName = "";
        String deviceAddress = "";

        if(mSelectedDevice!=null)
        {
            deviceName = mSelectedDevice.getName();
            deviceAddress = mSelectedDevice.getAddress();
        }

        // Saving empty strings when nothing is selected overwrites any earlier choice, so a
        // cleared selection is stored too.
        mShared.saveParam(Shared.PRINTER_DEVICE_NAME, deviceName);
        mShared.saveParam(Shared.PRINTER_DEVICE_ADDRESS, deviceAddress);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mExecutorService.shutdown();
    }

    private void initViews()
    {
        mLstPairedDevices = (ListView)findViewById(R.id.lst_paired_devices);

        mBtnSetting = (Button)findViewById(R.id.btn_goto_setting);
        mBtnConnect = (Button)findViewById(R.id.btn_test_connect);

        mLstPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The row's checkbox state from the last draw decides whether this tap deselects
                // or selects; the redraw below then resets every checkbox from mSelectedDevice.
                CheckBox cbxChoice = (CheckBox)view.findViewById(R.id.cbx_device_choice);

                if(cbxChoice.isChecked()==true)
                {
                    cbxChoice.setChecked(false);
                    mSelectedDevice = null;
                }
                else
                {
                    cbxChoice.setChecked(false);
                    mSelectedDevice = mAdapter.getItem(position);
                }

                // Redraws all rows so that only the row matching mSelectedDevice shows as checked.
                mAdapter.notifyDataSetChanged();
            }
        });

        mBtnSetting.setOnClickListener(this);
        mBtnConnect.setOnClickListener(this);

        mAdapter = new DeviceListAdapter(this);
        mLstPairedDevices.setAdapter(mAdapter);

    }

    private void fillAdapter()
    {
        List<BluetoothDevice> printerDevices = BluetoothUtil.getPairedDevices();

        String deviceName = mShared.getStrParam(Shared.PRINTER_DEVICE_NAME);

        // The saved selection is looked up by name only; if no name was saved, mSelectedDevice
        // keeps its current value.
        if(deviceName!=null && deviceName!="")
        {
            mSelectedDevice = BluetoothUtil.findBluetoothDevice(deviceName, printerDevices);
        }

        mAdapter.clear();
        mAdapter.addAll(printerDevices);

        // With an empty paired list, the button invites the user to pair a first printer instead
        // of pairing more.
        refreshButtonText(printerDevices);
    }

    private void refreshButtonText(List<BluetoothDevice> printerDevices)
    {
        if (printerDevices.size() > 0)
        {
            mBtnSetting.setText("配对更多打印机");
        }
        else
        {
            mBtnSetting.setText("还未配对打印机，去配对");
        }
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
            case R.id.btn_goto_setting:
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case R.id.btn_test_connect:

                if(mSelectedDevice==null)
                {
                    toast("还未选择打印机");
                }
                else
                {
                    // The printer is created once and reused for later tests, with this activity
                    // registered to receive its open results.
                    if (mBTPrinter == null)
                    {
                        mBTPrinter = new BTPrinter();
                        mBTPrinter.setCallback(this);
                    }
                    // The address is read now, so changing the selection afterwards does not
                    // change a test that is already queued.
                    mExecutorService.execute(new TaskTestConnect(mBTPrinter, mSelectedDevice.getAddress(), mActivity));
                }

                break;
        }
    }

    class DeviceListAdapter extends ArrayAdapter<BluetoothDevice>
    {

        public DeviceListAdapter(Context context)
        {
            // Passes 0 as the layout resource because getView inflates item_bluetooth_device
            // itself instead of using ArrayAdapter's default layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            BluetoothDevice device = getItem(position);

            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            }

            TextView txtDevice = (TextView)convertView.findViewById(R.id.txt_device_name);
            CheckBox cbxChoice = (CheckBox)convertView.findViewById(R.id.cbx_device_choice);

            txtDevice.setText(device.getName());
            cbxChoice.setChecked(device == mSelectedDevice);

            return convertView;
        }
    }

    /**
     * Opens the printer at the given address and closes it at once if the open succeeded, only to
     * try the connection; it reports nothing itself, so any outcome the user sees comes through
     * the printer's callbacks.
     */
    public class TaskTestConnect implements Runnable
    {
        BTPrinter printer;
        String address;
        Context context;

        public TaskTestConnect(BTPrinter printer, String address, Context context)
        {
            this.printer = printer;
            this.address = address;
            this.context = context;
        }

        @Override
        public void run()
        {
            printer.open(address, context);
            if (printer.isOpened())
            {
                printer.close(false);
            }
        }
    }

    @Override
    public void onOpen()
    {
        // The printer's callback may run on the executor thread, so the toast is posted to the UI
        // thread.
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

}
