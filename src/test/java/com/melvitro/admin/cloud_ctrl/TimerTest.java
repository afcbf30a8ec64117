/*
 * Reaches the trial account's relay board through the app's own login, device list and control
 * screen. It then checks the timer list, the timer and day editing screens, and the save to the
 * board. Local state is read from `LocalData`. Board state is checked by saving, then pulling to
 * refresh so the list is rebuilt from what the board answers. One test uses `LocalData` alone to
 * check how timers are stored and read back.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Timers of the trial account's relay board: CtrlHome's 定时 tab, TimerSettingActivity, TimerSettingLoopActivity. */
public class TimerTest extends Harness {
    /**
     * This is set by `open_timers`. It stays null in tests that never open the control screen.
     */
    private CtrlHome home;

    @After
    public void close_ctrl() {
        if (home != null) home.onBackPressed();   // its MQTT link would live on into the next test
    }

    @Test
    public void timer_edited_enabled_saved_to_board_and_read_back() {
        open_timers();
        assertEquals(8, list().getAdapter().getItemCount());   // the board's 8 slots, read by 0x81
        // Before any edit, timer 1 shows 0:00 and an empty day list.
        assertTrue(texts(row(0)).startsWith("定时|1|0:00||"));

        edit_timer_1();
        assertTrue(texts(row(0)).startsWith("定时|1|7:30|周1 周3 |"));
        enable(0);
        save();
        assertTrue(dialog_text().contains("定时器数据保存成功"));

        // an unsaved local change, then a pull to refresh: the list shows what the board stored
        enable(0);
        // The second tap turned enable off again, in local data only, so the refresh below must
        // bring back the board's 1.
        assertEquals(0, timer(0).getEnable());
        pull(home.findViewById(R.id.timer_swipe_refresh));
        wait_for(() -> timer(0).getEnable() == 1);
        TimerBean t = timer(0);
        // Times are stored in minutes: 7:30 gives 7 * 60 + 30 = 450.
        assertEquals(7 * 60 + 30, t.getTime());
        // Day flags start at Monday: indices 0 and 2 are the days ticked in `edit_timer_1`, 周1 and
        // 周3.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 0, 0}, t.getLoop());
        // Action codes per output: radio button 1 gives 1 (on, green) and radio button 3 gives 3
        // (no action, grey). Output 2, left alone, keeps 0 (off, red).
        assertEquals(1, t.getAction()[0]);
        assertEquals(0, t.getAction()[1]);
        assertEquals(3, t.getAction()[2]);
        assertTrue(((CheckBox) row(0).findViewById(R.id.timer_enable)).isChecked());
        assertEquals(0xFF007F00, color(R.id.timer_list_action1));   // on: green
        assertEquals(0xFFFF0000, color(R.id.timer_list_action2));   // off: red
        assertEquals(0xFF888888, color(R.id.timer_list_action3));   // no action: grey
    }

    @Test
    public void two_enabled_timers_at_one_time_are_refused_disabled_ones_not() {
        open_timers();
        enable(0);
        enable(1);   // both at 0:00
        menu(home, R.id.ctrl_home_toolbar, R.id.menu_timer_reflesh);
        assertTrue(dialog_text().contains("定时器的时间不能一样"));
        // After the refusal, no `LoadDialog` may still be on screen.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadDialog && d.isShowing()));

        enable(1);   // off again: the other seven still share 0:00, but only one is enabled
        save();
        assertTrue(dialog_text().contains("定时器数据保存成功"));
    }

    @Test
    public void save_unanswered_by_board_reports_failure() {
        open_timers();
        // Stopping the board first makes the app report the lost link, so the later save gets no
        // answer.
        board.stop();
        wait_for(() -> dialog_text().contains("连接已经断开，正在重连"));
        menu(home, R.id.ctrl_home_toolbar, R.id.menu_timer_reflesh);
        // 3.1 s of idle time without a reply is enough for the save to give up and report failure.
        idle(3100);
        assertTrue(dialog_text().contains("保存失败，设备可能不在线"));
    }

    /** Sets timer 1 to 7:30 on Monday and Wednesday, output 1 on and output 3 untouched, and saves it locally. */
    @Test
    public void stored_timers_keep_apart_and_a_cleared_list_stays_cleared() {
        prefs.edit().putString("login_phone", "13900000009").commit();
        WebBean w = new WebBean();
        w.setDev_id("c");
        w.setData(new ArrayList<>(List.of(new WebBean.Data())));
        // Twelve timers, more than the board's eight, so two-digit timer indices occur.
        for (int j = 0; j < 12; j++) w.getData().get(0).getTimer().add(new TimerBean());
        w.getData().get(0).getTimer().get(1).getAction()[12] = 1;   // "1"+"12" and "11"+"2" must not meet
        w.getData().get(0).getTimer().get(11).getAction()[2] = 2;
        LocalData store = new LocalData();
        store.save_data(w, RuntimeEnvironment.getApplication());
        List<TimerBean> back = store.get_data(RuntimeEnvironment.getApplication()).getData().get(0).getTimer();
        // Each value must come back at its own timer and output. Simply concatenated, timer 1
        // output 12 and timer 11 output 2 would both read "112".
        assertEquals(1, back.get(1).getAction()[12]);
        assertEquals(2, back.get(11).getAction()[2]);

        // A null timer list, once saved, must read back as an empty list, not null and not the
        // twelve earlier timers.
        w.getData().get(0).setTimer(null);
        store.save_data(w, RuntimeEnvironment.getApplication());
        assertEquals(0, store.get_data(RuntimeEnvironment.getApplication()).getData().get(0).getTimer().size());
    }

    private void edit_timer_1() {
        row(0).performClick();
        TimerSettingActivity set = (TimerSettingActivity) next(home);
        set.findViewById(R.id.timer_setting_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // `updateTime` sets 7:30 and the positive button confirms it.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        set.findViewById(R.id.timer_setting_loop).performClick();
        TimerSettingLoopActivity loop = (TimerSettingLoopActivity) next(set);
        ListView days = loop.findViewById(android.R.id.list);
        // Items 0 and 2 of the day list are 周1 and 周3.
        days.performItemClick(days.getChildAt(0), 0, 0);
        days.performItemClick(days.getChildAt(2), 2, 2);
        // On the day screen, the save is the toolbar item with id `menu_modify_login_pw`.
        menu(loop, R.id.relay_seting_toolbar, R.id.menu_modify_login_pw);
        back(set, loop);
        // The settings screen pads the hour as 07:30, while the timer list shows 7:30.
        assertEquals("时间|07:30|重复|周1 周3 |", texts(set.findViewById(R.id.timer_setting_time)) + texts(set.findViewById(R.id.timer_setting_loop)));

        RecyclerView outputs = set.findViewById(R.id.timer_setting_list);
        // Row 0 is output 1 and row 2 is output 3. Output 2 keeps its default.
        outputs.getChildAt(0).findViewById(R.id.timer_setting_radio_btn1).performClick();
        outputs.getChildAt(2).findViewById(R.id.timer_setting_radio_btn3).performClick();
        menu(set, R.id.timer_setting_toolbar, R.id.menu_setting_output_save);
        back(home, set);
    }

    /** Saves all timers to the board (the 定时 tab's menu item) and waits for the board's answer. */
    private void save() {
        // The waited prefix 定时器数据保存 matches the success message but not 保存失败，设备可能不在线, so callers
        // assert which outcome came.
        menu(home, R.id.ctrl_home_toolbar, R.id.menu_timer_reflesh);
        wait_for(() -> dialog_text().contains("定时器数据保存"));
    }

    private void enable(int i) {
        row(i).findViewById(R.id.timer_enable).performClick();
    }

    private TimerBean timer(int i) {
        // Reads timer i of the first device from `LocalData`, so it checks what the app stored,
        // not what the row shows.
        return new LocalData().get_data(home).getData().get(0).getTimer().get(i);
    }

    private int color(int id) {
        // Only row 0's output cells are read, and their background must be a `ColorDrawable`.
        return ((ColorDrawable) row(0).findViewById(id).getBackground()).getColor();
    }

    private RecyclerView list() {
        return home.findViewById(R.id.timer_list);
    }

    private View row(int i) {
        // `getChildAt` counts laid-out rows, so `row(i)` holds only while rows 0 to i are on
        // screen.
        return list().getChildAt(i);
    }

    /** Logs in with the trial account, opens its relay board from the device list and taps the 定时 tab. */
    private void open_timers() {
        Activity user = login_trial();
        devices(user, 1).getChildAt(0).performClick();
        // Answers the dialog raised by tapping the device, so the control screen opens.
        click_dialog("我已手动绑定过");
        home = (CtrlHome) next(user);
        // Waits until the board's data has reached local storage before switching to the 定时 tab.
        wait_for(() -> !new LocalData().get_data(home).getData().get(0).getPdata().isEmpty());
        home.findViewById(R.id.botton_menu_timer).performClick();
        // More than one row means the list has been filled, not just created.
        wait_for(() -> list() != null && list().getChildCount() > 1);
    }
}
