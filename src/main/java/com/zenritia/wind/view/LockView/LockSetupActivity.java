/*
 * Lets the user set a gesture password by tapping grid checkboxes and pressing OK twice, or turn
 * an existing one off. Each tapped point adds its digit once to pattern. OK checks the length,
 * keeps the first drawing in firstPattern and compares the second drawing with it. A match writes
 * the "lock" flag and the "gesture" string to the "user_message" preferences, and close clears
 * both.
 */
package com.zenritia.wind.view.LockView;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elyb2018.aleka.R;
import com.zenritia.wind.activity.BaseActivity;

//手势密码设置：依次点选九个点中的至少4个，绘制两次一致后开启；已开启时可关闭
public class LockSetupActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout backLayout;
    TextView hintText, okText, closeText;
    GridLayout pointsLayout;
    CheckBox[] points = new CheckBox[9];
    StringBuilder pattern = new StringBuilder();
    String firstPattern;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        preferences = getSharedPreferences("user_message", MODE_PRIVATE);
        backLayout = (LinearLayout) findViewById(R.id.lock_layout_back);
        hintText = (TextView) findViewById(R.id.lock_tv_hint);
        okText = (TextView) findViewById(R.id.lock_tv_ok);
        closeText = (TextView) findViewById(R.id.lock_tv_close);
        pointsLayout = (GridLayout) findViewById(R.id.lock_layout_points);
        // Points get tags 1 to 9, one character each. So pattern's length is the number of
        // distinct points, and indexOf finds repeats: tapping 1, 5, 9, 5 gives "159".
        for (int i = 0; i < 9; i++) {
            points[i] = new CheckBox(this);
            points[i].setTag(i + 1);
            // These checkboxes are created without an id, so their clicks reach the default branch
            // of onClick.
            points[i].setOnClickListener(this);
            pointsLayout.addView(points[i]);
        }
        backLayout.setOnClickListener(this);
        okText.setOnClickListener(this);
        closeText.setOnClickListener(this);
        if (!preferences.getBoolean("lock", false)) {
            closeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_layout_back:
                finish();
                break;
            case R.id.lock_tv_close:
                preferences.edit().putBoolean("lock", false).remove("gesture").commit();
                Toast.makeText(this, "手势密码已关闭", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case R.id.lock_tv_ok:
                if (pattern.length() < 4) {
                    Toast.makeText(this, "至少连接4个点，请重新绘制", Toast.LENGTH_SHORT).show();
                } else if (firstPattern == null) {
                    firstPattern = pattern.toString();
                    hintText.setText("请再次绘制手势密码");
                } else if (firstPattern.equals(pattern.toString())) {
                    preferences.edit().putBoolean("lock", true).putString("gesture", firstPattern).commit();
                    Toast.makeText(this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A mismatch drops the first drawing too, so the user has to draw twice again.
                    firstPattern = null;
                    hintText.setText("与上次绘制不一致，请重新绘制");
                }
                // Runs after every OK branch, including a short or mismatched drawing, so the next
                // drawing starts from an empty grid.
                resetPoints();
                break;
            default:
                // 点选一个点：记入手势，已选的点保持选中
                String point = String.valueOf(v.getTag());
                // indexOf skips a point already in the pattern. A click toggles a CheckBox, so the
                // box is then forced checked, which keeps a point tapped a second time selected.
                if (pattern.indexOf(point) < 0) {
                    pattern.append(point);
                }
                ((CheckBox) v).setChecked(true);
                break;
        }
    }

    private void resetPoints() {
        pattern.setLength(0);
        for (CheckBox point : points) {
            point.setChecked(false);
        }
    }
}
