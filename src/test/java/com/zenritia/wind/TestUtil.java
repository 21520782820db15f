package com.zenritia.wind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for work done on background threads (loopj, Picasso) whose callbacks go to the paused main looper. */
public final class TestUtil {
    private TestUtil() {}

    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // idleFor advances the fake clock, which delayed messages (Picasso's batches) wait for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A form POST straight to the backend stand-in, as a second client would: the answer's text. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The view shows an image Picasso downloaded and resized to 200 px, not its 48 px placeholder or error image. */
    public static boolean showsDownloadedImage(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 200;
    }

    /** Picasso.with() keeps a static singleton across tests in one sandbox; 2.5.2 refuses shutdown() on it. */
    public static void resetPicasso() throws Exception {
        java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** LocalBroadcastManager.getInstance() keeps a static singleton, bound to the first test's main looper. */
    public static void resetLocalBroadcasts() throws Exception {
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
