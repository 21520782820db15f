/*
 * Shows the signed-in user's avatar, nickname and masked mobile number, taken from the "user"
 * extra of the host activity's intent, and opens other screens when its rows are tapped. A local
 * broadcast with action com.user.RefreshIconReceiver carries a new icon filename. The receiver
 * stores that name in iconName and posts message 1 to handler, which reloads the avatar. If
 * reading the broadcast throws, it posts message 2 instead, and handler then reloads the nickname
 * and mobile from the account saved by SaveUserUtil. The receiver is registered in onAttach and
 * unregistered in onDestroyView, and most click targets receive the same user object as their
 * "user" extra.
 */
package com.zenritia.wind.fragment.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.activity.AboutActivity;
import com.zenritia.wind.activity.MyChargeActivity;
import com.zenritia.wind.activity.MyMainOrderActivity;
import com.zenritia.wind.activity.MyQuanActivity;
import com.zenritia.wind.activity.OpenListActivity;
import com.zenritia.wind.activity.PersonFileActivity;
import com.zenritia.wind.activity.UserSetActivity;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.view.CircleImageView;

public class UserFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onViewCreated and null when the host intent has no "user" extra; onClick forwards it
     * as-is, null included.
     */
    public User user;
    /**
     * Reused by every click, so it only holds the Intent of the last screen started.
     */
    Intent intent;
    RelativeLayout quanLayout;
    RelativeLayout myOrderLayout;
    RelativeLayout chargeLayout;
    RelativeLayout classLayout;
    RelativeLayout aboutLayout;
    ImageView settingsView;
    CircleImageView iconView;
    TextView nameView;
    TextView mobileView;
    LinearLayout profileLayout;
    /**
     * Created on the first onAttach only, so a later attach registers the same instance again.
     */
    private RefreshIconReceiver receiver;
    /**
     * Shared between the receiver, which writes it, and handler case 1, which reads it; the
     * receiver sets it before posting the message.
     */
    private String iconName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_my, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When user is null, the block below is skipped and the views keep their layout defaults.
        user = (User) getActivity().getIntent().getSerializableExtra("user");
        quanLayout = (RelativeLayout) view.findViewById(R.id.myself_layout_quan);
        quanLayout.setOnClickListener(this);
        chargeLayout = (RelativeLayout) view.findViewById(R.id.myself_layout_charge);
        chargeLayout.setOnClickListener(this);
        myOrderLayout = (RelativeLayout) view.findViewById(R.id.myself_layout_my_order);
        myOrderLayout.setOnClickListener(this);
        classLayout = (RelativeLayout) view.findViewById(R.id.myself_layout_class);
        classLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) view.findViewById(R.id.my_layout_about);
        aboutLayout.setOnClickListener(this);
        profileLayout = (LinearLayout) view.findViewById(R.id.lay_user_profile);
        profileLayout.setOnClickListener(this);
        nameView = (TextView) view.findViewById(R.id.tv_user_fragment_name);
        mobileView = (TextView) view.findViewById(R.id.tv_user_fragment_mobile);
        settingsView = (ImageView) view.findViewById(R.id.image_userset);
        settingsView.setOnClickListener(this);
        iconView = (CircleImageView) view.findViewById(R.id.imageview_user_icon);
        if (user != null) {
            // A null icon name leaves the image from the layout in place.
            if (user.getIcon() != null)
                Picasso.with(getContext()).load("http://www.service.example/AppService/DoGetIcon?name=" + Uri.encode(user.getIcon())).resize(200, 200).placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(iconView);
            if (user.getNickname()!= null)
                nameView.setText(user.getNickname());
            // Masking keeps the first three characters and everything from index 7, so 12345678901
            // becomes 123****8901; a shorter mobile (none, after a first QQ/Weibo sign-in) is not shown.
            if (user.getMobile() != null && user.getMobile().length() >= 7)
                mobileView.setText(user.getMobile().substring(0, 3) + "****" + user.getMobile().substring(7));
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Message 1 reloads the avatar from iconName; message 2 refreshes the text views from the
     * saved account and leaves the avatar unchanged.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Picasso.with(getContext()).load("http://www.service.example/AppService/DoGetIcon?name=" + Uri.encode(iconName)).resize(200, 200).placeholder(R.mipmap.myicon).error(R.mipmap.myicon).centerCrop().into(iconView);
                    break;
                case 2:
                    // This reads the persisted account rather than the field, and applies the same
                    // masking as onViewCreated.
                    User user = SaveUserUtil.loadAccount(getContext());
                    if (user.getNickname() != null)
                        nameView.setText(user.getNickname());
                    if (user.getMobile() != null && user.getMobile().length() >= 7)
                        mobileView.setText(user.getMobile().substring(0, 3) + "****" + user.getMobile().substring(7));
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // This action string must match the one checked in onReceive, or no broadcast reaches the
        // receiver.
        IntentFilter filter = new IntentFilter("com.user.RefreshIconReceiver");
        if (receiver == null)
            receiver = new RefreshIconReceiver();
        // Through LocalBroadcastManager, only broadcasts sent in this process with the same
        // manager are delivered.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Catching a failure to unregister lets super.onDestroyView() still run.
        try {
            // This undoes the registration from onAttach, so broadcasts stop once the views it
            // updates are gone.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * 用户头像修改广播
     */
    public class RefreshIconReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws here, and the catch below then takes the fallback path.
                if (intent.getAction().equals("com.user.RefreshIconReceiver")) {
                    // A broadcast without extras throws and also falls back; a missing "filename"
                    // yields null and nothing is posted.
                    iconName = intent.getExtras().getString("filename");
                    if (iconName != null) {
                        // Message.obtain takes a pooled message already targeted at handler, and
                        // sendMessage queues it for handleMessage.
                        Message message = Message.obtain(handler, 1);
                        handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback refreshes nickname and mobile from saved data instead of the
                // avatar.
                Message message = Message.obtain(handler, 2);
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each case builds an explicit Intent from the application context.
        switch (view.getId()) {
            case R.id.myself_layout_quan:
                intent = new Intent(getActivity().getApplicationContext(), MyQuanActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                break;
            case R.id.myself_layout_charge:
                intent = new Intent(getActivity().getApplicationContext(), MyChargeActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                break;
            case R.id.myself_layout_class:
                intent = new Intent(getActivity().getApplicationContext(), OpenListActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                break;
            case R.id.my_layout_about:
                intent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
                // The About screen gets SHOW_TYPE 0 and no user extra.
                intent.putExtra("SHOW_TYPE", 0);
                startActivity(intent);
                break;
            case R.id.image_userset:
                // Settings opens with no extras.
                intent = new Intent(getActivity().getApplicationContext(), UserSetActivity.class);
                startActivity(intent);
                break;
            case R.id.lay_user_profile:
                intent = new Intent(getActivity().getApplicationContext(), PersonFileActivity.class);
                // The fragment starts this with request code 199. The order screen below uses getActivity()
                // and request code 100.
                startActivityForResult(intent,199);
                break;
            case R.id.myself_layout_my_order:
                intent = new Intent(getActivity().getApplicationContext(), MyMainOrderActivity.class);
                intent.putExtra("user", user);
                // Because it is started through the activity, result 100 goes to the host
                // activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent, 100);  //调用的时候开启子Activity，并要求他们返回一个结果
                break;
        }
    }
}
