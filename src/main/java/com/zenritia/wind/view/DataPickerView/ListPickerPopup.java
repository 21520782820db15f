/*
 * Popup with a single ListView column. setOptions, or its alias setPicker, fills it with plain
 * text rows. Tapping a row dismisses the popup and reports that row's position as the first index;
 * the other two indexes are always 0.
 */
package com.zenritia.wind.view.DataPickerView;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elyb2018.aleka.R;

import java.util.ArrayList;

/**
 * 底部弹出的单列选择框：点一行即选中并关闭，回调 onItemSelected(行号, 0, 0)。
 */
public class ListPickerPopup extends PopupWindow implements AdapterView.OnItemClickListener {

    public interface OnItemSelectedListener {
        /**
         * Only index1 carries a value from this popup; index2 and index3 are always 0.
         */
        void onItemSelected(int index1, int index2, int index3);
    }

    /**
     * Kept as the context for the adapter that setOptions creates.
     */
    private Activity activity;
    private ListView listView;
    private OnItemSelectedListener listener;

    public ListPickerPopup(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_list_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        listView = (ListView) getContentView().findViewById(R.id.list_picker_listview);
        listView.setOnItemClickListener(this);
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.white)));
        setOutsideTouchable(true);
    }

    public void setOptions(ArrayList<String> options) {
        // Each call replaces the adapter, so the new list fully replaces the old rows.
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, options));
    }

    // 个人资料页用的名字
    public void setPicker(ArrayList<String> options) {
        setOptions(options);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismisses first; with no listener set, a tap only closes the popup.
        dismiss();
        if (listener != null) {
            // The position equals the index into the options list passed to setOptions, because
            // the adapter shows that list one row per entry.
            listener.onItemSelected(position, 0, 0);
        }
    }
}
