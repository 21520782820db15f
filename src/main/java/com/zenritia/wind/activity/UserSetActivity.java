/*
 * Settings screen that loads the saved account and two prompt preferences, sound and vibration,
 * from the "tishi" store, and routes clicks and toggles back into this activity. onCreate sets the
 * layout and runs ButterKnife.bind before initViews, because initViews uses the bound check boxes
 * at once. Toggling a box writes to the same keys initViews reads. onResume refreshes the
 * gesture-lock box and cache size each time the screen returns. Logout wipes the stored user data
 * and ends the process.
 */
package com.zenritia.wind.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.DataCleanUtil;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.util.SharedPreferencesUtil;
import com.zenritia.wind.view.LockView.LockSetupActivity;

//设置界面
public class UserSetActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These views are looked up in initViews, so they stay null until it runs.
     */
    RelativeLayout changePasswordLayout, personFileLayout, clearCacheLayout, updateLayout;
    CheckBox gestureLockCheckBox;
    TextView updateTextView, logoutTextView, versionCodeTextView, memoryTextView;
    LinearLayout backLayout;
    /**
     * Copy of the "lock" flag in "user_message", read again on every onResume.
     */
    boolean lockEnabled;

    /**
     * Filled by the generated ViewBinder rather than by findViewById.
     */
    @Bind(R.id.systemoption_cb_media)
    CheckBox mediaCheckBox;
    @Bind(R.id.systemoption_cb_zhendong)
    CheckBox vibrateCheckBox;
    User user;
    String studentId;
    String serverUrl = "http://service.example/YfriendService/DoGetUser";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userset);
        // Must come before initViews, or mediaCheckBox is still null at setChecked.
        ButterKnife.bind(this);
        // initViews looks this view up and sets the listener again, which only replaces the same
        // listener.
        logoutTextView = (TextView) findViewById(R.id.systemoption_tv_zhuxiao);
        logoutTextView.setOnClickListener(this);
        initViews();
    }

    //初始化界面
    public void initViews() {
        user = SaveUserUtil.loadAccount(this);
        // Assumes loadAccount returns an account; a null here would fail before any view is set
        // up.
        studentId = user.getStudent();
        // Default true: sound and vibration count as on when nothing has been stored yet.
        boolean music = SharedPreferencesUtil
                .getBoolean(this, "tishi", "music", true);
        boolean zhendong = SharedPreferencesUtil
                .getBoolean(this, "tishi", "zhendong", true);
        // Set before the listeners are attached below, so loading the saved state does not write
        // it straight back.
        mediaCheckBox.setChecked(music);
        vibrateCheckBox.setChecked(zhendong);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.rl_change_password);
        personFileLayout = (RelativeLayout) findViewById(R.id.rl_person_file);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.systemoption_layout_clear);
        updateLayout = (RelativeLayout) findViewById(R.id.systemoption_layout_update);
        gestureLockCheckBox = (CheckBox) findViewById(R.id.systemoption_imageview_shoushi);
        updateTextView = (TextView) findViewById(R.id.systemoption_textview_update);
        logoutTextView = (TextView) findViewById(R.id.systemoption_tv_zhuxiao);
        backLayout = (LinearLayout) findViewById(R.id.systemoption_layout_back);
        versionCodeTextView = (TextView) findViewById(R.id.systemoption_textview_versioncode);
        memoryTextView = (TextView) findViewById(R.id.systemoption_text_memory);

        mediaCheckBox.setOnCheckedChangeListener(this);
        vibrateCheckBox.setOnCheckedChangeListener(this);

        backLayout.setOnClickListener(this);
        logoutTextView.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        gestureLockCheckBox.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        personFileLayout.setOnClickListener(this);
        PackageManager manager = getPackageManager();
        // Version and cache size share one try, so a failed version lookup also skips the cache
        // label until onResume fills it.
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // Appending "" turns a null versionName into the text "null" rather than throwing.
            String version = info.versionName + "";
            versionCodeTextView.setText("V" + version);
            memoryTextView.setText(DataCleanUtil.getTotalCacheSize(this));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_password:
                openChangePassword();
                break;
            case R.id.rl_person_file:
                openPersonFile();
                break;
            // The click opens the lock setup screen; the box's checked state is set afterwards
            // from the saved "lock" flag in onResume.
            case R.id.systemoption_imageview_shoushi:
                Intent lockIntent = new Intent(UserSetActivity.this,
                        LockSetupActivity.class);
                startActivity(lockIntent);
                break;
            case R.id.systemoption_layout_back:
                this.finish();
                break;
            case R.id.systemoption_layout_clear:
                // The cache is cleared only on the positive button; a null negative listener just
                // closes the dialog.
                new AlertDialog.Builder(this).setTitle("清除缓存")
                        .setMessage("清除缓存后使用的流量可能会额外增加，确定清除？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearCache();
                            }
                        }).setNegativeButton("取消", null).show();
                break;
            case R.id.systemoption_tv_zhuxiao:
                //注销的时候要清除用户信息
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                // Removes every key in "user_message", including "lock". commit writes
                // synchronously, so the data is cleared before the process is killed below.
                getSharedPreferences("user_message", MODE_PRIVATE).edit().clear().commit();
                Intent intent = new Intent(UserSetActivity.this, LoginActivity.class);
                startActivity(intent);
                // Ends this process right after LoginActivity is requested.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            default:
                break;
        }
    }

    private void openChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // Passes the stored password and student id under the keys "password" and "user".
        intent.putExtra("password", user.getPassword());
        intent.putExtra("user", studentId);
        startActivity(intent);
    }

    private void openPersonFile() {
        Intent intent = new Intent(this, PersonFileActivity.class);
        // Request code 199 comes back through onActivityResult, which only calls super.
        startActivityForResult(intent, 199);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so returning from LockSetupActivity shows the new lock state.
        lockEnabled = getSharedPreferences("user_message", MODE_PRIVATE).getBoolean("lock", false);
        if (lockEnabled) {
            gestureLockCheckBox.setChecked(true);
        } else {
            gestureLockCheckBox.setChecked(false);
        }
        try {
            memoryTextView.setText(DataCleanUtil.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cache first, then reads the size again so the label shows what is left. The toast
     * appears only if that read succeeds.
     */
    private void clearCache() {
        DataCleanUtil.clearAllCache(this);
        try {
            memoryTextView.setText(DataCleanUtil.getTotalCacheSize(this));
            Toast.makeText(this, "清除缓存成功...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box maps to its own key in "tishi", the same keys initViews reads at start-up.
        switch (buttonView.getId()) {
            case R.id.systemoption_cb_media:
                SharedPreferencesUtil.setBoolean(this, "tishi", "music", isChecked);
                break;
            case R.id.systemoption_cb_zhendong:
                SharedPreferencesUtil.setBoolean(this, "tishi", "zhendong", isChecked);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
