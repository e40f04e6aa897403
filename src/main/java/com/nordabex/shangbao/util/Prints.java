/*
 * Turns receipt text into a monochrome bitmap and sends it to a printer. prepareReport draws the
 * lines and leaves the bitmap in a PrinterCanvas. printReport later takes that bitmap and the
 * canvas's printer and writes an init command, the ESC/POS raster image built by raster, and four
 * line feeds. prepareReport must run first, and printReport stops at the first write that does not
 * take all its bytes.
 */
package com.nordabex.shangbao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.nordabex.printer.PrinterCanvas;
import com.nordabex.printer.PrinterIO;

/**
 * 小票：把打印数据画成位图，再以 ESC/POS 光栅位图发给打印机
 */
public class Prints {
    private static final int TEXT_SIZE = 24;//字高(点)
    private static final int LINE_HEIGHT = 30;//行高(点)
    private static final byte[] INIT = new byte[]{0x1B, 0x40};//ESC @
    private static final byte[] FEED = new byte[]{0x0A, 0x0A, 0x0A, 0x0A};

    /**
     * 逐行以黑字白底画出 data，宽 width 点，位图存入 printerCanvas
     *
     * @return 位图高度(点)
     */
    public static int prepareReport(Context context, PrinterCanvas printerCanvas, String data, int width) {
        // The -1 limit keeps trailing empty lines, and both CRLF and LF split. Example: "a\nb\n"
        // gives three lines and a height of 90 dots; empty data gives one blank line of 30.
        String[] lines = data.split("\r?\n", -1);
        int height = lines.length * LINE_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        for (int i = 0; i < lines.length; i++) {
            // y is the text baseline: the top of row i plus the text size, so row 0's baseline
            // sits at 24 dots.
            canvas.drawText(lines[i], 0, i * LINE_HEIGHT + TEXT_SIZE, paint);
        }
        printerCanvas.setBitmap(bitmap);
        return height;
    }

    /**
     * 初始化，位图(GS v 0)，走纸
     *
     * @return 全部写入成功时为 true；没有位图或打印机未连接时为 false
     */
    public static boolean printReport(PrinterCanvas printerCanvas) {
        Bitmap bitmap = printerCanvas.getBitmap();
        PrinterIO printer = printerCanvas.getPrinter();
        // A PCPrinter cannot pass the writes below, since it keeps the base write that returns -1.
        if (bitmap == null || printer == null || !printer.isOpened()) {
            return false;
        }
        // && stops at the first failed write, so a failure during the raster skips the feed.
        return write(printer, INIT) && write(printer, raster(bitmap)) && write(printer, FEED);
    }

    private static boolean write(PrinterIO printer, byte[] data) {
        // A write counts only when it reports every byte; -1 from a closed printer fails.
        return printer.write(data, 0, data.length) == data.length;
    }

    /**
     * GS v 0 m xL xH yL yH d1...dk：每行 (宽+7)/8 字节，高位在左，深色像素为 1
     */
    private static byte[] raster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: width 384 gives 48 bytes per row, and width 385 gives 49, the
        // last with 7 unused bits.
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        // Width in bytes and height in dots are 16-bit little-endian values; command[3], the mode
        // m, stays 0.
        command[4] = (byte) bytesPerRow;
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Weighted gray in integer math: pure red (255,0,0) gives 255*299/1000 = 76, so it
                // prints dark; white gives 255.
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Pixels with alpha under 128 stay blank whatever their colour.
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // Bit 7 is the leftmost pixel of each byte: x = 9 sets 0x40 in byte 1 of its
                    // row.
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
