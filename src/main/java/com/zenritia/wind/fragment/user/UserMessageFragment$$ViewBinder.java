/*
 * Wires the four TextView fields of UserMessageFragment to views in a layout, and clears them
 * again. findRequiredView fails with the quoted field description when an id is absent, and
 * castView converts the found view to the field's type. unbind nulls the same four fields so the
 * fragment drops its references to a destroyed view tree.
 */
package com.zenritia.wind.fragment.user;

import android.view.View;

import butterknife.ButterKnife;

import com.elyb2018.aleka.R;

public class UserMessageFragment$$ViewBinder<T extends UserMessageFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for each lookup before its cast result is stored.
    View view;
    view = finder.findRequiredView(source, R.id.myself_textview_sex, "field 'myselfTextviewSex'");
    target.sexView = finder.castView(view, R.id.myself_textview_sex, "field 'myselfTextviewSex'");
    view = finder.findRequiredView(source, R.id.myself_textview_age, "field 'myselfTextviewAge'");
    target.ageView = finder.castView(view, R.id.myself_textview_age, "field 'myselfTextviewAge'");
    view = finder.findRequiredView(source, R.id.myself_textview_qq, "field 'myselfTextviewQq'");
    target.qqView = finder.castView(view, R.id.myself_textview_qq, "field 'myselfTextviewQq'");
    view = finder.findRequiredView(source, R.id.myself_textview_id, "field 'myselfTextviewId'");
    target.idView = finder.castView(view, R.id.myself_textview_id, "field 'myselfTextviewId'");
  }

  @Override
  public void unbind(T target) {
    // Only the fields are cleared; the views themselves are untouched.
    target.sexView = null;
    target.ageView = null;
    target.qqView = null;
    target.idView = null;
  }
}
