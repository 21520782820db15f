/*
 * Opens MainActivity as the logged-in student, switches to the user tab, and checks what the tab
 * shows and which screens it starts. Profile and settings screens are then followed back into that
 * tab. Navigation is checked through the intents Robolectric records as started, not by opening
 * the targets. Updates that cross activities are awaited with TestUtil.waitFor. The settings test
 * ends with logout, which finishes the main screen, clears the saved account and kills the process
 * as recorded by ShadowProcess.
 */
package com.zenritia.wind.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import com.elyb2018.aleka.R;
import com.zenritia.wind.TestUtil;
import com.zenritia.wind.activity.AboutActivity;
import com.zenritia.wind.activity.LoginActivity;
import com.zenritia.wind.activity.MainActivity;
import com.zenritia.wind.activity.MyChargeActivity;
import com.zenritia.wind.activity.MyMainOrderActivity;
import com.zenritia.wind.activity.MyQuanActivity;
import com.zenritia.wind.activity.OpenListActivity;
import com.zenritia.wind.activity.PersonFileActivity;
import com.zenritia.wind.activity.UserSetActivity;
import com.zenritia.wind.fragment.user.UserMessageFragment;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.view.LockView.LockSetupActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class UserTabTest extends MeTestBase {

    /**
     * Opens the main screen with the fixture user and isTeacher 0, then taps the user tab. Most
     * tests here start from this state.
     */
    private MainActivity openMeTab() {
        MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("user", user).putExtra("isTeacher", 0));
        click(main, R.id.tv_main_tab_user);
        return main;
    }

    /**
     * Pops the next plainly started intent. Each call consumes one, so calls must follow the
     * clicks in the same order.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void showsTheUserAndEachRowOpensItsScreen() {
        MainActivity main = openMeTab();
        assertEquals("小明", text(main, R.id.tv_user_fragment_name));
        // The middle four digits of 13800138000 are masked: 138, then ****, then 8000.
        assertEquals("138****8000", text(main, R.id.tv_user_fragment_mobile));
        // screens and rows are parallel arrays: row i must start screens[i]. Only the first three
        // rows carry the user extra, which is checked when i < 3.
        Class<?>[] screens = {MyQuanActivity.class, MyChargeActivity.class, OpenListActivity.class,
                AboutActivity.class, UserSetActivity.class};
        int[] rows = {R.id.myself_layout_quan, R.id.myself_layout_charge, R.id.myself_layout_class,
                R.id.my_layout_about, R.id.image_userset};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            Intent started = next(main);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i < 3) assertEquals(user, started.getSerializableExtra("user"));
        }
        // My orders is started for result with request code 100, so it is read from the for-result
        // record.
        click(main, R.id.myself_layout_my_order);
        IntentForResult order = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyMainOrderActivity.class.getName(), order.intent.getComponent().getClassName());
        assertEquals(100, order.requestCode);
        click(main, R.id.lay_user_profile);
        assertEquals(PersonFileActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anAccountWithoutMobileShowsNone() {
        user.setMobile(""); // an account made by a first QQ/Weibo sign-in
        SaveUserUtil.saveAccount(RuntimeEnvironment.getApplication(), user);
        MainActivity main = openMeTab();
        assertEquals("小明", text(main, R.id.tv_user_fragment_name));
        // A blank mobile is shown as empty text rather than as a mask.
        assertEquals("", text(main, R.id.tv_user_fragment_mobile));
    }

    @Test
    public void userMessageOfAUserWithoutGender() {
        // A null sex must still render, as 女, instead of breaking the fragment.
        user.setSex(null);
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        UserMessageFragment message = new UserMessageFragment();
        message.setArguments(args);
        FragmentActivity host = open(FragmentActivity.class);
        // commitNow runs the transaction synchronously, so the fragment's views exist as soon as
        // it returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, message).commitNow();
        assertEquals("女", text(host, R.id.myself_textview_sex));
        assertEquals("31", text(host, R.id.myself_textview_age));
        assertEquals("1", text(host, R.id.myself_textview_id));
    }

    @Test
    public void profileSaveAndNewAvatarRefreshTheTab() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = openMeTab();
        // Both changes are made from a separate PersonFileActivity while the main screen stays
        // open, so the tab can only learn of them by a notice. waitFor polls its views.
        PersonFileActivity p = open(PersonFileActivity.class);
        click(p, R.id.myself_layout_nickname);
        answerDialog("小红");
        click(p, R.id.myself_layout_enter);
        click(p, R.id.snackbar_action);
        TestUtil.waitFor(() -> "小红".equals(text(main, R.id.tv_user_fragment_name)));

        PersonFileActivity a = open(PersonFileActivity.class);
        click(a, R.id.myself_layout_myicon);
        app().getLatestPopupWindow().getContentView().findViewById(R.id.third_popupwindow_textView_photo).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Uri photo = image(Uri.fromFile(new File(a.getCacheDir(), "photo.png")));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop output is prepared before the crop result is delivered, so the upload finds an
        // image there.
        image(crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitToast("头像修改成功");
        TestUtil.waitFor(() -> showsRedImage(main.findViewById(R.id.imageview_user_icon))); // served back by the server
    }

    @Test
    public void settingsSwitchesLockCacheAndLogout() throws Exception {
        MainActivity main = openMeTab();
        // Built through a controller so the screen can be paused and resumed later, after which it
        // must show the new lock state and cache size.
        ActivityController<UserSetActivity> controller = Robolectric.buildActivity(UserSetActivity.class).setup();
        UserSetActivity s = controller.get();
        CheckBox sound = s.findViewById(R.id.systemoption_cb_media);
        assertTrue(sound.isChecked());
        sound.performClick();
        // The read defaults to true, so a key that was never written would fail the assert.
        assertFalse(s.getSharedPreferences("tishi", Context.MODE_PRIVATE).getBoolean("music", true));
        click(s, R.id.systemoption_cb_zhendong);
        assertFalse(s.getSharedPreferences("tishi", Context.MODE_PRIVATE).getBoolean("zhendong", true));

        click(s, R.id.systemoption_imageview_shoushi);
        LockSetupActivity lock = openNext(s, LockSetupActivity.class);
        // Two identical drawings of grid children 0 to 3 set the lock.
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 4; i++) ((android.view.ViewGroup) lock.findViewById(R.id.lock_layout_points)).getChildAt(i).performClick();
            click(lock, R.id.lock_tv_ok);
        }
        controller.pause().resume();
        assertTrue(((CheckBox) s.findViewById(R.id.systemoption_imageview_shoushi)).isChecked());

        // 3 * 1024 = 3072 bytes in the cache dir must show as 3.00KB after the resume.
        try (FileOutputStream os = new FileOutputStream(new File(s.getCacheDir(), "old.bin"))) {
            os.write(new byte[3 * 1024]);
        }
        controller.pause().resume();
        assertEquals("3.00KB", text(s, R.id.systemoption_text_memory));
        click(s, R.id.systemoption_layout_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> "清除缓存成功...".equals(toast()));
        // After clearing, the label reads 0K.
        assertEquals("0K", text(s, R.id.systemoption_text_memory));

        click(s, R.id.systemoption_tv_zhuxiao);
        // Logout must finish the main screen, start LoginActivity, remove the saved account and
        // kill the process.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), next(s).getComponent().getClassName());
        assertNull(SaveUserUtil.loadAccount(s));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
