/*
 * Lets the user pick one printer connection type (PC, Bluetooth or network) and one paper width
 * (58, 76 or 80) using two groups of switches that act like radio groups, and opens a detail
 * screen for each connection type. onCreate reads the stored type and width into mPrinterType and
 * mPagerType. The switch listeners change only those fields and then redraw their group from them.
 * onPause writes both fields back to mShared, so the fields are the source of truth and the
 * switches are always rebuilt from them rather than read.
 */
package com.nordabex.shangbao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.model.Constant;
import com.nordabex.shangbao.util.ConvertUtil;
import com.nordabex.shangbao.view.TitleBarView;

/**
 * 设置 打印机选框
 **/
public class PrinterSettingActivity extends BaseActivity
{
    private Switch mSwitchPc, mSwitchBt, mSwitchNet;
    private Switch mSwitch58, mSwitch76, mSwitch80;
    private ImageButton mBtnSettingPc, mBtnSettingBt, mBtnSettingNet;

    /**
     * Current printer connection type, one of the Constant.PRINTER_TYPE_* values; it becomes
     * PRINTER_TYPE_NONE when the active switch is turned off.
     */
    int mPrinterType;
    /// <summary>
    /// 打印机类型选择 监听器
    /// </summary>
    PrinterTypeListener mPrinterTypeListener;
    /// <summary>
    /// 纸类型 监听器
    /// </summary>
    PagerTypeListener mPageTypeListener;
    ClickListener mClickListener;
    /**
     * Current paper width, one of the ConvertUtil.PAGER_* values; the listener never leaves it
     * empty, because turning a switch off falls back to PAGER_58.
     */
    int mPagerType;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);

        TitleBarView titleBar = (TitleBarView)findViewById(R.id.view_title_bar);
        titleBar.setTitle("打印机设置");

        mSwitchPc = (Switch)findViewById(R.id.switch_printer_pc);

        mSwitchBt = (Switch)findViewById(R.id.switch_printer_bt);

        mSwitchNet = (Switch)findViewById(R.id.switch_printer_net);

        mSwitch58 = (Switch)findViewById(R.id.switch_pager_58);

        mSwitch76 = (Switch)findViewById(R.id.switch_pager_76);

        mSwitch80 = (Switch)findViewById(R.id.switch_pager_80);

        mBtnSettingPc = (ImageButton)findViewById(R.id.btn_setting_pc);
        mBtnSettingBt = (ImageButton)findViewById(R.id.btn_setting_bt);
        mBtnSettingNet = (ImageButton)findViewById(R.id.btn_setting_net);

        // The stored int is used as is; a value that matches none of the constants leaves every
        // switch in that group off.
        mPrinterType = mShared.getIntParam(Shared.PRINTER_TYPE);
        mPagerType = mShared.getIntParam(Shared.PAGER_TYPE);

        mPrinterTypeListener = new PrinterTypeListener();
        mPageTypeListener = new PagerTypeListener();
        mClickListener = new ClickListener();

        mBtnSettingPc.setOnClickListener(mClickListener);
        mBtnSettingBt.setOnClickListener(mClickListener);
        mBtnSettingNet.setOnClickListener(mClickListener);

        // Both redraws run only after the listener objects exist, since each redraw reattaches
        // them.
        setPrinterTypeSwitchStatus();
        setPagerTypeSwitchStatus();
    }

    /**
     * Redraws the printer group from mPrinterType so that at most one switch is on. The listeners
     * are detached first because setChecked fires onCheckedChanged, which would call back into
     * this method and rewrite mPrinterType in the middle of the update; they are reattached once
     * all three states match.
     */
    protected void setPrinterTypeSwitchStatus()
    {
        //取消监听
        mSwitchPc.setOnCheckedChangeListener(null);
        mSwitchBt.setOnCheckedChangeListener(null);
        mSwitchNet.setOnCheckedChangeListener(null);

        //修改值
        mSwitchPc.setChecked(Constant.PRINTER_TYPE_PC == mPrinterType);
        mSwitchBt.setChecked(Constant.PRINTER_TYPE_BT == mPrinterType);
        mSwitchNet.setChecked(Constant.PRINTER_TYPE_NET == mPrinterType);

        //重新监听
        mSwitchPc.setOnCheckedChangeListener(mPrinterTypeListener);
        mSwitchBt.setOnCheckedChangeListener(mPrinterTypeListener);
        mSwitchNet.setOnCheckedChangeListener(mPrinterTypeListener);
    }

    /**
     * Uses the same detach, set and reattach steps for the paper group; with mPagerType equal to
     * PAGER_76, only mSwitch76 ends up checked.
     */
    protected  void setPagerTypeSwitchStatus()
    {
        //取消监听
        mSwitch58.setOnCheckedChangeListener(null);
        mSwitch76.setOnCheckedChangeListener(null);
        mSwitch80.setOnCheckedChangeListener(null);

        //修改值
        mSwitch58.setChecked(ConvertUtil.PAGER_58 == mPagerType);
        mSwitch76.setChecked(ConvertUtil.PAGER_76 == mPagerType);
        mSwitch80.setChecked(ConvertUtil.PAGER_80 == mPagerType);

        //重新监听
        mSwitch58.setOnCheckedChangeListener(mPageTypeListener);
        mSwitch76.setOnCheckedChangeListener(mPageTypeListener);
        mSwitch80.setOnCheckedChangeListener(mPageTypeListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on pause rather than on each toggle means that leaving the screen in any way,
        // including opening a detail screen, stores the latest choice.
        mShared.saveParam(Shared.PRINTER_TYPE, mPrinterType);
        mShared.saveParam(Shared.PAGER_TYPE, mPagerType);
    }

    @Override
    protected int setGoBack()
    {
        return R.id.btn_back;
    }

    /**
     * Makes the printer switches an exclusive choice: turning one on selects its type, turning one
     * off clears the type, and then the whole group is redrawn. Example: with BT on, tapping PC
     * sets mPrinterType to PRINTER_TYPE_PC, and the redraw turns BT off without re-entering this
     * listener.
     */
    class PrinterTypeListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            if (isChecked)
            {
                switch(compoundButton.getId())
                {
                    case R.id.switch_printer_pc:
                        mPrinterType = Constant.PRINTER_TYPE_PC;
                        break;
                    case R.id.switch_printer_bt:
                        mPrinterType = Constant.PRINTER_TYPE_BT;
                        break;
                    case R.id.switch_printer_net:
                        mPrinterType = Constant.PRINTER_TYPE_NET;
                        break;
                }
            }
            else
            {
                // Because the group is kept exclusive, the switch that fired was the only one on,
                // so turning it off means no printer type is chosen.
                mPrinterType = Constant.PRINTER_TYPE_NONE;
            }

            setPrinterTypeSwitchStatus();
        }
    }

    /**
     * Makes paper width an exclusive choice that cannot be emptied: turning the active switch off
     * selects 58 instead, so turning off 58 itself turns it straight back on after the redraw.
     */
    class PagerTypeListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            if (isChecked)
            {
                switch(compoundButton.getId())
                {
                    case R.id.switch_pager_58:
                        mPagerType = ConvertUtil.PAGER_58;
                        break;
                    case R.id.switch_pager_76:
                        mPagerType = ConvertUtil.PAGER_76;
                        break;
                    case R.id.switch_pager_80:
                        mPagerType = ConvertUtil.PAGER_80;
                        break;
                }
            }
            else
            {
                mPagerType = ConvertUtil.PAGER_58;
            }

            setPagerTypeSwitchStatus();
        }
    }

    /**
     * Opens the detail settings screen for the connection type whose button was tapped, whether or
     * not that type is currently switched on.
     */
    class ClickListener implements  View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = null;
            switch (view.getId())
            {
                case R.id.btn_setting_pc:
                    intent = new Intent(PrinterSettingActivity.this, PrinterSettingPcActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_setting_bt:
                    intent = new Intent(PrinterSettingActivity.this, PrinterSettingBtActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_setting_net:
                    intent = new Intent(PrinterSettingActivity.this, PrinterSettingNetActivity.class);
                    startActivity(intent);
                    break;

            }
        }
    }

}
