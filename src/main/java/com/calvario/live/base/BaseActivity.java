/*
 * Base screen that gives subclasses the signed-in user's id, read from private preferences, and
 * one progress dialog reused across show and dismiss calls.
 */
package com.calvario.live.base;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * 页面基类: 当前登录用户与加载框
 */

public class BaseActivity extends FragmentActivity {
    public static final String PREFERENCES_NAME = "chat_app";
    public static final String USER_ID_KEY = "user_id";

    private ProgressDialog loadingDialog;

    /**
     * 登录时存入 SharedPreferences 的用户 ID
     */
    public String getUserId() {
        // Gives an empty string when no id has been stored under USER_ID_KEY.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(USER_ID_KEY, "");
    }

    public void showLoadingDialog() {
        // Created lazily on first use and then reused, so repeated calls never stack dialogs.
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
