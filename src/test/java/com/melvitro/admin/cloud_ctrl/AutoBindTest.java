/*
 * Tests automatic binding of a cloud device to the relay board found on the LAN, followed by
 * control of that board through the bound device. Each test first builds a fresh user with one
 * relay device through the UI (user_with_relay_board), then opens the binding screen with
 * band_select. The success path checks result 98, a true preference stored under the device id,
 * and the change of the row icon from unbanding to unband; a later 开 then reaches board.lan.out.
 * The failure path stops the board before the tap and checks that nothing was stored and that the
 * row still refuses to open.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto bind: a cloud device is bound to the board found on the LAN, then controlled through the cloud relay. */
public class AutoBindTest extends Harness {
    /**
     * This phone is used by no other test shown, so new_user can register it as a new account.
     */
    static final String PHONE = "13900000005";

    @Test
    public void auto_bind_then_the_cloud_device_controls_the_lan_board() {
        Activity home = user_with_relay_board();
        RecyclerView list = home.findViewById(R.id.device_list);
        assertEquals(R.mipmap.unbanding, status_icon(list));
        String id = prefs.getString(PHONE + "0devid", "");

        Activity band = band_select(home, list);
        ((RecyclerView) band.findViewById(R.id.local_search_list)).getChildAt(0).performClick();
        wait_for(band::isFinishing);
        // shadowOf reads the result code that was set before finish.
        assertEquals(98, shadowOf(band).getResultCode());
        // Home must be back in front before its list icon is checked.
        back(home, band);
        assertTrue(prefs.getBoolean(id, false));
        assertEquals(R.mipmap.unband, status_icon(list));

        // On a row that is already bound, the bind icon asks for confirmation; 取消 keeps the
        // existing binding.
        list.getChildAt(0).findViewById(R.id.local_device_list_move).performClick();
        assertTrue(dialog_text().contains("已经绑定过，确定要绑定吗？"));
        click_dialog("取消");

        // A bound row opens CtrlHome directly, with no dialog.
        list.getChildAt(0).performClick();
        CtrlHome ctrl = (CtrlHome) next(home);
        RecyclerView out = ctrl.findViewById(R.id.ctrl_output_device_list);
        wait_for(() -> out.getChildCount() > 0);
        // Row index 2 matches board.lan.out[2], so the output indexes run in the same order in the
        // list and on the board.
        out.getChildAt(2).findViewById(R.id.output_btn_on).performClick();
        wait_for(() -> board.lan.out[2] == 1);
        // Leaving through back closes the control screen's connection before the next test's
        // setup.
        ctrl.onBackPressed();
    }

    @Test
    public void bind_fails_when_the_board_does_not_answer() {
        Activity home = user_with_relay_board();
        RecyclerView list = home.findViewById(R.id.device_list);
        Activity band = band_select(home, list);
        // Stopping the board after it was listed but before the tap leaves the bind request
        // unanswered.
        board.stop();
        ((RecyclerView) band.findViewById(R.id.local_search_list)).getChildAt(0).performClick();
        wait_for(() -> dialog_text().contains("绑定失败"));
        assertFalse(band.isFinishing());
        // No binding flag was stored under the device id, so the read falls back to false.
        assertFalse(prefs.getBoolean(prefs.getString(PHONE + "0devid", ""), false));

        click_dialog("确定");
        band.onBackPressed();
        list.getChildAt(0).performClick();
        assertTrue(dialog_text().contains("还未绑定，请先绑定。"));
        // The refusal started no activity, so next finds nothing.
        assertNull(next(home));
    }

    // ---- steps ----

    /** Registers PHONE through the register screen, logs in and adds a relay board (type 1). */
    private Activity user_with_relay_board() {
        UserHomeActivity home = new_user(PHONE);
        // The first fragment is the device list. Its g_data stays null until the server's list,
        // empty for a new user, has arrived.
        DeviceListFragment devices = (DeviceListFragment) home.getSupportFragmentManager().getFragments().get(0);
        wait_for(() -> devices.g_data.getData() != null);   // the (empty) device list came in

        // Spinner position 1 selects the relay board type. The password has the 8 characters that
        // the add form requires, as DeviceListTest shows.
        menu(home, R.id.toolbar, R.id.menu_add);
        Activity add = next(home);
        set(add, R.id.modify_add_device_info_et_name, "继电器");
        set(add, R.id.modify_add_device_info_et_pw, "12345678");
        ((Spinner) add.findViewById(R.id.modify_add_device_info_spinner)).setSelection(1);
        menu(add, R.id.modify_add_device_info_toolbar, R.id.menu_modify_login_pw);
        wait_for(add::isFinishing);
        back(home, add);
        return home;
    }

    /** Bind icon -> 绑定设备 -> 自动绑定; returns BandSelectActivity once it lists the stand-in board. */
    private Activity band_select(Activity home, RecyclerView list) {
        list.getChildAt(0).findViewById(R.id.local_device_list_move).performClick();
        // dialog_text gives the title, message and buttons, each followed by "|".
        assertEquals("绑定设备|请选择绑定方式|手动绑定|自动绑定|", dialog_text());
        click_dialog("自动绑定");
        Activity band = next(home);
        RecyclerView found = band.findViewById(R.id.local_search_list);
        // The LAN search fills the list asynchronously, so the test waits for the first row.
        wait_for(() -> found.getChildCount() > 0);
        // The row shows the board's model and its address as HOST with port 8899, the same second
        // port that RelayBoard.start is given in CtrlHomeTest.
        assertEquals("RLY08-08|" + HOST + ":8899|", texts(found));
        return band;
    }

    private static int status_icon(RecyclerView list) {
        View icon = list.getChildAt(0).findViewById(R.id.local_device_list_move);
        // getCreatedFromResId returns the resource the drawable was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }
}
