/*
 * Keeps one static progress dialog for the whole app. create closes any shown dialog, then builds
 * a new one titled with the message. show displays it only if it is hidden, and dismiss closes it.
 * init, start and stop only forward to create, show(Context,String) and dismiss.
 */
package com.zenritia.wind.view;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * 加载中对话框: 全应用共用一个. create/init 只准备不显示, show(Context,String)/start 准备并显示,
 * dismiss/stop 关闭.
 */
public class LoadingDialog {
    private static SweetAlertDialog dialog;

    public static void create(Context context, String msg) {
        // Closing the old dialog first keeps it from staying on screen once the field points to
        // the new one.
        dismiss();
        dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText(msg);
    }

    public static void init(Context context, String msg) {
        create(context, msg);
    }

    public static void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void show(Context context, String msg) {
        create(context, msg);
        show();
    }

    public static void start(Context context, String msg) {
        show(context, msg);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void stop() {
        dismiss();
    }

    /**
     * 加载中不可取消 (返回键不关闭), 仍由 dismiss() 关闭
     */
    public static void cancel() {
        if (dialog != null) {
            dialog.setCancelable(false);
        }
    }
}
