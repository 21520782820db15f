/*
 * Shows the lessons a student has already taken. onCreate reads the User passed as the "user"
 * extra, wires the back button, shows a loading dialog and calls loadClasses, which posts the
 * student's id to the order service. The success callback parses the data array into UsedClass
 * objects and hands the list to handler as msg.obj. handleMessage then dismisses the dialog and
 * turns each entry into a two-line row. A network failure instead dismisses the dialog and shows a
 * toast, and no adapter is set.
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
import com.zenritia.wind.entity.UsedClass;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的课时：学员已上的课
public class OpenListActivity extends BaseActivity {
    User user;
    LinearLayout backLayout;
    ListView listView;
    TextView emptyText;
    private String serverUrl = "http://service.example/OrderService/DoGetStudentClassOrder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_list);
        // The caller must pass a User under "user", because loadClasses reads its id to build the
        // request.
        user = (User) getIntent().getSerializableExtra("user");
        backLayout = (LinearLayout) findViewById(R.id.open_list_layout_back);
        listView = (ListView) findViewById(R.id.open_list_listview);
        emptyText = (TextView) findViewById(R.id.open_list_tv_empty);
        // emptyText shows whenever the adapter has no rows. A parse error or a code other than
        // "success" both lead to that case.
        listView.setEmptyView(emptyText);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog opened here is closed by handleMessage or by onFailure, whichever path the
        // request takes.
        LoadingDialog.show(this, "正在获取数据......");
        loadClasses();
    }

    /**
     * Created during construction on the main thread, so handleMessage also runs there and can
     * touch the ListView. msg.obj must be a List<UsedClass>, which is the only thing loadClasses
     * sends.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.dismiss();
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (UsedClass usedClass : (List<UsedClass>) msg.obj) {
                Map<String, String> row = new HashMap<String, String>();
                // Example: a tname of T with classes 2 gives the title "T  2课时", with two spaces.
                // The detail line is otime and oclock joined by one space.
                row.put("title", usedClass.getTname() + "  " + usedClass.getClasses() + "课时");
                row.put("detail", usedClass.getOtime() + " " + usedClass.getOclock());
                rows.add(row);
            }
            // simple_list_item_2 has two text views, text1 and text2, so title goes on the first
            // line and detail on the second. A new adapter is built for every message.
            listView.setAdapter(new SimpleAdapter(OpenListActivity.this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }
    };

    private void loadClasses() {
        RequestParams params = new RequestParams();
        params.put("sid", user.getId());
        // limit and perPageNo are fixed values, so the list shows only what this single request
        // returns.
        params.put("limit", 1);
        params.put("perPageNo", 100);
        params.put("action", "get_usedclass");
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // 5000 ms timeout. A request that runs past it ends in onFailure.
        httpClient.setTimeout(5000);
        httpClient.post(serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // classes starts empty and is always sent to handler, even when the code is not
                // "success" or parsing throws. Those cases end on the empty view rather than a
                // toast.
                List<UsedClass> classes = new ArrayList<UsedClass>();
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (json.getString("code").equals("success")) {
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Every key read here must be present with the right type. A missing
                            // key throws JSONException part way through, and the entries already
                            // added are still sent.
                            classes.add(new UsedClass(object.getInt("id"), object.getInt("soid"),
                                    object.getInt("sid"), object.getInt("tid"), object.getInt("classes"),
                                    object.getString("tname"), object.getString("oclock"),
                                    object.getString("otime"), object.getString("utime")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage(0);
                msg.obj = classes;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog is dismissed here directly because this path never reaches handler.
                LoadingDialog.dismiss();
                Toast.makeText(OpenListActivity.this, "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
