/*
 * Lets the user tick one of three refund reasons and returns the choice to the caller as a result
 * code. The three check boxes act as a single choice: ticking one clears the other two, and
 * unticking leaves none selected. Submit sets 3000, 6000 or 8000 for the first, second or third
 * reason, which CashBackActivity maps to reason ids 1 to 3, and then closes.
 */
package com.zenritia.wind.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elyb2018.aleka.R;

public class CashBackReasonActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout backLayout;
    RelativeLayout submitLayout;

    CheckBox reasonOneBox;
    CheckBox reasonTwoBox;
    CheckBox reasonThreeBox;

    public void initViews() {
        backLayout = (LinearLayout) findViewById(R.id.cash_back_reason_layout_back);
        backLayout.setOnClickListener(this);
        submitLayout = (RelativeLayout) findViewById(R.id.rl_refund_reason_submit);
        submitLayout.setOnClickListener(this);

        reasonOneBox = (CheckBox) findViewById(R.id.checkbox_cashback_reason_one);
        reasonOneBox.setOnClickListener(this);
        reasonTwoBox = (CheckBox) findViewById(R.id.checkbox_cashback_reason_two);
        reasonTwoBox.setOnClickListener(this);
        reasonThreeBox = (CheckBox) findViewById(R.id.checkbox_cashback_reason_three);
        reasonThreeBox.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_back);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cash_back_reason_layout_back:
                // Leaving by the back bar sets no result, so the caller receives the cancel result
                // and keeps its earlier reason.
                finish();
                break;
            case R.id.rl_refund_reason_submit:
                // The boxes are checked in the order one, two, three, and the click handling below
                // keeps at most one ticked. With none ticked no result is set, so the caller
                // receives the cancel result and its reason stays unchanged.
                if(reasonOneBox.isChecked()) {
                    setResult(3000);
                } else if(reasonTwoBox.isChecked()) {
                    setResult(6000);
                } else if(reasonThreeBox.isChecked()) {
                    setResult(8000);
                }
                finish();
                break;
            case R.id.checkbox_cashback_reason_one:
                // Only a tick clears the other two; unticking the current box leaves all three
                // clear.
                if(reasonOneBox.isChecked()) {
                    reasonTwoBox.setChecked(false);
                    reasonThreeBox.setChecked(false);
                }
                break;
            case R.id.checkbox_cashback_reason_two:
                if(reasonTwoBox.isChecked()) {
                    reasonOneBox.setChecked(false);
                    reasonThreeBox.setChecked(false);
                }
                break;
            case R.id.checkbox_cashback_reason_three:
                if(reasonThreeBox.isChecked()) {
                    reasonTwoBox.setChecked(false);
                    reasonOneBox.setChecked(false);
                }
                break;
        }
    }
}
