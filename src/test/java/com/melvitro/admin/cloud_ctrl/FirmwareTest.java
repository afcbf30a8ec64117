package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.PickerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware screen (FirmwareUpgrade4G) of the trial account's relay board, opened from the device list's 版本 item. */
public class FirmwareTest extends Harness {
    private FirmwareUpgrade4G fw;

    @Test
    public void version_shown_and_bin_sent_packet_by_packet() throws IOException {
        open_firmware();
        String version = "型号：RLY08-08   版本：V1.0";
        until(() -> text(R.id.firmware4G_version).equals(version));
        fw.findViewById(R.id.firmware4G_check_version).performClick();   // asks the board again
        assertEquals("型号：   版本：", text(R.id.firmware4G_version));
        until(() -> text(R.id.firmware4G_version).equals(version));

        tap_logo(10);
        // 20-byte head ([15] file type, [16..19] size big-endian), then 3000 bytes: 3 packets of 1024
        byte[] b = new byte[20 + 3000];
        b[15] = 2;
        b[18] = (byte) (3000 >> 8);
        b[19] = (byte) 3000;
        File bin = new File(Environment.getExternalStorageDirectory(), "firmware/board.bin");
        bin.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(bin)) { o.write(b); }

        fw.findViewById(R.id.firmware4G_file).performClick();
        Intent to_picker = shadowOf(fw).peekNextStartedActivityForResult().intent;
        PickerActivity picker = (PickerActivity) next(fw);
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.performItemClick(files.getChildAt(0), 0, 0);
        shadowOf(fw).receiveResult(to_picker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(bin.getAbsolutePath(), text(R.id.firmware4G_file_info));

        fw.findViewById(R.id.firmware4G_upgrade).performClick();
        until(() -> dialog_text().contains("升级成功，设备正在重启"));
        assertEquals("2/2", text(R.id.firmware4G_upgrade_info));   // packets 0 and 1, then 2 as the last
        assertTrue(fw.findViewById(R.id.firmware4G_upgrade).isEnabled());
    }

    @Test
    public void upgrade_hidden_until_tenth_logo_tap_and_refused_without_file() {
        open_firmware();
        View upgrade = fw.findViewById(R.id.firmware4G_upgrade);
        tap_logo(9);
        assertFalse(upgrade.isShown() || fw.findViewById(R.id.firmware4G_file).isShown());
        tap_logo(1);
        assertTrue(upgrade.isShown() && fw.findViewById(R.id.firmware4G_file).isShown());
        upgrade.performClick();
        assertTrue(dialog_text().contains("请先选择要升级的固件！！！"));
    }

    private void tap_logo(int n) {
        for (int i = 0; i < n; i++) fw.findViewById(R.id.upgrade_logo).performClick();
    }

    private String text(int id) {
        return ((TextView) fw.findViewById(id)).getText().toString();
    }

    /** wait_for, letting the main looper's clock run along (the app posts delayed steps). */
    private void until(BooleanSupplier cond) {
        wait_for(() -> { idle(10); return cond.getAsBoolean(); });
    }

    /** Logs in with the trial account, long-presses its device row and picks 版本 in the context menu. */
    private void open_firmware() {
        Activity login = start_app();
        ((EditText) login.findViewById(R.id.edit_phone)).setText("16816816816");
        ((EditText) login.findViewById(R.id.edit_pw)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        Activity[] user = new Activity[1];
        until(() -> (user[0] = next(login)) != null);
        RecyclerView devices = user[0].findViewById(R.id.device_list);
        until(() -> devices.getChildCount() == 1);
        devices.getChildAt(0).performLongClick();
        idle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("版本", ((TextView) items.getChildAt(3).findViewById(android.R.id.title)).getText().toString());
        items.performItemClick(items.getChildAt(3), 3, 3);
        fw = (FirmwareUpgrade4G) next(user[0]);
    }
}
