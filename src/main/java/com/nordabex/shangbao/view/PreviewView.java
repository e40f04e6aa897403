/*
 * Draws a given bitmap stretched to fill the whole view, so its proportions follow the view's size
 * rather than the bitmap's.
 */
package com.nordabex.shangbao.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * 打印预览：把小票位图缩放到控件大小
 */
public class PreviewView extends View {
    private Bitmap mBitmap;
    private Rect mBounds = new Rect();

    public PreviewView(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are recomputed on each draw, so the view follows size changes; the null source
        // rect takes the whole bitmap.
        mBounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(mBitmap, null, mBounds, null);
    }
}
