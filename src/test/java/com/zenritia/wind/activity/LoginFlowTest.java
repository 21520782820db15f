/*
 * Logs in through the launcher against BackendServer by password, by SMS code, and with QQ or
 * Weibo accounts handed to ShareSDK. A successful login must start MainActivity with the user and
 * finish the login screen. The server is started once for the class and reset, with local
 * broadcasts, before each test. main waits for the started intent and checks its extras; refused
 * logins instead wait for their toast. Tests that stop the server start it again in finally.
 */
package com.zenritia.wind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.elyb2018.aleka.R;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.SaveUserUtil;

import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private LoginActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Before
    public void open() throws Exception {
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for MainActivity to be started and returns the user it was given. */
    private User main() {
        // Waits because the login is answered asynchronously.
        Intent intent = TestLogin.waitForStarted(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // -1 as the default makes a missing extra fail; a student login passes 0.
        assertEquals(0, intent.getIntExtra("isTeacher", -1));
        // A successful login closes the login screen.
        assertTrue(activity.isFinishing());
        return (User) intent.getSerializableExtra("user");
    }

    @Test
    public void passwordLoginOpensMainWithTheUser() {
        click(R.id.tv_password_login);
        type(R.id.login_editText_user, "13800138000");
        type(R.id.login_editText_password, "123456");
        click(R.id.login_textview_enter);
        User user = main();
        User seeded = TestLogin.seededUser();
        // The returned user matches the seeded student in id, nickname, sex and birth time.
        assertEquals(seeded.getId(), user.getId());
        assertEquals(seeded.getNickname(), user.getNickname());
        assertEquals(seeded.getSex(), user.getSex());
        assertEquals(seeded.getBorntime(), user.getBorntime());
        // The account is saved locally, and the "login" flag in the user_message preferences is
        // set.
        assertEquals("13800138000", SaveUserUtil.loadAccount(activity).getStudent());
        assertTrue(activity.getSharedPreferences("user_message", Context.MODE_PRIVATE).getBoolean("login", false));
    }

    @Test
    public void wrongPasswordIsRefused() {
        click(R.id.tv_password_login);
        type(R.id.login_editText_user, "13800138000");
        type(R.id.login_editText_password, "000000");
        click(R.id.login_textview_enter);
        TestUtil.waitFor(() -> "手机号或密码有误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        // A refused password re-enables enter so the user can try again.
        assertTrue(activity.findViewById(R.id.login_textview_enter).isEnabled());
    }

    @Test
    public void smsLoginWithTheIssuedCode() {
        // The phone is typed with spaces and is still accepted for a code request.
        type(R.id.quick_login_editText_phonecode, "138 0013 8000");
        click(R.id.quick_login_textview_getcode);
        TextView getCode = (TextView) activity.findViewById(R.id.quick_login_textview_getcode);
        // The get-code control is disabled at once while a code is pending.
        assertFalse(getCode.isEnabled());
        TestUtil.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        TestUtil.waitFor(() -> getCode.getText().toString().matches("5\\d\\)")); // the 60 s countdown ticks
        activity.countdown = 1; // its last second: the control offers a second code
        // When the countdown ends, the control is enabled with its idle label again.
        TestUtil.waitFor(() -> getCode.isEnabled() && "获取验证码".equals(getCode.getText().toString()));
        type(R.id.quick_login_editText_phonecode, "13800138000");
        // The code the server issued for this number.
        type(R.id.quick_login_editText_code, BackendServer.lastSmsCode("13800138000"));
        click(R.id.login_textview_enter);
        // Student 1 is the seeded account for this phone.
        assertEquals(1, main().getId());
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        type(R.id.quick_login_editText_phonecode, "13800138000");
        type(R.id.quick_login_editText_code, "000000");
        click(R.id.login_textview_enter);
        TestUtil.waitFor(() -> "手机号或验证码有误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstQqLoginRegistersAndOpensMain() {
        // Profile fields handed over with the QQ account; the new user takes its nickname.
        HashMap<String, Object> data = new HashMap<>();
        data.put("nickname", "小红");
        data.put("province", "江苏");
        data.put("city", "苏州");
        data.put("gender", "女");
        data.put("figureurl_qq_2", "http://icons.example/qq.png");
        // An unknown QQ account makes the login register it on the server.
        ShareSDK.giveAccount(QQ.NAME, "QQ0001", data);
        click(R.id.login_imageView_qqlogin);
        User user = main();
        assertEquals("小红", user.getNickname());
        assertEquals("QQ0001", user.getStudent());
        assertEquals(3, user.getId()); // the id the server gave the new account
        assertEquals("初次登录注册成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqLookupWithoutNetworkFreesTheScreen() throws Exception {
        // An empty profile is enough, because the lookup never reaches the server.
        ShareSDK.giveAccount(QQ.NAME, "QQ0001", new HashMap<String, Object>());
        BackendServer.stop();
        try {
            click(R.id.login_imageView_qqlogin);
            // A progress dialog shows while the account is looked up.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The failed lookup re-enables enter and dismisses the dialog without starting
            // MainActivity.
            TestUtil.waitFor(() -> activity.findViewById(R.id.login_textview_enter).isEnabled());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void knownWeiboAccountLogsIn() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("name", "QQ用户");
        // This Weibo id already belongs to user 2 on the server, so no registration happens.
        ShareSDK.giveAccount(SinaWeibo.NAME, "QQ8F2A6C1E", data);
        click(R.id.login_imageView_weibologin);
        assertEquals(2, main().getId());
    }
}
