/*
 * Collects a new user's profile on a registration screen, checks it, and posts it with the phone,
 * password and SMS data held by the hosting PhoneRegsterActivity. The view is built once and
 * cached in rootView, and onDestroyView detaches it so it can be attached again later. onClick
 * sends each tap to going back, picking a gender or submit. submit shows the loading dialog and
 * disables the enter button, and each response path then either closes the activity or dismisses
 * the dialog and enables the button again.
 */
package com.zenritia.wind.fragment.register;

import cz.msebera.android.httpclient.Header;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.PhoneRegsterActivity;
import com.zenritia.wind.location.LocationHelper;
import com.zenritia.wind.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegisterMessageFragment extends Fragment implements View.OnClickListener{

	/**
	 * Cached view kept across view recreation: onCreateView builds it only while it is null, and
	 * onDestroyView detaches it from its parent.
	 */
	View rootView;
	LinearLayout backLayout;
	LinearLayout womanLayout,manLayout;
	TextView womanTextView,manTextView,enterTextView;
	EditText nicknameEditText,passwordEditText,passwordAgainEditText;
	EditText genderEditText,greenCardEditText,ageEditText,bornInEditText,cityEditText;
	/**
	 * Both are overwritten from the form by submit; gender is also assigned by selectSex.
	 */
	String nickname,gender = "";
	private LocationHelper helper;
	/**
	 * Endpoint that submit posts the registration form to, with action=save.
	 */
	private String requestUrl = "http://service.example/YfriendService/DoGetUser";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the first call inflates and wires the views; later calls return the same view, so
		// the listeners and the LocationHelper are created once per fragment instance.
		if( rootView == null ) {
			// Must run before submit, which calls LoadingDialog.show and dismiss.
			LoadingDialog.init(getActivity(),"");
			helper = new LocationHelper(getActivity());
			rootView = inflater.inflate(R.layout.fragment_phone_regster_message, container, false);
			womanTextView = (TextView)rootView.findViewById(R.id.phone_regster_textview_woman);
			manTextView = (TextView)rootView.findViewById(R.id.phone_regster_textview_man);
			enterTextView = (TextView)rootView.findViewById(R.id.phone_regster_textview_enter);
			backLayout = (LinearLayout)rootView.findViewById(R.id.phone_register_message_layout__back);
			backLayout.setOnClickListener(this);
			womanLayout = (LinearLayout)rootView.findViewById(R.id.phone_regster_layout_woman);
			manLayout = (LinearLayout)rootView.findViewById(R.id.phone_regster_layout_man);
			genderEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_gender);
			greenCardEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_green_card);
			ageEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_age);
			bornInEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_born_in);
			cityEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_city);
			nicknameEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_nickname);
			nicknameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,  int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			passwordEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_password);
			passwordEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,  int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			passwordAgainEditText = (EditText)rootView.findViewById(R.id.phone_regster_editText_password_again);
			passwordAgainEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,  int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			// These taps, and the back layout's, all go to onClick, which dispatches by view id.
			womanLayout.setOnClickListener(this);
			manLayout.setOnClickListener(this);
			enterTextView.setOnClickListener(this);
		}
		return rootView;
	}

	/**
	 * 从父布局中移除缓存的view
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached view still has its old parent. Android throws IllegalStateException when a
		// view that already has a parent is added again, so it is removed here before onCreateView
		// returns it next time.
		if (rootView != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_register_message_layout__back:
			getActivity().finish();
			break;
		case R.id.phone_regster_layout_woman:
			selectSex(0);
			break;
		case R.id.phone_regster_layout_man:
			selectSex(1);
			break;
		case R.id.phone_regster_textview_enter:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads every field, then checks them in order. Only the first failing check shows a toast,
	 * and nothing is sent unless every check passes.
	 */
	private void submit() {
		nickname = nicknameEditText.getText().toString();
		gender = genderEditText.getText().toString().trim();
		String age = ageEditText.getText().toString().trim();
		String greenCard = greenCardEditText.getText().toString().trim();
		String bornIn = bornInEditText.getText().toString().trim();
		String city = cityEditText.getText().toString().trim();
		// Nickname is not trimmed and must be 2 to 10 chars inclusive. For example "ab" (2)
		// passes, while an 11-char name goes to the toast in the else branch.
		if( nickname.length() <= 10  && nickname.length() >= 2 ){
			// The other fields are trimmed, so input made only of spaces counts as empty. They are
			// checked in this order: gender, green card, age, birthplace, city.
			if( gender.length() <= 0){
				Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
			}else if(greenCard.length() <= 0){
				Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
			}else if(age.length() <= 0){
				Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
			}else if(bornIn.length() <= 0){
				Toast.makeText(getActivity(), "\u8bf7\u8f93\u5165\u6237\u7c4d\u5730", Toast.LENGTH_SHORT).show();
			}else if(city.length() <= 0){
				Toast.makeText(getActivity(), "\u8bf7\u8f93\u5165\u73b0\u5c45\u5730", Toast.LENGTH_SHORT).show();
			}else{
				// The disabled button blocks a second submission while this request is in flight.
				// Each callback path below re-enables it, except the success path, which finishes
				// the activity.
				LoadingDialog.show();
				enterTextView.setEnabled(false);
				RequestParams params = new RequestParams();
				// The credentials are read from fields of the hosting activity, so this cast
				// throws ClassCastException if the fragment is hosted by any other activity.
				params.put("student",((PhoneRegsterActivity)getActivity()).phone);
				params.put("chargepassword", "");
				params.put("password", ((PhoneRegsterActivity)getActivity()).password);
				params.put("smscode", ((PhoneRegsterActivity)getActivity()).code);
				params.put("smstime", ((PhoneRegsterActivity)getActivity()).smsTime);
				params.put("", gender);
				params.put("nickname", nickname);
				params.put("greencard", greenCard);
				params.put("icon", "");
				params.put("city", city);
				params.put("bornin", bornIn);
				params.put("borntime", "");
				params.put("location", "");
				params.put("years", age);
				params.put("mobile", ((PhoneRegsterActivity)getActivity()).phone);
				params.put("action", "save");
				new AsyncHttpClient().post(requestUrl, params, new AsyncHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// The response can arrive after the fragment is detached. getActivity is
						// then null, and returning here avoids a NullPointerException in Toast or
						// finish.
						if (getActivity() == null) return;
						// Decodes the body with the platform default charset.
						String jo_str = new String(responseBody);
						JSONObject jo;
						if( jo_str != null){
							try {
								jo = new JSONObject(jo_str);
								// A body with no "code" key makes getString throw JSONException,
								// so it takes the catch path rather than the failure branch. Only
								// "success" closes the activity.
								if( jo.getString("code").equals("success")){
									Toast.makeText(PhoneRegisterMessageFragment.this.getActivity(), "", Toast.LENGTH_SHORT).show();
									LoadingDialog.dismiss();
									PhoneRegisterMessageFragment.this.getActivity().finish();
								}else{
									Toast.makeText(PhoneRegisterMessageFragment.this.getActivity(), "", Toast.LENGTH_SHORT).show();
									LoadingDialog.dismiss();
									enterTextView.setEnabled(true);
								}

							} catch( JSONException e ){
								// Malformed JSON shows no toast, but it still dismisses the dialog
								// and enables the button again, so the user can retry.
								e.printStackTrace();
								LoadingDialog.dismiss();
								enterTextView.setEnabled(true);
							}
						}else{
							LoadingDialog.dismiss();
							enterTextView.setEnabled(true);
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								   Throwable error) {
						// Same detached-fragment guard as in onSuccess; it covers network errors
						// and non-2xx responses.
						if (getActivity() == null) return;
						Toast.makeText(PhoneRegisterMessageFragment.this.getActivity(), "", Toast.LENGTH_SHORT).show();
						enterTextView.setEnabled(true);
						LoadingDialog.dismiss();
					}
				});

			}
		}else{
			// Reached when the nickname length is outside 2 to 10.
			Toast.makeText(getActivity(), "\u540d\u5b57\u7684\u957f\u5ea6\u4e3a3~10\u4e4b\u95f4", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 选择性别
	 * @param select 0 为女，1 为男
	 */
	private void selectSex( int select ){
		// 0 highlights the woman option and 1 the man option, resetting the other to its normal
		// style; any other value changes nothing.
		if( select == 0 ){
			womanLayout.setBackgroundResource(R.drawable.shape_regster_sex_woman_focused);
			manLayout.setBackgroundResource(R.drawable.shape_regster_sex_man_nomal);
			womanTextView.setTextColor(Color.WHITE);
			manTextView.setTextColor(getResources().getColor(R.color.tab_text_bg));
			gender = "";
		}else if( select == 1 ){
			manLayout.setBackgroundResource(R.drawable.shape_regster_sex_man_focused);
			womanLayout.setBackgroundResource(R.drawable.shape_regster_sex_woman_nomal);
			manTextView.setTextColor(Color.WHITE);
			womanTextView.setTextColor(getResources().getColor(R.color.tab_text_bg));
			gender = "";
		}
	}

}
