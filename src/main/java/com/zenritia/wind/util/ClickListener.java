/*
 * One-method callback that receives the position of a clicked item.
 */
package com.zenritia.wind.util;

/**
 * 列表项点击回调。
 */
public interface ClickListener {
    void click(int position);
}
