/*
 * Checks screens reached from the settings area against the local backend: the about and agreement
 * texts, the credit and lesson lists, and the gesture-lock setup, whose on/off flag is stored
 * under "lock" in the user_message preferences.
 */
package com.zenritia.wind.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.activity.AboutActivity;
import com.zenritia.wind.activity.AboutMeActivity;
import com.zenritia.wind.activity.MyQuanActivity;
import com.zenritia.wind.activity.OpenListActivity;
import com.zenritia.wind.view.LockView.LockSetupActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends MeTestBase {

    /**
     * Builds an explicit intent for the given activity in the Robolectric application, so extras
     * can be added before opening.
     */
    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void aboutShowsTheServersTextForBothTypes() throws Exception {
        // The expected texts are fetched from the server first, so the asserts do not depend on
        // the seed's wording.
        JSONObject about = post("http://www.service.example/service/DoGetAbout", "action=getAbout").getJSONObject("data");
        AboutActivity a = open(AboutActivity.class, intent(AboutActivity.class).putExtra("SHOW_TYPE", 0));
        // The content arrives after a network call, so the test waits for non-empty text before
        // reading it.
        TestUtil.waitFor(() -> text(a, R.id.tv_aa_content).length() > 0);
        assertEquals("关于我们", text(a, R.id.tv_aa_title));
        assertEquals(about.getString("appintro"), text(a, R.id.tv_aa_content));
        AboutActivity b = open(AboutActivity.class, intent(AboutActivity.class).putExtra("SHOW_TYPE", 1));
        TestUtil.waitFor(() -> text(b, R.id.tv_aa_content).length() > 0);
        assertEquals("用户协议", text(b, R.id.tv_aa_title));
        // companyintro holds literal backslash-n pairs that the screen shows as line breaks, so
        // the expected text is converted the same way.
        assertEquals(about.getString("companyintro").replace("\\n", "\n"), text(b, R.id.tv_aa_content));
        AboutMeActivity me = open(AboutMeActivity.class);
        click(me, R.id.aboutme_layout_back);
        assertTrue(me.isFinishing());
    }

    @Test
    public void aboutWithoutNetworkToasts() throws Exception {
        // Opening with no server must toast the network failure; finally restarts the server.
        BackendServer.stop();
        try {
            open(AboutActivity.class);
            waitToast("网络连接失败，请查看网络设置");
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void creditsAndLessonsFromTheServer() {
        MyQuanActivity q = open(MyQuanActivity.class, intent(MyQuanActivity.class).putExtra("user", user));
        ListView credits = q.findViewById(R.id.my_quan_listview);
        TestUtil.waitFor(() -> credits.getAdapter() != null);
        assertEquals(2, credits.getAdapter().getCount());
        assertEquals("购买10课时  ￥300.0", row(credits, 0));
        OpenListActivity o = open(OpenListActivity.class, intent(OpenListActivity.class).putExtra("user", user));
        ListView lessons = o.findViewById(R.id.open_list_listview);
        TestUtil.waitFor(() -> lessons.getAdapter() != null);
        assertEquals(3, lessons.getAdapter().getCount());
        assertTrue(row(lessons, 0).endsWith("2课时"));
    }

    /**
     * Builds row i through the adapter instead of reading laid-out children, so it works even
     * before the ListView has drawn, and reads its android.R.id.text1.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void gestureLockIsSetTwiceAndClosed() {
        LockSetupActivity a = open(LockSetupActivity.class);
        // The close action is hidden while no lock is set.
        assertFalse(a.findViewById(R.id.lock_tv_close).isShown());
        // Three points are too few. Then 1-2-3-6 followed by 1-2-3-5 does not match, so the
        // pattern is drawn again. Two equal drawings finish the screen and set the flag.
        draw(a, 1, 2, 3);
        assertEquals("至少连接4个点，请重新绘制", toast());
        draw(a, 1, 2, 3, 6);
        draw(a, 1, 2, 3, 5);
        assertEquals("与上次绘制不一致，请重新绘制", text(a, R.id.lock_tv_hint));
        draw(a, 1, 2, 3, 6);
        draw(a, 1, 2, 3, 6);
        assertTrue(a.isFinishing());
        assertTrue(lock());
        LockSetupActivity b = open(LockSetupActivity.class);
        click(b, R.id.lock_tv_close);
        assertFalse(lock());
    }

    private static void draw(LockSetupActivity a, int... points) {
        android.view.ViewGroup grid = a.findViewById(R.id.lock_layout_points);
        // Points are numbered 1 to 9 here and map to child index p - 1 of the grid.
        for (int p : points) grid.getChildAt(p - 1).performClick();
        click(a, R.id.lock_tv_ok);
    }

    private static boolean lock() {
        // Uses default false, so a missing key reads as unlocked.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_message", Context.MODE_PRIVATE).getBoolean("lock", false);
    }
}
