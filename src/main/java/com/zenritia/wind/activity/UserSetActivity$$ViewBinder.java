/*
 * Binds the sound and vibration check boxes of UserSetActivity to their layout views by id and
 * casts them to CheckBox. bind needs an inflated layout, because findRequiredView fails when an id
 * is missing. unbind sets both fields back to null.
 */
package com.zenritia.wind.activity;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.elyb2018.aleka.R;

public class UserSetActivity$$ViewBinder<T extends com.zenritia.wind.activity.UserSetActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is only used in error messages when the view is missing or the cast
    // fails.
    view = finder.findRequiredView(source, R.id.systemoption_cb_media, "field 'CbMedia'");
    target.mediaCheckBox = (CheckBox) finder.castView(view, R.id.systemoption_cb_media, "field 'CbMedia'");
    view = finder.findRequiredView(source, R.id.systemoption_cb_zhendong, "field 'CbZhendong'");
    target.vibrateCheckBox = (CheckBox) finder.castView(view, R.id.systemoption_cb_zhendong, "field 'CbZhendong'");
  }

  @Override public void unbind(T target) {
    target.mediaCheckBox = null;
    target.vibrateCheckBox = null;
  }
}
