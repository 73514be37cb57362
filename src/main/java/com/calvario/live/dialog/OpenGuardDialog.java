/*
 * Presents a bottom sheet for buying a guard package for an actor. It contains a three-column grid
 * of packages fetched from the server, a total-price line that follows the selected item, and a
 * button that submits the purchase. newInstance passes the actor name, the actor id and any
 * existing guard end time through the arguments; onViewCreated builds the header text, stores
 * actorId and starts loadGuardList. The adapter reports selections back through an item-select
 * listener, and the become-now button reads the adapter's selected item to call saveShAnchor with
 * the actor id and package id. On success the new end time string goes to the listener set by
 * setListener and the dialog closes; failures only show a toast.
 */
package com.calvario.live.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvario.live.R;
import com.calvario.live.base.BaseActivity;
import com.calvario.live.base.BaseListResponse;
import com.calvario.live.base.BaseResponse;
import com.calvario.live.bean.GuardEndTimeBean;
import com.calvario.live.bean.GuardListBean;

import app.chat.common.net.ApiUrls;
import app.chat.core.adapter.OpenGuardRecyclerAdapter;
import app.chat.core.listener.OnCommonListener;
import app.chat.core.net.AjaxCallback;
import app.chat.core.util.ParamUtil;
import app.chat.core.util.ToastUtil;
import app.http.client.core.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 开通守护对话框
 */

public class OpenGuardDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys shared by newInstance, which writes the bundle, and onViewCreated, which reads
     * it.
     */
    public static final String ACTOR_NAME_KEY = "actor_name";
    public static final String ACTOR_ID_KEY = "actor_id";
    public static final String SH_END_TIME_KEY = "sh_end_time";

    /**
     * Host activity, used for the user id, toasts and the loading dialog. It is set in
     * onViewCreated, and both network methods dereference it.
     */
    private BaseActivity activity;
    /**
     * Holds the package list and the current selection. It is null until onViewCreated, which is
     * why onClick checks it.
     */
    private OpenGuardRecyclerAdapter adapter;
    /**
     * Actor id read from the arguments and sent as AnchorId when saving.
     */
    private int actorId;
    /**
     * Receives the new guard end time string after a successful purchase.
     */
    private OnCommonListener listener;

    @Override
    public void onClick(View v) {
        // Tapping the close icon or the outer content area dismisses the dialog.
        switch (v.getId()) {
            case R.id.close_iv:
            case R.id.content_rl:
                dismissAllowingStateLoss();
                break;

            case R.id.become_now_tv:
                // Without a selected package no request is made, and the user is prompted to
                // choose one.
                if (null != adapter && null != adapter.getSelectBean()) {
                    saveShAnchor(adapter.getSelectBean().id);
                } else {
                    ToastUtil.showToast(activity, R.string.please_select_open_guard_item);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_open_guard_layout, container, false);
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
                // Docked to the bottom at full width. Unlike the request dialogs, the default dim
                // amount is left in place.
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (BaseActivity) getActivity();
        ImageView closeIv = (ImageView) view.findViewById(R.id.close_iv);
        closeIv.setOnClickListener(this);
        RelativeLayout contentRl = (RelativeLayout) view.findViewById(R.id.content_rl);
        contentRl.setOnClickListener(this);
        TextView becomeNowTv = (TextView) view.findViewById(R.id.become_now_tv);
        becomeNowTv.setOnClickListener(this);
        LinearLayout contentLl = (LinearLayout) view.findViewById(R.id.content_ll);
        // Setting a null listener still makes content_ll clickable, so taps on the inner panel are
        // absorbed instead of reaching content_rl and closing the dialog.
        contentLl.setOnClickListener(null);
        final TextView totalMoneyTv = (TextView) view.findViewById(R.id.total_money_tv);
        TextView actorNameTv = (TextView) view.findViewById(R.id.actor_name_tv);
        RecyclerView guardListRv = (RecyclerView) view.findViewById(R.id.guard_list_rv);
        adapter = new OpenGuardRecyclerAdapter(activity);
        guardListRv.setAdapter(adapter);
        // Packages are laid out three per row.
        guardListRv.setLayoutManager(new GridLayoutManager(activity, 3));
        // Whenever the adapter reports a selection, the total line is reformatted with that
        // package's gold value. A null or empty argument array, or a null bean, leaves the text
        // unchanged.
        adapter.setOnItemSelectListener(new OnCommonListener() {
            @Override
            public void execute(Object... objs) {
                if (null != objs && objs.length > 0) {
                    GuardListBean bean = (GuardListBean) objs[0];
                    if (null != bean) {
                        String strTotalMoney =
                                String.format(Locale.CHINA, getString(R.string.total_guard_money),
                                        bean.gold);
                        totalMoneyTv.setText(strTotalMoney);
                    }
                }
            }
        });
        Bundle bundle = getArguments();
        if (null != bundle) {
            String actorName = bundle.getString(ACTOR_NAME_KEY);
            // A non-empty end time appends the have_open_guard text, so an actor already guarded
            // shows both parts on the same line.
            String strGuardActor =
                    String.format(Locale.CHINA, getString(R.string.guard_actor), actorName);
            String shEndTime = bundle.getString(SH_END_TIME_KEY);
            if (!TextUtils.isEmpty(shEndTime)) {
                String strHaveGuard = String.format(Locale.CHINA, getString(R.string.have_open_guard),
                        shEndTime);
                strGuardActor = strGuardActor + strHaveGuard;
            }
            actorNameTv.setText(strGuardActor);
            // A missing id reads as 0 from getInt.
            actorId = bundle.getInt(ACTOR_ID_KEY);
            // The package list is only requested when arguments exist.
            loadGuardList();
        }
    }

    /**
     * Fetches the guard packages for the current user. The user id is packed into a single param
     * value by ParamUtil.
     */
    private void loadGuardList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", activity.getUserId());
        HttpUtils.post().url(ApiUrls.SH_SET_MEAL_LIST_URL)
                .addParams("param", ParamUtil.getParam(params)).build().execute(new AjaxCallback<BaseListResponse<GuardListBean>>() {
            @Override
            public void onResponse(BaseListResponse<GuardListBean> response, int id) {
                // A response that arrives while the fragment is detached or being removed is
                // ignored, so the adapter is not filled for a closing dialog.
                if (!isDetached() && !isRemoving()) {
                    // An m_istatus of 1 marks success. Any other status, or a null list, leaves
                    // the grid empty with no message.
                    if (null != response && response.m_istatus == 1) {
                        List<GuardListBean> beanList = response.m_object;
                        if (null != beanList) {
                            // Preselects the second package when there are at least two. For
                            // example, with three packages the middle one starts selected; with a
                            // single package nothing is preselected.
                            if (beanList.size() > 1) {
                                beanList.get(1).isSelected = true;
                            }
                            adapter.loadData(beanList);
                        }
                    }
                }
            }
        });
    }

    public void setListener(OnCommonListener iListener) {
        this.listener = iListener;
    }

    /**
     * Any exception while building or showing the dialog is printed and null is returned, so
     * callers must handle a null result.
     */
    public static OpenGuardDialog newInstance(FragmentActivity activity, String actorName,
                                              int actorId, String guardEndTime) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(ACTOR_NAME_KEY, actorName);
            bundle.putInt(ACTOR_ID_KEY, actorId);
            bundle.putString(SH_END_TIME_KEY, guardEndTime);
            OpenGuardDialog dialog = new OpenGuardDialog();
            dialog.setArguments(bundle);
            dialog.show(activity.getSupportFragmentManager(), "OpenGuardDialog");
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Submits the purchase of package shId for actorId by the current user.
     */
    private void saveShAnchor(int shId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", activity.getUserId());
        params.put("AnchorId", String.valueOf(actorId));
        params.put("shId", String.valueOf(shId));
        HttpUtils.post().url(ApiUrls.SAVE_USER_SH_ANCHOR_URL)
                .addParams("param", ParamUtil.getParam(params)).build()
                .execute(new AjaxCallback<BaseResponse<GuardEndTimeBean>>() {
                    // The loading dialog is shown before the request and hidden again in onError
                    // or onResponse.
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        activity.showLoadingDialog();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        activity.dismissLoadingDialog();
                        ToastUtil.showToast(activity, R.string.system_error);
                    }

                    @Override
                    public void onResponse(BaseResponse<GuardEndTimeBean> response, int id) {
                        // Nothing is updated once the fragment is detached or being removed.
                        if (!isDetached() && !isRemoving()) {
                            activity.dismissLoadingDialog();
                            if (null != response) {
                                if (response.m_istatus == 1) {
                                    GuardEndTimeBean bean = response.m_object;
                                    ToastUtil.showToast(activity, R.string.open_guard_success);
                                    // The listener is only told when the server returned a
                                    // non-empty end time, but the dialog closes on any successful
                                    // status.
                                    if (null != listener && null != bean &&
                                            !TextUtils.isEmpty(bean.sh_end_time)) {
                                        listener.execute(bean.sh_end_time);
                                    }
                                    dismissAllowingStateLoss();
                                } else {
                                    // A failure status prefers the server's own message and falls
                                    // back to the generic system error text.
                                    if (!TextUtils.isEmpty(response.m_strMessage)) {
                                        ToastUtil.showToast(activity, response.m_strMessage);
                                    } else {
                                        ToastUtil.showToast(activity, R.string.system_error);
                                    }
                                }
                            } else {
                                ToastUtil.showToast(activity, R.string.system_error);
                            }
                        }
                    }
                });
    }
}
