/*
 * Starts the test backend and launches either the activity named by the app.activity property or
 * the package's launcher activity. It runs the main looper for one second of fake time, then
 * prints the view tree of the activity and of each dialog still showing. Under native graphics it
 * also renders those windows to PNG files under target/screenshots.
 */
package com.zenritia.wind;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

/**
 * "Start the app": launches the MAIN/LAUNCHER activity named in the manifest (or -Dapp.activity=...)
 * and prints what it shows. Excluded from the normal run; start it with
 *   mvn -q test -Dtest=StartApp [-Drobolectric.graphicsMode=NATIVE]
 * With native graphics (Linux x86_64) it also writes target/screenshots/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        backend.BackendServer.start(); // the app's backend stand-in (stubs/backend)
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        String requested = System.getProperty("app.activity");
        // An empty property counts as unset, so the manifest's launcher is used.
        if (requested != null && !requested.isEmpty()) {
            intent = new Intent().setClassName(context, requested);
        } else {
            // resolved from the package Robolectric parsed out of the aapt-built resources.ap_ (binary manifest)
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        }
        ComponentName component = intent.getComponent();
        // asSubclass throws ClassCastException if the named class is not an Activity, which stops
        // the run before any launch.
        Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + component.flattenToShortString());

        // setup drives the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // idleFor advances the fake clock, so messages posted with a delay of up to a second run
        // before the dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("== activity " + activity.getClass().getName() + " title=\"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView(), "  ");
        // getShownDialogs also lists dialogs that were shown and later dismissed, hence the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog " + dialog.getClass().getName());
                dump(dialog.getWindow().getDecorView(), "  ");
            }
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            screenshot(activity.getWindow().getDecorView(), "start-activity");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Every dialog is written to start-dialog.png, so when several are showing, the
                // last one written is the file that remains.
                if (dialog.isShowing()) screenshot(dialog.getWindow().getDecorView(), "start-dialog");
            }
        }
    }

    private static void dump(View v, String indent) {
        // A GONE view is skipped along with its whole subtree; an INVISIBLE one is printed and
        // marked.
        if (v.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException for ids that do not come
                // from resources, such as generated ones, so the raw id is printed in hex instead.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() == View.INVISIBLE) line.append(" (invisible)");
        // Width and height come from the last layout, giving 0x0 for a view that was never laid
        // out.
        line.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static void screenshot(View view, String name) throws Exception {
        // createBitmap refuses a zero width or height, so the view must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
    }
}
