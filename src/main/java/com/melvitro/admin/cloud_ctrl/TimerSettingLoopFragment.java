/*
 * Shows the preference screen from R.xml.loop_seting, whose values live in the default
 * SharedPreferences that TimerSettingLoopActivity fills and reads.
 */
package com.melvitro.admin.cloud_ctrl;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class TimerSettingLoopFragment extends PreferenceFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.loop_seting);
        setHasOptionsMenu(true);
    }
}
