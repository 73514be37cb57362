/*
 * Shows guard packages as a single-choice list of gold amounts, with the chosen row in its own
 * background colour. loadData replaces the rows and reports any package that already arrives
 * selected; a tap marks only the tapped package, redraws every row and reports that package.
 * Selection lives only in the isSelected flags of the GuardListBean objects. Since addAll copies
 * references, these are the caller's own beans, and getSelectBean reads them directly.
 */
package app.chat.core.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvario.live.R;
import com.calvario.live.bean.GuardListBean;

import app.chat.core.listener.OnCommonListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 守护套餐列表: 单选, 选中项换色
 */

public class OpenGuardRecyclerAdapter extends RecyclerView.Adapter<OpenGuardRecyclerAdapter.GuardHolder> {
    /**
     * Used both to inflate rows and to resolve the two row colours.
     */
    private final Context context;
    private final List<GuardListBean> beanList = new ArrayList<>();
    /**
     * May be null; every call checks it first. It must be set before loadData for a preselected
     * package to be reported.
     */
    private OnCommonListener onItemSelectListener;

    public OpenGuardRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemSelectListener(OnCommonListener listener) {
        this.onItemSelectListener = listener;
    }

    /**
     * The list must not be null, as addAll would throw. Clearing first means rows from an earlier
     * load never linger.
     */
    public void loadData(List<GuardListBean> list) {
        beanList.clear();
        beanList.addAll(list);
        notifyDataSetChanged();
        // If several beans arrive flagged, only the first flagged one is reported.
        GuardListBean selectBean = getSelectBean();
        if (null != selectBean && null != onItemSelectListener) {
            onItemSelectListener.execute(selectBean);
        }
    }

    /**
     * Returns the first flagged bean in list order, or null when the list is empty or none is
     * flagged.
     */
    public GuardListBean getSelectBean() {
        for (GuardListBean bean : beanList) {
            if (bean.isSelected) {
                return bean;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public GuardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_open_guard_recycler_layout, parent, false);
        return new GuardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GuardHolder holder, int position) {
        final GuardListBean bean = beanList.get(position);
        holder.goldTv.setText(String.valueOf(bean.gold));
        holder.goldTv.setBackgroundColor(context.getResources().getColor(
                bean.isSelected ? R.color.guard_item_selected : R.color.guard_item_normal));
        holder.goldTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reference comparison sets exactly one flag. For example, tapping row 0 of three
                // leaves true, false, false, whatever was chosen before.
                for (GuardListBean item : beanList) {
                    item.isSelected = item == bean;
                }
                // Every row is rebound because the previously selected row could be anywhere in
                // the list.
                notifyDataSetChanged();
                if (null != onItemSelectListener) {
                    onItemSelectListener.execute(bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return beanList.size();
    }

    static class GuardHolder extends RecyclerView.ViewHolder {
        final TextView goldTv;

        GuardHolder(View itemView) {
            super(itemView);
            // The layout's root view must be a TextView; any other root throws ClassCastException
            // here.
            goldTv = (TextView) itemView;
        }
    }
}
