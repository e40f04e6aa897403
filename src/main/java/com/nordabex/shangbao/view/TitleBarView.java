/*
 * Compound title bar that inflates view_title_bar into itself and lets screens set the title text.
 */
package com.nordabex.shangbao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordabex.shangbao.R;

/**
 * 标题栏：返回按钮(btn_back)和标题
 */
public class TitleBarView extends LinearLayout {
    private TextView mTxtTitle;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the layout's views as children of this LinearLayout, so
        // findViewById on it finds txt_title.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
    }

    public void setTitle(String title) {
        mTxtTitle.setText(title);
    }
}
