/*
 * Shows the signed-in account loaded through SaveUserUtil, lets the user edit profile fields and
 * change the avatar. Dialogs, the date picker and the sex picker write new values into the
 * TextViews, set infoChanged and recolour the modify button. The modify button and the enter
 * layout only submit when infoChanged is true and the Snackbar action is tapped; they then build
 * form params from the TextViews (falling back to the loaded user), post them with
 * AsyncHttpClient, and on a "success" code save a stored copy, broadcast a refresh and finish. The
 * avatar path runs from the popup to PhotoSelectedHelper, then to onActivityResult by request
 * code, then to uploadIcon on a worker thread, and ends in uploadHandler on the main thread.
 */
package com.zenritia.wind.activity;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.squareup.picasso.Picasso;
import com.zenritia.wind.entity.User;
import com.zenritia.wind.util.Base64Coder;
import com.zenritia.wind.util.ImageCompressUtils;
import com.zenritia.wind.util.PermissionUtils;
import com.zenritia.wind.util.PhotoSelectedHelper;
import com.zenritia.wind.util.SaveUserUtil;
import com.zenritia.wind.util.SetImageUtil;
import com.zenritia.wind.util.Validator;
import com.zenritia.wind.view.CircleImageView;
import com.zenritia.wind.view.LoadingDialog;
import com.zenritia.wind.view.DataPickerView.ListPickerPopup;
import com.zenritia.wind.view.DataPickerView.DatePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every registered view is routed through the single onClick switch; OnDismissListener lets the
 * avatar popup restore the window alpha when it closes.
 */
public class PersonFileActivity extends BaseActivity implements OnClickListener,OnDismissListener {
	/**
	 * Account loaded in initViews. Pickers and the nickname dialog write into it, and its getters
	 * are the fallback values when a TextView is empty at submit time.
	 */
	User user;
	TextView idText, userText, nicknameText, greencardText, contactText,
			homeText, liveText, sexText, yearsText, qqText;
	/**
	 * Endpoint for profile updates. uploadIcon posts to the same address through its own literal,
	 * so changing this field does not redirect the avatar upload.
	 */
	String requestUrl = "http://service.example/YfriendService/DoGetUser";
	LinearLayout backLayout, enterLayout;
	RelativeLayout nicknameLayout, iconLayout, greencardLayout, contactLayout,
			homeLayout, liveLayout, sexLayout, yearsLayout, qqLayout,
			passwordLayout;
	EditText inputEdit;
	AlertDialog.Builder dialogBuilder;
	DatePicker datePicker;
	ListPickerPopup sexPicker;
	/**
	 * student is the account id taken once from user in initViews; it is sent as the "student"
	 * param and must be non-null for photo selection to start. picturePath is set for request 3000
	 * and read later by the upload thread.
	 */
	String student,picturePath;
	private String mobileNumber;
	/**
	 * Filled with two entries in initViews; the sex picker's first index selects from this list.
	 */
	private ArrayList<String> sexOptions = new ArrayList<String>();
	private CircleImageView circleIcon;
	TextView modifyButton;
	/**
	 * Reset to false only in initViews and set true by every accepted edit. The submit paths
	 * refuse to post while it is false.
	 */
	boolean infoChanged;
	
	/**
	 * Anchor view below which the avatar popup is shown.
	 */
	ImageView iconImage;
	PopupWindow popupWindow;
	RelativeLayout popupLayout;
	TextView photoText, cameraText, cancelText;
	/**
	 * Starts camera, gallery and crop flows. Its results come back through onActivityResult, where
	 * getCaptureUri and getCropPath supply the file locations.
	 */
	PhotoSelectedHelper photoHelper;
	/**
	 * Single non-cancelable dialog shown before an upload thread starts; uploadHandler or the
	 * catch in uploadIcon dismisses it.
	 */
	SweetAlertDialog progressDialog;
	
	/**
	 * initPopupWindow and initProgressDialog must run here, before any click or activity result
	 * can reach togglePopupWindow or progressDialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_file);
		photoHelper = new PhotoSelectedHelper(this, getApplicationContext());
		initViews();
		initPopupWindow();
		initProgressDialog();
	}


	/**
	 * Built once and reused for every upload. setCancelable(false) keeps the user from closing it
	 * while the worker thread is still posting.
	 */
	private void initProgressDialog() {
		progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		progressDialog.getProgressHelper()
				.setBarColor(Color.parseColor("#1E88E5"));
		progressDialog.setTitleText("正在更换头像......");
		progressDialog
				.setCancelable(false);

	}

	private void initPopupWindow() {
		View popupView = LayoutInflater.from(this).inflate(
				R.layout.third_image_popupwindows, null);
		
		// Measuring with zero specs, which means UNSPECIFIED, gives the inflated view a size
		// before the window shows it.
		popupView.measure(0, 0);
		
		
		// The popup is created non-focusable here; setFocusable(true) below changes that before it
		// is ever shown.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,false);
		popupWindow.setOnDismissListener(this);
		popupLayout = (RelativeLayout) popupView
				.findViewById(R.id.third_popupwindow_layout_nulls);
		cancelText = (TextView) popupView
				.findViewById(R.id.third_popupwindow_textView_quxiaoo);
		photoText = (TextView) popupView
				.findViewById(R.id.third_popupwindow_textView_photo);
		cameraText = (TextView) popupView
				.findViewById(R.id.third_popupwindow_textView_camera);

		popupLayout.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		photoText.setOnClickListener(this);
		cameraText.setOnClickListener(this);

		// A non-null background together with outside-touchable lets a tap outside or the back key
		// dismiss the popup on older Android versions, which then triggers onDismiss.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	/**
	 * Toggles the avatar menu. Showing it dims the activity window to 0.7 alpha, and onDismiss
	 * restores 1.0, so every path that closes the popup undoes the dimming.
	 */
	private void togglePopupWindow() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.setAnimationStyle(R.style.MenuAnimationFade);
			// The width and height are set to MATCH_PARENT on every show, so the popup fills the
			// area below iconImage regardless of its wrap-content creation size.
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	
			popupWindow.showAsDropDown(iconImage, 0, 0);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.7f;
			getWindow().setAttributes(params);
		}
	}

	/**
	 * Binds views, copies stored profile values into them, wires every click to onClick and builds
	 * both pickers. onCreate calls it once, which matters because sexOptions is appended to on
	 * each call.
	 */
	public void initViews() {
		// LoadingDialog must be initialised with this activity before the enter path calls show
		// and dismiss on it.
		LoadingDialog.init(PersonFileActivity.this, "");

		infoChanged = false;

		// loadAccount must return a non-null User; the lines below dereference it and getPassword
		// without checks.
		user = SaveUserUtil.loadAccount(PersonFileActivity.this);
		student = user.getStudent();

		iconImage = (ImageView) findViewById(R.id.iviv);
		circleIcon = (CircleImageView) findViewById(R.id.imageview_icon_my);
		// The avatar is only requested when an icon name is stored. The placeholder image shows
		// while loading and the error image replaces it if the load fails.
		String icon = user.getIcon() + "";
		if (user.getIcon() != null) {
			Picasso.with(PersonFileActivity.this)
					.load("http://www.service.example/AppService/DoGetIcon?name=" + icon).resize(200, 200).placeholder(R.mipmap.myicon)
					.error(R.mipmap.myicon).centerCrop()
					.into(circleIcon);
		}

		idText = (TextView) findViewById(R.id.myself_textview_id_value);
		userText = (TextView) findViewById(R.id.myself_textview_user_value);
		nicknameText = (TextView) findViewById(R.id.myself_textview_nickname_value);
		modifyButton = (TextView) findViewById(R.id.personfile_tv_modifyok);
		greencardText = (TextView) findViewById(R.id.myself_textview_greencard_value);
		contactText = (TextView) findViewById(R.id.myself_textview_contact_value);
		homeText = (TextView) findViewById(R.id.myself_textview_home_value);
		liveText = (TextView) findViewById(R.id.myself_textview_live_value);
		sexText = (TextView) findViewById(R.id.myself_textview_sex_value);
		yearsText = (TextView) findViewById(R.id.myself_textview_years_value);
		qqText = (TextView) findViewById(R.id.myself_textview_qq_value);

		nicknameLayout = (RelativeLayout) this
				.findViewById(R.id.myself_layout_nickname);
		iconLayout = (RelativeLayout) this.findViewById(R.id.myself_layout_myicon);
		greencardLayout = (RelativeLayout) this
				.findViewById(R.id.myself_layout_greencard);
		contactLayout = (RelativeLayout) this
				.findViewById(R.id.myself_layout_contact);
		homeLayout = (RelativeLayout) this.findViewById(R.id.myself_layout_home);
		liveLayout = (RelativeLayout) this.findViewById(R.id.myself_layout_live);
		sexLayout = (RelativeLayout) this.findViewById(R.id.myself_layout_sex);
		yearsLayout = (RelativeLayout) this
				.findViewById(R.id.myself_layout_years);
		qqLayout = (RelativeLayout) this.findViewById(R.id.myself_layout_qq);
		passwordLayout = (RelativeLayout) this
				.findViewById(R.id.myself_layout_password);
		// Hides the change-password row when the stored password is empty.
		if(user.getPassword().equals("")||user.getPassword().equals("")){
			passwordLayout.setVisibility(View.GONE);
		}
		backLayout = (LinearLayout) this.findViewById(R.id.myself_layout__back);
		enterLayout = (LinearLayout) this.findViewById(R.id.myself_layout_enter);

		nicknameLayout.setOnClickListener(this);
		iconLayout.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		greencardLayout.setOnClickListener(this);
		contactLayout.setOnClickListener(this);
		homeLayout.setOnClickListener(this);
		liveLayout.setOnClickListener(this);
		sexLayout.setOnClickListener(this);
		yearsLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		enterLayout.setOnClickListener(this);

		// Each stored field replaces the layout's default text only when it is non-null. qqText
		// and idText are left as the layout defines them.
		userText.setText(student);
		if(user.getNickname()!=null){
		nicknameText.setText(user.getNickname());}
		if(user.getSex()!=null){
		sexText.setText(user.getSex());}
		if(user.getBorntime()!=null){
		yearsText.setText(user.getBorntime());}
		if(user.getGreencard()!=null){
		greencardText.setText(user.getGreencard());}
		if(user.getMobile()!=null){
		contactText.setText(user.getMobile());}
		if(user.getBornin()!=null){
		homeText.setText(user.getBornin());}
		if(user.getCity()!=null){
		liveText.setText(user.getCity());}

		// Only dates from 1915 to 2015 can be picked. A selection of 3 March 1990 becomes
		// "1990-03-03" via formatDate.
		datePicker = new DatePicker(this, DatePicker.DatePickerType.YEAR_MONTH_DAY);
		datePicker.setRange(1915, 2015);
		datePicker.setDateSelectListener(new DatePicker.DateSelectListener() {
			
			@Override
			public void onDateSelected(Date date) {
				yearsText.setText(formatDate(date));
				// The value is also kept in user.years, which the submit paths send as "years";
				// the text view's copy is sent as "borntime".
				user.setYears(formatDate(date));
				infoChanged = true;
				modifyButton.setBackgroundColor(getResources().getColor(
						R.color.wheel_timebtn_nor));
				modifyButton.setTextColor(getResources().getColor(R.color.white));
				
			}
		});
		
		// The picker receives a single list, so only index1 is meaningful in the callback; 0 maps
		// to the first option and 1 to the second.
		sexPicker = new ListPickerPopup(PersonFileActivity.this);
		sexOptions.add("男");
		sexOptions.add("女");
		sexPicker.setPicker(sexOptions);
		sexPicker.setOnItemSelectedListener(new ListPickerPopup.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int index1, int index2, int index3) {
				String sex = sexOptions.get(index1);
				user.setSex(sex);
				sexText.setText(sex);
				
				infoChanged = true;
				modifyButton.setBackgroundColor(getResources().getColor(
						R.color.wheel_timebtn_nor));
				modifyButton.setTextColor(getResources().getColor(R.color.white));
				
			}
		});

	}


	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Request code 777 is matched in onActivityResult, which only applies the returned number
		// on RESULT_OK.
		case R.id.myself_layout_contact:
			startActivityForResult(new Intent(PersonFileActivity.this, ChangeMobileActivity.class), 777);
			break;
		// Posts the same request as the enter-layout path below, except that no loading dialog is
		// shown before the post.
		case R.id.personfile_tv_modifyok:
			if (infoChanged) {
				Snackbar.make(v, "", Snackbar.LENGTH_LONG)
						.setActionTextColor(
								getResources().getColor(R.color.title))
						.setAction("确认", new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A fresh stored copy receives only the non-empty edited fields.
								// It is saved only after a "success" reply, so stored data stays
								// unchanged when the post fails.
								final User newUser = SaveUserUtil
										.loadAccount(PersonFileActivity.this);
								RequestParams params=new RequestParams();
								params.put("action",
										"update_message");
								params.put("student", student);
								// Pattern repeated for each field: non-empty trimmed text is sent
								// and copied into newUser; otherwise the value from user is sent,
								// and that value may be null.
								if (nicknameText.getText().toString().trim() != null
										&& !nicknameText.getText().toString()
												.trim().equals("")) {
									params.put("nickname",
											nicknameText.getText().toString()
													.trim());
									newUser.setNickname(nicknameText.getText()
											.toString().trim());
								} else {
									params.put("nickname",
											user.getNickname());
								}
								if (yearsText.getText().toString().trim() != null
										&& !yearsText.getText().toString()
												.trim().equals("")) {
									params.put("borntime",
											yearsText.getText().toString()
													.trim());
									newUser.setBorntime(yearsText.getText()
											.toString().trim());
								} else {
									params.put("borntime",
											user.getBorntime());
								}
								if (liveText.getText().toString().trim() != null
										&& !liveText.getText().toString()
												.trim().equals("")) {
									params.put("city", liveText.getText()
											.toString().trim());
									newUser.setCity(liveText.getText()
											.toString().trim());
								} else {
									params.put("city", user.getCity());
								}
								if (sexText.getText().toString().trim() != null
										&& !sexText.getText().toString().trim()
												.equals("")) {
									params.put("",
											sexText.getText().toString().trim());
									newUser.setSex(sexText.getText().toString()
											.trim());
								} else {
									params.put("",
											user.getSex());
								}
								// The value comes from user, not a TextView, so only the date
								// picker or a 199 result changes it.
								params.put("years", user.getYears());
								// qq is sent only when entered and is never copied into newUser,
								// so it is not stored locally.
								if (!qqText.getText().toString().trim().equals("")) {
									params.put("qq", qqText.getText().toString().trim());
								}
								if (greencardText.getText().toString().trim() != null
										&& !greencardText.getText().toString()
												.trim().equals("")) {
									params.put("greencard", greencardText
											.getText().toString().trim());
									newUser.setGreencard(greencardText.getText()
											.toString().trim());
								} else {
									params.put("greencard",
											user.getGreencard());
								}
								if (homeText.getText().toString().trim() != null
										&& !homeText.getText().toString()
												.trim().equals("")) {
									params.put("bornin", homeText.getText()
											.toString().trim());
									newUser.setBornin(homeText.getText()
											.toString().trim());
								} else {
									params.put("bornin",
											user.getBornin());
								}
								
								// A new client is created per submit. Its response handler is
								// created on the main thread, so the callbacks below may touch
								// views and toasts directly.
								AsyncHttpClient httpClient=new AsyncHttpClient();
								httpClient.post(requestUrl, params, new AsyncHttpResponseHandler() {
									@Override
								    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
								    {
										// The body is decoded with the platform default charset
										// and parsed as a JSON object with "code" and "msg". A
										// missing key throws JSONException, which the catch
										// handles.
										String json = new String(responseBody);
										if(json!=null){
											try {
												LoadingDialog.dismiss();
												JSONObject jsonObj=new JSONObject(json);
												
												if(jsonObj.getString("code").equals("success")){
													SaveUserUtil.saveAccount(PersonFileActivity.this, newUser);
													Intent intent = new Intent(
													"com.user.RefreshIconReceiver");
													// Notifies in-process receivers of this action.
													// Unlike the upload broadcast, it carries no
													// filename extra.
													LocalBroadcastManager.getInstance(PersonFileActivity.this).sendBroadcast(intent);
													finish();
												}
												Toast.makeText(PersonFileActivity.this, jsonObj.getString("msg"),
														Toast.LENGTH_SHORT).show();
											} catch (JSONException e) {
												LoadingDialog.dismiss();
												e.printStackTrace();
											}
										}
								    }

									@Override
								    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
								    {
								        Toast.makeText(PersonFileActivity.this, "",
								                Toast.LENGTH_SHORT).show();
								    }
								});

							}

						}).show();
			} else {
				// Pressing submit with no accepted edits only shows a toast.
				Toast.makeText(PersonFileActivity.this, "", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		// Accepts nicknames of 2 to 10 characters: "ab" passes, "a" and an 11-character name fail.
		// AlertDialog closes after the positive button in both branches, so a rejected entry means
		// reopening the dialog.
		case R.id.myself_layout_nickname:
			// Each dialog replaces the shared inputEdit field, and its listener reads that field
			// when clicked, so only the most recently built EditText is read.
			inputEdit = new EditText(PersonFileActivity.this);
			inputEdit.setGravity(Gravity.CENTER);
			dialogBuilder = new AlertDialog.Builder(PersonFileActivity.this)
					.setTitle("").setView(inputEdit);
			dialogBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input_nickName = inputEdit.getText()
									.toString();
							if (input_nickName.length() > 10||input_nickName.length() < 2) {
								Toast.makeText(PersonFileActivity.this, "名字的长度为3~10之间", Toast.LENGTH_SHORT).show();
							} else {
								// Only the nickname is also written into user. The greencard, home
								// and live dialogs change just their TextView, which the submit
								// paths read.
								user.setNickname(input_nickName);
								nicknameText.setText(input_nickName);
								infoChanged = true;
								modifyButton.setBackgroundColor(getResources()
										.getColor(R.color.wheel_timebtn_nor));
								modifyButton.setTextColor(getResources().getColor(
										R.color.white));
								dialog.dismiss();
							}
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.show();
			break;
		case R.id.myself_layout_greencard:
			inputEdit = new EditText(PersonFileActivity.this);
			inputEdit.setGravity(Gravity.CENTER);
			dialogBuilder = new AlertDialog.Builder(PersonFileActivity.this)
					.setTitle("").setView(inputEdit);
			dialogBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input_greencard = inputEdit.getText()
									.toString();
							// Validator.isIDCard decides acceptance; a rejected value leaves
							// greencardText unchanged.
							if (!Validator.isIDCard(input_greencard)) {
								Toast.makeText(PersonFileActivity.this, "身份证格式不正确",
										Toast.LENGTH_SHORT).show();
							} else {
								greencardText.setText(input_greencard);
								infoChanged = true;
								modifyButton.setBackgroundColor(getResources()
										.getColor(R.color.wheel_timebtn_nor));
								modifyButton.setTextColor(getResources().getColor(
										R.color.white));
								dialog.dismiss();
							}
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.show();
			break;
		case R.id.myself_layout_home:
			inputEdit = new EditText(PersonFileActivity.this);
			inputEdit.setGravity(Gravity.CENTER);
			dialogBuilder = new AlertDialog.Builder(PersonFileActivity.this)
					.setTitle("修改户籍所在地").setView(inputEdit);
			dialogBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input_home = inputEdit.getText()
									.toString();
							// Accepts 1 to 10 characters; an empty entry is rejected.
							if (input_home.length() > 10||input_home.length() < 1) {
								Toast.makeText(PersonFileActivity.this, "户籍地的长度为2~10之间", Toast.LENGTH_SHORT).show();
							} else {
								homeText.setText(input_home);
								infoChanged = true;
								modifyButton.setBackgroundColor(getResources()
										.getColor(R.color.wheel_timebtn_nor));
								modifyButton.setTextColor(getResources().getColor(
										R.color.white));
								dialog.dismiss();
							}
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.show();
			break;
		case R.id.myself_layout_live:
			inputEdit = new EditText(PersonFileActivity.this);
			inputEdit.setGravity(Gravity.CENTER);
			dialogBuilder = new AlertDialog.Builder(PersonFileActivity.this)
					.setTitle("").setView(inputEdit);
			dialogBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input_live = inputEdit.getText()
									.toString();
							// Same length rule as the home dialog: 1 to 10 characters.
							if (input_live.length() > 10||input_live.length() < 1) {
								Toast.makeText(PersonFileActivity.this, "现居地的长度为2~10之间", Toast.LENGTH_SHORT).show();
							} else {
								liveText.setText(input_live);
								infoChanged = true;
								modifyButton.setBackgroundColor(getResources()
										.getColor(R.color.wheel_timebtn_nor));
								modifyButton.setTextColor(getResources().getColor(
										R.color.white));
								dialog.dismiss();
							}
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.show();
			break;
		case R.id.myself_layout_sex:	
			// Both pickers are shown at the bottom of the window, anchored through the clicked
			// row's window token.
			sexPicker.showAtLocation(
					v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.myself_layout_years:
			datePicker.showAtLocation(
					v, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.myself_layout_qq:

			// A numeric keyboard is requested and at least 5 characters are required, so "12345"
			// passes and "1234" fails. There is no upper limit.
			inputEdit = new EditText(PersonFileActivity.this);
			inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			inputEdit.setGravity(Gravity.CENTER);
			dialogBuilder = new AlertDialog.Builder(PersonFileActivity.this)
					.setTitle("").setView(inputEdit);
			dialogBuilder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String input_qq = inputEdit.getText().toString();
							if (input_qq.length() < 5) {
								Toast.makeText(PersonFileActivity.this, "你有这么短的QQ号码，我不信",
										Toast.LENGTH_SHORT).show();
							} else {
								qqText.setText(input_qq);
								infoChanged = true;
								modifyButton.setBackgroundColor(getResources()
										.getColor(R.color.wheel_timebtn_nor));
								modifyButton.setTextColor(getResources().getColor(
										R.color.white));
								dialog.dismiss();
							}
						}
					});
			dialogBuilder.setNegativeButton("取消", null);
			dialogBuilder.show();
			break;
		case R.id.myself_layout_password:
			openChangePassword();
			break;
		case R.id.myself_layout__back:
			finish();
			break;
		// Shows LoadingDialog before building the request; the success, JSON-error and failure
		// callbacks each dismiss it.
		case R.id.myself_layout_enter:
			if (infoChanged) {
				Snackbar.make(v, "", Snackbar.LENGTH_LONG)
						.setActionTextColor(
								getResources().getColor(R.color.title))
						.setAction("确认", new OnClickListener() {
							@Override
							public void onClick(View v) {
								LoadingDialog.show();
								final User newUser = SaveUserUtil
										.loadAccount(PersonFileActivity.this);
								RequestParams params=new RequestParams();
								params.put("action",
										"update_message");
								params.put("student", student);
								if (nicknameText.getText().toString().trim() != null
										&& !nicknameText.getText().toString()
												.trim().equals("")) {
									params.put("nickname",
											nicknameText.getText().toString()
													.trim());
									newUser.setNickname(nicknameText.getText()
											.toString().trim());
								} else {
									params.put("nickname",
											user.getNickname());
								}
								if (yearsText.getText().toString().trim() != null
										&& !yearsText.getText().toString()
												.trim().equals("")) {
									params.put("borntime",
											yearsText.getText().toString()
													.trim());
									newUser.setBorntime(yearsText.getText()
											.toString().trim());
								} else {
									params.put("borntime",
											user.getBorntime());
								}
								if (liveText.getText().toString().trim() != null
										&& !liveText.getText().toString()
												.trim().equals("")) {
									params.put("city", liveText.getText()
											.toString().trim());
									newUser.setCity(liveText.getText()
											.toString().trim());
								} else {
									params.put("city", user.getCity());
								}
								if (sexText.getText().toString().trim() != null
										&& !sexText.getText().toString().trim()
												.equals("")) {
									params.put("",
											sexText.getText().toString().trim());
									newUser.setSex(sexText.getText().toString()
											.trim());
								} else {
									params.put("",
											user.getSex());
								}
								params.put("years", user.getYears());
								if (!qqText.getText().toString().trim().equals("")) {
									params.put("qq", qqText.getText().toString().trim());
								}
								if (greencardText.getText().toString().trim() != null
										&& !greencardText.getText().toString()
												.trim().equals("")) {
									params.put("greencard", greencardText
											.getText().toString().trim());
									newUser.setGreencard(greencardText.getText()
											.toString().trim());
								} else {
									params.put("greencard",
											user.getGreencard());
								}
								if (homeText.getText().toString().trim() != null
										&& !homeText.getText().toString()
												.trim().equals("")) {
									params.put("bornin", homeText.getText()
											.toString().trim());
									newUser.setBornin(homeText.getText()
											.toString().trim());
								} else {
									params.put("bornin",
											user.getBornin());
								}
								
								AsyncHttpClient httpClient=new AsyncHttpClient();
								httpClient.post(requestUrl, params, new AsyncHttpResponseHandler() {
									@Override
								    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
								    {
										String json = new String(responseBody);
										if(json!=null){
											try {
												// Dismissed before parsing so the dialog closes
												// whether or not the JSON is valid.
												LoadingDialog.dismiss();
												JSONObject jsonObj=new JSONObject(json);
												
												if(jsonObj.getString("code").equals("success")){
													SaveUserUtil.saveAccount(PersonFileActivity.this, newUser);
													Intent intent = new Intent(
													"com.user.RefreshIconReceiver");
													LocalBroadcastManager.getInstance(PersonFileActivity.this).sendBroadcast(intent);
													finish();
												}
												Toast.makeText(PersonFileActivity.this, jsonObj.getString("msg"),
														Toast.LENGTH_SHORT).show();
											} catch (JSONException e) {
												LoadingDialog.dismiss();
												e.printStackTrace();
											}
										}
								    }

									@Override
								    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
								    {
								        LoadingDialog.dismiss();
								        Toast.makeText(PersonFileActivity.this, "",
								                Toast.LENGTH_SHORT).show();
								    }
								});

							}

						}).show();
			} else {
				Toast.makeText(PersonFileActivity.this, "", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.myself_layout_myicon:
			togglePopupWindow();
			break;
			// requestPermission runs the callback only once the permission is held. The popup is
			// closed before the camera flow starts, and nothing starts when student is null.
			case R.id.third_popupwindow_textView_camera:
				requestPermission(
						permission.CAMERA,
						new PermissionUtils.PermissionRequestSuccessCallBack() {
							@Override
							public void onHasPermission() {
								// 此处为权限请求成功后的回调
								if(popupWindow!=null){
									popupWindow.dismiss();
								}
								if (student !=null) {
									photoHelper.imageSelection(user.getStudent(),"take");
								}
							}
						});
				

				break;
			case R.id.third_popupwindow_textView_photo:
				// Gallery selection needs read-storage permission and passes an empty mode to
				// imageSelection, unlike the camera's "take".
				requestPermission(
						permission.READ_EXTERNAL_STORAGE,
						new PermissionUtils.PermissionRequestSuccessCallBack() {

							@Override
							public void onHasPermission() {
								// 此处为权限请求成功后的回调
								if(popupWindow!=null){
									popupWindow.dismiss();
								}
								if (student !=null) {
									photoHelper.imageSelection(user.getStudent(),"");
								}
							}
						});
				

				break;
			case R.id.third_popupwindow_textView_quxiaoo:
				if(popupWindow!=null){
					popupWindow.dismiss();
				}
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Passes the stored password and the student id as the "password" and "user" extras. The
	 * activity is started without asking for a result.
	 */
	private void openChangePassword(){
		Intent intent = new Intent(PersonFileActivity.this,
				ChangePasswordActivity.class);
		intent.putExtra("password",user.getPassword());
		intent.putExtra("user", student);
		this.startActivity(intent);
	}
	
	
	/**
	 * Creates a new SimpleDateFormat on each call because that class is not thread-safe. It uses
	 * the default locale and time zone, so a Date at local midnight on 5 July 2001 yields
	 * "2001-07-05".
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}


	/**
	 * Runs for every dismissal (cancel, outside tap or photo choice), so the 0.7 dimming from
	 * togglePopupWindow is always undone.
	 */
	@Override
	public void onDismiss() {
		//修改颜色（变亮）
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
	}




	/**
	 * Dispatches by request code: 777 phone change, 2000 image to crop, 4000 cropped image, 3000
	 * direct gallery image, 199 profile extras.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		
		if(requestCode == 777){//修改手机号码后返回
			if(resultCode !=RESULT_OK){
				return;
			}
			if(data!=null){
				// The new number updates the text view and a fresh stored copy, not the in-memory
				// user, so a later submit does not overwrite it from user.
				mobileNumber = data.getStringExtra("number");
				if(mobileNumber!=null){
					contactText.setText(mobileNumber);
					User mUser=SaveUserUtil.loadAccount(this);
					mUser.setMobile(mobileNumber);
					SaveUserUtil.saveAccount(this,mUser);
				}
			}
		}
	
		// A picked image returns its URI in data. When data is null, the camera's capture URI is
		// cropped instead, with 200, 200 and the student id passed to the helper.
		if (requestCode == 2000) {// 取得图片后进行裁剪
			if (resultCode == RESULT_OK) {
				if (data != null) {
					photoHelper.cropImageUri(data.getData(), 200,
							200,user.getStudent());
				} else {
					photoHelper.cropImageUri(
							photoHelper.getCaptureUri(),
							200, 200,user.getStudent());
				}
			}
		}else if(requestCode == 4000){//图片裁剪后返回
			if(resultCode == RESULT_OK){
				
				
				// The crop's output path comes from the helper; when it is null, nothing is
				// uploaded and no dialog is shown.
				final String cropPath =photoHelper.getCropPath();
				
				
				if(cropPath !=null){
					
					progressDialog.show();
					
					
					// uploadIcon does blocking HTTP I/O, which Android forbids on the main thread,
					// so it runs on a new thread. The mode "tack" differs from the empty string,
					// so the file keeps its own name.
					new Thread(){
						@Override
						public void run() {
							super.run();
							uploadIcon(cropPath,"tack");
							
						}
						
					}.start();
					
				}
			
			}
			
		}else if(requestCode == 3000){//直接上传所选图片

				// Uploads the picked image without cropping. The resultCode is not checked, so a
				// result without data simply does nothing, and any exception while resolving the
				// path shows a failure toast.
				try {


					if(data!=null){
						if(data.getData()!=null){
							Uri uri_three = data.getData();
							if (uri_three != null) {
								// SetImageUtil converts the content URI to a file path. A null
								// path means no upload and no progress dialog.
								picturePath = SetImageUtil.getPath(PersonFileActivity.this, uri_three);

								if(picturePath!=null){
									progressDialog.show();
									
									

									new Thread(){
										@Override
										public void run() {
											super.run();
											uploadIcon(picturePath,"");
											
										}
										
									}.start();
							}}
						}
					}

				} catch (Exception e) {
					Toast.makeText(PersonFileActivity.this, "头像修改失败", Toast.LENGTH_SHORT).show();
				}

		}else if(requestCode == 199 ){//修改个人信息成功	

			// Applies returned nickname, sex and years to the in-memory user only; storage is not
			// updated here.
			if(data!=null){
			String nickname = data.getStringExtra("nickname");
			String sex=data.getStringExtra("");
			data.getStringExtra("qq");
			String birthdate=data.getStringExtra("years");
			user.setNickname(nickname);
			user.setSex(sex);
			user.setYears(birthdate);
			}
		}
	
	}

	
	/**
	 * Must run off the main thread. It compresses the image, posts it as Base64 form data, and on
	 * HTTP 200 stores the new icon name and sends uploadHandler what=0 with the path; otherwise it
	 * sends what=1.
	 */
	public void uploadIcon(String path,String action){

		// Keeps the text after the last slash: "/sdcard/pics/crop_1.jpg" gives "crop_1.jpg". With
		// no slash, lastIndexOf returns -1, so the whole path is kept.
		String fileName=path.substring(path.lastIndexOf("/")+1);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();            
        Bitmap bitmap=ImageCompressUtils.getimage(path);
        // An undecodable image reports failure through the handler, which also dismisses the
        // progress dialog.
        if (bitmap == null) { // 图片无法解码
            uploadHandler.sendEmptyMessage(1);
            return;
        }
        // 以50的质量压缩为JPEG
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);  
        // JPEG quality 50 trades image detail for a smaller upload.
        byte[] photo = baos.toByteArray(); 
		
		// encodeLines inserts line breaks into the Base64 text. UrlEncodedFormEntity later
		// percent-encodes those breaks and the '+', '/' and '=' characters, so they reach the
		// server intact.
		String str=new String(Base64Coder.encodeLines(photo));
		HttpClient httpClient = new DefaultHttpClient();
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		              nameValuePairs.add(new BasicNameValuePair("file",str));
		              // For the direct gallery upload, the name is rebuilt as the student id, an
		              // underscore, the current time run through formatter, and ".jpg".
		              if(action.equals("")){
		            	  SimpleDateFormat formatter = new SimpleDateFormat("");
		            	  Date date = new Date(System.currentTimeMillis()); 
		            	  fileName=user.getStudent()+"_"+formatter.format(date)+".jpg";
		              }
		              nameValuePairs.add(new BasicNameValuePair("filename", fileName));
		              
		             
		              nameValuePairs.add(new BasicNameValuePair("student",user.getStudent()));

		              nameValuePairs.add(new BasicNameValuePair("action", "update_icon"));		          
		      cz.msebera.android.httpclient.client.methods.HttpPost postMethod = new cz.msebera.android.httpclient.client.methods.HttpPost("http://service.example/YfriendService/DoGetUser");		      
		              try
          {
              cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity entity=new cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity(nameValuePairs, "UTF-8");
              postMethod.addHeader("Accept", "text/javascript, text/html, application/xml, text/xml");
              postMethod.addHeader("Accept-Charset", "");
              postMethod.addHeader("Accept-Encoding", "gzip,deflate,sdch");
              postMethod.addHeader("Connection", "Keep-Alive");
              postMethod.addHeader("Cache-Control", "no-cache");
              postMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
              postMethod.setEntity(entity);
              
              // Blocks this worker thread until the server responds or an exception is thrown.
              HttpResponse response = httpClient.execute(postMethod);

              System.out.println(response.getStatusLine().getStatusCode());
              HttpEntity resultEntity = response.getEntity();
              // EntityUtils.toString reads the entity to its end, which also lets the connection
              // be released; the body is only printed, not examined.
              System.out.println(cz.msebera.android.httpclient.util.EntityUtils.toString(resultEntity));
              
              // Success is judged only by HTTP status 200, not by the response body.
              if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
              {
            	  
            //上传成功，保存头像名
            	  picturePath = path;
            	  // The new name goes into both the in-memory user and a freshly loaded stored
            	  // copy, so later loads and broadcast receivers see the same name.
            	  user.setIcon(fileName);
            	  User existedUser = SaveUserUtil.loadAccount(PersonFileActivity.this);
            	  existedUser.setIcon(fileName);
            	  SaveUserUtil.saveAccount(PersonFileActivity.this, existedUser);
            	  Intent intent = new Intent("com.user.RefreshIconReceiver");
            	  intent.putExtra("filename", fileName);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
					
					System.out.println("");
					// Views cannot be touched from this thread, so the result is handed to
					// uploadHandler, carrying the local path for display.
					Message msg=new Message();
					msg.what=0;
					msg.obj=picturePath;
					uploadHandler.sendMessage(msg);
				}else {
					System.out.println("");
					Message msg=new Message();
					msg.what=1;
					uploadHandler.sendMessage(msg);
				}

				// Shutting down the connection manager frees this per-call client's connections in
				// both the success and error branches.
				httpClient.getConnectionManager().shutdown();
			}catch (Exception e)
			{  
				// On an exception, the dialog is dismissed here and no handler message is sent, so
				// the user sees no toast.
				progressDialog.dismiss();
				httpClient.getConnectionManager().shutdown();
				e.printStackTrace();      
				}
		
	}
	
	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs on the main looper. what=0 means success with the path in obj; what=1
	 * means failure.
	 */
	Handler uploadHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				progressDialog.dismiss();
				String imagePath=(String)msg.obj;
				Log.i(getClass().getName(),imagePath);
				Toast.makeText(PersonFileActivity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
				
				// Shows the local file that was just uploaded instead of fetching it back from the
				// server.
				Picasso.with(PersonFileActivity.this).load(new File(imagePath))
				.resize(200, 200).centerInside()
				.into(circleIcon);
				
			}else if (msg.what == 1) {
				progressDialog.dismiss();
				Toast.makeText(PersonFileActivity.this, "头像修改失败", Toast.LENGTH_SHORT).show();
			}
		}};



}
