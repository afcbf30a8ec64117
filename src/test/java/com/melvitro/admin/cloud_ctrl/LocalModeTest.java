/*
 * Tests local (LAN) mode against the RelayBoard stub. Each test reaches the local device list
 * through local_home, and adds devices by hand (add and form) or through the LAN search
 * (search_add). It then opens the TCP control screen with open_ctrl, which keeps it in ctrl. Board
 * state is set and checked through board.lan.out, one byte per output, so a tap can be matched to
 * the board and the board to the rows. OTHER gives the list a second entry that is never opened.
 * The last test checks that LocalTcp threads end and post message 100 when the link is closed,
 * reset or refused.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import stubs.RelayBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local mode: the local device list, LAN search and control of the board over TCP. */
public class LocalModeTest extends Harness {
    /** Address of a device that is never opened (not a relay board). */
    static final String OTHER = HOST + ":9";
    /**
     * Control screen opened last by open_ctrl, or its rebuilt copy after recreate; close_tcp
     * disconnects it.
     */
    private LocalCtrlHome ctrl;

    @After
    public void close_tcp() {
        // ctrl stays null in tests that never open a board.
        if (ctrl != null) ctrl.disconnect();
    }

    @Test
    public void local_list_add_modify_info_delete_and_quit() {
        Activity home = local_home();
        // Type 1 is the relay board's spinner position, the type that the search test reads back
        // for the found board.
        add(home, "灯", HOST + ":8899", 1);
        add(home, "网关", OTHER, 0);
        RecyclerView rv = home.findViewById(R.id.local_user_home_device_list);
        // texts() joins each shown row's name and address with '|', in list order.
        assertEquals("灯|" + HOST + ":8899|网关|" + OTHER + "|", texts(rv));

        context(rv, 1, "修改");
        Activity mod = next(home);
        assertEquals("网关", text(mod, R.id.local_modify_add_device_info_et_name));
        // form() renames the entry and sets type 2; back() hands its result to the list, which
        // changes row 1 in place.
        back(home, form(mod, "串口", OTHER, 2));
        assertEquals("灯|" + HOST + ":8899|串口|" + OTHER + "|", texts(rv));

        // Tapping the icon shows the info dialog; type 2 reads 串口服务器, and mac and model are blank
        // for an entry added by hand.
        rv.getChildAt(1).findViewById(R.id.local_device_list_icon).performClick();
        assertTrue(dialog_text(), dialog_text().startsWith("设备信息|名称:串口\r\nmac:\r\n型号:\r\n类型:串口服务器"));
        click_dialog("确定");
        // only a relay board has a control screen; another type shows its info
        rv.getChildAt(1).performClick();
        // null means that the row tap started no activity, so only the info dialog appears.
        assertNull(next(home));
        assertTrue(dialog_text().contains("类型:串口服务器"));
        click_dialog("确定");

        // The deletion reaches both the screen and the stored list that LocalData reads back.
        context(rv, 0, "删除");
        assertEquals("串口|" + OTHER + "|", texts(rv));
        assertEquals("串口", new LocalData().get_local_data(home).get(0).getName());

        // Quit blanks the saved phone and restarts MainActivity, which routes to login after the
        // 2100 ms splash wait.
        menu(home, R.id.local_user_home_toolbar, R.id.menu_quit);
        assertEquals("", prefs.getString("login_phone", null));
        Activity main = next(home);
        assertTrue(main instanceof MainActivity);
        idle(2100);
        assertTrue(next(main) instanceof LoginActivity);
    }

    @Test
    public void search_adds_the_board_found_on_the_lan() {
        Activity home = local_home();
        search_add(home);
        assertEquals("RLY08-08|" + HOST + ":8899|", texts(home.findViewById(R.id.local_user_home_device_list)));
        LocalWebBean b = new LocalData().get_local_data(home).get(0);
        assertEquals(1, b.getType());
        assertEquals("RLY08-08", b.getModel());
        // The MAC must keep the 02:12:34 prefix followed by three lowercase hex bytes.
        assertTrue(b.getMac(), b.getMac().matches("02:12:34(:[0-9a-f]{2}){3}"));
        assertEquals(8, b.getInput());
        assertEquals(8, b.getOutput());

        // With the board stopped, a fresh search must end reporting 0 devices; the status is read
        // once it starts with 搜索完成.
        board.stop();
        menu(home, R.id.local_user_home_toolbar, R.id.menu_search_add);
        Activity search = next(home);
        TextView status = search.findViewById(R.id.local_search_status);
        wait_for(() -> status.getText().toString().startsWith("搜索完成"));
        assertEquals("搜索完成，找到0个设备", status.getText().toString());
    }

    @Test
    public void control_outputs_all_on_off_and_refresh() {
        Activity home = local_home();
        // OTHER is added first, so the board found by search sits at row 1.
        add(home, "串口", OTHER, 2);
        search_add(home);
        RecyclerView out = open_ctrl(home, 1);
        OutputListAdapte rows = (OutputListAdapte) out.getAdapter();
        // open_ctrl switched output 7 on, and the rows waited until they showed it.
        assertEquals(1, board.lan.out[7]);
        assertEquals("y0", ((TextView) out.getChildAt(0).findViewById(R.id.output_list_name)).getText().toString());
        // the input page shows this board's 8 inputs, once
        assertEquals(8, ((RecyclerView) ctrl.findViewById(R.id.ctrl_input_device_list)).getAdapter().getItemCount());

        // Each click goes over TCP; wait_for holds until the row's status follows, then the
        // board's byte is checked.
        out.getChildAt(4).findViewById(R.id.output_btn_on).performClick();
        wait_for(() -> rows.get_status(4));
        assertEquals(1, board.lan.out[4]);
        out.getChildAt(4).findViewById(R.id.output_btn_off).performClick();
        wait_for(() -> !rows.get_status(4));
        assertEquals(0, board.lan.out[4]);

        // After all-on, and then all-off, every one of the 8 output bytes must match.
        menu(ctrl, R.id.local_ctrl_home_toolbar, R.id.menu_ctrl_all_on);
        wait_for(() -> rows.get_status(0));
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, board.lan.out);
        menu(ctrl, R.id.local_ctrl_home_toolbar, R.id.menu_ctrl_all_off);
        wait_for(() -> !rows.get_status(0));
        assertArrayEquals(new byte[8], board.lan.out);

        // Switching output 2 on at the board alone, then pulling, shows that the refresh reads the
        // board's state.
        board.lan.out[2] = 1;
        pull(ctrl.findViewById(R.id.ctrl_swipe_refresh));
        wait_for(() -> rows.get_status(2));
        // The opened position, row 1, is saved in login_local_relay_pos.
        assertEquals(1, prefs.getInt("login_local_relay_pos", -1));
    }

    @Test
    public void rename_ports_and_relay_settings_apply_on_return() {
        Activity home = local_home();
        search_add(home);
        RecyclerView out = open_ctrl(home, 0);
        menu(ctrl, R.id.local_ctrl_home_toolbar, R.id.menu_modify_name);
        Activity names = next(ctrl);
        RecyclerView rv = names.findViewById(R.id.setting_output_input_name_list);
        // 16 rows, 8 outputs then 8 inputs, so position 8 is input x0.
        assertEquals(16, rv.getAdapter().getItemCount());
        ((EditText) rv.getChildAt(0).findViewById(R.id.setting_output_name)).setText("灯");
        // Scrolling and idling lets the RecyclerView bind row 8 before its holder is looked up.
        rv.scrollToPosition(8);
        idle(100);
        RecyclerView.ViewHolder x1 = rv.findViewHolderForAdapterPosition(8);
        assertEquals("输入(x0)", ((TextView) x1.itemView.findViewById(R.id.label_setting_output_name)).getText().toString());
        ((EditText) x1.itemView.findViewById(R.id.setting_output_name)).setText("门");
        // Saving finishes the names screen; back() hands its result to ctrl, which shows the new
        // names in both lists.
        menu(names, R.id.setting_output_input_name_toolbar, R.id.menu_setting_output_save);
        back(ctrl, names);
        assertTrue(texts(out).startsWith("灯|"));
        // The first input now reads 门, and the second keeps its default x1.
        assertTrue(texts(ctrl.findViewById(R.id.ctrl_input_device_list)).startsWith("门|x1|"));

        menu(ctrl, R.id.local_ctrl_home_toolbar, R.id.menu_relay_setting);
        Activity setting = next(ctrl);
        idle(100);
        ListView prefs_list = setting.findViewById(android.R.id.list);
        prefs_list.performItemClick(prefs_list.getChildAt(1), 1, 1);   // 隐藏一键全开/全关
        prefs_list.performItemClick(prefs_list.getChildAt(2), 2, 2);   // 点动控制
        // The save item finishes the settings screen with result code 88, which back() then hands
        // to ctrl.
        menu(setting, R.id.relay_seting_toolbar, R.id.menu_modify_login_pw);
        assertEquals(88, shadowOf(setting).getResultCode());
        back(ctrl, setting);
        Toolbar tb = ctrl.findViewById(R.id.local_ctrl_home_toolbar);
        assertFalse(tb.getMenu().findItem(R.id.menu_ctrl_all_on).isVisible());
        assertFalse(tb.getMenu().findItem(R.id.menu_ctrl_all_off).isVisible());
        // The off button of each output row reads 点触 once the setting at position 2 is on.
        assertEquals("点触", ((TextView) out.getChildAt(0).findViewById(R.id.output_btn_off)).getText().toString());
    }

    @Test
    public void local_mode_reopens_the_last_board_until_it_is_deleted() {
        Activity home = local_home();
        search_add(home);
        open_ctrl(home, 0);
        // The back key leaves the board stored, so a new start_app reaches the local list, which
        // reopens that board's control screen.
        ctrl.onBackPressed();
        home = start_app();
        ctrl = (LocalCtrlHome) next(home);
        assertEquals("RLY08-08", ((Toolbar) ctrl.findViewById(R.id.local_ctrl_home_toolbar)).getTitle().toString());
        ctrl.onBackPressed();

        // Once the board is deleted, a restart stays on the local list and starts nothing.
        context(home.findViewById(R.id.local_user_home_device_list), 0, "删除");
        home = start_app();
        assertTrue(home instanceof LocalUserHomeActivity);
        assertNull(next(home));
    }

    @Test
    public void six_inputs_of_a_four_output_board_show_on_the_cloud_tab_and_after_a_local_pull() throws Exception {
        board.stop();
        // A board with 4 outputs and 6 inputs replaces the default 8x8 one on the same ports.
        board = RelayBoard.start(1883, 8899, 4, 6);
        // Encodes each shown input row as 1 when its icon was made from R.mipmap.b2k and 0
        // otherwise, for example 101010 for six rows.
        Function<RecyclerView, String> shown = rv -> {
            String s = "";
            for (int i = 0; i < rv.getChildCount(); i++)
                s += shadowOf(((ImageView) rv.getChildAt(i).findViewById(R.id.input_list_icon)).getDrawable()).getCreatedFromResId() == R.mipmap.b2k ? 1 : 0;
            return s;
        };
        Activity cloud_home = login_trial();
        devices(cloud_home, 1).getChildAt(0).performClick();
        // The cloud device tap asks about binding; 我已手动绑定过 goes on to the control screen.
        click_dialog("我已手动绑定过");
        CtrlHome cloud = (CtrlHome) next(cloud_home);
        RecyclerView cloud_in = cloud.findViewById(R.id.ctrl_input_device_list);
        // Exactly 6 input rows must appear.
        wait_for(() -> cloud_in.getAdapter().getItemCount() == 6);
        cloud.findViewById(R.id.botton_menu_input).performClick();
        wait_for(() -> shown.apply(cloud_in).equals("101010"));
        cloud.onBackPressed();

        Activity home = local_home();
        add(home, "板", HOST + ":8899", 1);
        open_ctrl(home, 0);
        ctrl.findViewById(R.id.local_botton_menu_input).performClick();
        RecyclerView in = ctrl.findViewById(R.id.ctrl_input_device_list);
        // The local page starts as 111111 and only reaches the board's 101010 after a pull.
        assertEquals("111111", shown.apply(in));
        pull(ctrl.findViewById(R.id.ctrl_input_swipe_refresh));
        wait_for(() -> shown.apply(in).equals("101010"));
    }

    @Test
    public void tcp_link_ends_when_the_screen_is_rotated_or_the_board_closes_resets_or_is_absent() throws Exception {
        Activity home = local_home();
        search_add(home);
        open_ctrl(home, 0);
        // recreate() destroys the old screen and builds a new one through the same controller; the
        // old TCP thread must end within 2 s.
        last.recreate();   // a rotation: the old screen is destroyed, not left by the back key
        ctrl.localTcp.join(2000);
        assertFalse(ctrl.localTcp.isAlive());
        // last.get() is now the new instance, so ctrl moves to it for close_tcp.
        ctrl = (LocalCtrlHome) last.get();
        RecyclerView out = ctrl.findViewById(R.id.ctrl_output_device_list);
        OutputListAdapte rows = (OutputListAdapte) out.getAdapter();
        wait_for(() -> rows.get_size() == 8 && rows.get_status(7));   // the new screen has its own link

        List<Integer> got = new ArrayList<>();
        // Collects the what code of each message that LocalTcp posts to the main looper.
        Handler h = new Handler(Looper.getMainLooper(), m -> got.add(m.what));
        // Port 0 takes any free port, and a backlog of 1 is enough for one client at a time.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            for (boolean reset : new boolean[]{false, true}) {
                got.clear();
                LocalTcp tcp = new LocalTcp(HOST, ss.getLocalPort(), home, h);
                tcp.start();
                Socket s = ss.accept();
                // SO_LINGER 0 makes close() send a reset instead of a FIN, so the second pass
                // checks a reset link.
                if (reset) s.setSoLinger(true, 0);
                s.close();
                tcp.join(2000);
                assertFalse(tcp.isAlive());
                // Runs the posted messages before got is read.
                idle(10);
                assertTrue(got.contains(100));
            }
            got.clear();
            // Nothing listens on port 9, so the connect is refused, and exactly one message, 100,
            // must arrive.
            LocalTcp absent = new LocalTcp(HOST, 9, home, h);   // nothing listens there
            absent.start();
            absent.join(2000);
            idle(10);
            assertEquals(List.of(100), got);
        }
    }

    // ---- steps ----

    private Activity local_home() {
        Activity login = start_app();
        // The login screen's local-control link leads straight to the local list.
        login.findViewById(R.id.tv_login_local_device_control).performClick();
        return next(login);
    }

    private void add(Activity home, String name, String ip, int type) {
        menu(home, R.id.local_user_home_toolbar, R.id.menu_add);
        // form() fills and saves the new entry, and back() returns its result to the list.
        back(home, form(next(home), name, ip, type));
    }

    private Activity form(Activity a, String name, String ip, int type) {
        set(a, R.id.local_modify_add_device_info_et_name, name);
        set(a, R.id.local_modify_add_device_info_et_ip, ip);
        ((Spinner) a.findViewById(R.id.local_modify_add_device_info_spinner)).setSelection(type);
        // The form's save item has the id menu_modify_login_pw; a is returned so callers can pass
        // its result back.
        menu(a, R.id.local_modify_add_device_info_toolbar, R.id.menu_modify_login_pw);
        return a;
    }

    /** Menu 搜索添加, waits for the stand-in board to be listed and taps it. */
    private void search_add(Activity home) {
        menu(home, R.id.local_user_home_toolbar, R.id.menu_search_add);
        Activity search = next(home);
        RecyclerView found = search.findViewById(R.id.local_search_list);
        // The search screen is read only after it lists the board.
        wait_for(() -> found.getChildCount() > 0);
        assertEquals("RLY08-08|" + HOST + ":8899|", texts(found));
        found.getChildAt(0).performClick();
        // Tapping the row finishes the search screen with result code 99.
        assertEquals(99, shadowOf(search).getResultCode());
        back(home, search);
    }

    /** Taps the row; the board's last output is on, so the rows are built once its state shows. */
    private RecyclerView open_ctrl(Activity home, int row) {
        // n is the board's output count, so the helper also fits the 4-output board.
        int n = board.lan.out.length;
        board.lan.out[n - 1] = 1;
        ((RecyclerView) home.findViewById(R.id.local_user_home_device_list)).getChildAt(row).performClick();
        ctrl = (LocalCtrlHome) next(home);
        RecyclerView out = ctrl.findViewById(R.id.ctrl_output_device_list);
        OutputListAdapte rows = (OutputListAdapte) out.getAdapter();
        // Waiting for all n rows and for the last one shown on proves that the rows reflect the
        // board.
        wait_for(() -> rows.get_size() == n && rows.get_status(n - 1));
        idle(100);
        return out;
    }
}
