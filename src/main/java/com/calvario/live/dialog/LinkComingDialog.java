/*
 * Shows a bottom-anchored incoming link request from another user, with reject and accept buttons
 * and a thirty-second countdown that rejects automatically. Callers use newInstance, which puts
 * the nickname and head image URL into the arguments and shows the fragment, and then setListener
 * to receive one boolean: true for accept, false for reject or timeout. onViewCreated fills the
 * views from the arguments and posts the first tick. The static handler then re-posts itself every
 * second, writing the remaining seconds into the reject button, until millis reaches zero.
 * onDestroy clears the handler's queue so no tick runs after the fragment is gone.
 */
package com.calvario.live.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;
import com.calvario.live.helper.ImageLoadHelper;

import app.chat.core.listener.OnCommonListener;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 连麦请求对话框
 */

public class LinkComingDialog extends DialogFragment implements View.OnClickListener {

    private final int dialogType;
    private BaseActivity activity;
    private OnCommonListener listener;
    /**
     * Remaining countdown time in milliseconds. It starts at 30000 and drops by 1000 per tick, and
     * the handler reads and writes it directly.
     */
    private long millis;
    /**
     * The reject button doubles as the countdown display, so the handler needs it bound by
     * onViewCreated before the first tick runs.
     */
    private TextView rejectTv;
    private static final String OTHER_USER_NICK_KEY = "other_user_nick";
    private static final String OTHER_USER_HEAD_KEY = "other_user_head";

    /**
     * Runs the countdown on the looper of the thread that constructs the dialog. Its WeakReference
     * keeps a pending delayed message from holding the dialog in memory.
     */
    private static class LinkCountdownHandler extends Handler {
        private final WeakReference<LinkComingDialog> mDialog;

        LinkCountdownHandler(LinkComingDialog dialog) {
            this.mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LinkComingDialog dialog = mDialog.get();
            // If the dialog has already been collected, a queued tick does nothing.
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Each tick shows millis / 1000 before subtracting. Starting from 30000 the
                    // button reads 30, 29, ... 1, and the tick after the one showing 1 finds
                    // millis at 0 and times out, about thirty seconds after the first tick.
                    if (dialog.millis > 0) {
                        String strCountdown =
                                String.format(Locale.CHINA, dialog.getString(R.string.reject_one),
                                        dialog.millis / 1000);
                        dialog.rejectTv.setText(strCountdown);
                        dialog.millis = dialog.millis - 1000;
                        sendEmptyMessageDelayed(1, 1000);
                    } else {
                        // A timeout counts as a rejection and is reported as execute(false), the
                        // same as the reject button.
                        dialog.dismissAllowingStateLoss();
                        if (null != dialog.listener) {
                            dialog.listener.execute(false);
                        }
                    }
                    break;
            }
        }
    }

    private LinkCountdownHandler handler;

    public void setListener(OnCommonListener iListener) {
        this.listener = iListener;
    }

    /**
     * The handler and the 30-second budget are set up here, so every new instance starts its
     * countdown from full when onViewCreated posts the first tick.
     */
    public LinkComingDialog() {
        dialogType = 1;
        handler = new LinkCountdownHandler(this);
        millis = 30 * 1000;
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss before notifying the listener. dismissAllowingStateLoss lets this
        // run even after the activity has saved its state.
        switch (v.getId()) {
            case R.id.reject_tv:
                dismissAllowingStateLoss();
                if (null != listener) {
                    listener.execute(false);
                }
                break;

            case R.id.accept_tv:
                dismissAllowingStateLoss();
                if (null != listener) {
                    listener.execute(true);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_link_coming_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != activity) {
            activity = null;
        }
        // Removing every queued message stops the countdown, so neither the text update nor the
        // timeout callback fires after destruction. Nulling the field makes a repeated call skip
        // this block.
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (null != activity) {
            activity = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.transparent)));
                DisplayMetrics dm = new DisplayMetrics();
                if (getActivity() == null) {
                    return;
                }
                WindowManager wm = getActivity().getWindowManager();
                if (wm == null) {
                    return;
                }
                wm.getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams lp = window.getAttributes();
                // Docks the dialog to the bottom edge at full width, with no dimming of the
                // content behind it.
                lp.gravity = Gravity.BOTTOM;
                lp.dimAmount = 0.0f;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host is a BaseActivity. The same reference is passed to ImageLoadHelper
        // below and is cleared in onDismiss and onDestroy.
        activity = (BaseActivity) getActivity();
        rejectTv = (TextView) view.findViewById(R.id.reject_tv);
        rejectTv.setOnClickListener(this);
        TextView acceptTv = (TextView) view.findViewById(R.id.accept_tv);
        acceptTv.setOnClickListener(this);
        TextView comingFromTv = (TextView) view.findViewById(R.id.coming_from_tv);
        ImageView headIv = (ImageView) view.findViewById(R.id.head_iv);
        TextView nickTv = (TextView) view.findViewById(R.id.nick_tv);
        Bundle bundle = getArguments();
        if (null != bundle) {
            String userHead = bundle.getString(OTHER_USER_HEAD_KEY);
            // An empty or missing head URL falls back to the bundled default image.
            if (!TextUtils.isEmpty(userHead)) {
                ImageLoadHelper.loadHeadImage(activity, userHead, headIv);
            } else {
                headIv.setImageResource(R.drawable.default_head_img);
            }
            String userNick = bundle.getString(OTHER_USER_NICK_KEY);
            // With no nickname, the from-line and nick views keep their layout text.
            if (!TextUtils.isEmpty(userNick)) {
                String strComeFrom = String.format(
                        Locale.CHINA, getString(R.string.link_coming_from), userNick);
                comingFromTv.setText(strComeFrom);
                nickTv.setText(userNick);
            }
        }
        // Starts the countdown at once, so the first tick shows 30 with no delay.
        handler.sendEmptyMessage(1);
    }

    /**
     * Shows the dialog immediately under the tag LinkComingDialog and returns it so the caller can
     * attach a listener.
     */
    public static LinkComingDialog newInstance(FragmentActivity activity, String nick, String head) {
        Bundle bundle = new Bundle();
        bundle.putString(OTHER_USER_NICK_KEY, nick);
        bundle.putString(OTHER_USER_HEAD_KEY, head);
        LinkComingDialog dialog = new LinkComingDialog();
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "LinkComingDialog");
        return dialog;
    }
}
