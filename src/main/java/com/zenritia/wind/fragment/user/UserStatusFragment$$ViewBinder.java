/*
 * Wires UserStatusFragment's list view, refresh layout and tv field to views in a layout, and
 * nulls all three in unbind. A missing id makes findRequiredView fail with the quoted description.
 * The names mlistview and mRefreshLayout appear only in those messages, while the assigned fields
 * are listView and refreshLayout.
 */
package com.zenritia.wind.fragment.user;

import android.view.View;

import butterknife.ButterKnife;

import com.elyb2018.aleka.R;

public class UserStatusFragment$$ViewBinder<T extends UserStatusFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_luntan_listview, "field 'mlistview'");
    target.listView = finder.castView(view, R.id.fragment_luntan_listview, "field 'mlistview'");
    view = finder.findRequiredView(source, R.id.fragment_luntan_freshLayout, "field 'mRefreshLayout'");
    target.refreshLayout = finder.castView(view, R.id.fragment_luntan_freshLayout, "field 'mRefreshLayout'");
    view = finder.findRequiredView(source, R.id.tv, "field 'tv'");
    target.tv = finder.castView(view, R.id.tv, "field 'tv'");
  }

  @Override
  public void unbind(T target) {
    // Clearing these lets the fragment drop references to a destroyed view tree.
    target.listView = null;
    target.refreshLayout = null;
    target.tv = null;
  }
}
