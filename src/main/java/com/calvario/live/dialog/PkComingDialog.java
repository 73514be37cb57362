/*
 * Shows a bottom-anchored incoming PK request with reject and accept buttons and a sixty-second
 * countdown that rejects automatically. newInstance passes only the other side's id. onViewCreated
 * converts it to an actor id, loadActorInfo fetches that actor's nickname, head image, viewer
 * count and city, and the response callback fills the header views. The static handler ticks once
 * a second, writing the remaining seconds into the reject button and finally reporting
 * execute(false), while the buttons report false or true directly. onDestroy empties the handler
 * queue so no tick outlives the fragment.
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
import com.calvario.live.base.BaseResponse;
import com.calvario.live.bean.PKResponseBean;
import com.calvario.live.helper.ImageLoadHelper;

import app.chat.common.net.ApiUrls;
import app.chat.core.listener.OnCommonListener;
import app.chat.core.net.AjaxCallback;
import app.chat.core.util.ParamUtil;
import app.http.client.core.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PK请求对话框
 */

public class PkComingDialog extends DialogFragment implements View.OnClickListener {
    private final int dialogType;
    private BaseActivity activity;
    /**
     * These views are kept as fields because the loadActorInfo callback fills them after the
     * request returns.
     */
    private TextView comingFromTv, nickTv, seeNumberTv, locationTv, rejectTv;
    private ImageView headIv;
    private OnCommonListener listener;
    /**
     * Remaining time in milliseconds. It starts at 60000 and is decremented by 1000 per tick.
     */
    private long millis;
    private PkCountdownHandler handler;

    private static final String OTHER_USER_ID_KEY = "other_user_id";

    /**
     * Uses a WeakReference so queued delayed messages do not keep the dialog alive. Every tick
     * uses what = 1.
     */
    private static class PkCountdownHandler extends Handler {
        private final WeakReference<PkComingDialog> mDialog;

        PkCountdownHandler(PkComingDialog dialog) {
            this.mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PkComingDialog dialog = mDialog.get();
            // If the dialog has already been collected, a late tick is dropped.
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Shows millis / 1000 and then subtracts. From 60000 the button reads 60, 59,
                    // ... 1, and the next tick sees 0, closes the dialog and reports a rejection.
                    if (dialog.millis > 0) {
                        String strCountdown =
                                String.format(Locale.CHINA, dialog.getString(R.string.reject_one),
                                        dialog.millis / 1000);
                        dialog.rejectTv.setText(strCountdown);
                        dialog.millis = dialog.millis - 1000;
                        sendEmptyMessageDelayed(1, 1000);
                    } else {
                        dialog.dismissDialog();
                        if (null != dialog.listener) {
                            dialog.listener.execute(false);
                        }
                    }
                    break;
            }
        }
    }

    public void setListener(OnCommonListener iListener) {
        this.listener = iListener;
    }

    /**
     * Single dismissal path used by both buttons and the timeout. It allows dismissal after the
     * activity's state is saved.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * The countdown budget is 60 seconds, and the handler is bound to the constructing thread's
     * looper.
     */
    public PkComingDialog() {
        this.dialogType = 1;
        handler = new PkCountdownHandler(this);
        millis = 60 * 1000;
    }

    @Override
    public void onClick(View v) {
        // Accept reports true and reject reports false, each after dismissing. The timeout path
        // reports false the same way.
        switch (v.getId()) {
            case R.id.reject_tv:
                dismissDialog();
                if (null != listener) {
                    listener.execute(false);
                }
                break;

            case R.id.accept_tv:
                dismissDialog();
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
        return inflater.inflate(R.layout.dialog_pk_coming_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != activity) {
            activity = null;
        }
        // Clearing all queued messages stops the countdown, so no text update or timeout callback
        // runs on a destroyed fragment.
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
                // Docks the dialog to the bottom at full width without dimming what is behind it.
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
        // This reference is cleared again in onDismiss and onDestroy; the loadActorInfo callback
        // checks it for null before touching views.
        activity = (BaseActivity) getActivity();
        rejectTv = (TextView) view.findViewById(R.id.reject_tv);
        rejectTv.setOnClickListener(this);
        TextView acceptTv = (TextView) view.findViewById(R.id.accept_tv);
        acceptTv.setOnClickListener(this);
        comingFromTv = (TextView) view.findViewById(R.id.coming_from_tv);
        headIv = (ImageView) view.findViewById(R.id.head_iv);
        nickTv = (TextView) view.findViewById(R.id.nick_tv);
        seeNumberTv = (TextView) view.findViewById(R.id.see_number_tv);
        locationTv = (TextView) view.findViewById(R.id.location_tv);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // A non-numeric id makes Integer.parseInt throw, which is caught here. The actor info
            // then stays blank, but the countdown below still starts.
            try {
                String otherUserId = bundle.getString(OTHER_USER_ID_KEY);
                // For example, an argument of "12345" requests actor 2345.
                if (null != otherUserId && !TextUtils.isEmpty(otherUserId)) {
                    // 传入的 ID 比主播 ID 大 10000
                    loadActorInfo(Integer.parseInt(otherUserId) - 10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The countdown starts whether or not the info request succeeds.
        handler.sendEmptyMessage(1);
    }

    /**
     * Shows the dialog immediately under the tag PkComingDialog; the caller attaches the listener
     * to the returned instance.
     */
    public static PkComingDialog newInstance(FragmentActivity activity, String otherUserId) {
        Bundle bundle = new Bundle();
        bundle.putString(OTHER_USER_ID_KEY, otherUserId);
        PkComingDialog dialog = new PkComingDialog();
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "PkComingDialog");
        return dialog;
    }

    /**
     * Looks up actor info for the converted id on behalf of the current user.
     */
    private void loadActorInfo(int actorId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", activity.getUserId());
        params.put("actorId", String.valueOf(actorId));

        HttpUtils.post().url(ApiUrls.ACTOR_INFO_URL)
                .addParams("param", ParamUtil.getParam(params)).build()
                .execute(new AjaxCallback<BaseResponse<PKResponseBean>>() {
                    @Override
                    public void onResponse(BaseResponse<PKResponseBean> response, int id) {
                        // Results are dropped if the fragment is being removed or the activity was
                        // cleared by onDismiss or onDestroy, so views of a closed dialog are not
                        // touched. A non-success status is silent.
                        if (!isRemoving() && null != activity && null != response &&
                                response.m_istatus == 1) {
                            PKResponseBean bean = response.m_object;
                            if (null != bean) {
                                String strComeFrom = String.format(Locale.CHINA,
                                        getString(R.string.coming_from), bean.t_nickName);
                                comingFromTv.setText(strComeFrom);
                                // An empty head URL falls back to the bundled default image.
                                if (!TextUtils.isEmpty(bean.t_handImg)) {
                                    ImageLoadHelper.loadHeadImage(activity, bean.t_handImg, headIv);
                                } else {
                                    headIv.setImageResource(R.drawable.default_head_img);
                                }
                                nickTv.setText(bean.t_nickName);
                                // The viewer count is concatenated directly in front of the
                                // see_user text, with nothing in between.
                                String strSeeNumber =
                                        bean.viewerCount + getString(R.string.see_user);
                                seeNumberTv.setText(strSeeNumber);
                                locationTv.setText(bean.t_city);
                            }
                        }
                    }
                });
    }
}
