/*
 * Shows the preference screen from R.xml.relay_seting and reports that this fragment has
 * options-menu items.
 */
package com.melvitro.admin.cloud_ctrl;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class FragmentRelaySetting extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.relay_seting);
        setHasOptionsMenu(true);
    }
}
