/*
 * Covers the login screen's own behaviour: which of the SMS and password forms is shown, the
 * password visibility toggle, the empty-field and phone-format checks, the double back press, and
 * a QQ sign-in with no account. Each test builds a fresh LoginActivity through setup(). view finds
 * a widget and type sets an EditText's text. Each refused case is stopped by a local check, so no
 * activity is started.
 */
package com.zenritia.wind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elyb2018.aleka.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher's own rules: no server needed. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    @Test
    public void launcherShowsTheSmsLoginFields() {
        // SMS login is the default form, and its get-code control shows the idle label.
        assertEquals(View.VISIBLE, view(R.id.lay_quick_login).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.quick_login_editText_phonecode).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.quick_login_editText_code).getVisibility());
        assertEquals("获取验证码", ((TextView) view(R.id.quick_login_textview_getcode)).getText().toString());
        assertEquals(View.GONE, view(R.id.lay_password_login).getVisibility());
        assertEquals(View.GONE, view(R.id.login_textview_forget_password).getVisibility());
        // Enter starts enabled; the QQ test shows it disabled while a sign-in runs.
        assertTrue(view(R.id.login_textview_enter).isEnabled());
    }

    @Test
    public void tabsSwitchBetweenPasswordAndSmsLogin() {
        // The password tab shows its form and the forgot-password link and hides the SMS form; the
        // SMS tab reverses this.
        view(R.id.tv_password_login).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_password_login).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.login_textview_forget_password).getVisibility());
        assertEquals(View.GONE, view(R.id.lay_quick_login).getVisibility());
        view(R.id.tv_quick_login).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_quick_login).getVisibility());
        assertEquals(View.GONE, view(R.id.lay_password_login).getVisibility());
    }

    @Test
    public void checkboxShowsAndHidesThePassword() {
        EditText password = (EditText) view(R.id.login_editText_password);
        view(R.id.tv_password_login).performClick();
        type(R.id.login_editText_password, "123456");
        // The password is hidden by default.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        view(R.id.login_ckb_set_visible_invisible).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // After showing the text the cursor is put at the end: position 6 for the six characters
        // typed.
        assertEquals(6, password.getSelectionStart());
        view(R.id.login_ckb_set_visible_invisible).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void emptyFieldsAreRefused() {
        // Empty SMS fields give the phone-or-code message.
        view(R.id.login_textview_enter).performClick();
        assertEquals("手机号或验证码不能为空", ShadowToast.getTextOfLatestToast());
        view(R.id.tv_password_login).performClick();
        type(R.id.login_editText_user, "13800138000");
        view(R.id.login_textview_enter).performClick();
        // With the password form shown, a phone with no password gives the phone-or-password
        // message, so the check follows the visible form.
        assertEquals("手机号或密码不能为空", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt starts another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsCodeNeedsAValidPhone() {
        view(R.id.quick_login_textview_getcode).performClick();
        // An empty phone and a five-digit phone are refused with separate messages before any code
        // is requested.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.quick_login_editText_phonecode, "12345");
        view(R.id.quick_login_textview_getcode).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.quick_login_textview_getcode).isEnabled()); // the user may correct the phone
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        // The first back press only warns; a second one right after, within two seconds, finishes.
        activity.onBackPressed();
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qqSignInIsCancelledWithoutAnAccount() {
        // No account was given to ShareSDK here, so the sign-in is cancelled; enter is disabled
        // while it runs.
        view(R.id.login_imageView_qqlogin).performClick();
        assertFalse(view(R.id.login_textview_enter).isEnabled());
        // Running the main looper delivers the cancellation, which enables enter again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.login_textview_enter).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
