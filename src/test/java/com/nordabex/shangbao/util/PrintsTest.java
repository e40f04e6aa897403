/*
 * Checks Prints against a PrinterCanvas and an in-memory printer. printReport turns the canvas's
 * bitmap into one ESC/POS raster job, and it fails when there is no bitmap or no open printer, or
 * when a write reports failure. prepareReport draws text one line below another into the canvas's
 * bitmap and returns that bitmap's height.
 */
package com.nordabex.shangbao.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.nordabex.printer.PrinterCanvas;
import com.nordabex.printer.PrinterIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PrintsTest {

    /** A printer that keeps what it is sent; written answers what each write returns. */
    static class Paper extends PrinterIO {
        /**
         * Paper keeps every byte written, even from a write that reports failure; a negative
         * written value is returned in place of the count.
         */
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean opened = true;
        int written = 0;

        public void close(Boolean doCallback) { opened = false; }
        public boolean isOpened() { return opened; }
        public int write(byte[] buffer, int offset, int count) {
            bytes.write(buffer, offset, count);
            return written < 0 ? written : count;
        }
    }

    PrinterCanvas canvas = new PrinterCanvas();
    Paper paper = new Paper();

    @Test
    public void printsTheBitmapAsOneRasterImage() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xFF000000);
        bitmap.setPixel(9, 0, 0xFF000000);
        bitmap.setPixel(1, 1, 0xFF404040); // dark grey prints
        bitmap.setPixel(2, 1, 0xFFC0C0C0); // light grey does not
        canvas.set(paper);
        canvas.setBitmap(bitmap);

        assertTrue(Prints.printReport(canvas));
        // 10 pixels need 2 bytes per row and 2 rows follow, with the leftmost pixel in the top
        // bit. Row 0's pixels 0 and 9 give 0x80, 0x40; row 1's dark grey pixel 1 gives 0x40, 0.
        // Unset pixels stay white, and four line feeds end the job.
        assertArrayEquals(new byte[]{0x1B, 0x40,
                0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x40, 0,
                0x0A, 0x0A, 0x0A, 0x0A}, paper.bytes.toByteArray());
    }

    @Test
    public void printsNothingWithoutBitmapOrOpenPrinter() {
        canvas.set(paper);
        assertFalse(Prints.printReport(canvas));

        canvas.setBitmap(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888));
        canvas.set(null);
        assertFalse(Prints.printReport(canvas));

        canvas.set(paper);
        // A closed printer is refused before anything is written.
        paper.opened = false;
        assertFalse(Prints.printReport(canvas));
        assertEquals(0, paper.bytes.size());

        paper.opened = true;
        // A single write that reports failure makes the whole print fail.
        paper.written = -1;
        assertFalse(Prints.printReport(canvas));
    }

    @Test
    public void drawsEachLineBelowTheLast() {
        int one = Prints.prepareReport(RuntimeEnvironment.getApplication(), canvas, "合计", 384);
        // \n and \r\n both split lines, so three lines give three times one line's height. The
        // bitmap takes that height and the width passed in.
        assertEquals(3 * one, Prints.prepareReport(RuntimeEnvironment.getApplication(), canvas, "a\nb\r\nc", 576));
        assertEquals(576, canvas.getBitmap().getWidth());
        assertEquals(3 * one, canvas.getBitmap().getHeight());
    }
}
