/*
 * Drives the profile screen and the two screens it opens through Robolectric, against the local
 * backend. Each test edits fields or answers dialogs, popups and activity results, then checks the
 * toasts, the account stored by SaveUserUtil and what a fresh login to USER_URL returns. Profile
 * edits are validated field by field. Saving goes through a Snackbar action, so a test must wait
 * for that action view before clicking it. Avatar tests walk pick or camera, then crop, then
 * upload, answering each started activity with receiveResult in the order the activity starts
 * them. Tests that stop the server restart it in finally, so later tests can still reach it.
 */
package com.zenritia.wind.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.activity.ChangeMobileActivity;
import com.zenritia.wind.activity.ChangePasswordActivity;
import com.zenritia.wind.activity.PersonFileActivity;
import com.zenritia.wind.util.SaveUserUtil;
import backend.BackendServer;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server logins below use phone 13800138000 and password 123456; the password test shows the
 * account starts with that password.
 */
public class ProfileTest extends MeTestBase {

    @Test
    public void editsAreCheckedAndSavedOnTheServer() throws Exception {
        // The first asserts pin the stored account's values before anything is edited, so later
        // changes are measured against a known start.
        PersonFileActivity a = open(PersonFileActivity.class);
        assertEquals("小明", text(a, R.id.myself_textview_nickname_value));
        assertEquals("1995-03-12", text(a, R.id.myself_textview_years_value));
        click(a, R.id.personfile_tv_modifyok); // nothing changed yet: the code's (blank) toast
        assertEquals("", toast());

        // The test reopens a field's dialog before each answer. Each field first gets a value that
        // must be refused with its toast, then a value that is accepted.
        click(a, R.id.myself_layout_nickname);
        answerDialog("小");
        assertEquals("名字的长度为3~10之间", toast());
        click(a, R.id.myself_layout_nickname);
        answerDialog("小红");
        click(a, R.id.myself_layout_greencard);
        answerDialog("12345");
        assertEquals("身份证格式不正确", toast());
        click(a, R.id.myself_layout_greencard);
        // Eighteen characters ending in X pass the identity-number check, where five digits were
        // refused.
        answerDialog("32050619950312102X");
        click(a, R.id.myself_layout_home);
        // An empty answer is refused for the home town, so empty input goes through the length
        // check rather than being ignored.
        answerDialog("");
        assertEquals("户籍地的长度为2~10之间", toast());
        click(a, R.id.myself_layout_home);
        answerDialog("无锡");
        click(a, R.id.myself_layout_live);
        answerDialog("杭州");
        click(a, R.id.myself_layout_qq);
        // Four digits are refused as too short; the nine digits on the next try are accepted.
        answerDialog("1234");
        assertEquals("你有这么短的QQ号码，我不信", toast());
        click(a, R.id.myself_layout_qq);
        answerDialog("123456789");
        click(a, R.id.myself_layout_sex);
        // The sex picker is a popup window. Clicking position 1 of its list selects 女, and the row
        // shows it at once, before any save.
        ListView sexes = app().getLatestPopupWindow().getContentView()
                .findViewById(R.id.list_picker_listview);
        sexes.performItemClick(null, 1, 1);
        assertEquals("女", text(a, R.id.myself_textview_sex_value));
        click(a, R.id.myself_layout_years); // the birth-date picker (1915-2015)
        // Submitting without scrolling keeps the picker's initial date; the assert only needs that
        // date's year to be 2015.
        app().getLatestPopupWindow().getContentView().findViewById(R.id.date_picker_submit).performClick();
        assertTrue(text(a, R.id.myself_textview_years_value).startsWith("2015-"));

        click(a, R.id.personfile_tv_modifyok); // Snackbar; its action sends update_message
        // The action view may not exist right after the click, so clicking before waitFor sees it
        // would find no view.
        TestUtil.waitFor(() -> a.findViewById(R.id.snackbar_action) != null);
        click(a, R.id.snackbar_action);
        // The activity finishes only after the server has answered, so the toast and the saved
        // account are read after this wait.
        TestUtil.waitFor(a::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals("小红", SaveUserUtil.loadAccount(a).getNickname());
        // The save must also have sent an intent with the RefreshIconReceiver action, as captured
        // in iconRefreshes.
        assertTrue(iconRefreshes.stream()
                .anyMatch(i -> i.getAction().equals("com.user.RefreshIconReceiver")));
        // A fresh login reads the server's copy of the user, proving the save stored every edited
        // field there and not only in the local account.
        JSONObject u = post(USER_URL, "action=login&student=13800138000&password=123456")
                .getJSONObject("data");
        // The five fields are joined into one string, so a single assert compares them and a
        // mismatch shows all of them together.
        assertEquals("小红 女 32050619950312102X 无锡 杭州", u.getString("nickname") + " " + u.getString("sex") + " "
                + u.getString("greencard") + " " + u.getString("bornin") + " " + u.getString("city"));
        assertEquals("123456789", u.getString("qq"));
    }

    @Test
    public void saveWithoutNetworkClosesTheLoadingDialog() throws Exception {
        PersonFileActivity a = open(PersonFileActivity.class);
        click(a, R.id.myself_layout_live);
        answerDialog("杭州");
        // With the server stopped, the save's request fails. The finally block restarts it so
        // later tests can connect.
        BackendServer.stop();
        try {
            click(a, R.id.myself_layout_enter); // Snackbar; its action shows the loading dialog and sends
            TestUtil.waitFor(() -> a.findViewById(R.id.snackbar_action) != null);
            a.findViewById(R.id.snackbar_action).performClick();
            // Taken right after the action click, when the latest dialog is the loading one.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The failure path must dismiss the dialog, and the activity must stay open because
            // nothing was saved.
            TestUtil.waitFor(() -> !loading.isShowing());
            assertFalse(a.isFinishing());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void cropWithoutAPictureSaysTheUploadFailed() throws Exception {
        // The crop reply below carries no data and its output was never prepared by image(...), so
        // the upload must report failure.
        PersonFileActivity a = openWithPopup();
        clickPopup(a, R.id.third_popupwindow_textView_photo);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The returned Uri is delivered as the pick result's data.
        Uri photo = image(Uri.fromFile(new File(a.getCacheDir(), "photo.png")));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null); // the crop screen wrote nothing
        waitToast("头像修改失败");
        // On failure, the account keeps the icon it started with, u1.png.
        assertEquals("u1.png", SaveUserUtil.loadAccount(a).getIcon());
    }

    @Test
    public void choosePhotoCropUploadShowsNewIcon() throws Exception {
        PersonFileActivity a = openWithPopup();
        clickPopup(a, R.id.third_popupwindow_textView_photo);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Choosing from the gallery must start an ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = image(Uri.fromFile(new File(a.getCacheDir(), "photo.png")));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        cropAndUpload(a, photo);
    }

    @Test
    public void takePhotoCropUploadShowsNewIcon() throws Exception {
        PersonFileActivity a = openWithPopup();
        clickPopup(a, R.id.third_popupwindow_textView_camera);
        IntentForResult take = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri photo = image(take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)); // the camera writes there
        // A capture result has null data. The activity must read the photo from the EXTRA_OUTPUT
        // Uri it chose itself, which is why that Uri is prepared before replying.
        shadowOf(a).receiveResult(take.intent, Activity.RESULT_OK, null);
        cropAndUpload(a, photo);
    }

    /**
     * Grants camera and storage permissions before opening, so permission checks do not block the
     * avatar choices, then opens the avatar popup.
     */
    private PersonFileActivity openWithPopup() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PersonFileActivity a = open(PersonFileActivity.class);
        click(a, R.id.myself_layout_myicon);
        return a;
    }

    /**
     * Clicks a view in the most recently shown popup window. It is only meaningful after
     * openWithPopup has shown the avatar popup.
     */
    private void clickPopup(PersonFileActivity a, int id) {
        app().getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Answers the crop request with the cropped file, then waits for the upload and the new icon. */
    private void cropAndUpload(PersonFileActivity a, Uri photo) throws Exception {
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop request must use the system crop action and name the picked or captured photo
        // as its data.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        // The file at the crop's EXTRA_OUTPUT is the uploaded avatar. Its last path segment is the
        // name that the account, the refresh intent and the server must all report.
        Uri out = image(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitToast("头像修改成功");
        String name = out.getLastPathSegment();
        assertEquals(name, SaveUserUtil.loadAccount(a).getIcon());
        assertTrue(iconRefreshes.stream()
                .anyMatch(i -> name.equals(i.getStringExtra("filename"))));
        assertEquals(name, post(USER_URL, "action=login&student=13800138000&password=123456")
                .getJSONObject("data").getString("icon"));
        // The icon view is polled until it shows the uploaded image, since it is not updated
        // synchronously with the toast.
        TestUtil.waitFor(() -> showsRedImage(a.findViewById(R.id.imageview_icon_my)));
    }

    @Test
    public void changeMobile() throws Exception {
        PersonFileActivity p = open(PersonFileActivity.class);
        click(p, R.id.myself_layout_contact);
        IntentForResult start = shadowOf(p).getNextStartedActivityForResult();
        // The profile starts the change screen for result with request code 777. The started
        // intent is kept so the result can be handed back to it at the end.
        assertEquals(777, start.requestCode);
        ChangeMobileActivity a = open(ChangeMobileActivity.class, start.intent);
        type(a, R.id.change_mobile_et_mobile, "12345");
        click(a, R.id.change_mobile_tv_getcode);
        assertEquals("手机号码格式不正确", toast());
        type(a, R.id.change_mobile_et_mobile, "13700137000");
        click(a, R.id.change_mobile_tv_getcode);
        waitToast("验证码已发送");
        // Appending a digit to the issued code makes it wrong, and the screen must stay open.
        type(a, R.id.change_mobile_et_code, BackendServer.lastSmsCode("13700137000") + "9");
        click(a, R.id.change_mobile_tv_enter);
        waitToast("验证码错误");
        assertTrue(!a.isFinishing());
        // The code the server last issued to the new number is typed as is.
        type(a, R.id.change_mobile_et_code, BackendServer.lastSmsCode("13700137000"));
        click(a, R.id.change_mobile_tv_enter);
        TestUtil.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Robolectric does not route results between activities, so the change screen's result
        // intent is delivered to the profile by hand.
        shadowOf(p).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals("13700137000", text(p, R.id.myself_textview_contact_value));
        assertEquals("13700137000", SaveUserUtil.loadAccount(p).getMobile());
        // A successful login with the new number proves the server account changed its mobile.
        assertEquals("success", post(USER_URL, "action=login&student=13700137000&password=123456")
                .getString("code"));
    }

    @Test
    public void changePassword() throws Exception {
        PersonFileActivity p = open(PersonFileActivity.class);
        click(p, R.id.myself_layout_password);
        ChangePasswordActivity a = openNext(p, ChangePasswordActivity.class);
        type(a, R.id.change_password_et_old, "654321");
        type(a, R.id.change_password_et_new, "abcdef");
        type(a, R.id.change_password_et_again, "abcdef");
        click(a, R.id.change_password_tv_enter);
        // Each attempt breaks exactly one rule, so the toast shows which check fired: first a
        // wrong old password, then a mismatched repeat.
        assertEquals("原密码不正确", toast());
        type(a, R.id.change_password_et_old, "123456");
        type(a, R.id.change_password_et_again, "abcdeg");
        click(a, R.id.change_password_tv_enter);
        assertEquals("两次输入的密码不一致", toast());
        type(a, R.id.change_password_et_again, "abcdef");
        click(a, R.id.change_password_tv_enter);
        TestUtil.waitFor(a::isFinishing);
        assertEquals("密码修改成功", toast());
        assertEquals("abcdef", SaveUserUtil.loadAccount(a).getPassword());
        // After the change, the old password must fail on the server and the new one must succeed.
        assertEquals("failure", post(USER_URL, "action=login&student=13800138000&password=123456")
                .getString("code"));
        assertEquals("success", post(USER_URL, "action=login&student=13800138000&password=abcdef")
                .getString("code"));
    }
}
