/*
 * Launches the app the way a user would, without stubs and without assertions. It stores
 * server_ip, builds MainActivity and advances the main looper past the splash. It then builds
 * whatever screen MainActivity started, or keeps MainActivity if it started none. Finally it
 * prints that screen's visible texts and renders it into a PNG.
 */
package com.melvitro.admin.cloud_ctrl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: MainActivity with server_ip from -Dserver_ip (default 127.0.0.1),
 * waits out the 2 s splash, then prints the screen reached with its visible texts and saves it as
 * target/screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Launch does not extend Harness, so no stub servers or ports are set up here.
     */
    @Test
    public void start() throws Exception {
        // commit() writes synchronously, so the value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_ip", System.getProperty("server_ip", "127.0.0.1")).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by 2 s so that the splash's delayed step runs; no real
        // time passes.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started screen is built with its intent, so its extras reach it.
        Activity screen = next == null ? main
                : Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Another 500 ms lets work that the new screen posted at startup run before its texts are
        // read.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print_texts(root);
        // The decor view is measured and laid out at an exact 480x800, so it fills the bitmap of
        // the same size; NATIVE graphics mode draws real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root when run with
        // mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Depth-first walk that prints each shown, non-empty TextView, including buttons and edit
     * fields as its subclasses, before recursing into the children in order.
     */
    private static void print_texts(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print_texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
