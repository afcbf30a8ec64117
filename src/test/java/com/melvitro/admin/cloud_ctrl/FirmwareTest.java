/*
 * Drives the firmware screen under Robolectric against the stub board. Each test reaches the
 * screen through open_firmware, which keeps both the activity and its controller. One test waits
 * for the board's model and version and checks that a recheck first blanks the label. It then
 * writes a 3000-byte image behind a 20-byte head, picks it and uploads it. The other tests check
 * that the upgrade controls stay hidden until the tenth logo tap, and that the screen's MQTT link
 * is let go on destroy.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.leon.lfilepickerlibrary.PickerActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Firmware screen (FirmwareUpgrade4G) of the trial account's relay board, opened from the device list's 版本 item. */
public class FirmwareTest extends Harness {
    /**
     * The firmware screen opened by open_firmware; the tests read its views directly.
     */
    private FirmwareUpgrade4G fw;
    /**
     * The controller that built fw, copied from Harness.last; close_fw and the link test destroy
     * the screen through it.
     */
    private ActivityController<? extends Activity> fw_screen;

    /**
     * JUnit runs this before Harness.stop_stubs, so the screen is torn down while the board still
     * runs. The null check covers a test that already destroyed it, or one that failed before
     * opening it.
     */
    @After
    public void close_fw() {
        if (fw_screen != null) fw_screen.pause().stop().destroy();   // its MQTT link would live on into the next test
    }

    @Test
    public void version_shown_and_bin_sent_packet_by_packet() throws IOException {
        open_firmware();
        String version = "型号：RLY08-08   版本：V1.0";
        // The reply comes in on the MQTT thread, so wait_for idles the looper until the label
        // holds it.
        wait_for(() -> text(fw, R.id.firmware4G_version).equals(version));
        fw.findViewById(R.id.firmware4G_check_version).performClick();   // asks the board again
        // The click blanks the label at once, so the wait that follows proves a fresh reply.
        assertEquals("型号：   版本：", text(fw, R.id.firmware4G_version));
        wait_for(() -> text(fw, R.id.firmware4G_version).equals(version));

        // Ten taps reveal the file and upgrade controls, as the next test shows.
        tap_logo(10);
        // 20-byte head ([15] file type, [16..19] size big-endian), then 3000 bytes: 3 packets of 1024
        byte[] b = new byte[20 + 3000];
        // Bytes 16 and 17 of the size stay 0.
        b[15] = 2;
        // 3000 is 0x0BB8, so byte 18 gets 0x0B (11) and byte 19 the low byte 0xB8; the field reads
        // 00 00 0B B8.
        b[18] = (byte) (3000 >> 8);
        b[19] = (byte) 3000;
        File bin = new File(Environment.getExternalStorageDirectory(), "firmware/board.bin");
        // Creates firmware/ first, since FileOutputStream does not make parent directories.
        bin.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(bin)) { o.write(b); }

        fw.findViewById(R.id.firmware4G_file).performClick();
        // The picker's content view holds the file list as its first child; the path check below
        // confirms that row 0 was board.bin.
        PickerActivity picker = (PickerActivity) next(fw);
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(files.getChildAt(0), 0, 0);
        // Hands the picker's result to fw, which puts the chosen path in the info label.
        back(fw, picker);
        assertEquals(bin.getAbsolutePath(), text(fw, R.id.firmware4G_file_info));

        fw.findViewById(R.id.firmware4G_upgrade).performClick();
        wait_for(() -> dialog_text().contains("升级成功，设备正在重启"));
        // 3000 bytes in 1024-byte packets are 1024 + 1024 + 952, numbered 0 to 2, so the counter
        // ends at 2/2.
        assertEquals("2/2", text(fw, R.id.firmware4G_upgrade_info));   // packets 0 and 1, then 2 as the last
        assertTrue(fw.findViewById(R.id.firmware4G_upgrade).isEnabled());
    }

    @Test
    public void upgrade_hidden_until_tenth_logo_tap_and_refused_without_file() {
        open_firmware();
        View upgrade = fw.findViewById(R.id.firmware4G_upgrade);
        tap_logo(9);
        // Nine taps leave both controls hidden.
        assertFalse(upgrade.isShown() || fw.findViewById(R.id.firmware4G_file).isShown());
        tap_logo(1);
        assertTrue(upgrade.isShown() && fw.findViewById(R.id.firmware4G_file).isShown());
        upgrade.performClick();
        // With no file chosen, the click only shows this warning.
        assertTrue(dialog_text().contains("请先选择要升级的固件！！！"));
    }

    @Test
    public void destroyed_screen_lets_go_of_its_link_and_a_refused_link_is_told() {
        open_firmware();
        wait_for(() -> text(fw, R.id.firmware4G_version).startsWith("型号：RLY08-08"));
        // client is a private field, read by reflection before the screen goes.
        MqttClient client = ReflectionHelpers.getField(fw, "client");
        fw_screen.pause().stop().destroy();   // the system back key, or the system
        // Nulled so that close_fw does not destroy the screen a second time.
        fw_screen = null;
        assertFalse(client.isConnected());

        // With the board stopped, the reopened screen cannot connect and shows the dialog's title,
        // message and button.
        board.stop();
        open_firmware();
        wait_for(() -> dialog_text().equals("系统信息|连接服务器失败|确定|"));
    }

    private void tap_logo(int n) {
        for (int i = 0; i < n; i++) fw.findViewById(R.id.upgrade_logo).performClick();
    }

    /** Logs in with the trial account, long-presses its device row and picks 版本 in the context menu. */
    private void open_firmware() {
        Activity user = login_trial();
        // The fourth context-menu title must be 版本; context() also taps it.
        assertEquals("版本", context(devices(user, 1), 0, "版本").split("\\|")[3]);
        fw = (FirmwareUpgrade4G) next(user);
        // next() left the firmware screen's controller in last.
        fw_screen = last;
    }
}
