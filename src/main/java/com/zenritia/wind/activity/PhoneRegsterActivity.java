/*
 * Runs a phone registration flow as a series of fragments in one frame container. A fresh launch
 * shows PhoneFragment, and the public show methods then swap in the message step and the password
 * step. Each swap goes on the back stack, so Back returns to the previous step. The public fields
 * hold the registration values while the activity lives. The activity closes itself when a local
 * broadcast with action "com.register.FinishReceiver" arrives; that receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.zenritia.wind.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.elyb2018.aleka.R;
import com.zenritia.wind.fragment.register.PasswordFragment;
import com.zenritia.wind.fragment.register.PhoneFragment;
import com.zenritia.wind.fragment.register.PhoneRegisterMessageFragment;

public class PhoneRegsterActivity extends FragmentActivity{
    PhoneRegisterMessageFragment messageFragment;
    PasswordFragment passwordFragment;
    public String phone;
    public String email;
    public String password;
    public String code;
    public String smsTime;
    FragmentManager fragmentManager;
    private RegisterFinishReceiver finishReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_phone_regster);
        // Only on first creation: after a rotation or process restore, the fragment manager
        // re-creates the fragments it had, so adding here again would put a second PhoneFragment
        // in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.regster_FrameLayout, new PhoneFragment()).commit();
        }
        registerFinishReceiver();

    }
    /**
     * LocalBroadcastManager only delivers intents sent through the same in-process manager, so a
     * system-wide sendBroadcast with this action does not reach the receiver.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter("com.register.FinishReceiver");
        finishReceiver = new RegisterFinishReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
    }

    // Closes the registration screen when the finish broadcast arrives
    class RegisterFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                if (action.equals("com.register.FinishReceiver")) {
                    finish();
                }

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the manager would keep holding the
        // receiver and, through it, the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * Reuses the fragment tagged "message" if the manager still holds one, otherwise creates it.
     * replace removes whatever step is in the container, and addToBackStack(null) lets Back undo
     * this replace.
     */
    public void showMessageFragment() {
        // The manager is cached on first use and shared by both show methods.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        messageFragment = (PhoneRegisterMessageFragment) fragmentManager.findFragmentByTag("message");
        if (messageFragment == null) {
            messageFragment = new PhoneRegisterMessageFragment();
        }
        ft.replace(R.id.regster_FrameLayout, messageFragment, "message");
        ft.addToBackStack(null);
        ft.commit();
    }
    /**
     * Same pattern as showMessageFragment, keyed by the "password" tag.
     */
    public void showPasswordFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        passwordFragment = (PasswordFragment) fragmentManager.findFragmentByTag("password");
        if (passwordFragment == null) {
            passwordFragment = new PasswordFragment();
        }
        ft.replace(R.id.regster_FrameLayout, passwordFragment, "password");
        ft.addToBackStack(null);
        ft.commit();
    }
}
