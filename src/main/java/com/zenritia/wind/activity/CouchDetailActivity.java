/*
 * Shows one coach's profile and lets a student book a block of hours with that coach for one of
 * the offered subjects and dates, then passes the booking to ConfirmOrderActivity. onCreate reads
 * the Teacher and User extras, and initView fills the profile, wires the tabs and pickers, and
 * starts loadOrderTimes. Its result reaches the handler, which fills the subject and date tabs and
 * then, if the coach has comments, chains loadComments to preview the first one returned. A
 * booking needs a subject tab and a date tab tapped first, then a start and an end hour from the
 * list pickers. Each pick runs isOrderValid, and confirm is enabled only when that returns true.
 * The loading dialog is shown once before the first request and is dismissed by whichever step
 * ends the request chain.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.Comments;
import com.zenritia.wind.entity.OrderTime;
import com.zenritia.wind.entity.Teacher;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.ClickListener;
import com.zenritia.wind.util.ToastUtil;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.DataPickerView.DatePicker;
import com.zenritia.wind.view.DataPickerView.ListPickerPopup;
import com.zenritia.wind.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view through onClick; the ClickListener callback
 * only logs.
 */
public class CouchDetailActivity extends BaseActivity implements View.OnClickListener, ClickListener {
    /**
     * Read from the user extra and passed on unchanged to ConfirmOrderActivity.
     */
    public User user;
    TextView nameText;
    TextView licenceText;
    TextView yearsText;
    TextView studentsText;
    TextView priceText;
    TextView introText;
    TextView starLevelText;
    TextView addressText;
    TextView showAllCommentsText;
    TextView subjectOneText;
    TextView subjectTwoText;
    TextView subjectThreeText;
    TextView timeOneText;
    TextView timeTwoText;
    TextView timeThreeText;
    TextView commentNameText;
    TextView commentTimeText;
    TextView commentContentText;
    CircleImageView teacherIcon;
    CircleImageView commentIcon;
    RelativeLayout commentLayout;
    /**
     * True only after the first date tab is tapped; isOrderValid then refuses start hours that are
     * not later than the current hour.
     */
    boolean isToday;
    LinearLayout backLayout;
    LinearLayout confirmLayout;
    LinearLayout allCommentsLayout;
    /**
     * Read from the TEACHER extra in onCreate; initView dereferences it at once, so the activity
     * needs that extra.
     */
    public Teacher teacher;
    /**
     * Both stay null until a date tab and a subject tab are tapped. Both must be set before either
     * time picker opens, and together they select the matching OrderTime.
     */
    String selectedDate;
    String selectedSubject;
    private String orderTimeUrl = "http://www.service.example/LeCaService/DoGetOrderTime";
    private String commentsUrl = "http://www.service.example/LeCaService/DoGetStudentComment";
    Intent intent;
    /**
     * Starts empty so the lookup loops in onClick simply find nothing before the load finishes;
     * loadOrderTimes replaces it with a new list on success.
     */
    private ArrayList<OrderTime> orderTimes = new ArrayList<OrderTime>();
    /**
     * Null until loadComments succeeds; only its first entry is displayed.
     */
    private ArrayList<Comments> teacherComments;
    ImageView starLevel1;
    ImageView starLevel2;
    ImageView starLevel3;
    ImageView starLevel4;
    ImageView starLevel5;
    TextView allCommentsText;
    /**
     * Rebuilt each time the start picker opens: eleven labels for 9:00 to 19:00, where index k
     * means hour 9 + k, with a blocked suffix when nearby hours are taken. isOrderValid maps the
     * start text back to its index here.
     */
    private ArrayList<String> startTimeOptions = new ArrayList<>();
    /**
     * Rebuilt each time the end picker opens: eleven labels for 11:00 to 21:00, where index k
     * means an end at 11 + k o'clock.
     */
    private ArrayList<String> endTimeOptions = new ArrayList<>();
    /**
     * Shared by both list pickers and replaced by whichever picker opens. The selection callbacks
     * index into it, which stays correct because only one popup is open at a time.
     */
    private ArrayList<String> pickerOptions = new ArrayList<>();
    

    DatePicker startTimePicker;
    DatePicker endTimePicker;
    ListPickerPopup startListPicker;
    ListPickerPopup endListPicker;

    TextView startTimeText;
    TextView endTimeText;
    TextView finalTimeText;
    TextView userOrderText;
    TextView totalPriceText;
    /**
     * Text copied from the tapped tabs, or from the layout defaults at startup, and used only to
     * build the summary in finalTimeText.
     */
    String subjectLabel;
    String dateLabel;
    /**
     * Start and end text joined by a hyphen, for example "10:00-12:00"; refreshed after every
     * pick.
     */
    String selectedTimeRange;
    /**
     * Set by isOrderValid on success and sent to the confirm screen.
     */
    double totalPrice;


    /**
     * Binds every view, writes the coach fields that are present, and wires listeners and pickers.
     * It ends by showing the loading dialog and requesting the order times. onCreate calls it
     * after the content view is set and the teacher is read.
     */
    public void initView() {
    	isToday = false;
    	// Creates the dialog with its message here. It is shown at the end of this method and
    	// dismissed by the request callbacks or the handler.
    	LoadingDialog.create(this, "正在获取教练预约时间...");
        totalPriceText = (TextView) this.findViewById(R.id.tv_couch_detail_total);
        commentNameText = (TextView) this.findViewById(R.id.tv_couch_detail_comment_name);
        commentTimeText = (TextView) this.findViewById(R.id.tv_couch_detail_comment_time);
        commentContentText = (TextView) this.findViewById(R.id.tv_couch_detail_comment_content);
        nameText = (TextView) this.findViewById(R.id.textView_name);
        // Each optional coach field is written only when non-null; otherwise the layout's own text
        // stays.
        if (teacher.getName() != null) {
            nameText.setText(teacher.getName());
        }
        licenceText = (TextView) this.findViewById(R.id.textView_licence);
        if (teacher.getLicences() != null) {
            licenceText.setText(" " + teacher.getLicences() + " ");
        }
        yearsText = (TextView) this.findViewById(R.id.textView_years);
        if (teacher.getWorkyears() != null) {
            yearsText.setText(teacher.getWorkyears() + "年");
        }
        studentsText = (TextView) this.findViewById(R.id.textView_students);
            studentsText.setText(teacher.getStudents() + "人");
        priceText = (TextView) this.findViewById(R.id.textView_price);
        if (teacher.getPrice() != null) {
            // For a price of "80" this reads "¥80/h"; the same string is parsed as a number in
            // isOrderValid.
            priceText.setText("¥" + teacher.getPrice() + "/h");
        }
        introText = (TextView) this.findViewById(R.id.textView_intro);
        if (teacher.getIntroduction() != null) {
            introText.setText(teacher.getIntroduction());
        }
        starLevelText = (TextView) this.findViewById(R.id.textView_starLevel);
        if (teacher.getStarlevel() != null) {
            starLevelText.setText(teacher.getStarlevel() + "星教练");
        }
        addressText = (TextView) this.findViewById(R.id.textView_address);
        if (teacher.getLocation() != null) {
            addressText.setText(teacher.getLocation());
        }
        commentIcon = (CircleImageView) this.findViewById(R.id.imageview_couch_detail_comment_icon);

        teacherIcon = (CircleImageView) this.findViewById(R.id.imageView_icon_teacher);
        // Loads the icon by name from the service, scaled and cropped to 200 by 200 pixels, with
        // the default icon shown while loading and on error.
        if (teacher.getIcon() != null) {
            Picasso.with(CouchDetailActivity.this)
                    .load("http://www.service.example/LeCaService/DoGetIcon?name=" + teacher.getIcon())
                    .resize(200, 200)
                    .placeholder(R.mipmap.myicon)
                    .error(R.mipmap.myicon)
                    .centerCrop()
                    .into(teacherIcon);
        }
        // A coach icon goes left of the name and a gender icon right of it. setCompoundDrawables
        // uses the bounds as given, so each drawable is first sized to its own minimum size. A sex
        // value other than the two checked leaves the name without icons.
        if (teacher.getSex() != null && !teacher.getSex().equals("")) {
        	Drawable icon = getApplicationContext().getResources().getDrawable(R.mipmap.couch_icon);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            if (teacher.getSex().equals("男")) {
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_man);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameText.setCompoundDrawables(icon, null, drawable, null);
            } else if (teacher.getSex().equals("女")) {
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.mipmap.gender_woman);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameText.setCompoundDrawables(icon, null, drawable, null);
            }
        }
        allCommentsText = (TextView) this.findViewById(R.id.tv_all_comments);
        // With zero comments the count label says there are none, and below the preview block is
        // hidden as well.
        if (teacher.getCommentsAll() == 0) {
            allCommentsText.setText("暂无评论");
        } else {
            allCommentsText.setText(teacher.getCommentsAll() + "条评论");
        }
        starLevel1 = (ImageView) this.findViewById(R.id.img_couch_detail_starlevel1);
        starLevel2 = (ImageView) this.findViewById(R.id.img_couch_detail_starlevel2);
        starLevel3 = (ImageView) this.findViewById(R.id.img_couch_detail_starlevel3);
        starLevel4 = (ImageView) this.findViewById(R.id.img_couch_detail_starlevel4);
        starLevel5 = (ImageView) this.findViewById(R.id.img_couch_detail_starlevel5);
        showAllCommentsText = (TextView) this.findViewById(R.id.tv_show_all_comments);

        subjectOneText = (TextView) this.findViewById(R.id.tv_couch_detail_subject_one);
        subjectTwoText = (TextView) this.findViewById(R.id.tv_couch_detail_subject_two);
        subjectThreeText = (TextView) this.findViewById(R.id.tv_couch_detail_subject_three);

        timeOneText = (TextView) this.findViewById(R.id.tv_couch_detail_time_one);
        timeTwoText = (TextView) this.findViewById(R.id.tv_couch_detail_time_two);
        timeThreeText = (TextView) this.findViewById(R.id.tv_couch_detail_time_three);

        startTimeText = (TextView) this.findViewById(R.id.tv_couch_detail_start_time);
        endTimeText = (TextView) this.findViewById(R.id.tv_couch_detail_end_time);
        finalTimeText = (TextView) this.findViewById(R.id.tv_couch_detail_final_time);
        userOrderText = (TextView) this.findViewById(R.id.tv_couch_detail_user_order);

        commentLayout = (RelativeLayout) this.findViewById(R.id.rl_couch_detail_comment);
        // Hidden because the handler only requests comments when the count is above zero, so this
        // block would otherwise keep its layout text.
        if (teacher.getCommentsAll() == 0) {
            commentLayout.setVisibility(View.GONE);
            commentContentText.setVisibility(View.GONE);
        }

        backLayout = (LinearLayout) this.findViewById(R.id.couch_detail_layout_back);
        confirmLayout = (LinearLayout) this.findViewById(R.id.lay_order_confirm);
        // Disabled until isOrderValid succeeds; every subject or date tap disables it again.
        confirmLayout.setEnabled(false);
        allCommentsLayout = (LinearLayout) this.findViewById(R.id.lay_student_comment_all);
        allCommentsLayout.setOnClickListener(this);

        confirmLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        showAllCommentsText.setOnClickListener(this);
        subjectOneText.setOnClickListener(this);
        subjectTwoText.setOnClickListener(this);
        subjectThreeText.setOnClickListener(this);
        timeOneText.setOnClickListener(this);
        timeTwoText.setOnClickListener(this);
        timeThreeText.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);

        // Keeps endIndex one past the picked option index, the same rule isOrderValid uses when it
        // recomputes both indexes from the texts. The new range is then validated, and the result
        // decides whether confirm is enabled.
        endListPicker = new ListPickerPopup(this);
        endListPicker.setOnItemSelectedListener(new ListPickerPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int one, int two, int three) {
                String timeString = pickerOptions.get(one);
                endIndex = one + 1;
                endTimeText.setText(timeString);
                selectedTimeRange = startTimeText.getText().toString().trim() + "-" + endTimeText.getText().toString().trim();
                confirmLayout.setEnabled(isOrderValid());
            }
        });

        // Picking a start validates at once. While the end is still unset, this shows the prompt
        // to choose an end time and leaves confirm disabled.
        startListPicker = new ListPickerPopup(this);
        startListPicker.setOnItemSelectedListener(new ListPickerPopup.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int one, int two, int three) {
                String timeString = pickerOptions.get(one);
                startTimeText.setText(timeString);
                selectedTimeRange = startTimeText.getText().toString().trim() + "-" + endTimeText.getText().toString().trim();
                confirmLayout.setEnabled(isOrderValid());
            }
        });

        startTimePicker = new DatePicker(this, DatePicker.DatePickerType.HOURS_MINS);
        startTimePicker.setOnDateSelectListener(new DatePicker.DateSelectListener() {
            @Override
            public void onDateSelect(Date date) {
                startTimeText.setText(formatTime(date));
                selectedTimeRange = startTimeText.getText().toString().trim() + "-" + endTimeText.getText().toString().trim();
            }
        });
        
        endTimePicker = new DatePicker(this, DatePicker.DatePickerType.HOURS_MINS);
        endTimePicker.setOnDateSelectListener(new DatePicker.DateSelectListener() {
            @Override
            public void onDateSelect(Date date) {
                endTimeText.setText(formatTime(date));
                selectedTimeRange = startTimeText.getText().toString().trim() + "-" + endTimeText.getText().toString().trim();
            }
        });

        // Seeds the summary labels from the layout's default tab text. selectedSubject and
        // selectedDate stay null, so the pickers still require explicit tab taps.
        subjectLabel = subjectOneText.getText().toString().trim();
        dateLabel = timeOneText.getText().toString().trim();
        selectedTimeRange = startTimeText.getText().toString().trim() + "-" + endTimeText.getText().toString().trim();
        LoadingDialog.show();
        // The coach's tid keys the order-time request; the comment request later uses the same id.
        loadOrderTimes(teacher.getTid());
    }

    /**
     * The content view must be set before initView looks up views, and teacher must be read before
     * initView uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_couch_detail);
        intent = getIntent();
        teacher = (Teacher) intent.getSerializableExtra("TEACHER");
        user = (User) intent.getSerializableExtra("user");
        initView();
    }

    /**
     * The OrderTime for the chosen subject and date, looked up again each time a time picker
     * opens. isOrderValid reads its hour map, and the confirm click sends its otid.
     */
    OrderTime selectedOrderTime = null;
    /**
     * startIndex is the start option index, so the first booked hour is 9 + startIndex. endIndex
     * is the end option index plus one, so the last booked hour block starts at 9 + endIndex. For
     * 10:00 to 12:00 these are 1 and 2.
     */
    private int startIndex = 0, endIndex = 0;

    /**
     * Maps the two picked labels back to option indexes, then checks in order for a start already
     * past today, a span under two hours, a blocked label, and a booked hour in the range. Each
     * failure shows one toast and returns false. Success writes the summary and price and returns
     * true, which callers use to enable confirm.
     */
    private boolean isOrderValid() {
    	boolean flag = false;
        String start = startTimeText.getText().toString();
        String end = endTimeText.getText().toString();
        // The date tabs reset both texts to "00:00", which matches no option, so a fresh pick is
        // needed after any date change.
        if (!startTimeOptions.isEmpty() && startTimeOptions.contains(start)) {
            startIndex = startTimeOptions.indexOf(start);
            if (!endTimeOptions.isEmpty() && endTimeOptions.contains(end)) {
            	endIndex = endTimeOptions.indexOf(end) + 1;
            	// Compared in whole hours: at 14:30 nowHour is 14, so a 14:00 start is refused
            	// today and 15:00 is allowed.
            	int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            	// option index 0 is the 9 o'clock slot
            	int selOrderHour = 9 + startIndex;
                if (isToday && selOrderHour <= nowHour) {
                    ToastUtil.show(getApplicationContext(), "您选择的预约时间已过，请重新选择！");
                } else if (endIndex - startIndex < 1) {
                    ToastUtil.show(getApplicationContext(), "至少要选择两个小时");
                } else {
                    // The suffix check catches labels already marked blocked when the options were
                    // built. The loop below then rechecks each hour block from 9 + startIndex to 9
                    // + endIndex against the map, treating any value above zero as booked.
                    if (!start.contains("不可约") && !end.contains("不可约")) {
                        LinkedHashMap<Integer, Integer> timeMap = selectedOrderTime.getList();
                        for (int i = startIndex; i <= endIndex; i++) {
                        	if(timeMap.get(9+i) > 0)
                        	{
                                ToastUtil.show(getApplicationContext(), "您选择的时间段已被其他学员预约，请重新选择！");
                                return false;
                        	}
                        }
                        // The summary reads the date label, the range such as "10:00-12:00", and
                        // the subject label, separated by spaces.
                        finalTimeText.setText(dateLabel + " " + selectedTimeRange + " " + subjectLabel);
                    	// Hours booked times the hourly price: 10:00 to 12:00 at a price of "80"
                    	// gives (2 - 1 + 1) * 80 = 160.0, shown as "¥160.0".
                    	totalPrice = (endIndex - startIndex + 1)
                                * Double.parseDouble(teacher.getPrice());
                        totalPriceText.setText("¥" + totalPrice);
                        flag = true;
                    } else {
                    	ToastUtil.show(getApplicationContext(), "您选择的时间段已被其他学员预约，请重新选择！");
                    }
                }
            } else {
               	ToastUtil.show(getApplicationContext(), "请选择结束时间！");
            }
        } else {
            ToastUtil.show(getApplicationContext(), "请选择开始时间！");
        }
        return flag;
    }
    
    /**
     * Formats hour and minute on a 24-hour clock, so 9:05 pm becomes "21:05"; a new formatter is
     * made for each call.
     */
    public static String formatTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(date);
	}

    /**
     * Required by ClickListener; here it only writes the position to the log.
     */
    @Override
    public void click(int position) {
        Log.e("position", "" + position);
    }

    /**
     * Dispatches by view id: back, the two time pickers, confirm, the two comment links, the three
     * subject tabs and the three date tabs. Tab taps only record the choice and restyle the tabs,
     * while the time pickers need both choices recorded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.couch_detail_layout_back:
                finish();
                break;
            case R.id.tv_couch_detail_start_time:
            	// Both a subject and a date tab must have been tapped first; otherwise a toast
            	// asks for them.
            	if (selectedDate != null && selectedSubject != null) {
	                selectedOrderTime = null;
	                // Takes the first OrderTime whose subject and date text match exactly. With no
	                // match, the picker does not open and no message appears.
	                for (OrderTime ot : orderTimes) {
	                    if (ot.getSubject().equals(selectedSubject) && ot.getOtime().equals(selectedDate)) {
	                    	selectedOrderTime = ot;
	                        break;
	                    }
	                }
	                if (null != selectedOrderTime) {
	                	// map keys are hours of the day; a start is blocked if any neighbouring slot is taken
	                	LinkedHashMap<Integer, Integer> timeMap = selectedOrderTime.getList();
	                	startTimeOptions.clear();
	                	// Builds eleven start labels, 9:00 to 19:00. A start at 9 checks hours 9,
	                	// 10 and 11, and a later start at i checks i - 1 through i + 2. With hour
	                	// 12 booked, the starts 10:00 through 13:00 are all marked blocked. Across
	                	// the loop, the keys read run from 9 to 21.
	                	for(int i = 9; i < 20; i++){
	                		if(i == 9){
	                			if(timeMap.get(i) + timeMap.get(i+1) + timeMap.get(i+2) != 0){
	                				startTimeOptions.add("09:00(不可约)");
	                			}else{
	                				startTimeOptions.add("09:00");
	                			}
	                		}else{
	                			if(timeMap.get(i-1) + timeMap.get(i) +timeMap.get(i+1) + timeMap.get(i+2) != 0){
	                				startTimeOptions.add(i+":00(不可约)");
	                			}else{
	                				startTimeOptions.add(i+":00");
	                			}
	                		}
	                	}
	                	// A fresh copy of the start labels becomes the shared pickerOptions, so
	                	// the start callback indexes the list it showed.
	                	pickerOptions = new ArrayList<>();
	                	for(String startTime : startTimeOptions){
	                		pickerOptions.add(startTime);
	                	}
	                	startListPicker.setOptions(pickerOptions);
	                	// Shown at the bottom of the window, anchored on the tapped view.
	                	startListPicker.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	                }
            	}else{
                	ToastUtil.show(getApplicationContext(), "请选择预约科目和时间！");
            	}
                break;
            case R.id.tv_couch_detail_end_time:
            	if (selectedDate != null && selectedSubject != null) {
            		selectedOrderTime = null;
	        		for (OrderTime ot : orderTimes) {
	                    if (ot.getSubject().equals(selectedSubject) && ot.getOtime().equals(selectedDate)) {
	                    	selectedOrderTime = ot;
	                        break;
	                    }
	                }
	                if (null != selectedOrderTime) {
	                	LinkedHashMap<Integer, Integer> timeMap = selectedOrderTime.getList();
	                	endTimeOptions.clear();
	                	// Builds eleven end labels, 11:00 to 21:00, where loop value i gives the
	                	// label (i + 1):00, with the first written out as 11:00. The end for i
	                	// checks hours i - 2 through i + 1, and the first checks 9, 10 and 11.
	                	// With hour 12 booked, the ends 12:00 to 15:00 are marked blocked.
	                	for(int i = 10; i < 21; i++){
	                		if(i == 10){
	                			if(timeMap.get(i-1) + timeMap.get(i) +timeMap.get(i+1) != 0){
	                				endTimeOptions.add("11:00(不可约)");
	                			}else{
	                				endTimeOptions.add("11:00");
	                			}
	                		}else{
	                			if(timeMap.get(i-2) + timeMap.get(i-1) + timeMap.get(i) +timeMap.get(i+1) != 0){
	                				endTimeOptions.add((i+1) +":00(不可约)");
	                			}else{
	                				endTimeOptions.add((i+1) +":00");
	                			}
	                		}
	                	}
                    	// Replaces the shared list with the end labels, so the end callback
                    	// indexes the list it showed.
                    	pickerOptions = new ArrayList<>();
	                	for(String endTime : endTimeOptions){
	                		pickerOptions.add(endTime);
	                	}
	                	endListPicker.setOptions(pickerOptions);
	                	endListPicker.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	                }
            	}else{
                	ToastUtil.show(getApplicationContext(), "请选择预约科目和时间！");
            	}
                break;
                
            // Reached only once isOrderValid has enabled confirm. It sends the summary text, the
            // price, the otid, and the two indexes shifted by one and by two, so 10:00 to 12:00
            // sends 2 and 4. It is launched for a result with request code 100, which
            // onActivityResult checks.
            case R.id.lay_order_confirm:
                intent = new Intent(CouchDetailActivity.this, ConfirmOrderActivity.class);
                intent.putExtra("TEACHER", teacher);
                intent.putExtra("user", user);
                intent.putExtra("time", finalTimeText.getText());
                intent.putExtra("totalPrice", totalPrice);
                intent.putExtra("otid", selectedOrderTime.getOtid());
                intent.putExtra("startIndex", startIndex+1);
                intent.putExtra("endIndex", endIndex+2);
                startActivityForResult(intent, 100);
                break;
            // Both comment links open the full comment list for this coach.
            case R.id.lay_student_comment_all:
                intent = new Intent(CouchDetailActivity.this, AllCommentActivity.class);
                intent.putExtra("TEACHER_COMMENT", teacher);
                startActivity(intent);
                break;
            case R.id.tv_show_all_comments:
                intent = new Intent(CouchDetailActivity.this, AllCommentActivity.class);
                intent.putExtra("TEACHER_COMMENT", teacher);
                startActivity(intent);
                break;
            // Each subject tab records its text and disables confirm so the choice is revalidated
            // on the next pick. It styles itself as selected and the other two as unselected; the
            // time texts are kept.
            case R.id.tv_couch_detail_subject_one:
                selectedSubject = subjectOneText.getText().toString().trim();
                confirmLayout.setEnabled(false);
                subjectOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                subjectOneText.setTextColor(getBaseContext().getResources().getColor(R.color.white));

                subjectTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                subjectThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                subjectLabel = subjectOneText.getText().toString().trim();
                break;
            case R.id.tv_couch_detail_subject_two:
                selectedSubject = subjectTwoText.getText().toString().trim();
                confirmLayout.setEnabled(false);
                subjectOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectOneText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                subjectTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                subjectTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.white));

                subjectThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));
                subjectLabel = subjectTwoText.getText().toString().trim();
                break;
            case R.id.tv_couch_detail_subject_three:
                selectedSubject = subjectThreeText.getText().toString().trim();
                confirmLayout.setEnabled(false);
                subjectOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectOneText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                subjectTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                subjectTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                subjectThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                subjectThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.white));
                subjectLabel = subjectThreeText.getText().toString().trim();
                break;
            // Date tabs also reset both time texts, so a range picked for another date cannot be
            // confirmed. Only this first tab sets isToday; the other two clear it.
            case R.id.tv_couch_detail_time_one:
            	startTimeText.setText("00:00");
            	endTimeText.setText("00:00");
            	confirmLayout.setEnabled(false);
            	isToday = true;
            	selectedDate = timeOneText.getText().toString().trim();
                timeOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                timeOneText.setTextColor(getBaseContext().getResources().getColor(R.color.white));

                timeTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                timeThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));
                dateLabel = timeOneText.getText().toString().trim();
                break;
            case R.id.tv_couch_detail_time_two:
            	startTimeText.setText("00:00");
            	endTimeText.setText("00:00");
            	confirmLayout.setEnabled(false);
            	isToday = false;
            	selectedDate = timeTwoText.getText().toString().trim();
                timeOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeOneText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                timeTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                timeTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.white));

                timeThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));
                dateLabel = timeTwoText.getText().toString().trim();
                break;
            case R.id.tv_couch_detail_time_three:
            	startTimeText.setText("00:00");
            	endTimeText.setText("00:00");
            	confirmLayout.setEnabled(false);
            	isToday = false;
            	selectedDate = timeThreeText.getText().toString().trim();
                timeOneText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeOneText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                timeTwoText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_login_edittext_nomal));
                timeTwoText.setTextColor(getBaseContext().getResources().getColor(R.color.search_couch_TextColor));

                timeThreeText.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.shape_couch_detail_button_blue_no_stroke));
                timeThreeText.setTextColor(getBaseContext().getResources().getColor(R.color.white));
                dateLabel = timeThreeText.getText().toString().trim();
                break;
                
        }
    }

    /**
     * Applies request results to the views: what 1 after the order times load, what 2 after the
     * comments load. Built as an activity field on the main thread, so handleMessage runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Entries are read as three per date: indexes 0 to 2 give the subject labels, and
                // indexes 0, 3 and 6 give the three date labels. The list must hold at least seven
                // entries in that order; with fewer the tabs keep their layout text.
                if (orderTimes != null && orderTimes.size() > 6) {
                    subjectOneText.setText(orderTimes.get(0).getSubject());
                    subjectTwoText.setText(orderTimes.get(1).getSubject());
                    subjectThreeText.setText(orderTimes.get(2).getSubject());
                    timeOneText.setText(orderTimes.get(0).getOtime());
                    timeTwoText.setText(orderTimes.get(3).getOtime());
                    timeThreeText.setText(orderTimes.get(6).getOtime());
                }

                // The comment request is chained here so the loading dialog stays up until it
                // ends; without comments the dialog closes now.
                if (teacher.getCommentsAll() > 0) {
                    // Page 1 of type "all" with one entry per page fetches a single comment for
                    // the preview.
                    loadComments(teacher.getTid(), 1, "all", 1);
                } else {
                    LoadingDialog.dismiss();
                }
            } else if (msg.what == 2) {
            	LoadingDialog.dismiss();
                // Only the first comment returned is shown.
                if (teacherComments != null && teacherComments.size() > 0) {
                    commentNameText.setText(teacherComments.get(0).getStudentName());
                    commentTimeText.setText(teacherComments.get(0).getCommenttime());
                    commentContentText.setText(teacherComments.get(0).getComments());
                    if (teacherComments.get(0).getStudentIcon() != null) {
                        Picasso.with(CouchDetailActivity.this)
                                .load("http://www.service.example/LeCaService/DoGetIcon?name=" + teacherComments.get(0).getStudentIcon())
                                .resize(200, 200)
                                .placeholder(R.mipmap.myicon)
                                .error(R.mipmap.myicon)
                                .centerCrop()
                                .into(commentIcon);
                    }
                    // Stars above the comment's level are hidden, so a level of 3 hides stars 4
                    // and 5. A level of 5, or any value outside 1 to 4, leaves all five visible.
                    if (teacherComments.get(0).getStarlevel() == 1) {
                        starLevel2.setVisibility(View.GONE);
                        starLevel3.setVisibility(View.GONE);
                        starLevel4.setVisibility(View.GONE);
                        starLevel5.setVisibility(View.GONE);
                    } else if (teacherComments.get(0).getStarlevel() == 2) {
                        starLevel3.setVisibility(View.GONE);
                        starLevel4.setVisibility(View.GONE);
                        starLevel5.setVisibility(View.GONE);
                    } else if (teacherComments.get(0).getStarlevel() == 3) {
                        starLevel4.setVisibility(View.GONE);
                        starLevel5.setVisibility(View.GONE);
                    } else if (teacherComments.get(0).getStarlevel() == 4) {
                        starLevel5.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * When the confirm screen returns result code 300 for request 100, this screen passes 300 to
     * its own caller and closes; any other result leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 300) {
            setResult(300);
            finish();
        }
    }

    /**
     * Posts the coach id and the search action, parses each returned entry into an OrderTime, and
     * signals the handler with what 1. Every entry must carry each field read here; a missing one
     * raises JSONException, which closes the dialog without a message.
     */
    private void loadOrderTimes(int tid) {
        AsyncHttpClient loader = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("tid", "" + tid);
        params.put("action", "search");
        loader.post(orderTimeUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String jsonStr = new String(bytes);
                if (jsonStr != null) {
                    try {
                        JSONObject rootObject = new JSONObject(jsonStr);
                        // A code of "success" replaces orderTimes with a new list. A code of
                        // "failure" closes the dialog and shows the server's msg text.
                        if (rootObject.getString("code").equals("success")) {
                            orderTimes = new ArrayList<OrderTime>();
                            JSONArray childArray = rootObject.getJSONArray("data");
                            for (int i = 0; i < childArray.length(); i++) {
                                JSONObject childObject = childArray.getJSONObject(i);
                                OrderTime orderTime = new OrderTime();
                                orderTime.setOtid(childObject.getInt("otid"));
                                orderTime.setTid(childObject.getInt("tid"));
                                // Thirteen per-hour fields, ninesid through twentyonesid, are
                                // copied one by one alongside the ids, date, subject and status.
                                orderTime.setNinesid(childObject.getInt("ninesid"));
                                orderTime.setTensid(childObject.getInt("tensid"));
                                orderTime.setElevensid(childObject.getInt("elevensid"));
                                orderTime.setTwelvesid(childObject.getInt("twelvesid"));
                                orderTime.setThirteensid(childObject.getInt("thirteensid"));
                                orderTime.setFourteensid(childObject.getInt("fourteensid"));
                                orderTime.setFifteensid(childObject.getInt("fifteensid"));
                                orderTime.setSixteensid(childObject.getInt("sixteensid"));
                                orderTime.setSeventeensid(childObject.getInt("seventeensid"));
                                orderTime.setEighteensid(childObject.getInt("eighteensid"));
                                orderTime.setNineteensid(childObject.getInt("nineteensid"));
                                orderTime.setTwentysid(childObject.getInt("twentysid"));
                                orderTime.setTwentyonesid(childObject.getInt("twentyonesid"));
                                orderTime.setOtime(childObject.getString("otime"));
                                orderTime.setSubject(childObject.getString("subject"));
                                orderTime.setStatus(childObject.getString("status"));
                                orderTimes.add(orderTime);
                            }
                            // The message only carries the what code; the handler reads the list
                            // from the orderTimes field.
                            Message msg = Message.obtain(handler, 1);
                            handler.sendMessage(msg);
                        } else if (rootObject.getString("code").equals("failure")) {
                        	LoadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), rootObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    	LoadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
                LoadingDialog.dismiss();
            }
        });
    }

    /**
     * Posts the coach id, page, page size and comment type, with page sent as limit and the page
     * size as perPageNo. It builds Comments objects from the data array and signals the handler
     * with what 2.
     */
    private void loadComments(int tid, int page, String commentType, int perPage) {
        AsyncHttpClient loader = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("tid", tid);
        params.put("limit", page);
        params.put("perPageNo", perPage);
        params.put("type", commentType);
        params.put("action", "getComments");
        loader.post(commentsUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String jsonStr = new String(bytes);
                if (jsonStr != null) {
                    try {
                        JSONObject rootObject = new JSONObject(jsonStr);
                        // Same response shape as the order times: success replaces
                        // teacherComments, failure shows msg, and a missing field ends in
                        // JSONException, which only closes the dialog.
                        if (rootObject.getString("code").equals("success")) {
                            teacherComments = new ArrayList<Comments>();
                            JSONArray childArray = rootObject.getJSONArray("data");
                            for (int i = 0; i < childArray.length(); i++) {
                                JSONObject childObject = childArray.getJSONObject(i);
                                Comments comments = new Comments();
                                comments.setScid(childObject.getInt("scid"));
                                comments.setSid(childObject.getInt("sid"));
                                comments.setTid(childObject.getInt("tid"));
                                comments.setStarlevel(childObject.getInt("starlevel"));
                                comments.setStudentName(childObject.getString("studentName"));
                                comments.setStudentIcon(childObject.getString("studentIcon"));
                                comments.setComments(childObject.getString("comments"));
                                comments.setCommenttime(childObject.getString("commenttime"));
                                teacherComments.add(comments);
                            }

                            Message msg = Message.obtain(handler, 2);
                            handler.sendMessage(msg);
                        } else if (rootObject.getString("code").equals("failure")) {
                        	LoadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), rootObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                    	LoadingDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            	LoadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "网络链接失败，请查看网络设置", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
