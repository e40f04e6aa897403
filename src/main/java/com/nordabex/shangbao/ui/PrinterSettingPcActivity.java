/*
 * Screen where the user enters the PC print service address as ip:port. It shows the address
 * stored in Shared. Save trims the text, checks it is not empty, stores it under PRINTER_ADDRESS
 * and closes the screen, or shows a message when storing fails.
 */
package com.nordabex.shangbao.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nordabex.shangbao.R;
import com.nordabex.shangbao.base.BaseActivity;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.util.ComUtil;
import com.nordabex.shangbao.view.TitleBarView;

public class PrinterSettingPcActivity extends BaseActivity implements View.OnClickListener
{
    EditText edt_printer_address;

    String printer_address;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting_pc);
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.view_title_bar);
        titleBar.setTitle("PC打印机设置");

        edt_printer_address = (EditText)findViewById(R.id.edt_printer_address);

        // The null check covers the case where no address has been stored yet, leaving the field
        // empty.
        printer_address = mShared.getStrParam(Shared.PRINTER_ADDRESS);

        if(printer_address!=null)
        {
            edt_printer_address.setText(printer_address);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    protected int setGoBack()
    {
        // BaseActivity asks for this inside setContentView, so the layout must contain btn_back
        // for the title bar's back button to close the screen.
        return R.id.btn_back;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Only Save stores the address; Cancel discards the edit.
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_save:
                // Trimmed, so text of only spaces counts as empty.
                printer_address = edt_printer_address.getText().toString().trim();

                // When validateEmpty returns true, nothing is saved and the screen stays open.
                if(ComUtil.validateEmpty(this, printer_address, "地址(ip:port)")==true){break;}

                // Only emptiness is checked; any other text is stored exactly as entered.
                if(mShared.saveParam(Shared.PRINTER_ADDRESS, printer_address)==true)
                {
                    finish();
                }
                else
                {
                    showMsg("保存失败!");
                }
                break;
        }
    }
}
