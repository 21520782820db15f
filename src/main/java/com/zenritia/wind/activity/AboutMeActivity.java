/*
 * Static screen that inflates activity_about_me and only wires its back row to close the activity;
 * it loads no data and keeps no other state.
 */
package com.zenritia.wind.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elyb2018.aleka.R;

public class AboutMeActivity extends BaseActivity{

	LinearLayout layoutBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_me);
		
		initView();
	}
	
	public void initView() {
		
		layoutBack = (LinearLayout) findViewById(R.id.aboutme_layout_back);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
