/*
 * Drives PhoneRegsterActivity end to end under Robolectric against BackendServer. Each test opens
 * the screen through a LoginActivity link, walks the phone-and-code step and then the password
 * step, and checks the outcome by logging in on a fresh LoginActivity. The helpers share the
 * controller and activity fields that openFromLogin sets, so openFromLogin must run before type,
 * click, phoneAndCode or withCode. The intent's "type" extra picks the flow: "regster" goes on to
 * the details form, and "password" replaces the password and closes the screen.
 */
package com.zenritia.wind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import com.elyb2018.aleka.R;
import com.zenritia.wind.TestLogin;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.entity.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Registering and resetting a password from the login screen's links, then logging in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegsterActivityTest {
    /**
     * Kept beside the activity so a test can drive the lifecycle past setup, as
     * leavingBeforeTheAnswerStillRegisters does.
     */
    private ActivityController<PhoneRegsterActivity> controller;
    private PhoneRegsterActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Before
    public void reset() throws Exception {
        // The server is reset before each test, but it starts only once for the class, in
        // server().
        BackendServer.reset();
        TestUtil.resetLocalBroadcasts();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // performClick runs the listener at once, while server replies arrive later, so callers
        // follow a click with TestUtil.waitFor when they need its result.
        activity.findViewById(id).performClick();
    }

    /** Opens the register screen through the login screen's link (regster or forget password). */
    private void openFromLogin(boolean forgot) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (forgot) {
            // The forgot-password flow first clicks tv_password_login, the same click the login
            // helper makes before it types a password.
            login.findViewById(R.id.tv_password_login).performClick();
        }
        login.findViewById(forgot ? R.id.login_textview_forget_password : R.id.login_textview_phone_regster).performClick();
        // The test rebuilds the register screen from the very intent LoginActivity started, so its
        // extras are the ones the app sends.
        Intent intent = TestLogin.waitForStarted(login);
        assertEquals(forgot ? "password" : "regster", intent.getStringExtra("type"));
        controller = Robolectric.buildActivity(PhoneRegsterActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Phone step: asks for a code, types the one the server issued, goes on to the password step. */
    private void phoneAndCode(String phone) {
        type(R.id.phone_editText_phone, phone);
        click(R.id.phone_textview_getcode);
        // The code is read only after the sent-code toast appears, which shows the request has
        // reached the server.
        TestUtil.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // BackendServer.lastSmsCode returns the code issued for this phone, so the test types
        // exactly what the server expects.
        withCode(BackendServer.lastSmsCode(phone));
    }

    /** Types the code, goes on and sets the password abc123. */
    private void withCode(String code) {
        type(R.id.phone_editText_code, code);
        click(R.id.phone_textview_next);
        // The password fields exist only once the next step has shown the password fragment, so
        // findViewById returns null until then.
        TestUtil.waitFor(() -> activity.findViewById(R.id.password_editText_password) != null);
        type(R.id.password_editText_password, "abc123");
        type(R.id.password_editText_password_again, "abc123");
        // In the "password" flow the code is checked only at this click, which is why
        // codeMustMatch never requests a code.
        click(R.id.password_textview_enter);
    }

    private User login(String student, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_password_login).performClick();
        ((EditText) login.findViewById(R.id.login_editText_user)).setText(student);
        ((EditText) login.findViewById(R.id.login_editText_password)).setText(password);
        login.findViewById(R.id.login_textview_enter).performClick();
        return (User) TestLogin.waitForStarted(login).getSerializableExtra("user");
    }

    /** From the login screen to the filled-in details of 小王 (13700137000), sent with the enter button. */
    private void registerXiaoWang() {
        openFromLogin(false);
        phoneAndCode("13700137000");
        // The details form appears only after the password step, so the test waits for its first
        // field.
        TestUtil.waitFor(() -> activity.findViewById(R.id.phone_regster_editText_nickname) != null);
        type(R.id.phone_regster_editText_nickname, "小王");
        type(R.id.phone_regster_editText_gender, "男");
        type(R.id.phone_regster_editText_green_card, "320506200001011234");
        type(R.id.phone_regster_editText_age, "26");
        type(R.id.phone_regster_editText_born_in, "南京");
        type(R.id.phone_regster_editText_city, "苏州");
        click(R.id.phone_regster_textview_enter);
    }

    @Test
    public void registerThenLogIn() {
        registerXiaoWang();
        // The activity finishes once registration is answered, and the login with abc123 then
        // proves that the server stored the account.
        TestUtil.waitFor(activity::isFinishing);
        User user = login("13700137000", "abc123");
        assertEquals("小王", user.getNickname());
        assertEquals("13700137000", user.getMobile());
    }

    @Test
    public void leavingBeforeTheAnswerStillRegisters() {
        registerXiaoWang();
        // Destroying the screen before the server answers must not lose the registration, and the
        // login afterwards checks that.
        controller.pause().stop().destroy(); // the answer comes after the screen is gone
        assertEquals("小王", login("13700137000", "abc123").getNickname());
    }

    @Test
    public void codeMustMatch() {
        openFromLogin(true);
        type(R.id.phone_editText_phone, "13800138000");
        withCode("000000"); // checked with the new password
        TestUtil.waitFor(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code leaves the screen open so the user can retry.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordsMustMatch() {
        openFromLogin(false);
        // Setting the phone and showing the password fragment directly skips the code step
        // entirely.
        activity.phone = "13700137000";
        activity.showPasswordFragment();
        TestUtil.waitFor(() -> activity.findViewById(R.id.password_editText_password) != null);
        type(R.id.password_editText_password, "abc123");
        type(R.id.password_editText_password_again, "abc124");
        click(R.id.password_textview_enter);
        // No waitFor is needed here, because the mismatch toast is shown at the click itself,
        // before any request.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsReplaced() {
        openFromLogin(true);
        phoneAndCode("13800138000");
        TestUtil.waitFor(activity::isFinishing);
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        // Id 1 shows that the new password went to the existing account for this phone, not to a
        // newly made one.
        assertEquals(1, login("13800138000", "abc123").getId());
    }
}
