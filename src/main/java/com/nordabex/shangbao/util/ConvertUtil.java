/*
 * Converts between pixels and density-independent units, both for three receipt-printer paper
 * widths and for the device screen. The PAGER constants are indexes into two parallel arrays of
 * printable width in millimetres and in pixels, so any other pageType throws
 * ArrayIndexOutOfBoundsException.
 */
package com.nordabex.shangbao.util;

import android.content.Context;

public class ConvertUtil {
    public static final int PAGER_58 = 0;
    public static final int PAGER_76 = 1;
    public static final int PAGER_80 = 2;
    private static final int[] pager_mm  = new int[]{48, 66, 70};
    private static final int[] pager_px  = new int[]{384, 400, 576};

    /**
     * Treats the paper's printable width as a screen: pixels per inch is pager_px / (mm / 25.4),
     * and dividing by 160 gives a density. For PAGER_58, 48 mm is about 1.89 in, 384 / 1.89 ≈ 203
     * dpi and the density is about 1.27, so 384 px becomes 302 dp.
     */
    public static int px2dp(int pageType, int px) {
        double inc = pager_mm[pageType] / 25.4;
        double density = pager_px[pageType] / inc / 160.0;
        return (int) ((px / density) + 0.5);
    }

    public static int getPrinterWidth_px(int pageType) {
        return pager_px[pageType];
    }

    public static int getPrinterWidth_dp(int pageType) {
        return px2dp(pageType, pager_px[pageType]);
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to nearest; for negative values the
     * cast still truncates toward zero.
     */
    public static int dp2px(Context ctx, int dp) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dp(Context ctx, int px) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    public static int px2sp(Context ctx, int px) {
        final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / scale + 0.5f);
    }

    public static int sp2px(Context ctx, int sp) {
        final float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

}
