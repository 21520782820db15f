package com.zenritia.wind.fragment;

/**
 * 可见时加载数据的 Fragment（与 LazyLoadFragment 同一约定）
 */
public abstract class BaseFragment extends LazyLoadFragment {
}
