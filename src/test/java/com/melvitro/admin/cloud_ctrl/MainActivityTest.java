/*
 * With no saved login, the launcher waits out the splash and opens the login screen.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MainActivityTest extends Harness {
    @Test
    public void no_saved_login_routes_to_login_after_splash() {
        Activity screen = start_app();
        assertTrue(screen instanceof LoginActivity);
    }
}
