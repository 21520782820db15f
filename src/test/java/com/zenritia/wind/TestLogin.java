package com.zenritia.wind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenritia.wind.activity.MainActivity;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.SaveUserUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opening the app logged in, as LoginActivity leaves it. Start the backend (BackendServer.start/reset) first. */
public final class TestLogin {
    private TestLogin() {}

    /** The backend's seeded student 1 (stubs/backend/seed.json), as LoginActivity builds it from the login answer. */
    public static User seededUser() {
        User user = new User();
        user.setId(1);
        user.setClasses(20);
        user.setBalance(0.0);
        user.setPassword("123456");
        user.setStudent("13800138000");
        user.setMobile("13800138000");
        user.setGreencard("320506199503121025");
        user.setIcon("u1.png");
        user.setNickname("小明");
        user.setCity("苏州");
        user.setBornin("南京");
        user.setSex("1"); // LoginActivity reads sex and id from the same blank key ""
        user.setYears("31");
        user.setLocation("苏州市工业园区星湖街");
        user.setBorntime("1995-03-12");
        return user;
    }

    /** MainActivity opened for the seeded student (account saved, extras "user" and "isTeacher" 0), set up. */
    public static ActivityController<MainActivity> openMain() {
        return openMain(seededUser());
    }

    public static ActivityController<MainActivity> openMain(User user) {
        SaveUserUtil.saveAccount(RuntimeEnvironment.getApplication(), user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isTeacher", 0).putExtra("user", user);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Waits (draining the main looper) until the activity starts another one, and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
