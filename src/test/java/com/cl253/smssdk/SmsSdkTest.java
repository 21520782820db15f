/*
 * Robolectric tests of the SMS SDK, each run against a fresh local UpdateServer. They cover
 * loading the proxy, resuming an update download with its md5 check, and installing it at the next
 * start. They also cover cancelling on low space, the HTTP helpers with callbacks, observers and
 * retries, shell output and zipping, file utilities, encoded preferences and observer order. setUp
 * clears the SDK's static instances so each test builds them from its own Application, and
 * tearDown stops the server.
 */
package com.cl253.smssdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.cl253.smssdk.lib.util.PreferenceStore;
import com.cl253.smssdk.lib.util.SdkProxyLoader;
import com.cl253.smssdk.lib.util.ZipUtils;
import com.cl253.smssdk.server.UpdateServer;
import com.cl253.smssdk.update.SdkHelper;
import com.cl253.smssdk.update.UpdateManager;
import com.cl253.smssdk.util.FileUtil;
import com.cl253.smssdk.util.http.HttpObservable;
import com.cl253.smssdk.util.http.HttpRequestUtil;
import com.cl253.smssdk.util.http.HttpRequestUtilObser;
import com.cl253.smssdk.util.http.HttpState;
import com.cl253.smssdk.util.observable.ChangeObserListener;
import com.cl253.smssdk.util.observable.ChangeObservable;
import com.cl253.smssdk.util.sdcard.SdCardShellUtil;
import com.cl253.smssdk.util.sdcard.SdcardManager;
import com.cl253.smssdk.util.task.RequestAsyncTask;
import com.zenritia.wind.TestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsSdkTest {
    private Context ctx;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // the SDK's singletons outlive a test's Application
        PreferenceStore.getInstance(ctx).reset();
        // Nulling these fields makes the next getInstance and load create new objects bound to
        // this test's context.
        UpdateManager.instance = null;
        SdkProxyLoader.loader = null;
        server = UpdateServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the update's download task has ended. */
    static void waitForUpdate() {
        // Shared with SmsSdkExample. TestUtil.waitFor drains the main looper between checks and
        // fails after ten seconds.
        TestUtil.waitFor(() -> {
            // The private task field is read by reflection. It stays null until checkUpdate has
            // started the download.
            RequestAsyncTask task = ReflectionHelpers.getField(UpdateManager.instance, "task");
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    @Test
    public void loadsProxyAndCallsIt() {
        SdkProxyLoader.load(ctx);
        assertNotNull(SdkProxyLoader.proxy);
        // With no installed package, the loaded proxy reports version 1.0.0 and FunctionA maps an
        // empty string to an empty string.
        assertEquals("1.0.0", SdkHelper.getSdkVersion());
        assertEquals("", SdkHelper.callSmsProxyA(ctx, ""));
    }

    @Test
    public void updateResumesDownloadChecksMd5AndInstallsOnNextStart() throws Exception {
        SdkProxyLoader.load(ctx);
        // Registering 1000 available blocks gives the files directory free space;
        // lowSpaceCancelsDownload registers none.
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1000, 1000, 1000);
        // an earlier run fetched the first 100 bytes of this package
        File zip = new File(ctx.getFilesDir(), UpdateServer.FILE_NAME);
        try (OutputStream out = new FileOutputStream(zip)) {
            out.write(server.pkg, 0, 100);
        }
        PreferenceStore prefs = PreferenceStore.getInstance(ctx);
        // The package's md5 is stored encoded under P1, the key SmsSdkExample reads back with
        // getDecodedString.
        prefs.putEncodedString("P1", server.md5);

        UpdateManager.getInstance(ctx).checkUpdate("");
        waitForUpdate();
        // Exactly one request was made, and it asked only for the missing bytes, from offset 100
        // to the package length.
        assertEquals(Arrays.asList("bytes=100-" + server.pkg.length), server.ranges);
        // The joined file must hash to the server's md5; fileMd5's hex is lowercased before the
        // comparison.
        assertEquals(server.md5, SdkHelper.fileMd5(zip.getPath()).toLowerCase());
        // p3 marks an install as pending for the next start, and P2 names the downloaded file.
        assertTrue(prefs.getBoolean("p3", false));
        assertEquals(UpdateServer.FILE_NAME, prefs.getString("P2", ""));

        // next start: install, then load
        SdkHelper.installPendingLib(ctx);
        assertFalse(zip.exists());
        assertFalse(prefs.getBoolean("p3", true));
        // Even with a null default, P2 reads back as an empty string after the install.
        assertEquals("", prefs.getString("P2", null));
        // The package lands as a non-empty jar in the app's private lib directory, where
        // SmsSdkExample also looks for it.
        assertTrue(new File(ctx.getDir("lib", Context.MODE_PRIVATE), "253_sms_sdk_s.jar").length() > 0);
        SdkProxyLoader.load(ctx);
        assertNotNull(SdkProxyLoader.proxy);
        assertEquals("1.0.0", SdkHelper.getSdkVersion());
    }

    @Test
    public void lowSpaceCancelsDownload() {
        SdkProxyLoader.load(ctx); // no StatFs registered: no free space
        UpdateManager.getInstance(ctx).checkUpdate("");
        waitForUpdate();
        // The download still sent one ranged request, but nothing was kept: File.length is 0 for a
        // missing or empty file.
        assertEquals(1, server.ranges.size());
        assertEquals(0, new File(ctx.getFilesDir(), UpdateServer.FILE_NAME).length());
        // a download that did not finish is not installed at the next start
        assertFalse(PreferenceStore.getInstance(ctx).getBoolean("p3", false));
    }

    @Test
    public void httpHelpersGetAndPostWithCallbacks() throws Exception {
        List<Integer> codes = new ArrayList<>();
        HttpState.HttpCallBack cb = (bean, type, obj) -> codes.add(type);
        assertArrayEquals(server.pkg, HttpRequestUtil.httpGet(ctx, server.baseUrl() + "sdk/" + UpdateServer.FILE_NAME, cb));
        assertEquals(4097, (int) codes.get(0)); // start
        assertEquals(4098, (int) codes.get(1)); // length
        assertEquals(4100, (int) codes.get(codes.size() - 1)); // finish
        assertEquals(server.pkg.length, HttpRequestUtil.getUrlContentLength(ctx, server.baseUrl() + "sdk/" + UpdateServer.FILE_NAME, null));

        // a server that ignores Range answers 200 with the whole package: a resumed file becomes the package
        server.ignoreRange = true;
        String url = server.baseUrl() + "sdk/" + UpdateServer.FILE_NAME;
        File file = new File(ctx.getFilesDir(), UpdateServer.FILE_NAME);
        Files.write(file.toPath(), Arrays.copyOf(server.pkg, 100));
        // The two download helpers are given different end offsets, the package length and one
        // less. Both end with the whole package in the file.
        HttpRequestUtil.httpGetFTP(ctx, url, 100, server.pkg.length, file.getPath());
        assertArrayEquals(server.pkg, Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), Arrays.copyOf(server.pkg, 100));
        HttpRequestUtilObser.getInstance().httpGetFTP(ctx, url, 100, server.pkg.length - 1, file.getPath());
        assertArrayEquals(server.pkg, Files.readAllBytes(file.toPath()));

        List<Object> events = new ArrayList<>();
        // The listener records the httpState of each HttpInfoBean the observable publishes during
        // the post.
        ChangeObserListener listener = data -> events.add(((HttpRequestUtilObser.HttpInfoBean) data).httpState);
        HttpObservable.getInstance().addObserver(listener);
        // The body's data field is FunctionA's output for the input "{}". The answer parses as
        // JSON with ret 0.
        String req = new JSONObject().put("data", new com.cl253.smssdk.proxy.SMSSDKProxy().FunctionA(ctx, "{}")).toString();
        byte[] answer = HttpRequestUtilObser.getInstance().httpPost(ctx, server.baseUrl() + "thirdParty/SDK/conf.html", req);
        assertEquals(0, new JSONObject(new String(answer, "UTF-8")).getInt("ret"));
        assertEquals(4100, events.get(events.size() - 1));
        // HttpObservable is a singleton, so the listener is removed before the test ends.
        HttpObservable.getInstance().deleteObserver(listener);

        // an error reports its status code
        List<Object> error = new ArrayList<>();
        assertNull(HttpRequestUtil.httpGet(ctx, server.baseUrl() + "sdk/none.zip", (bean, type, obj) -> error.add(obj)));
        // A missing file returns null, and the last object passed to the callback is the status
        // code 404.
        assertEquals(404, error.get(error.size() - 1));
    }

    @Test
    public void requestsAreRetriedWhenServerAnswersNothing() throws Exception {
        // Port 0 picks a free port; the socket listens on loopback with a backlog of 5.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // every other connection is closed without an answer
            new Thread(() -> {
                // Serves four connections. The first and third are closed after their headers
                // without an answer, and the second and fourth get "ok". So the GET and the POST
                // each succeed only by retrying once.
                for (int i = 0; i < 4; i++) {
                    try (Socket s = ss.accept()) {
                        InputStream in = s.getInputStream();
                        // Reads one byte at a time. n counts how much of the blank line that ends
                        // the headers has matched, and falls back to 0 on any other byte.
                        for (int n = 0; n < 4; ) n = in.read() == "\r\n\r\n".charAt(n) ? n + 1 : 0;
                        if (i % 2 == 1) s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            String url = "http://127.0.0.1:" + ss.getLocalPort() + "/";
            assertEquals("ok", new String(HttpRequestUtil.httpGet(ctx, url)));
            assertEquals("ok", new String(HttpRequestUtilObser.getInstance().httpPost(ctx, url, "a=1")));
        }
    }

    @Test
    public void shellOutputAndZipOfNestedFolders() throws Exception {
        StringBuilder numbers = new StringBuilder();
        for (int i = 1; i <= 400; i++) numbers.append(i).append('\n');
        // execute runs seq with one argument and returns its whole output: 400 lines, each ended
        // by a newline.
        assertEquals(numbers.toString(), SdCardShellUtil.execute("seq", "400", null));
        // output larger than the pipe's buffer, through a shell fed on its input
        for (int i = 401; i <= 20000; i++) numbers.append(i).append('\n');
        String[] shell = new String[1];
        Thread t = new Thread(() -> shell[0] = SdCardShellUtil.adbshellexecute("sh", "seq 20000"));
        // A daemon thread and a 20-second join keep a stalled shell from holding up the test.
        // shell[0] then stays null and the assertion fails.
        t.setDaemon(true);
        t.start();
        t.join(20000);
        assertEquals(numbers.toString(), shell[0]);

        File dir = new File(ctx.getFilesDir(), "pkg/sub");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write(7);
        }
        String zip = ctx.getFilesDir() + "/pkg.zip";
        ZipUtils.zip(ctx.getFilesDir() + "/pkg", zip);
        File target = ctx.getDir("unzipped", Context.MODE_PRIVATE);
        ZipUtils.unzip(zip, target.getPath());
        assertEquals(1, new File(target, "pkg/sub/a.txt").length());
    }

    @Test
    public void fileUtilSavesLoadsCopiesAndSizes() {
        FileUtil files = FileUtil.getInstance();
        assertNotNull(SdcardManager.mSdcardList); // this machine has no SD card: the list is empty
        assertTrue(files.SaveDataByMem(ctx, "a.txt", "短信".getBytes()));
        assertEquals("短信", new String(files.LoadDataByMem(ctx, "a.txt")));
        String copy = files.getFileCachePath(ctx) + "/copy/";
        // copyDir returns 0 on success. The copy path ends with a separator, so a.txt is appended
        // to it directly.
        assertEquals(0, files.copyDir(files.getFilesDirPath(ctx), copy));
        assertEquals("短信", new String(files.LoadDataBySd(ctx, copy + "a.txt")));
        ShadowStatFs.registerStats(files.getFilesDirPath(ctx), 100, 50, 40);
        // registerStats takes total, free and available blocks. With Robolectric's 4096-byte
        // blocks, the available size is 40 × 4096 = 163840 bytes.
        assertEquals(40L * 4096, files.getAvailableSize(files.getFilesDirPath(ctx)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = files.getSDCardPath() + "/sms/b.bin";
        assertTrue(files.SaveDataBySd(path, new byte[] {7}));
        assertArrayEquals(new byte[] {7}, files.LoadDataBySd(ctx, path));
    }

    @Test
    public void preferenceStoreEncodedRoundTrip() {
        SdkProxyLoader.load(ctx);
        PreferenceStore prefs = PreferenceStore.getInstance(ctx);
        prefs.putEncodedString("s", "值");
        prefs.putEncodedInt("i", 7);
        prefs.putEncodedLong("l", 8L);
        prefs.putEncodedFloat("f", 1.5f);
        assertNotEquals("值", prefs.getString("s", "")); // stored encoded
        assertEquals("值", prefs.getDecodedString("s", ""));
        assertEquals(7, prefs.getDecodedInt("i", 0));
        assertEquals(8L, prefs.getDecodedLong("l", 0));
        assertEquals(1.5f, prefs.getDecodedFloat("f", 0), 0);
        assertEquals(3, prefs.getDecodedInt("missing", 3));
        // A missing key yields the default, except that a null string default comes back as an
        // empty string.
        assertEquals("", prefs.getDecodedString("missing", null));
        prefs.remove("s");
        assertEquals("x", prefs.getDecodedString("s", "x"));
    }

    @Test
    public void observableNotifiesEachListenerOnceNewestFirst() {
        List<String> seen = new ArrayList<>();
        ChangeObserListener a = data -> seen.add("a" + data);
        ChangeObserListener b = data -> seen.add("b" + data);
        ChangeObservable observable = ChangeObservable.getInstance();
        observable.addObserver(a);
        observable.addObserver(b);
        observable.addObserver(a);
        // a was added twice but is notified only once, and b comes first. So a repeated add keeps
        // a's original place, and the newer b is called first.
        observable.notifyOnChange(1);
        observable.deleteObserver(a);
        observable.notifyOnChange(2);
        observable.deleteObserver(b);
        assertEquals(Arrays.asList("b1", "a1", "b2"), seen);
    }
}
