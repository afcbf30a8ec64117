/*
 * Tests the device list on the user home screen against the cloud server: row texts, pull to
 * refresh, the info dialog, the context menu actions, the limits on the trial account, the end of
 * a refresh after failed requests, delete while another row is pressed, and adding and modifying a
 * device. Per-user state is read from preferences keyed by phone number, for example phone +
 * "0devid", phone + "devcnt" and phone + "num". post acts as a second client that changes or reads
 * server data behind the app's back, and MeTest uses it too.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceListTest extends Harness {
    /**
     * The trial account's phone; its device list holds one row, 体验设备.
     */
    static final String TRIAL = "16816816816";

    @Test
    public void list_shows_devices_pull_refreshes_and_icon_shows_info() throws Exception {
        UserHomeActivity home = login_trial();
        RecyclerView list = devices(home, 1);
        String id = prefs.getString(TRIAL + "0devid", "");
        assertEquals("体验设备|id:" + id + "|", texts(list));
        // Device ids are 20 characters long.
        assertEquals(20, id.length());

        // another phone renames the device on the server; the user pulls the list down
        post("cmd=modify_device_info&name=%E5%AE%A2%E5%8E%85&id=" + id + "&id_pre=" + id.substring(0, 10) + "&ctrl_id=" + prefs.getString(TRIAL + "id", "")
                + "&ctrl_id_pw=" + prefs.getString(TRIAL + "pw", ""));
        // The name was sent percent-encoded in UTF-8, and only a pull makes the app fetch it; the
        // wait then expects 客厅 as the first row's name.
        pull(home.findViewById(R.id.swipe_refresh));
        wait_for(() -> texts(list).startsWith("客厅|"));
        // The refresh indicator must stop once the new list is shown.
        assertTrue(!((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh)).isRefreshing());

        list.getChildAt(0).findViewById(R.id.local_device_list_icon).performClick();
        // The info dialog joins its fields with \r\n. Here the mac is empty, and the creation time
        // is the one the app keeps under TRIAL + "0devt_create".
        assertEquals("设备信息|设备名:客厅\r\n设备SN:" + id + "\r\n通讯密码:12345678\r\n设备类型:继电器控制板\r\n设备mac:\r\n创建时间:"
                + prefs.getString(TRIAL + "0devt_create", "") + "|确定|", dialog_text());
    }

    @Test
    public void context_menu_items_and_trial_may_not_add() {
        UserHomeActivity home = login_trial();
        RecyclerView list = devices(home, 1);
        // context returns the menu items joined with "|" and then clicks the named one.
        assertEquals("修改|删除|属性|版本|", context(list, 0, "属性"));
        assertTrue(dialog_text().startsWith("设备信息|设备名:体验设备"));

        context(list, 0, "版本");
        // 版本 starts FirmwareUpgrade4G with the device id as the "id" extra.
        Intent it = shadowOf(home).getNextStartedActivity();
        assertEquals(FirmwareUpgrade4G.class.getName(), it.getComponent().getClassName());
        assertEquals(prefs.getString(TRIAL + "0devid", ""), it.getStringExtra("id"));

        context(list, 0, "修改");
        Activity modify = next(home);
        assertEquals("修改设备", ((Toolbar) modify.findViewById(R.id.modify_add_device_info_toolbar)).getTitle());
        assertEquals("体验设备", text(modify, R.id.modify_add_device_info_et_name));
        // The trial device's type shows at spinner position 1.
        assertEquals(1, ((Spinner) modify.findViewById(R.id.modify_add_device_info_spinner)).getSelectedItemPosition());

        context(list, 0, "删除");
        wait_for(() -> list.getChildCount() == 0);
        // The local device count drops to 0 as soon as the row is gone.
        assertEquals(0, prefs.getInt(TRIAL + "devcnt", -1));
        pull(home.findViewById(R.id.swipe_refresh));
        // After a pull, num, the count as the server reports it, is "0".
        wait_for(() -> prefs.getString(TRIAL + "num", "").equals("0"));   // the server dropped it too

        menu(home, R.id.toolbar, R.id.menu_add);
        assertTrue(dialog_text().contains("当前是体验账号，你无权操作！"));
        // The trial account is refused before any screen starts.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void pull_refresh_ends_when_a_request_fails() throws Exception {
        UserHomeActivity home = login_trial();
        devices(home, 1);
        SwipeRefreshLayout srl = home.findViewById(R.id.swipe_refresh);
        // An array lets the handler lambda read the answer that each loop pass sets.
        String[] user = {null};   // answer to get_user_info; null drops the connection, as does get_all_device
        serve(ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form.contains("cmd=get_user_info") && user[0] != null) {
                byte[] b = user[0].getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            // Closing without headers drops the connection, as happens for get_all_device and for
            // a null answer.
            ex.close();
        });
        // With null the user request fails; with status 3 nothing more is fetched and no dialog
        // shows; with status 0 the app goes on to get_all_device, which fails too. The expected
        // dialogs follow this: a network error for null and for "0", none for "3".
        for (String answer : new String[]{null, "{\"status\":\"3\"}", "{\"status\":\"0\",\"dev_id\":\"c\",\"dev_pw\":\"p\"}"}) {
            user[0] = answer;
            pull(srl);
            wait_for(() -> !srl.isRefreshing());
            assertEquals(answer == null || answer.contains("\"0\"") ? "系统提示|网络错误|确定|" : "", dialog_text());
            // The dialog is dismissed so that the next pass starts with none showing.
            if (!dialog_text().isEmpty()) click_dialog("确定");
        }
    }

    @Test
    public void delete_removes_the_row_asked_for_though_another_is_pressed_meanwhile() {
        StartLoginTest.new_account(this, "13900000003", "abc123");
        WebBean u = StartLoginTest.service().get_user_info("get_user_info", "13900000003", "abc123").blockingFirst();
        // A second device, 风扇, is added through the service so that the list has two rows.
        StartLoginTest.service().add_device("add_device_info", "13900000003", u.getDev_id(), u.getDev_pw(), "风扇", "12345678", "0000000010").blockingFirst();
        // The stored login lets start_app sign in as this account.
        prefs.edit().putString("login_phone", "13900000003").putString("login_pw", "abc123").commit();
        RecyclerView list = devices(start_app(), 2);
        list.getChildAt(0).performLongClick();
        idle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(1);   // 删除 row 0 (水泵); before the answer, row 1 is pressed
        list.getChildAt(1).performLongClick();
        // Only the row that was asked for is deleted; the long-press on row 1 in between must not
        // change which row goes.
        wait_for(() -> list.getChildCount() == 1);
        assertTrue(texts(list).startsWith("风扇|"));
        // Once row 0 is deleted, 风扇 moves to index 0 in the stored list.
        assertEquals("风扇", prefs.getString("139000000030devname", ""));
    }

    @Test
    public void add_device_needs_8_char_password_then_modify_renames_it() throws Exception {
        new_user("13900000001");
        last.recreate();   // a rotation: the home screen comes back with its restored list page
        UserHomeActivity home = (UserHomeActivity) last.get();
        // A new user's restored list page is empty.
        RecyclerView list = devices(home, 0);
        menu(home, R.id.toolbar, R.id.menu_add);
        Activity add = next(home);
        set(add, R.id.modify_add_device_info_et_name, "灯");
        set(add, R.id.modify_add_device_info_et_pw, "1234567");
        ((Spinner) add.findViewById(R.id.modify_add_device_info_spinner)).setSelection(2);
        menu(add, R.id.modify_add_device_info_toolbar, R.id.menu_modify_login_pw);
        // A 7-character password is refused with a dialog, and the form stays open for another
        // try.
        assertTrue(dialog_text().contains("控制密码必须是 8 位字符"));
        click_dialog("确定");
        set(add, R.id.modify_add_device_info_et_pw, "12345678");
        menu(add, R.id.modify_add_device_info_toolbar, R.id.menu_modify_login_pw);
        wait_for(add::isFinishing);
        back(home, add);
        wait_for(() -> list.getChildCount() == 1);
        String id = prefs.getString("139000000010devid", "");
        assertEquals("灯|id:" + id + "|", texts(list));
        assertEquals(20, id.length());
        assertEquals("02", id.substring(7, 9));

        context(list, 0, "修改");
        Activity modify = next(home);
        set(modify, R.id.modify_add_device_info_et_name, "台灯");
        menu(modify, R.id.modify_add_device_info_toolbar, R.id.menu_modify_login_pw);
        wait_for(modify::isFinishing);
        back(home, modify);
        wait_for(() -> texts(list).equals("台灯|id:" + id + "|"));
        String server = post("cmd=get_all_device&ctrl_id=" + prefs.getString("13900000001id", "")
                + "&ctrl_id_pw=" + prefs.getString("13900000001pw", ""));
        // The server's get_all_device answer must hold the new name together with the unchanged id
        // and password.
        assertTrue(server, server.contains("{\"name\":\"台灯\",\"id\":\"" + id + "\",\"pw\":\"12345678\""));
        context(list, 0, "版本");
        // 版本 also passes the server host as the "server_ip" extra.
        assertEquals(HOST, shadowOf(home).getNextStartedActivity().getStringExtra("server_ip"));

        // the add form that also names a serial number and its password
        WebBean added = StartLoginTest.service().add_device("add_device_info", "13900000001", prefs.getString("13900000001id", ""),
                prefs.getString("13900000001pw", ""), "风扇", "12345678", "0000000010", "SN01", "87654321").blockingFirst();
        assertEquals("0", added.getStatus());
    }

    @Test
    public void bind_icon_offers_manual_bind_with_id_and_password_and_guide_opens() {
        UserHomeActivity home = login_trial();
        RecyclerView list = devices(home, 1);
        list.getChildAt(0).findViewById(R.id.local_device_list_move).performClick();
        assertEquals("绑定设备|请选择绑定方式|手动绑定|自动绑定|", dialog_text());
        click_dialog("手动绑定");
        Activity hand = next(home);
        String info = text(hand, R.id.info);
        // The manual bind screen shows the device id and password that the board needs to be set
        // to.
        assertTrue(info, info.contains("云透传id:" + prefs.getString(TRIAL + "0devid", "") + "\n"));
        assertTrue(info, info.contains("云透传密码:12345678\n"));

        menu(home, R.id.toolbar, R.id.menu_guide);
        assertTrue(next(home) instanceof UserGuideActivity);
    }

    // ---- shared with MeTest ----

    /** Another client's request to the cloud server stand-in; returns its answer. */
    static String post(String form) throws IOException {
        // The form goes to iot.php on HOST. setDoOutput and a write to the output stream make the
        // request a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + "/iot/ctrl/iot.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Reading the input stream sends the request and returns the whole body; a reply with an
        // error status throws an IOException instead.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
