/*
 * Popup date or time chooser built from three NumberPickers. YEAR_MONTH_DAY uses year, month and
 * day; HOURS_MINS uses hour and minute with the third picker hidden. The pickers start at the
 * current time. Submit builds a Calendar from their values, dismisses the popup and passes the
 * Date to both listener methods, so implementers override whichever method they use. Both setter
 * names set the same listener field.
 */
package com.zenritia.wind.view.DataPickerView;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.elyb2018.aleka.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月日或时分的选择弹窗，点“确定”回调选中的时间。
 */
public class DatePicker extends PopupWindow implements View.OnClickListener {

    public enum DatePickerType {
        YEAR_MONTH_DAY, HOURS_MINS
    }

    /**
     * 教练详情页实现 onDateSelect，个人资料页实现 onDateSelected；选中时两个都会被调用。
     */
    public interface DateSelectListener {
        /**
         * Empty default bodies let an implementer override only one of the two methods; the other
         * call then does nothing.
         */
        default void onDateSelect(Date date) {
        }

        default void onDateSelected(Date date) {
        }
    }

    private DatePickerType type;
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private NumberPicker thirdPicker;
    private DateSelectListener listener;

    /**
     * The true argument makes the popup focusable, so the pickers can take input.
     */
    public DatePicker(Activity activity, DatePickerType type) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_date_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.type = type;
        View view = getContentView();
        firstPicker = (NumberPicker) view.findViewById(R.id.date_picker_first);
        secondPicker = (NumberPicker) view.findViewById(R.id.date_picker_second);
        thirdPicker = (NumberPicker) view.findViewById(R.id.date_picker_third);
        view.findViewById(R.id.date_picker_submit).setOnClickListener(this);
        Calendar now = Calendar.getInstance();
        if (type == DatePickerType.YEAR_MONTH_DAY) {
            // The year range covers the current year and the 100 years before it; setRange can
            // change it later.
            setRange(now.get(Calendar.YEAR) - 100, now.get(Calendar.YEAR));
            firstPicker.setValue(now.get(Calendar.YEAR));
            secondPicker.setMinValue(1);
            secondPicker.setMaxValue(12);
            secondPicker.setValue(now.get(Calendar.MONTH) + 1);
            thirdPicker.setMinValue(1);
            // Day always runs from 1 to 31 whatever the month; on submit it is clamped to the real
            // month length.
            thirdPicker.setMaxValue(31);
            thirdPicker.setValue(now.get(Calendar.DAY_OF_MONTH));
        } else {
            firstPicker.setMinValue(0);
            firstPicker.setMaxValue(23);
            firstPicker.setValue(now.get(Calendar.HOUR_OF_DAY));
            secondPicker.setMinValue(0);
            secondPicker.setMaxValue(59);
            secondPicker.setValue(now.get(Calendar.MINUTE));
            thirdPicker.setVisibility(View.GONE);
        }
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
    }

    // 年份范围
    public void setRange(int startYear, int endYear) {
        // NumberPicker moves its current value into the new range if it falls outside, so a later
        // setRange call also adjusts the chosen year.
        firstPicker.setMinValue(startYear);
        firstPicker.setMaxValue(endYear);
    }

    public void setDateSelectListener(DateSelectListener listener) {
        this.listener = listener;
    }

    // 教练详情页用的名字
    public void setOnDateSelectListener(DateSelectListener listener) {
        setDateSelectListener(listener);
    }

    @Override
    public void onClick(View v) {
        // Starts from now, so in HOURS_MINS mode the result keeps today's date and only the hour,
        // minute and second are replaced.
        Calendar calendar = Calendar.getInstance();
        if (type == DatePickerType.YEAR_MONTH_DAY) {
            // The day is set to 1 first, so a month shorter than the chosen day does not roll over
            // while its length is looked up.
            calendar.set(firstPicker.getValue(), secondPicker.getValue() - 1, 1, 0, 0, 0);
            // Clamps the day to the month's real length: choosing February 31 in a non-leap year
            // gives February 28.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(thirdPicker.getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, firstPicker.getValue());
            calendar.set(Calendar.MINUTE, secondPicker.getValue());
            calendar.set(Calendar.SECOND, 0);
        }
        // Milliseconds are zeroed along with seconds, so the same picker values always produce
        // equal Date values.
        calendar.set(Calendar.MILLISECOND, 0);
        // The popup closes before the listener runs, even when no listener is set.
        dismiss();
        if (listener != null) {
            Date date = calendar.getTime();
            listener.onDateSelect(date);
            listener.onDateSelected(date);
        }
    }
}
