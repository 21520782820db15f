/*
 * Loads one top-up product from the service and shows its amount and class count. On a button
 * press it asks the service for an order string and hands that string to the Alipay SDK. Two
 * asynchronous HTTP posts report to chargeHandler: what 0 after the product loads, and what 1
 * after the order is created. The blocking payV2 call runs on a worker thread and reports to
 * payHandler as what 2. The fields classes, amount and orderInfo carry state between these steps,
 * so the charge button stays disabled until the product load has filled classes and amount.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.ChargeLimit;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.PayResult;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyChargeActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Read from the launching intent's user extra; submitCharge reads its id, so the activity
     * expects that extra to be present.
     */
    public User user;
    LinearLayout backLayout;
    TextView amountText, detailText, chargeButton;
    Intent intent;
    private String chargeLimitUrl = "http://www.service.example/LeCaService/DoGetStudentCharge";
    private String saveUrl = "http://www.service.example/LeCaService/DoGetStudentCharge";
    // 支付宝支付实例化信息
    private String orderInfo;
    /**
     * Filled by the product load and sent back unchanged with the order request; classes is also
     * shown in the detail text.
     */
    private int classes;
    private double amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pay);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initViews();
        intent = getIntent();
        user = (User) intent.getSerializableExtra("user");
        LoadingDialog.show();
        // The product is fetched once per creation; each branch of loadChargeLimit's callbacks, or
        // chargeHandler's what 0 case, dismisses the dialog shown just before.
        loadChargeLimit();
    }

    public void initViews() {
        LoadingDialog.show(this, "");
        amountText = (TextView) findViewById(R.id.tv_my_pay_content);
        detailText = (TextView) findViewById(R.id.tv_my_pay_detail);
        chargeButton = (TextView) findViewById(R.id.tv_my_pay_charge);
        chargeButton.setOnClickListener(this);
        // Only chargeHandler's what 0 case enables the button, so a tap cannot submit before
        // classes and amount have been loaded.
        chargeButton.setEnabled(false);
        backLayout = (LinearLayout) findViewById(R.id.my_main_pay_layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The dialog shown here is dismissed by submitCharge's callbacks or by chargeHandler's
            // what 1 case.
            case R.id.tv_my_pay_charge:
                LoadingDialog.show();
                submitCharge();
                break;
        }
    }

    /**
     * Receives the results of the two HTTP steps: what 0 carries the loaded ChargeLimit in obj,
     * and what 1 signals that orderInfo has just been set.
     */
    Handler chargeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    final ChargeLimit limit = (ChargeLimit) msg.obj;
                    // The view updates are posted back with runOnUiThread, so they execute on the
                    // main thread even though they are started from a new thread.
                    new Thread() {
                        @Override
                        public void run() {
                            MyChargeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismiss();
                                    // Concatenation turns the double into text, so an amount of 30
                                    // is shown as 30.0.
                                    amountText.setText("" + limit.getAmount() + "");
                                    detailText.setText("* 两小时内到账，获得" + classes + "");
                                    chargeButton.setEnabled(true);
                                }
                            });
                        }
                    }.start();
                    break;
                case 1:
                    LoadingDialog.dismiss();
                    // An order string that is null or empty is never passed to the SDK; a toast is
                    // shown instead.
                    if (orderInfo != null && !orderInfo.equals("")) {
                        startAlipay(orderInfo);
                    } else {
                        ToastUtil.show(getApplicationContext(), "");
                    }
                    break;
            }
        }
    };

    // 查询流水额度产品
    private void loadChargeLimit() {
        RequestParams params = new RequestParams();
        params.put("action", "getChargeLimit");
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The timeout is in milliseconds, so the request gives up after 5 seconds.
        httpClient.setTimeout(5000);
        httpClient.post(chargeLimitUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          byte[] responseBody) {
                String respStr = new String(responseBody);
                if (respStr != null) {
                    try {
                        JSONObject json = new JSONObject(respStr);
                        String code = json.getString("code");
                        // Only the literal code success counts as valid; any other value dismisses
                        // the dialog and shows the response's msg entry.
                        if (code.equals("success")) {
                            Log.i(getClass().getName(), json.getJSONObject("data").toString());
                            JSONObject object = json.getJSONObject("data");
                            ChargeLimit limit = new ChargeLimit();
                            limit.setId(object.getInt(""));
                            limit.setClasses(object.getInt("classes"));
                            limit.setAmount(object.getDouble("amount"));
                            // Cached on the activity so that submitCharge sends the same values
                            // the user was shown.
                            classes = limit.getClasses();
                            amount = limit.getAmount();

                            // Hands the parsed product to chargeHandler, which updates the views
                            // and enables the button.
                            Message msg = chargeHandler.obtainMessage(0);
                            msg.obj = limit;
                            chargeHandler.sendMessage(msg);
                        } else {
                            LoadingDialog.dismiss();
                            Toast.makeText(MyChargeActivity.this, json.getJSONObject("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LoadingDialog.dismiss();
                    }
                } else {
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network errors and timeouts also leave the button disabled, and loadChargeLimit
                // is only called from onCreate, so no retry happens on this screen.
                LoadingDialog.dismiss();
                Toast.makeText(MyChargeActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posts the save action with the user's id, a fixed sctype of 1 and the cached classes and
     * amount; on success, the response's data string becomes orderInfo.
     */
    private void submitCharge() {
        RequestParams params = new RequestParams();
        params.put("action", "save");
        params.put("", user.getId());
        params.put("sctype", 1);
        params.put("classes", classes);
        params.put("amount", Double.valueOf(amount));
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(5000);
        httpClient.post(saveUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          byte[] responseBody) {
                String respStr = new String(responseBody);
                if (respStr != null) {
                    try {
                        JSONObject json = new JSONObject(respStr);
                        String code = json.getString("code");
                        if (code.equals("success")) {
                            // Stored before the message is sent, so the what 1 case reads the new
                            // value.
                            orderInfo = json.getString("data");
                            Message msg = chargeHandler.obtainMessage(1);
                            chargeHandler.sendMessage(msg);
                        } else {
                            LoadingDialog.dismiss();
                            Toast.makeText(MyChargeActivity.this, json.getJSONObject("msg").toString(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LoadingDialog.dismiss();
                    }
                } else {
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LoadingDialog.dismiss();
                Toast.makeText(MyChargeActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Receives the Alipay result map as what 2. A result status of 9000 closes the activity; any
     * other status leaves it open with the button still enabled, so the user can tap charge again.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(MyChargeActivity.this, "", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(MyChargeActivity.this, "", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付业务
     */
    public void startAlipay(final String payInfo) {
        // payV2 blocks until the payment flow ends, so it runs on its own thread and reports back
        // through payHandler instead of returning a value.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(MyChargeActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i("", result.toString());
                Message msg = new Message();
                msg.what = 2;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
