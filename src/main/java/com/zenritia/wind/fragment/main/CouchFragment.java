/*
 * Shows a grid of teachers fetched from a web service for one region and lets the user search,
 * change the region, sort by student count or pull to refresh. Every reload goes through
 * loadTeachers, whose async callback parses the JSON reply into a fresh teachers list and then
 * posts message 1 to the handler. The handler dismisses the loading dialog and gives that list to
 * the grid's adapter. The region and teachers fields are shared between the click handlers, the
 * request callback and the handler, and tapping a grid item opens a detail screen for the teacher
 * at that position.
 */
package com.zenritia.wind.fragment.main;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.CouchDetailActivity;
import com.zenritia.wind.activity.SearchCouchActivity;
import com.zenritia.wind.adapter.TeacherAdapter;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.view.LoadingDialog;
import com.zenritia.wind.view.region.RegionListener;
import com.zenritia.wind.view.region.RegionPicker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouchFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private Activity activity;

    private Context context;

    private View rootView;

    SwipeRefreshLayout refreshLayout;

    TextView searchView;

    TextView locationView;

    LinearLayout sortByStudentLayout;

    GridView gridView;

    TeacherAdapter adapter;

    private ArrayList<Teacher> teachers;

    public ArrayList<String> regions = new ArrayList<>();

    int index = 0;

    /**
     * Region sent with every request; it changes only when the user picks one in the region
     * picker.
     */
    private String region = "苏州";

    /**
     * Endpoint that loadTeachers posts to, with the region, sortBy and action form parameters.
     */
    private String teacherUrl = "http://www.service.example/AppService/DoGetTeacher";

    public User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_couch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity = getActivity();
        this.context = getContext();
        this.rootView = view;
        // The user comes from the hosting activity's intent and is passed on unchanged to the
        // detail and search screens; it is null if that extra is absent.
        this.user = (User) this.getActivity().getIntent().getSerializableExtra("user");

        // The dialog is only prepared here; it is shown below and dismissed by the handler or by
        // the failure and parse-error paths.
        LoadingDialog.create(this.activity,"正在获取教练数据...");
        this.teachers = new ArrayList<>();
        this.sortByStudentLayout = (LinearLayout) view.findViewById(R.id.ll_sort_by_student);
        this.sortByStudentLayout.setOnClickListener(this);
        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        this.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_dark,
                android.R.color.holo_red_light, android.R.color.black);
        this.refreshLayout.setOnRefreshListener(this);
        this.searchView = (TextView) view.findViewById(R.id.tv_search_couch);
        this.searchView.setOnClickListener(this);
        this.locationView = (TextView) view.findViewById(R.id.tv_couch_fragment_select_location);
        this.locationView.setOnClickListener(this);
        this.gridView = (GridView) view.findViewById(R.id.couch_fragment_main_gridview);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CouchFragment.this.getActivity().getApplicationContext(), CouchDetailActivity.class);
                // The position is looked up in the fragment's teachers field, the list the handler
                // last gave to the adapter.
                intent.putExtra("TEACHER",CouchFragment.this.teachers.get(position));
                intent.putExtra("user",CouchFragment.this.user);
                CouchFragment.this.startActivityForResult(intent,100);
            }
        });
        // Skips showing the dialog when the activity is already finishing, since a dialog needs a
        // live window.
        if (!this.activity.isFinishing()) {
            LoadingDialog.show();
        }
        // The flag picks the sort order, so this first request is unsorted.
        this.loadTeachers(false);
    }

    /**
     * Only passes the result to the superclass, so returning from the detail screen does not
     * reload the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts region, sortBy and action; for example, the sort click with the default region sends
     * sortBy "students", while every other caller sends an empty sortBy.
     */
    private void loadTeachers(final boolean sortByStudent) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("region",this.region);
        if (sortByStudent) {
            params.put("sortBy","students");
        }else {
            params.put("sortBy","");
        }
        params.put("action","getTeacher");
        client.post(this.teacherUrl,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A detached fragment has no activity for the Toast, so the reply is dropped.
                if (getActivity() == null) return;
                String response = new String(responseBody);
                // A new list replaces the old one instead of clearing it, so the adapter keeps
                // showing the previous list until the handler passes this one on.
                CouchFragment.this.teachers = new ArrayList<Teacher>();
                if (response != null) {
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing code key throws JSONException and lands in the catch below.
                        String status = jsonObject.getString("code");
                        if (status.equals("success")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            // Any record missing one of these keys, or holding a non-numeric value
                            // for an int field, throws and stops the loop; the teachers already
                            // added stay in the list.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject record = data.getJSONObject(i);
                                Teacher newTeacher = new Teacher();
                                newTeacher.setTid(record.getInt("tid"));
                                newTeacher.setStudents(record.getInt("students"));
                                newTeacher.setCommentsAll(record.getInt("commentsAll"));
                                newTeacher.setCommentsGood(record.getInt("commentsGood"));
                                newTeacher.setCommentsMiddle(record.getInt("commentsMiddle"));
                                newTeacher.setCommentsBad(record.getInt("commentsBad"));
                                newTeacher.setName(record.getString("name"));
                                newTeacher.setSex(record.getString("sex"));
                                newTeacher.setWorkyears(record.getString("workyears"));
                                newTeacher.setLicences(record.getString("licences"));
                                newTeacher.setMobile(record.getString("mobile"));
                                newTeacher.setIcon(record.getString("icon"));
                                newTeacher.setLocation(record.getString("location"));
                                newTeacher.setIntroduction(record.getString("introduction"));
                                newTeacher.setStarlevel(record.getString("starlevel"));
                                newTeacher.setPrice(record.getString("price"));
                                CouchFragment.this.teachers.add(newTeacher);
                            }
                        } else if (status.equals("failure")) {
                            // The list stays empty, so the handler message below clears the grid
                            // while the toast names the region.
                            LoadingDialog.dismiss();
                            Toast.makeText(CouchFragment.this.getActivity(),"暂无"+CouchFragment.this.region+"地区教练数据",Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e) {
                        // Parse errors dismiss the dialog and stop the refresh spinner, but
                        // execution still falls through to send the message with whatever was
                        // parsed.
                        LoadingDialog.dismiss();
                        CouchFragment.this.refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                }
                // Sent after every parsed reply, whatever the code value, so the grid always shows
                // the latest list, even an empty one.
                Message msg = Message.obtain(handler,1);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // No message is sent on a network failure, so the grid keeps the list from the
                // previous successful load.
                if (getActivity() == null) return;
                Toast.makeText(CouchFragment.this.getActivity(),"网络链接失败，请查看网络设置",Toast.LENGTH_SHORT).show();
                CouchFragment.this.refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (rootView != null) {

            }
        }
    }

    // Hands the loaded teachers to the grid on the main thread.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1, sent from the success callback, is handled.
            switch (msg.what) {
                case 1:
                    LoadingDialog.dismiss();
                    // The first load creates the adapter and attaches it to the grid; later loads
                    // reuse it and swap in the new list.
                    if (CouchFragment.this.adapter != null) {
                        CouchFragment.this.adapter.setTeachers(CouchFragment.this.teachers);
                        CouchFragment.this.adapter.notifyDataSetChanged();
                    }else {
                        CouchFragment.this.adapter = new TeacherAdapter(CouchFragment.this.activity,CouchFragment.this.context,CouchFragment.this.teachers);
                        CouchFragment.this.gridView.setAdapter(CouchFragment.this.adapter);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The three ids match the views given this listener in onViewCreated.
        switch (v.getId()) {
            case R.id.tv_search_couch:
                Intent intent = new Intent(CouchFragment.this.getActivity().getApplicationContext(),SearchCouchActivity.class);
                intent.putExtra("user",this.user);
                this.startActivity(intent);
                break;
            case R.id.tv_couch_fragment_select_location:
                // The selected region replaces the label and the region field before the reload,
                // so the request uses the new region.
                RegionPicker picker = RegionPicker.getInstance();
                picker.show(this.activity, new RegionListener() {
                    @Override
                    public void onRegionSelected(String region) {
                        CouchFragment.this.locationView.setText(region);
                        CouchFragment.this.region = region;
                        CouchFragment.this.loadTeachers(false);
                    }
                });
                break;
            case R.id.ll_sort_by_student:
                // Sorting uses the current region; a later refresh or region change goes back to
                // the unsorted order.
                CouchFragment.this.loadTeachers(true);
                break;
        }
    }

    @Override
    public void onRefresh() {
        this.loadTeachers(false);
        // The spinner is hidden as soon as the request is sent, not when the reply arrives.
        this.refreshLayout.setRefreshing(false);
    }
}
