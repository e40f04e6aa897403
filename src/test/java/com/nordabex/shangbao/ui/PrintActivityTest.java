/*
 * Runs the print screen against each kind of stored printer and checks what reaches the printer.
 * Each test first saves settings through Shared; start() then opens the screen with the same
 * extras the bridge sends. Helpers poll for the preview, the connected state and a toast, because
 * these arrive after setup. For Bluetooth the job is read from the shadow socket; for network and
 * PC printers, local servers on free ports write each job into the temporary folder, where
 * assertReceipt checks the ESC/POS raster layout. Failed connections, paper widths without a
 * printer, and the executor's shutdown are covered as well.
 */
package com.nordabex.shangbao.ui;

import static com.nordabex.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordabex.printer.BTPrinterTest;
import com.nordabex.shangbao.R;
import com.nordabex.shangbao.db.Shared;
import com.nordabex.shangbao.util.ConvertUtil;
import com.nordabex.stubs.NetReceiptPrinter;
import com.nordabex.stubs.PcPrintService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics mode makes text actually draw into bitmaps, so the black dots that the receipt
 * checks count are really there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintActivityTest {
    static final String DATA = "商品 2 x 6.00\nTOTAL 12.00";

    /**
     * The servers write their job files here, and the folder is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Values saved here go to the same application the screen reads, so saving before start()
     * decides which printer and paper the screen uses.
     */
    Shared shared = new Shared(RuntimeEnvironment.getApplication());
    ActivityController<PrintActivity> controller;
    PrintActivity activity;

    /** Starts the screen as the bridge's print(params, data) does. */
    void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("params", "{\"copies\":1}").putExtra("data", DATA);
        controller = Robolectric.buildActivity(PrintActivity.class, intent).setup();
        activity = controller.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View preview() {
        // The preview is added after setup, so this polls until the layout holds exactly its one
        // view.
        waitFor(() -> ((LinearLayout) activity.findViewById(R.id.ll_preview)).getChildCount() == 1);
        return ((LinearLayout) activity.findViewById(R.id.ll_preview)).getChildAt(0);
    }

    void connected() {
        waitFor(() -> text(R.id.txt_connect_status).equals("已连接"));
        assertTrue(activity.findViewById(R.id.btn_print).isEnabled());
    }

    void print(String toast) {
        activity.findViewById(R.id.btn_print).performClick();
        // This compares only with the latest toast, so an earlier toast with the same text would
        // pass at once; that is why a repeated print resets toasts first.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The ESC/POS job a receipt of the preview's bitmap makes: its black dots come from the text. */
    void assertReceipt(byte[] job) {
        int height = activity.mPrinterCanvas.getBitmap().getHeight();
        // ESC @ takes 2 bytes, the GS v 0 header takes 8, each 384-dot row takes 48 bytes, and 4
        // bytes follow the image. A 300-row preview gives 2 + 8 + 14400 + 4 = 14414 bytes.
        assertEquals(2 + 8 + 48 * height + 4, job.length);
        // The header gives 48 bytes per row, then the height with its low byte first, so 300 rows
        // become 0x2C then 0x01.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) height, (byte) (height >> 8)},
                Arrays.copyOf(job, 10));
        assertTrue(blackDots(job, 10, job.length - 4) > 100);
    }

    static int blackDots(byte[] bytes, int from, int to) {
        int dots = 0;
        // Masking stops a negative byte from carrying its sign into the int: 0x80 counts as 1 dot,
        // not as the 25 set bits of the int -128.
        for (int i = from; i < to; i++) dots += Integer.bitCount(bytes[i] & 0xFF);
        return dots;
    }

    @Test
    public void printsOnTheStoredBluetoothPrinter() throws Exception {
        shared.saveParam(Shared.PRINTER_TYPE, 2);
        shared.saveParam(Shared.PRINTER_DEVICE_NAME, "P58");
        shared.saveParam(Shared.PRINTER_DEVICE_ADDRESS, "00:11:22:33:44:55");
        start();
        assertEquals("蓝牙打印机", text(R.id.txt_printer_type));
        assertEquals("P58", text(R.id.txt_printer_info));
        connected();
        preview();

        // The preview is drawn first, so the bitmap height that sizes the job is known. readFully
        // then waits for exactly that many bytes to be written to this socket.
        BluetoothSocket socket = BTPrinterTest.field(activity.mBTPrinter, "clientSocket");
        activity.findViewById(R.id.btn_print).performClick();
        byte[] job = new byte[2 + 8 + 48 * activity.mPrinterCanvas.getBitmap().getHeight() + 4];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(job);
        assertReceipt(job);
        waitFor(() -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printsOnTheStoredNetworkPrinterAndClosesItOnLeaving() throws Exception {
        // Port 0 lets the system pick a free port, and the server accepts connections on its own
        // thread.
        NetReceiptPrinter standIn = new NetReceiptPrinter(0, folder.getRoot());
        new Thread(standIn).start();
        shared.saveParam(Shared.PRINTER_TYPE, 3);
        shared.saveParam(Shared.PRINTER_IP, "127.0.0.1");
        shared.saveParam(Shared.PRINTER_PORT, standIn.getPort());
        start();
        assertEquals("网口打印机", text(R.id.txt_printer_type));
        assertEquals("127.0.0.1:" + standIn.getPort(), text(R.id.txt_printer_info));
        connected();
        preview();
        print("打印成功");

        // The first connection that sends bytes becomes job 1; connections that send nothing get
        // no number.
        File bin = new File(folder.getRoot(), "job-1.bin");
        assertReceipt(Files.readAllBytes(bin.toPath()));
        byte[] pbm = Files.readAllBytes(new File(folder.getRoot(), "job-1.pbm").toPath());
        // Each row is 48 bytes, which makes the image 384 dots wide, and the picture's header
        // states that width along with the bitmap's height.
        String header = "P4\n384 " + activity.mPrinterCanvas.getBitmap().getHeight() + "\n";
        assertEquals(header, new String(pbm, 0, header.length()));
        assertTrue(blackDots(pbm, header.length(), pbm.length) > 100);

        // Pausing closes the network printer, yet the status text still shows the connected state.
        controller.pause();
        waitFor(() -> !activity.mNETPrinter.isOpened());
        assertEquals("已连接", text(R.id.txt_connect_status));

        // to the Bluetooth printer and back in settings: the receipt goes to the network printer
        shared.saveParam(Shared.PRINTER_TYPE, 2);
        shared.saveParam(Shared.PRINTER_DEVICE_NAME, "P58");
        shared.saveParam(Shared.PRINTER_DEVICE_ADDRESS, "00:11:22:33:44:55");
        controller.resume();
        connected();
        controller.pause();
        shared.saveParam(Shared.PRINTER_TYPE, 3);
        controller.resume();
        connected();
        // The reset makes print() wait for this print's own success toast rather than the first
        // one's.
        ShadowToast.reset();
        print("打印成功");
        // This is job 2 even though the screen reconnected twice, because connections that send
        // nothing leave no file and take no number.
        assertReceipt(Files.readAllBytes(new File(folder.getRoot(), "job-2.bin").toPath()));

        controller.pause().destroy();
        // awaitTermination returns true only after a shutdown, so this proves that destroying the
        // screen shut its executor down and its tasks ended within five seconds.
        assertTrue(activity.mExecutorService.awaitTermination(5, TimeUnit.SECONDS));
        standIn.close();
    }

    @Test
    public void printerThatFailsToOpenKeepsPrintDisabled() throws Exception {
        // Binding a free loopback port and then closing it leaves a port with no listener, so the
        // screen's connection fails.
        ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        gone.close();
        shared.saveParam(Shared.PRINTER_TYPE, 3);
        shared.saveParam(Shared.PRINTER_IP, "127.0.0.1");
        shared.saveParam(Shared.PRINTER_PORT, gone.getLocalPort());
        start();
        waitFor(() -> text(R.id.txt_connect_status).equals("连接失败"));
        assertFalse(activity.findViewById(R.id.btn_print).isEnabled());
    }

    @Test
    public void withoutAPrinterThePreviewShowsAtThePaperWidth() {
        // Each pass opens a new screen with no printer type stored. The preview's layout width is
        // the paper's width in dp converted to pixels, and the bitmap is as wide as the paper's
        // dot width.
        for (int pager : new int[]{0, 2}) {
            shared.saveParam(Shared.PAGER_TYPE, pager);
            start();
            assertEquals("打印机未设置", text(R.id.txt_printer_type));
            assertEquals(ConvertUtil.dp2px(activity, ConvertUtil.getPrinterWidth_dp(pager)), preview().getLayoutParams().width);
            assertEquals(ConvertUtil.getPrinterWidth_px(pager), activity.mPrinterCanvas.getBitmap().getWidth());
        }
        activity.findViewById(R.id.txt_connect_status).performClick();
        assertEquals(PrinterSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printsThroughThePcPrintService() throws Exception {
        PcPrintService service = new PcPrintService(0, folder.getRoot());
        // Type 1 is the PC printer, reached at one stored host:port address.
        shared.saveParam(Shared.PRINTER_TYPE, 1);
        shared.saveParam(Shared.PRINTER_ADDRESS, "127.0.0.1:" + service.getPort());
        start();
        assertEquals("PC打印机", text(R.id.txt_printer_type));
        assertEquals("127.0.0.1:" + service.getPort(), text(R.id.txt_printer_info));
        connected();
        print("已打印第1单，共2行");
        // The service writes a params line and then the data exactly as received.
        assertEquals("params: {\"copies\":1}\n" + DATA,
                new String(Files.readAllBytes(new File(folder.getRoot(), "job-1.txt").toPath()), "UTF-8"));

        // With the service stopped, a new screen fails to connect and printing stays disabled.
        service.stop();
        start();
        waitFor(() -> text(R.id.txt_connect_status).equals("连接失败"));
        assertFalse(activity.findViewById(R.id.btn_print).isEnabled());
    }
}
