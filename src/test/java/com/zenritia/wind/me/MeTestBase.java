package com.zenritia.wind.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import backend.BackendServer;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.SaveUserUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The seeded student 13800138000 logged in (saved account), the backend stand-in fresh for each test. Native
 * graphics, as the app runs: images are decoded for real (the avatar upload reads its file's descriptor).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MeTestBase {
    static final String USER_URL = "http://service.example/YfriendService/DoGetUser";
    User user;
    /** The icon refreshes the screens sent to the me tab. */
    final List<Intent> iconRefreshes = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @Before
    public void login() throws Exception {
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iconRefreshes.add(intent);
            }
        }, new IntentFilter("com.user.RefreshIconReceiver"));
        TestUtil.resetPicasso();
        // FileProvider keeps its roots (this test's cache dir) in a static map across tests, like Picasso
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        user = TestLogin.seededUser();
        SaveUserUtil.saveAccount(RuntimeEnvironment.getApplication(), user);
    }

    /** A form POST straight to the backend stand-in (to read what it stored). */
    static JSONObject post(String url, String form) throws Exception {
        return new JSONObject(TestUtil.post(url, form));
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the activity the given one started last (with its extras). */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String s) {
        TestUtil.waitFor(() -> s.equals(toast()));
    }

    /** Types into the shown input dialog and presses its positive button. */
    static void answerDialog(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes a real 120x120 red image where uri (file: or the app's FileProvider "photos/") points. */
    static Uri image(Uri uri) throws Exception {
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File file = uri.getScheme().equals("file") ? new File(uri.getPath())
                : new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        try (OutputStream os = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return uri;
    }

    /** The image view shows a Picasso image made from a red picture (native graphics keep its pixels). */
    static boolean showsRedImage(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Color.red(p) > 200 && Color.green(p) < 60;
    }
}
