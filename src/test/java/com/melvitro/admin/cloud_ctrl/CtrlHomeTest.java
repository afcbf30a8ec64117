/*
 * Tests the control screen of a relay board, reached the way a user does: trial login, the device
 * list, the row, then "我已手动绑定过". open_trial leaves ctrl open once its eight output rows exist, and
 * the row, on and countdown helpers read rows after scrolling them into layout. Results are
 * checked in three places: on screen; in the board's state, looked up by the screen's MQTT topic
 * through dev(); and in the stored and uploaded pdata JSON, read through stored() and on_server().
 * close_ctrl runs after every test and leaves the screen with back so its connection closes.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import stubs.RelayBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud control screen (CtrlHome) of a relay board, opened from the device list as a user does. */
public class CtrlHomeTest extends Harness {
    /**
     * The two RecyclerView ids. on() uses them to pick the matching icon id for each list.
     */
    private static final int OUT = R.id.ctrl_output_device_list, IN = R.id.ctrl_input_device_list;
    private Activity home;
    private CtrlHome ctrl;

    @After
    public void close_ctrl() {
        // ctrl stays null when a test failed before the screen opened, so there is nothing to
        // leave.
        if (ctrl != null) ctrl.onBackPressed();   // disconnects MQTT while the stand-ins still run
    }

    /** Trial login, device list, tap the (unbound) row, "我已手动绑定过"; waits for the rows built from the board's data. */
    private void open_trial() {
        home = login_trial();
        // devices(home, 1) yields the trial account's list, which holds a single device.
        devices(home, 1).getChildAt(0).performClick();
        click_dialog("我已手动绑定过");
        ctrl = (CtrlHome) next(home);
        // The row count of 8 matches the board's eight outputs; the rows are built only once the
        // board's data has arrived.
        wait_for(() -> list(OUT).getAdapter().getItemCount() == 8);
    }

    private RecyclerView list(int id) {
        return ctrl.findViewById(id);
    }

    private View row(int list_id, int i) {
        RecyclerView l = list(list_id);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out. Scrolling
        // followed by idle(0) lets the list bind row i before the lookup.
        l.scrollToPosition(i);
        idle(0);
        return l.findViewHolderForAdapterPosition(i).itemView;
    }

    private boolean on(int list_id, int i) {
        View v = row(list_id, i).findViewById(list_id == OUT ? R.id.output_list_icon : R.id.input_list_icon);
        // An icon counts as on only when it was loaded from R.mipmap.b2k.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.mipmap.b2k;
    }

    private String countdown(int i) {
        return ((TextView) row(OUT, i).findViewById(R.id.delay_count_down)).getText().toString();
    }

    private void tap(int i, int button) {
        row(OUT, i).findViewById(button).performClick();
    }

    private RelayBoard.Board dev() {
        // Returns null until a request from this topic has reached the board, so waits check dev()
        // != null first.
        return board.board(ctrl.mqtt_topic);
    }

    private void menu(int item) {
        menu(ctrl, R.id.ctrl_home_toolbar, item);
    }

    private void set_delay(int i, String secs) {
        // The delay button opens a dialog with an edit field, and 确定 saves the typed seconds for
        // that row.
        row(OUT, i).findViewById(R.id.delay_off).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_edit1)).setText(secs);
        click_dialog("确定");
    }

    /** 修改名称: types name into row i of the names screen (outputs first, then inputs) and saves. */
    private void rename(int i, String name) {
        menu(R.id.menu_modify_name);
        Activity names = next(ctrl);
        RecyclerView l = names.findViewById(R.id.setting_output_input_name_list);
        // There are 16 rows: the 8 outputs first, then the 8 inputs, so index 8 is x1.
        assertEquals(16, l.getAdapter().getItemCount());
        l.scrollToPosition(i);
        idle(0);
        ((EditText) l.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.setting_output_name)).setText(name);
        menu(names, R.id.setting_output_input_name_toolbar, R.id.menu_setting_output_save);
        wait_for(names::isFinishing);
        back(ctrl, names);
    }

    private JSONObject stored() throws Exception {
        // The first device's pdata from LocalData, the copy the app keeps on the phone.
        return new JSONObject(new LocalData().get_data(ctrl).getData().get(0).getPdata());
    }

    /** The device's pdata as the server's get_all_device gives it to the app. */
    private String on_server() {
        WebBean wb = ctrl.l_data_bean;
        // Asks the server for the device's pdata with the id and password of the screen's current
        // WebBean.
        return MainActivity.network.service.get_device_info("get_all_device", wb.getDev_id(), wb.getDev_pw())
                .blockingFirst().getData().get(0).getPdata();
    }

    @Test
    public void first_open_builds_rows_from_board_and_uploads_them() throws Exception {
        open_trial();
        // Row texts in order: name, the 延时 label, delay 0, the unit 秒, an empty countdown, then 开
        // and 关.
        assertEquals("y1|延时|0|秒||开|关|", texts(row(OUT, 0)));
        assertEquals(8, list(IN).getAdapter().getItemCount());
        // Until the upload lands, the server's pdata stays empty.
        wait_for(() -> !on_server().isEmpty());     // the upload runs in the background
        JSONObject p = new JSONObject(on_server());
        assertEquals(8, p.getInt("output"));
        assertEquals(8, p.getInt("input"));
        assertEquals("x8", p.getString("x8"));
        // The uploaded JSON must match the stored copy exactly, key order included, since both
        // sides are compared through toString.
        assertEquals(stored().toString(), p.toString());
    }

    @Test
    public void outputs_switch_one_all_and_refresh_from_board() throws Exception {
        open_trial();
        tap(0, R.id.output_btn_on);
        // Both the board's output and the icon must change; the icon follows the board's answer.
        wait_for(() -> dev() != null && dev().out[0] == 1 && on(OUT, 0));
        tap(0, R.id.output_btn_off);
        wait_for(() -> dev().out[0] == 0 && !on(OUT, 0));
        menu(R.id.menu_ctrl_all_on);
        wait_for(() -> dev().out[7] == 1 && on(OUT, 7) && on(OUT, 0));
        menu(R.id.menu_ctrl_all_off);
        wait_for(() -> dev().out[7] == 0 && !on(OUT, 7) && !on(OUT, 0));
        // A change made at the board sends nothing to the app, so it shows up only after a pull.
        dev().out[2] = 1;   // switched at the board
        // A pull starts only from the top of the list, so row 0 is scrolled into view first.
        row(OUT, 0);        // list at its top, where a pull starts
        pull(ctrl.findViewById(R.id.ctrl_swipe_refresh));
        assertEquals("正在请求输出状态...|", dialog_text());
        wait_for(() -> on(OUT, 2));
    }

    @Test
    public void delay_off_counts_down_and_board_switches_off() {
        open_trial();
        set_delay(1, "3");
        // The delay of 3 now appears in the row's third field.
        assertEquals("y2|延时|3|秒||开|关|", texts(row(OUT, 1)));
        tap(1, R.id.output_btn_on);
        wait_for(() -> dev() != null && dev().out[1] == 1 && on(OUT, 1));
        // The countdown text appears once the output turns on, and the board turns the output off
        // when it runs out.
        wait_for(() -> !countdown(1).isEmpty());
        wait_for(() -> dev().out[1] == 0 && !on(OUT, 1));
        // 关 during a countdown cancels it in the app and on the board
        tap(1, R.id.output_btn_on);
        wait_for(() -> dev().out[1] == 1 && on(OUT, 1));
        tap(1, R.id.output_btn_off);
        wait_for(() -> dev().out[1] == 0 && !on(OUT, 1));
        // A cancelled countdown must stay empty even after another second has passed.
        idle(1000);
        assertEquals("", countdown(1));
    }

    @Test
    public void input_page_shows_inputs_of_a_board_with_fewer_inputs_than_outputs() throws Exception {
        board.stop();
        // A board with 8 outputs and only 4 inputs, on the same ports as the default one.
        board = RelayBoard.start(1883, 8899, 8, 4);
        open_trial();
        // The bottom menu switches to the input page.
        ctrl.findViewById(R.id.botton_menu_input).performClick();
        // x2 reads off on this board, so waiting for it shows the input states have arrived.
        wait_for(() -> !on(IN, 1));
        assertEquals(4, list(IN).getAdapter().getItemCount());
        // Even indexes (x1, x3) must read on and odd ones off.
        for (int i = 0; i < 4; i++) assertEquals("x" + (i + 1), i % 2 == 0, on(IN, i));
    }

    @Test
    public void renamed_outputs_and_inputs_are_shown_saved_and_uploaded() throws Exception {
        open_trial();
        rename(0, "灯");
        // Index 8 is the first input, x1.
        rename(8, "门");
        assertEquals("灯|延时|0|秒||开|关|", texts(row(OUT, 0)));
        // Only x1 was renamed; x2 keeps its default name.
        assertTrue(texts(list(IN)).startsWith("门|x2|"));
        assertEquals("灯", stored().getString("y1"));
        assertEquals("门", new JSONObject(on_server()).getString("x1"));
    }

    @Test
    public void delay_saves_keep_board_data_and_new_names() throws Exception {
        open_trial();
        set_delay(1, "5");      // its save must not drop the board data that came in after the screen opened
        rename(0, "灯");
        // This save comes after the rename, so it must write the new name back rather than the
        // names the screen opened with.
        set_delay(2, "6");
        assertEquals("灯", stored().getString("y1"));
        // delay_time is indexed by output, so index 2 holds row y3's delay of 6.
        assertEquals(6, new LocalData().get_data(ctrl).getData().get(0).getDelay_time()[2]);
    }

    @Test
    public void relay_settings_take_effect_on_return() throws Exception {
        open_trial();
        tap(0, R.id.output_btn_on);
        wait_for(() -> dev() != null && on(OUT, 0));
        menu(R.id.menu_relay_setting);
        Activity set = next(ctrl);
        ListView prefs_list = set.findViewById(android.R.id.list);
        for (int i = 0; i < 3; i++) prefs_list.performItemClick(prefs_list.getChildAt(i), i, i);  // sound off, hide all, dot
        // Saving ends the settings screen with result 88, which makes the control screen reread
        // the three options.
        menu(set, R.id.relay_seting_toolbar, R.id.menu_modify_login_pw);
        back(ctrl, set);
        Toolbar tb = ctrl.findViewById(R.id.ctrl_home_toolbar);
        // With the hide-all option on, the menu items for all on and all off are hidden.
        assertFalse(tb.getMenu().findItem(R.id.menu_ctrl_all_on).isVisible());
        assertFalse(tb.getMenu().findItem(R.id.menu_ctrl_all_off).isVisible());
        // With dot control on, a single 点触 button replaces 开 and 关.
        assertEquals("y1|延时|0|秒||点触|", texts(row(OUT, 0)));
        // The 点触 button keeps the id output_btn_off. Each tap flips the output, here from 1 to 0
        // and back to 1.
        tap(0, R.id.output_btn_off);    // 点触 toggles
        wait_for(() -> dev().out[0] == 0 && !on(OUT, 0));
        tap(0, R.id.output_btn_off);
        wait_for(() -> dev().out[0] == 1 && on(OUT, 0));
        // sound_close is private, so reflection reads the SoundPool of the first fragment, the
        // output page.
        Field f = OutputFragment.class.getDeclaredField("sound_close");
        f.setAccessible(true);
        // only the silent priming play at start
        assertTrue(shadowOf((SoundPool) f.get(ctrl.getSupportFragmentManager().getFragments().get(0)))
                .getResourcePlaybacks(R.raw.relay_close).stream().allMatch(p -> p.leftVolume == 0 && p.rightVolume == 0));
    }

    @Test
    public void rotated_screen_lets_go_of_its_link_and_works_on_and_a_refused_link_is_told() {
        open_trial();
        // The screen's private MqttClient is kept so that it can be checked after the old screen
        // is gone.
        MqttClient client = ReflectionHelpers.getField(ctrl, "client");
        assertTrue(client.isConnected());
        wait_for(() -> dev() != null);
        dev().out[0] = 1;   // switched at the board
        last.recreate();   // a rotation: the old screen is destroyed, not left by the back key
        // Destroying the old screen disconnects its client even though back was never pressed.
        assertFalse(client.isConnected());
        ctrl = (CtrlHome) last.get();
        wait_for(() -> on(OUT, 0));   // the new screen asked the board over its own link
        ctrl.onBackPressed();

        // With the board's services stopped, a fresh screen cannot connect and reports it in a
        // dialog.
        board.stop();
        devices(home, 1).getChildAt(0).performClick();
        click_dialog("我已手动绑定过");
        ctrl = (CtrlHome) next(home);
        wait_for(() -> dialog_text().equals("系统信息|连接服务器失败|确定|"));
    }

    @Test
    public void bound_row_reopens_directly_and_asks_board_state() {
        open_trial();
        menu(R.id.menu_ctrl_all_on);
        wait_for(() -> dev() != null && on(OUT, 0));
        ctrl.onBackPressed();
        back(home, ctrl);
        devices(home, 1).getChildAt(0).performClick();
        // A row that was bound earlier opens with no dialog.
        assertEquals("", dialog_text());
        ctrl = (CtrlHome) next(home);
        // y8 reads on after reopening, so the new screen asked the board for its state instead of
        // starting with every output off.
        wait_for(() -> list(OUT).getAdapter().getItemCount() == 8 && on(OUT, 7));
    }

    @Test
    public void lost_board_shows_reconnect_and_refresh_fails_until_it_is_back() throws Exception {
        open_trial();
        board.stop();
        // The screen notices the lost link by itself and shows the reconnect message.
        wait_for(() -> dialog_text().equals("连接已经断开，正在重连...|"));
        row(OUT, 0);
        pull(ctrl.findViewById(R.id.ctrl_swipe_refresh));
        // The three-second idle lets the refresh request fail before the dialog is read.
        idle(3000);
        assertEquals("系统信息|请求失败，设备可能不在线，请检查设备是否联网|确定|", dialog_text());
        click_dialog("确定");
        board = RelayBoard.start(1883, 8899, 8, 8);     // back: the app reconnects by itself
        // The app reconnected by itself: the board has heard from its topic again, and switching
        // works once more.
        wait_for(() -> dev() != null);                  // its status request reached the board
        tap(0, R.id.output_btn_on);
        wait_for(() -> dev().out[0] == 1 && on(OUT, 0));
    }
}
