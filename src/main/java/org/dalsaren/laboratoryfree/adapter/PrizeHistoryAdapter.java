/*
 * Shows a list of won rewards in a RecyclerView, one row per RewardInfo, with the most recently
 * added single reward placed first. The mode given to the constructor is fixed for the adapter's
 * life, so every row takes the same form. In mode 1 a row shows when the prize was claimed and
 * hides the action button. In any other mode it hides the claim time and shows a button whose
 * click hands that row's RewardInfo to the registered PrizeClickListener. The list belongs to the
 * adapter and changes only through its add, remove and clear methods.
 */
package org.dalsaren.laboratoryfree.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.bean.RewardInfo;
import org.dalsaren.laboratoryfree.util.DateUtil;

public class PrizeHistoryAdapter extends RecyclerView.Adapter<PrizeHistoryAdapter.PrizeHistoryViewHolder> {
    private List<RewardInfo> rewards;
    private LayoutInflater inflater;
    /**
     * A value of 1 selects the claimed-history row form; any other value selects the row form with
     * the button.
     */
    private int mode;
    private PrizeClickListener listener;
    private Context context;

    public PrizeHistoryAdapter(Context context, int mode) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.mode = mode;
        rewards = new ArrayList<>();
    }

    /**
     * Empties the list without notifying RecyclerView, so the rows only refresh on a later add or
     * remove call, each of which notifies.
     */
    public void clearRewards() {
        rewards.clear();
    }

    public void addRewards(List<RewardInfo> rewards) {
        this.rewards.addAll(rewards);
        this.notifyDataSetChanged();
    }

    public void addReward(RewardInfo reward) {
        // Inserting at index 0 makes the newest reward the first row, while addRewards appends to
        // the end.
        rewards.add(0, reward);
        this.notifyDataSetChanged();
    }

    public void removeReward(RewardInfo reward) {
        // List.remove(Object) drops the first element equal to reward. If none matches, the list
        // is unchanged but the view is still refreshed.
        rewards.remove(reward);
        this.notifyDataSetChanged();
    }

    @Override
    public PrizeHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_prize_history_list_item, parent, false);
        return new PrizeHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrizeHistoryViewHolder holder, int position) {
        final RewardInfo reward = rewards.get(position);
        holder.nameView.setText(reward.getName());
        holder.ownTimeView.setText("中奖时间: " + DateUtil.formatDateString(reward.getOwnTime()));
        // Type values other than 1, 2 and 3 set no color, so the name keeps whatever color this
        // view already had.
        if (reward.getType() == 1) {
            //黑色
            holder.nameView.setTextColor(Color.parseColor("#48515E"));
        } else if (reward.getType() == 2) {
            //金色
            holder.nameView.setTextColor(Color.parseColor("#F3B44F"));
        } else if (reward.getType() == 3) {
            //绿色
            holder.nameView.setTextColor(Color.parseColor("#63D1A0"));
        }
        if (mode == 1) {
            holder.useTimeView.setText("领奖时间: " + DateUtil.formatDateString(reward.getUseTime()));
            holder.lottoButton.setVisibility(View.GONE);
        } else {
            holder.useTimeView.setVisibility(View.GONE);
            holder.lottoButton.setVisibility(View.VISIBLE);
            // The listener gets the captured RewardInfo rather than the position. The field is
            // read at click time, so a listener set after binding still receives the click.
            holder.lottoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRewardClick(reward);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    public void setListener(PrizeClickListener listener) {
        this.listener = listener;
    }

    public static interface PrizeClickListener {
        public void onRewardClick(RewardInfo reward);
    }

    public class PrizeHistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView ownTimeView;
        public TextView useTimeView;
        public Button lottoButton;

        public PrizeHistoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.fragment_prize_history_name_tv);
            ownTimeView = itemView.findViewById(R.id.fragment_prize_history_owntime_tv);
            useTimeView = itemView.findViewById(R.id.fragment_prize_history_usetime_tv);
            lottoButton = itemView.findViewById(R.id.fragment_prize_history_lotto_btn);
        }
    }
}
