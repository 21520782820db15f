/*
 * Lists the user's lesson-hour purchases. onCreate shows a loading dialog and posts the user's id.
 * The reply's data array is parsed into StudentCharge objects and handed as one list to the
 * handler, which dismisses the dialog and binds two-line rows through a SimpleAdapter.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenritia.wind.entity.StudentCharge;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的课时券：学员购买课时的记录
public class MyQuanActivity extends BaseActivity {
    User user;
    LinearLayout backLayout;
    ListView listView;
    TextView emptyText;
    private String serverUrl = "http://www.service.example/LeCaService/DoGetStudentCharge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_quan);
        user = (User) getIntent().getSerializableExtra("user");
        backLayout = (LinearLayout) findViewById(R.id.my_quan_layout_back);
        listView = (ListView) findViewById(R.id.my_quan_listview);
        emptyText = (TextView) findViewById(R.id.my_quan_tv_empty);
        // The empty view appears whenever there is no adapter or it has no rows, including after a
        // parse error or non-success code.
        listView.setEmptyView(emptyText);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LoadingDialog.show(this, "正在获取数据......");
        loadCharges();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.dismiss();
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            // Unchecked cast; the only sender, loadCharges, always puts a List<StudentCharge> in
            // obj.
            for (StudentCharge charge : (List<StudentCharge>) msg.obj) {
                Map<String, String> row = new HashMap<String, String>();
                // For example, classes 10 and amount 200.0 give a title ending "10课时  ￥200.0". A
                // succeed of 1 shows as arrived, and any other value as not arrived.
                row.put("title", "购买" + charge.getClasses() + "课时  ￥" + charge.getAmount());
                row.put("detail", charge.getSctime() + "  " + (charge.getSucceed() == 1 ? "已到账" : "未到账"));
                rows.add(row);
            }
            listView.setAdapter(new SimpleAdapter(MyQuanActivity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    };

    private void loadCharges() {
        RequestParams params = new RequestParams();
        params.put("sid", user.getId());
        // These paging values are fixed; only what the server returns in one reply is shown, with
        // no further page requests.
        params.put("limit", 1);
        params.put("perPageNo", 100);
        params.put("action", "get_mycharge");
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(5000);
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Starts empty, so a non-success code or parse error still yields an empty list
                // rather than null.
                List<StudentCharge> charges = new ArrayList<StudentCharge>();
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (json.getString("code").equals("success")) {
                        JSONArray array = json.getJSONArray("data");
                        // A JSONException on any record stops parsing there, and the records read
                        // before it are still shown.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            charges.add(new StudentCharge(object.getInt("id"), object.getInt("sid"),
                                    object.getInt("sctype"), object.getInt("classes"), object.getInt("succeed"),
                                    object.getDouble("amount"), object.getString("chargeno"),
                                    object.getString("sctime")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent on every path of the success callback, so the handler always dismisses the
                // dialog.
                Message msg = handler.obtainMessage(0);
                msg.obj = charges;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the handler is not called, so no adapter is set and the list keeps
                // showing its empty view.
                LoadingDialog.dismiss();
                Toast.makeText(MyQuanActivity.this, "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
