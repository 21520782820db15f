/*
 * Menu screen with two entries that open MyOrderActivity and MyClassActivity and pass on the user
 * from the launching intent. Both are started with request code 100. When either returns result
 * 300, this screen also sets 300 and finishes, so a close request climbs back through each screen
 * in the chain.
 */
package com.zenritia.wind.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.User;

public class MyMainOrderActivity extends FragmentActivity implements View.OnClickListener {

    public User user;
    LinearLayout backLayout;
    RelativeLayout orderLayout, couponLayout;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main_order);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        user = (User) intent.getSerializableExtra("user");
        initViews();
    }

    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.my_main_class_layout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        orderLayout = (RelativeLayout) findViewById(R.id.myself_layout_my_main_order);
        orderLayout.setOnClickListener(MyMainOrderActivity.this);


        couponLayout = (RelativeLayout) findViewById(R.id.myself_layout_main_quan);
        couponLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myself_layout_main_quan:
                intent = new Intent(MyMainOrderActivity.this, MyClassActivity.class);
                intent.putExtra("user", user);
                // Request code 100 is the value onActivityResult checks for.
                startActivityForResult(intent,100);
                break;
            case R.id.myself_layout_my_main_order:
                intent = new Intent(MyMainOrderActivity.this, MyOrderActivity.class);
                intent.putExtra("user", user);
                startActivityForResult(intent,100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the cancelled result from a plain back press, keeps this
        // screen open.
        if(requestCode ==100 &&resultCode==300){
            setResult(300);
            finish();
        }
    }
}
