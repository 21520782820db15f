/*
 * Runs the login screen, which accepts a password, an SMS code or a QQ or Sina Weibo authorization
 * and then opens the main screen. The tab clicks set isPhoneLogin, and the login button then takes
 * the SMS or the password branch. Each branch posts form parameters with AsyncHttpClient and
 * parses a JSON reply whose "code" field decides success. A successful reply becomes a User sent
 * to messageHandler, which saves the account, opens MainActivity and closes this screen. Before a
 * request the login button is disabled and LoadingDialog shown, and most failure paths undo both.
 * Third-party results go onComplete, message 1, loginWithThirdParty, MSG_SAVE_USER, saveNewUser
 * and then MSG_GO_MAIN.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.location.LocationHelper;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.util.SharedPreferencesUtil;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.util.Utils;
import com.zenritia.wind.view.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the ShareSDK callback for both platforms,
 * so all UI and authorization events arrive in this one object.
 */
public class LoginActivity extends Activity implements View.OnClickListener, PlatformActionListener {
    /**
     * Holds the "data" string from a successful SMS-send reply and is sent back as "smstime" in
     * loginWithSmsCode; until a send succeeds it stays null.
     */
    private String smsTime; //发送短信时间

    // tab选项
    LinearLayout lay_login_passowrd; //密码登录布局
    LinearLayout lay_phone_code; //快速登录布局
    TextView tv_password_login; //切换界面Tab
    TextView tv_quick_login; //切换界面Tab
    TextView tv_phone_register; //手机号注册
    TextView tv_forget_password; //忘记密码
    TextView sendCode; //获取验证码

    // 输入框
    EditText et_username; //用户名
    /**
     * Read both when sending the SMS code and when logging in with it, so the same number feeds
     * both requests.
     */
    EditText et_phone_code; //手机号
    EditText et_password; //密码
    EditText et_code; //验证码
    TextView login; //登录

    // checkbox
    CheckBox ckb_set_visible_invisible; //密码可见与否处理

    // radioButton
    RadioButton radioBtnQQ; //QQ登陆
    RadioButton radioBtnWeibo;// Sina微博登陆

    /**
     * Created in onCreate and stopped in onDestroy; saveNewUser sends its address field as the
     * "location" parameter.
     */
    LocationHelper helper; // 位置信息

    // 其他
    String phone; // 手机号码

    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
     * hint toast.
     */
    long lastBackPressTime;//记录用户上次点击返回键的时间

    /**
     * All three endpoints hold the same value; the server tells the requests apart by the "action"
     * parameter (login, sms_login, search_meeesage, search, save).
     */
    private String userApiUrl = "http://service.example/YfriendService/DoGetUser"; //登录接口
    private String verifyApiUrl = "http://service.example/YfriendService/DoGetUser"; //验证码登录接口
    private String smsCodeUrl = "http://service.example/YfriendService/DoGetUser"; // 发送短信接口

    /**
     * These four fields are overwritten from the input boxes on every login click, whichever tab
     * is active.
     */
    String user = ""; //用户名
    String phoneNumber = ""; //用户名(手机号)
    String password = ""; //密码
    String smsCode = "";  //验证码

    /**
     * True sends a login click down the SMS-code branch and false down the password branch; only
     * the two tab handlers change it.
     */
    Boolean isPhoneLogin =true;  //是否手机号登录

    /**
     * Shared by the countdown worker thread, which decrements it, and messageHandler, which shows
     * it and resets it to 60 once it reaches 0.
     */
    int countdown=60; //验证码倒计时秒数

    /**
     * ShareSDK is initialised here, before any getPlatform call made by the QQ and Weibo buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        ShareSDK.initSDK(this); // 初始化第三方登录信息
        helper = new LocationHelper(this); // 初始化获取位置的类
    }

    /**
     * Views and listeners are bound here, so they are rebound each time the activity comes back to
     * the foreground, and no click can arrive before the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindViews();
    }

    /**
     * Stops the location lookup started by the helper created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.stopLocation();
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // Every later static LoadingDialog.show and dismiss call in this class runs after this
        // create call made with this activity.
        LoadingDialog.create(this,"");
        lay_login_passowrd = (LinearLayout) findViewById(R.id.lay_password_login);
        lay_phone_code = (LinearLayout) findViewById(R.id.lay_quick_login);

        tv_password_login = (TextView) findViewById(R.id.tv_password_login);
        tv_quick_login = (TextView) findViewById(R.id.tv_quick_login);
        tv_phone_register = (TextView) findViewById(R.id.login_textview_phone_regster);
        tv_forget_password = (TextView) findViewById(R.id.login_textview_forget_password);
        sendCode = (TextView) findViewById(R.id.quick_login_textview_getcode);

        et_username = (EditText) findViewById(R.id.login_editText_user);
        et_phone_code = (EditText) findViewById(R.id.quick_login_editText_phonecode);
        et_password = (EditText) findViewById(R.id.login_editText_password);
        et_code = (EditText) findViewById(R.id.quick_login_editText_code);
        login = (TextView) findViewById(R.id.login_textview_enter);
        radioBtnQQ = (RadioButton) findViewById(R.id.login_imageView_qqlogin);
        radioBtnWeibo = (RadioButton)findViewById(R.id.login_imageView_weibologin);

        ckb_set_visible_invisible = (CheckBox) findViewById(R.id.login_ckb_set_visible_invisible);
        // A click on a CompoundButton toggles its checked state before the click listener runs, so
        // onClick reads the new state.
        ckb_set_visible_invisible.setOnClickListener(this);

        tv_password_login.setOnClickListener(this);
        tv_quick_login.setOnClickListener(this);
        tv_phone_register.setOnClickListener(this);
        tv_forget_password.setOnClickListener(this);
        login.setOnClickListener(this);
        sendCode.setOnClickListener(this);
        radioBtnQQ.setOnClickListener(this);
        radioBtnWeibo.setOnClickListener(this);
    }

    /**
     * 点击事件
     *
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; every clickable view bound in bindViews is routed through
        // here.
        switch (v.getId()) {
        case R.id.login_ckb_set_visible_invisible:
            // HideReturnsTransformationMethod shows the password as plain text and
            // PasswordTransformationMethod masks it. Swapping the method moves the cursor, which
            // is why setSelection follows.
            if (ckb_set_visible_invisible.isChecked()) {
                // 如果点上显示
                et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                // 如果点上隐藏
                et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // 光标移到末尾
            et_password.setSelection(et_password.getText().length());
            break;
        case R.id.login_textview_phone_regster:
            // 打开手机号注册界面
                openPhoneRegister("regster");
            break;
        case R.id.quick_login_textview_getcode:
            //点击获取验证码
            phone = et_phone_code.getText().toString().trim();
            sendSmsCode();
            break;
        case R.id.tv_password_login:
            //顶部tab选项栏
            if (tv_forget_password.getVisibility() == View.GONE) {
                tv_forget_password.setVisibility(View.VISIBLE);
            }
            if (lay_login_passowrd.getVisibility() == View.GONE) {
                lay_login_passowrd.setVisibility(View.VISIBLE);
            }
            if (lay_phone_code.getVisibility() == View.VISIBLE) {
                lay_phone_code.setVisibility(View.GONE);
            }
            tv_password_login.setBackgroundColor(getResources().getColor(R.color.white));
            tv_quick_login.setBackgroundColor(getResources().getColor(R.color.login_text_background));
            isPhoneLogin = false;
            break;
        case R.id.tv_quick_login:
            // 顶部tab选项栏
            if (tv_forget_password.getVisibility() == View.VISIBLE) {
                tv_forget_password.setVisibility(View.GONE);
            }
            if (lay_phone_code.getVisibility() == View.GONE) {
                lay_phone_code.setVisibility(View.VISIBLE);
            }
            if (lay_login_passowrd.getVisibility() == View.VISIBLE) {
                lay_login_passowrd.setVisibility(View.GONE);
            }
            tv_password_login.setBackgroundColor(getResources().getColor(R.color.login_text_background));
            tv_quick_login.setBackgroundColor(getResources().getColor(R.color.white));
            isPhoneLogin = true;
            break;
        case R.id.login_textview_forget_password:
            // 打开手机号注册界面做密码修改
            openPhoneRegister("password");
            break;
        case R.id.login_textview_enter:
            // Only the pair of fields for the active tab is checked below. The values are not
            // trimmed here, so a lone space counts as filled in.
            user = et_username.getText().toString();
            password = et_password.getText().toString();
            phoneNumber = et_phone_code.getText().toString();
            smsCode = et_code.getText().toString();

            // The SMS branch shows the dialog and disables the button inside verifyCodeAndLogin,
            // while the password branch does both here before the request.
            if(isPhoneLogin) {
                System.out.println("user = " + phoneNumber);
                if (phoneNumber.equals("") || smsCode.equals("")) {
                    ToastUtil.show(this, "手机号或验证码不能为空");
                    return;
                }else{
                    verifyCodeAndLogin();
                }
            }else {
                if (user.equals("") || password.equals("")) {
                    ToastUtil.show(this, "手机号或密码不能为空");
                    return;
                }else{
                    LoadingDialog.show();
                    login.setEnabled(false);
                    loginWithPassword(user, password);  // 采用密码登录方式
                }
            }
            User user = new User();
            break;
        case R.id.login_imageView_qqlogin:
            // The button is disabled and the dialog shown before authorization starts; onError and
            // onCancel undo both, and onComplete hands off to messageHandler.
            login.setEnabled(false);
            LoadingDialog.show();
            loginWithQq();
            break;
        case R.id.login_imageView_weibologin:
            login.setEnabled(false);
            LoadingDialog.show();
            loginWithWeibo();
            break;
        default:
            break;
        }
    }

    /**
     * 发送短信验证码
     *
     *  手机号码校验
     */
    private void sendSmsCode() {
        // An empty number stops here with a toast, before any request or countdown starts.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(LoginActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Inner spaces are removed after the trim in onClick, so "1 2 3" becomes "123" before
            // the format check.
            if(phone.contains(" ")) {
                phone = phone.replaceAll(" ", "");
            }
            if(!Utils.isMobileNO(phone)){
                Toast.makeText(LoginActivity.this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
            }else{
                // Disabled before the request goes out; only the countdown handler re-enables it
                // when the count reaches 0, whatever the request's result.
                sendCode.setEnabled(false);
                RequestParams params = new RequestParams(); //请求参数
                params.put("phone", phone);
                params.put("action", "sms_login");

                AsyncHttpClient mClient = new AsyncHttpClient();
                // Times out after 5000 ms.
                mClient.setTimeout(5000);  // 设置请求超时
                mClient.post(smsCodeUrl, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset and must be a JSON
                        // object with a "code" field; a missing field throws JSONException, which
                        // lands in the catch block below.
                        String response = new String(responseBody);
                        if(response != null) {
                            try {
                                JSONObject mineObject = new JSONObject(response);
                                if (mineObject.getString("code").equals("success")) {

                                    // The server's "data" value is kept as smsTime for the later
                                    // SMS login request.
                                    smsTime = mineObject.getString("data");
                                    LoadingDialog.dismiss();
                                    Toast.makeText(LoginActivity.this,"验证码已发送",Toast.LENGTH_SHORT).show();

                                } else {
                                    LoadingDialog.dismiss();
                                    Toast.makeText(LoginActivity.this,"验证码发送失败",Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                LoadingDialog.dismiss();
                                Toast.makeText(LoginActivity.this,"验证码发送失败",Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            LoadingDialog.dismiss();
                            Toast.makeText(LoginActivity.this,"验证码发送失败",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                        LoadingDialog.dismiss();
                        Toast.makeText(LoginActivity.this,"验证码发送失败",Toast.LENGTH_SHORT).show();
                    }
                });
                // Shows the starting value at once, so with countdown at 60 the label reads "60)"
                // before the first tick.
                sendCode.setText(""+countdown+")");
                // Sends message 2 once a second and stops after the tick for 0. With countdown at
                // 60 that is 61 ticks, 60 down to 0, over about 60 seconds. The loop breaks before
                // decrementing at 0, leaving countdown at 0 for the handler to reset to 60.
                new Thread(new Runnable(){
                    public void run() {
                        while (countdown >= 0) {
                            // The label is updated by messageHandler because this loop runs off
                            // the UI thread.
                            messageHandler.sendEmptyMessage(2);
                            if(countdown == 0){
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            countdown--;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * 短信验证登录
     * 验证码校验
     */
    private void verifyCodeAndLogin() {
        // The code is checked again after trimming, so a code of only spaces passes the untrimmed
        // check in onClick but is stopped here.
        final String code = et_code.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            Toast.makeText(LoginActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            LoadingDialog.show();
            login.setEnabled(false);
            // Sends the phone number read in onClick, which is not trimmed, as the student value.
            loginWithSmsCode(phoneNumber,code);
        }
    }

    /**
     * sina 微博登录处理方法
     */
    private void loginWithWeibo(){
        // Any stored authorization is removed first, so every login goes through authorization
        // again and returns fresh user data.
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (weibo.isValid()) {
            weibo.removeAccount();
        }
        // The listener must be set before showUser, since the result arrives only through
        // onComplete, onError or onCancel.
        weibo.setPlatformActionListener(this);
        weibo.SSOSetting(true);
        weibo.showUser(null);
    }

    /**
     * QQ登录处理方法
     */
    private void loginWithQq(){
        // Same sequence as the Weibo login: clear stored authorization, set this activity as
        // listener, then request the user info.
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        if (qq.isValid()) {
            qq.removeAccount();
        }
        qq.setPlatformActionListener(this);
        qq.SSOSetting(false);
        qq.showUser(null);
    }

    /**
     *打开手机号注册界面
     *
     * @param from 从哪个界面跳转到手机号注册界面, 依次填写  regster / password
     */
    private void openPhoneRegister(String from) {
        // The "type" extra tells PhoneRegsterActivity which flow to run: "regster" for sign-up or
        // "password" for the forgot-password link.
        Intent intent = new Intent(LoginActivity.this, PhoneRegsterActivity.class);
        intent.putExtra("type", from);
        startActivity(intent);
    }

    /**
     * 退出
     */
    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms finish the activity. A press at 10000 ms shows the toast; one
        // at 11500 ms (1500 apart) finishes; one at 12500 ms instead (2500 apart) shows the toast
        // again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(LoginActivity.this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * 授权第三方登录返回结果 , 取得用户信息
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        Log.i("login","chenggong");
        Log.i("login","" + platform.getName());
        Log.i("login",data.toString());
        Log.i("login",""+platform.getDb().getUserId());
        // The platform name, returned data and platform user id are packed in that order into
        // message 1, and messageHandler unpacks them by the same indexes on its own thread.
        Message msg = new Message();
        msg.what = 1;
        Object[] params = new Object[3];
        params[0] = platform.getName();
        params[1] = data;
        params[2] = platform.getDb().getUserId();

        msg.obj = params;

        messageHandler.sendMessage(msg);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        Log.i("login","");
        Log.i("login",""+action);
        Log.i("login",throwable.getMessage());
        // Undoes the button disable and dialog from the QQ or Weibo click so the user can try
        // again.
        login.setEnabled(true);
        LoadingDialog.dismiss();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Cancelled authorization restores the UI the same way as onError.
        login.setEnabled(true);
        LoadingDialog.dismiss();
    }

    /**
     * 密码登录请求
     *
     * @param student 用户名
     * @param password 密码
     */
    private void loginWithPassword(String student, String password) {
        // Form fields student, password and action "login" are posted to userApiUrl with a 5000 ms
        // timeout.
        RequestParams params = new RequestParams();
        params.put("student",student);
        params.put("password",password);
        params.put("action", "login");

        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.setTimeout(5000);
        mClient.post(userApiUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if(response != null) {
                    try {
                        JSONObject mineObject = new JSONObject(response);
                        // On success every field of "data" is copied into a new User. Any missing
                        // key throws JSONException, whose handler re-enables the button and
                        // dismisses the dialog without a toast.
                        if (mineObject.getString("code").equals("success")) {

                            JSONObject data = mineObject.getJSONObject("data");

                            User newuser = new User();

                            newuser.setId(data.getInt(""));
                            newuser.setClasses(data.getInt("classes"));
                            newuser.setBalance(data.getDouble("balance"));
                            newuser.setPassword(data.getString("password"));
                            newuser.setStudent(data.getString("student"));
                            newuser.setMobile(data.getString("mobile"));
                            newuser.setGreencard(data.getString("greencard"));
                            newuser.setIcon(data.getString("icon"));
                            newuser.setNickname(data.getString("nickname"));
                            newuser.setCity(data.getString("city"));
                            newuser.setBornin(data.getString("bornin"));
                            newuser.setSex(data.getString(""));
                            newuser.setYears(data.getString("years"));
                            newuser.setLocation (data.getString("location"));
                            newuser.setBorntime (data.getString("borntime"));

                            // The User goes to messageHandler as MSG_GO_MAIN, which saves it and
                            // opens the main screen.
                            Message mesg = messageHandler.obtainMessage(MSG_GO_MAIN);
                            mesg.obj = newuser;
                            messageHandler.sendMessage(mesg);
                        } else {
                            // Any "code" other than success is shown as a wrong phone number or
                            // password.
                            LoadingDialog.dismiss();
                            login.setEnabled(true);
                            Toast.makeText(LoginActivity.this,"手机号或密码有误，请重新输入",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        login.setEnabled(true);
                        LoadingDialog.dismiss();
                    }
                }else {
                    login.setEnabled(true);
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                LoadingDialog.dismiss();
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 验证码登录请求
     *
     * @param student  用户名
     * @param smscode  验证码
     */
    private void loginWithSmsCode(final String student, String smscode) {

        // Sends the typed code along with smsTime from the earlier send reply, the phone number as
        // student, and its own action value.
        RequestParams params = new RequestParams();
        params.put("smscode",smscode);
        params.put("smstime",smsTime);
        params.put("student",student);
        params.put("action","search_meeesage");

        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.setTimeout(5000);
        System.out.println("user = " + student);
        mClient.post(verifyApiUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if(response != null) {
                    try {
                        JSONObject mineObject = new JSONObject(response);
                        System.out.println("object.getString(\"code\") = " + mineObject.getString("code"));
                        // The reply is parsed exactly as in loginWithPassword: success builds a
                        // User and sends MSG_GO_MAIN; other codes toast and restore the button.
                        if (mineObject.getString("code").equals("success")) {

                            JSONObject data = mineObject.getJSONObject("data");

                            User newUser = new User();

                            newUser.setId(data.getInt(""));
                            newUser.setClasses(data.getInt("classes"));
                            newUser.setBalance(data.getDouble("balance"));
                            newUser.setPassword(data.getString("password"));
                            newUser.setStudent(data.getString("student"));
                            newUser.setMobile(data.getString("mobile"));
                            newUser.setGreencard(data.getString("greencard"));
                            newUser.setIcon(data.getString("icon"));
                            newUser.setNickname(data.getString("nickname"));
                            newUser.setCity(data.getString("city"));
                            newUser.setBornin(data.getString("bornin"));
                            newUser.setSex(data.getString(""));
                            newUser.setYears(data.getString("years"));
                            newUser.setLocation (data.getString("location"));
                            newUser.setBorntime (data.getString("borntime"));

                            Message mesg = messageHandler.obtainMessage(MSG_GO_MAIN);
                            mesg.obj = newUser;
                            messageHandler.sendMessage(mesg);
                        } else {
                            LoadingDialog.dismiss();
                            login.setEnabled(true);
                            Toast.makeText(LoginActivity.this,"手机号或验证码有误，请重新输入",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        login.setEnabled(true);
                        LoadingDialog.dismiss();
                    }
                }else {
                    login.setEnabled(true);
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                LoadingDialog.dismiss();
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 第三方登录请求
     * 用第三方登录之前，先访问服务器接口查询用户是否存在
     *
     * @param studentId 用户名
     * @param data  第三方返回的数据
     * @param client 标识
     */
    private void loginWithThirdParty(final String studentId, final HashMap<String, Object> data, final String client) {
        // Asks the server, with action "search", whether the platform user id already has an
        // account. Unlike the other requests this one sets no timeout, so the client default
        // applies.
        RequestParams params = new RequestParams();
        params.put("user", studentId);
        params.put("action", "search");
        final AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.post(userApiUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    if (response != null) {
                        JSONObject object = new JSONObject(response);
                        // On success a User is built from the platform's data map and sent as
                        // MSG_SAVE_USER, so saveNewUser registers it before the main screen opens.
                        if (object.getString("code").equals("success")) {
                            // 登录成功
                            User newUser = new User();

                            newUser.setStudent(studentId);
                            if (client.equals("")) {
                                // QQ登录
                                newUser.setNickname((String) data.get("nickname"));
                                // City is built by joining the platform's province and city
                                // strings with no separator.
                                newUser.setCity((String) data.get("province") + (String) data.get("city"));
                                newUser.setSex((String) data.get("gender"));
                                newUser.setIcon((String) data.get("figureurl_qq_2"));
                                newUser.setPassword("");
                            } else if (client.equals("")) {
                                // weibo登录
                                newUser.setNickname((String) data.get("name"));
                                newUser.setCity((String) data.get("location"));
                                newUser.setPassword("");

                                if (((String) data.get("gender")).equals("")) {
                                    newUser.setSex("");
                                } else {
                                    newUser.setSex("");
                                }
                                newUser.setIcon((String) data.get("avatar_large"));
                            }

                            // The next step, saveNewUser, runs from messageHandler.
                            Message mesg = messageHandler.obtainMessage(MSG_SAVE_USER);
                            mesg.obj = newUser;
                            messageHandler.sendMessage(mesg);
                        } else if (object.getString("code").equals("failure")){
                            // 第三方未登录过
                            loginWithPassword(studentId, client);
                        }
                    }
                } catch (JSONException e) {
                    // A parse error restores the button and dismisses the dialog.
                    e.printStackTrace();
                    login.setEnabled(true);
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                LoadingDialog.dismiss();
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存新注册的用户信息
     */
    private void saveNewUser(final User userInfo) {
        // Posts the User's fields with action "save", adding the helper's current address as
        // location and blank years and qq values.
        RequestParams params = new RequestParams();
        params.put("user", userInfo.getStudent());
        params.put("nickname", userInfo.getNickname());
        params.put("password", userInfo.getPassword());
        params.put("", userInfo.getSex());
        params.put("icon",userInfo.getIcon());
        params.put("location",helper.address);
        // A null or empty city is replaced before it is sent, so the city parameter is never null.
        if(userInfo.getCity() == null || userInfo.getCity().equals("")) {
            userInfo.setCity("");
        }
        params.put("city",userInfo.getCity());
        params.put("years","");
        params.put("qq","");
        params.put("action", "save");

        AsyncHttpClient mClient = new AsyncHttpClient();
        mClient.post(userApiUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if(response != null) {
                    try {
                        JSONObject mineObject = new JSONObject(response);
                        if (mineObject.getString("code").equals("success")) {
                            // The id returned by the server is stored on the same User before it
                            // is passed to MSG_GO_MAIN.
                            userInfo.setId(mineObject.getJSONObject("data").getInt(""));
                            Toast.makeText(LoginActivity.this, "初次登录注册成功", Toast.LENGTH_SHORT).show();
                            Message mesg = messageHandler.obtainMessage(MSG_GO_MAIN);
                            mesg.obj = userInfo;
                            messageHandler.sendMessage(mesg);
                        } else {
                            // A non-success code re-enables the login button.
                            Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT).show();
                            login.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        login.setEnabled(true);
                    }
                }else {
                    login.setEnabled(true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Toast.makeText(LoginActivity.this,"",Toast.LENGTH_SHORT).show();
                login.setEnabled(true);
                LoadingDialog.dismiss();
            }
        });
    }


    /**
     * Message codes handled by messageHandler; codes 1 (third-party result) and 2 (countdown tick)
     * are used as literals.
     */
    private final int MSG_GO_MAIN = 3;
    private final int MSG_SAVE_USER = 4;

    // 创建一个消息掌管类, 来处理特殊事务.
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Unpacks the array from onComplete by index: 0 is the platform name, 1 the data map,
            // 2 the platform user id. It then starts loginWithThirdParty only if the name matches
            // QQ or SinaWeibo.
            case 1:
                Object[] params = (Object[]) msg.obj;
                String client = (String) params[0];

                HashMap<String, Object> data = (HashMap<String, Object>) params[1];

                String studentId = (String) params[2];

                if (client.equals("QQ")) {
                    loginWithThirdParty(studentId, data, "");
                } else if (client.equals("SinaWeibo")) {
                    loginWithThirdParty(studentId, data, "");
                }
                break;
            case 2:
                // Shows the current count as "N)". At 0 it resets countdown to 60, restores the
                // button text and re-enables it, so the next send starts a new 60-second
                // countdown.
                sendCode.setText(""+countdown+")");
                if(countdown == 0) {
                    countdown = 60;
                    sendCode.setText(R.string.login_get_code);
                    sendCode.setEnabled(true);
                }
                break;
            case MSG_GO_MAIN:
                final User user = (User) msg.obj;
                // The new thread only posts straight back to the UI thread, so saving, navigation
                // and finish all run on the UI thread.
                new Thread() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Saves the account, passes isTeacher 0 and the User to
                                // MainActivity, and sets the "login" flag in the "user_message"
                                // preferences before finishing this screen.
                                SaveUserUtil.saveAccount(LoginActivity.this,user);
                                Intent gomain = new Intent(LoginActivity.this, MainActivity.class);
                                gomain.putExtra("isTeacher",0);
                                gomain.putExtra("user", user);

                                SharedPreferencesUtil.setBoolean(LoginActivity.this,"user_message","login",true);
                                startActivity(gomain);
                                LoginActivity.this.finish();
                                LoadingDialog.dismiss();
                            }
                        });
                    };
                }.start();
                break;
            case MSG_SAVE_USER:
                final User newuser = (User) msg.obj;
                // Registers the third-party User with the server; its success path sends
                // MSG_GO_MAIN.
                saveNewUser(newuser);
                break;
            }
        }
    };
}
