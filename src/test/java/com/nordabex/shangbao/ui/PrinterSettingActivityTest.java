/*
 * Exercises the printer settings screens: the main screen with its printer-type and paper-size
 * switches, and the Bluetooth, network and PC screens it opens. Values are saved through Shared
 * before a screen is built and read back after pause, save or cancel. Small helpers read switch
 * states, type into fields directly, and name the next started activity. The network tests use a
 * loopback ServerSocket as the printer, first open and then closed, and the Bluetooth tests load
 * paired devices into the shadow adapter.
 */
package com.nordabex.shangbao.ui;

import static com.nordabex.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nordabex.shangbao.R;
import com.nordabex.shangbao.db.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingActivityTest {
    Shared shared = new Shared(RuntimeEnvironment.getApplication());

    /**
     * CompoundButton covers both the switches and the list's check boxes.
     */
    static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String started(Activity activity) {
        // Each call takes the next intent off the shadow's queue, so consecutive calls see the
        // started activities in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void choosesOnePrinterAndOnePaperAndSavesThemOnLeaving() {
        shared.saveParam(Shared.PRINTER_TYPE, 2);
        shared.saveParam(Shared.PAGER_TYPE, 1);
        ActivityController<PrinterSettingActivity> controller = Robolectric.buildActivity(PrinterSettingActivity.class).setup();
        PrinterSettingActivity activity = controller.get();
        // Stored type 2 checks the Bluetooth switch, and stored paper type 1 checks the 76 switch.
        assertTrue(checked(activity, R.id.switch_printer_bt));
        assertFalse(checked(activity, R.id.switch_printer_pc) || checked(activity, R.id.switch_printer_net));
        assertTrue(checked(activity, R.id.switch_pager_76));

        // The printer switches exclude each other, and tapping the checked one again leaves no
        // printer checked.
        activity.findViewById(R.id.switch_printer_net).performClick();
        assertTrue(checked(activity, R.id.switch_printer_net));
        assertFalse(checked(activity, R.id.switch_printer_bt));
        activity.findViewById(R.id.switch_printer_net).performClick();
        assertFalse(checked(activity, R.id.switch_printer_pc) || checked(activity, R.id.switch_printer_bt)
                || checked(activity, R.id.switch_printer_net));

        activity.findViewById(R.id.switch_pager_80).performClick();
        assertTrue(checked(activity, R.id.switch_pager_80));
        assertFalse(checked(activity, R.id.switch_pager_76));
        // Paper behaves differently: tapping the checked 80 again falls back to 58, so one paper
        // always stays chosen.
        activity.findViewById(R.id.switch_pager_80).performClick();
        assertTrue(checked(activity, R.id.switch_pager_58));
        assertFalse(checked(activity, R.id.switch_pager_80));

        activity.findViewById(R.id.switch_printer_pc).performClick();
        activity.findViewById(R.id.switch_pager_80).performClick();
        // The choices are read from Shared after pause: PC gives type 1 and 80 gives paper type 2.
        controller.pause();
        assertEquals(1, shared.getIntParam(Shared.PRINTER_TYPE));
        assertEquals(2, shared.getIntParam(Shared.PAGER_TYPE));

        activity.findViewById(R.id.btn_setting_pc).performClick();
        assertEquals(PrinterSettingPcActivity.class.getName(), started(activity));
        activity.findViewById(R.id.btn_setting_bt).performClick();
        assertEquals(PrinterSettingBtActivity.class.getName(), started(activity));
        activity.findViewById(R.id.btn_setting_net).performClick();
        assertEquals(PrinterSettingNetActivity.class.getName(), started(activity));
    }

    @Test
    public void picksAPairedBluetoothPrinter() {
        // The LinkedHashSet keeps the two devices in this order, which is the order the rows are
        // checked in. Each name is P plus the first character of the address, giving P0 and P6.
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String address : new String[]{"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName("P" + address.charAt(0));
            paired.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        ActivityController<PrinterSettingBtActivity> controller = Robolectric.buildActivity(PrinterSettingBtActivity.class).setup();
        PrinterSettingBtActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lst_paired_devices);
        // With paired devices the button offers to pair more printers; with none, as in the later
        // test, its text differs and it leads to pairing.
        assertEquals("配对更多打印机", ((TextView) activity.findViewById(R.id.btn_goto_setting)).getText().toString());
        assertEquals("P0", ((TextView) list.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString());
        assertEquals("P6", ((TextView) list.getChildAt(1).findViewById(R.id.txt_device_name)).getText().toString());

        // Testing before any row is chosen only shows a toast.
        activity.findViewById(R.id.btn_test_connect).performClick();
        assertEquals("还未选择打印机", ShadowToast.getTextOfLatestToast());

        // Rows are chosen one at a time. Tapping row 1 after row 0 moves the choice, tapping the
        // checked row 1 clears it, and a third tap chooses row 1 again for the connection test.
        tap(list, 0);
        tap(list, 1);
        assertEquals(List.of(false, true), choices(list));
        tap(list, 1);
        assertEquals(List.of(false, false), choices(list));
        tap(list, 1);

        activity.findViewById(R.id.btn_test_connect).performClick();
        // After a successful test connection the printer is closed again; both are polled because
        // they arrive after the click.
        waitFor(() -> "连接成功！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !activity.mBTPrinter.isOpened());

        // Pause stores the chosen device's name and address, and a new screen built from them
        // checks row 1 again.
        controller.pause();
        assertEquals("P6", shared.getStrParam(Shared.PRINTER_DEVICE_NAME));
        assertEquals("66:77:88:99:AA:BB", shared.getStrParam(Shared.PRINTER_DEVICE_ADDRESS));
        ListView again = Robolectric.buildActivity(PrinterSettingBtActivity.class).setup().get().findViewById(R.id.lst_paired_devices);
        assertEquals(List.of(false, true), choices(again));
    }

    void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling runs anything the click posted, so the check boxes are up to date before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the first two rows, which this test always lays out.
     */
    List<Boolean> choices(ListView list) {
        return List.of(((CheckBox) list.getChildAt(0).findViewById(R.id.cbx_device_choice)).isChecked(),
                ((CheckBox) list.getChildAt(1).findViewById(R.id.cbx_device_choice)).isChecked());
    }

    @Test
    public void withNoPairedPrinterOffersToPair() {
        // This test sets no bonded devices, so the list is empty and the button leads to the
        // Bluetooth settings.
        PrinterSettingBtActivity activity = Robolectric.buildActivity(PrinterSettingBtActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.btn_goto_setting);
        assertEquals("还未配对打印机，去配对", button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networkPrinterIsTestedThenSaved() throws Exception {
        PrinterSettingNetActivity activity = Robolectric.buildActivity(PrinterSettingNetActivity.class).setup().get();
        // Without a stored address, the IP field is empty and the port field shows 9100.
        assertEquals("", ((TextView) activity.findViewById(R.id.edt_printer_ip)).getText().toString());
        assertEquals("9100", ((TextView) activity.findViewById(R.id.edt_printer_port)).getText().toString());

        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先输入地址(ip)"));
        type(activity, R.id.edt_printer_ip, "127.0.0.1");
        type(activity, R.id.edt_printer_port, "");
        // Saving with an empty port only shows a toast: nothing is stored and the screen stays
        // open.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("请先输入端口(port)！", ShadowToast.getTextOfLatestToast());
        assertNull(shared.getStrParam(Shared.PRINTER_IP));
        assertFalse(activity.isFinishing());

        // While the loopback socket listens, the test connection succeeds; once try-with-resources
        // closes it, connecting to the same port fails.
        try (ServerSocket printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            type(activity, R.id.edt_printer_port, String.valueOf(printer.getLocalPort()));
            activity.findViewById(R.id.btn_connect).performClick();
            waitFor(() -> "连接成功！".equals(ShadowToast.getTextOfLatestToast()));
        }
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));

        // Saving does not depend on the last test: that test failed, yet the address is stored and
        // the screen finishes.
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("127.0.0.1", shared.getStrParam(Shared.PRINTER_IP));

        PrinterSettingNetActivity shown = Robolectric.buildActivity(PrinterSettingNetActivity.class).setup().get();
        assertEquals("127.0.0.1", ((TextView) shown.findViewById(R.id.edt_printer_ip)).getText().toString());
        type(shown, R.id.edt_printer_ip, "127.0.0.2");
        // Cancel finishes the screen and leaves the stored address as it was.
        shown.findViewById(R.id.btn_cancel).performClick();
        assertTrue(shown.isFinishing());
        assertEquals("127.0.0.1", shared.getStrParam(Shared.PRINTER_IP));
    }

    @Test
    public void pcPrinterAddressIsSavedOrDiscarded() {
        shared.saveParam(Shared.PRINTER_ADDRESS, "127.0.0.1:8000");
        PrinterSettingPcActivity activity = Robolectric.buildActivity(PrinterSettingPcActivity.class).setup().get();
        assertEquals("127.0.0.1:8000", ((TextView) activity.findViewById(R.id.edt_printer_address)).getText().toString());

        // A single space counts as empty, so the stored address is kept and the screen stays open.
        type(activity, R.id.edt_printer_address, " ");
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先输入"));
        assertFalse(activity.isFinishing());
        assertEquals("127.0.0.1:8000", shared.getStrParam(Shared.PRINTER_ADDRESS));

        type(activity, R.id.edt_printer_address, "127.0.0.1:8001");
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("127.0.0.1:8001", shared.getStrParam(Shared.PRINTER_ADDRESS));

        PrinterSettingPcActivity cancelled = Robolectric.buildActivity(PrinterSettingPcActivity.class).setup().get();
        type(cancelled, R.id.edt_printer_address, "127.0.0.1:9");
        // Cancel discards the typed address.
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals("127.0.0.1:8001", shared.getStrParam(Shared.PRINTER_ADDRESS));
    }
}
