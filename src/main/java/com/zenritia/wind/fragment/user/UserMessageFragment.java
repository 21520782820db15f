/*
 * Shows a user's sex, age and id from a User passed in the fragment arguments under "user". The
 * layout is inflated and filled only on the first onCreateView, then cached in rootView and
 * returned on later calls, so the text set from the arguments survives view recreation.
 * ButterKnife binds the annotated fields on every call and unbinds them in onDestroyView. qqView
 * is bound but never given text here.
 */
package com.zenritia.wind.fragment.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.elyb2018.aleka.R;
import com.zenritia.wind.entity.User;

public class UserMessageFragment extends Fragment {
    @Bind(R.id.myself_textview_sex)
    TextView sexView;
    @Bind(R.id.myself_textview_age)
    TextView ageView;
    @Bind(R.id.myself_textview_qq)
    TextView qqView;
    @Bind(R.id.myself_textview_id)
    TextView idView;
    /**
     * Kept across onDestroyView, unlike the bound fields, so later onCreateView calls can return
     * it.
     */
    View rootView;
    User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read only on this first pass; later calls reuse the filled view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_message, container, false);
            ButterKnife.bind(this, rootView);
            Bundle bundle = getArguments();
            if (bundle != null) {
                user = (User) bundle.getSerializable("user");
                // Calling equals on the constant handles a null sex: any value other than 男, null
                // included, shows 女 with the woman icon.
                if ("男".equals(user.getSex())) {
                    sexView.setText("男");
                    Drawable drawableRight = getResources().getDrawable(R.mipmap.man);
                    // setCompoundDrawables does not size the drawable, so its bounds are set to
                    // its minimum size here; without this the icon would not appear.
                    drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
                    sexView.setCompoundDrawables(null, null, drawableRight, null);
                } else {
                    sexView.setText("女");
                    Drawable drawableRight = getResources().getDrawable(R.mipmap.woman);
                    drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
                    sexView.setCompoundDrawables(null, null, drawableRight, null);
                }
                ageView.setText(user.getYears());
                // Concatenation makes the id a String, so setText never receives an int, which it
                // would treat as a string resource id.
                idView.setText(user.getId() + "");
            }
        }
        // Binding again on every call restores the fields that unbind cleared in onDestroyView().
        ButterKnife.bind(this, rootView);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the fields after super leaves rootView intact for the next onCreateView.
        ButterKnife.unbind(this);
    }
}
