/*
 * Shows one paged list of prize records fetched from the server, with pull-to-refresh and
 * load-more, and lets the user redeem a record after a confirmation dialog. onActivityCreated
 * reads the type argument, binds the views, builds the adapter and divider, starts an automatic
 * refresh and then wires the listeners. The refresh and load-more listeners adjust the shared page
 * counter and call loadPrizes, which appends results and toggles load-more. Tapping a reward opens
 * the dialog, and confirming calls exchangePrize, which removes the record, hands it to the host
 * activity and updates the cached and saved account data.
 */
package org.dalsaren.laboratoryfree.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.adapter.PrizeHistoryAdapter;
import org.dalsaren.laboratoryfree.bean.LoginInfo;
import org.dalsaren.laboratoryfree.bean.LottoListInfo;
import org.dalsaren.laboratoryfree.bean.RewardInfo;
import org.dalsaren.laboratoryfree.request.HttpRequest;
import org.dalsaren.laboratoryfree.request.callback.RequestCallback;
import org.dalsaren.laboratoryfree.util.AppUtil;
import org.dalsaren.laboratoryfree.util.DateUtil;
import org.dalsaren.laboratoryfree.util.JsonUtil;
import org.dalsaren.laboratoryfree.util.ToastUtil;
import org.dalsaren.laboratoryfree.view.LaboratoryDialog;

public class PrizeHistoryFragment extends Fragment {

    /**
     * Host activity captured in onAttach; exchangePrize passes each redeemed reward to it.
     */
    private PrizeHistoryActivity prizeActivity;
    /**
     * Read from the TYPE_TAG argument, passed to the adapter, sent as the type parameter, and
     * picks one of two log labels (value 1 or anything else).
     */
    private int prizeType;


    /**
     * 1-based page for the next request: refresh resets it to 1 and load-more increments it before
     * the call. A failure decrements it, so if page 3 fails it drops to 2 and the next load-more
     * asks for 3 again.
     */
    private int page = 1;
    /**
     * Used only to delay switching off load-more after an empty page.
     */
    private Handler handler = new Handler();
    private PrizeHistoryAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity type.
        prizeActivity = (PrizeHistoryActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_prize_history, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments must be non-null; a missing TYPE_TAG key yields 0, the getInt default.
        prizeType = getArguments().getInt("TYPE_TAG");
        // Order matters: initViews binds the two views initRecyclerView uses, and initRecyclerView
        // creates the adapter setupListeners references.
        initViews(getView());
        initRecyclerView();
        setupListeners();
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing before reloading page 1 keeps a refresh from appending page 1 a second
                // time.
                adapter.clearRewards();
                page = 1;
                loadPrizes();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Advanced before the request; loadPrizes rolls it back on failure.
                page++;
                loadPrizes();
            }
        });
        adapter.setListener(new PrizeHistoryAdapter.PrizeClickListener() {
            @Override
            public void onRewardClick(RewardInfo rewardInfo) {
                showExchangeDialog(rewardInfo);
            }
        });
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
    }

    private void showExchangeDialog(final RewardInfo reward) {
        LaboratoryDialog.Builder builder = new LaboratoryDialog.Builder(getContext());
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setTitle("兑换说明");
        builder.setMessage("绿金会员兑换规则：\n兑换绿金奖品您的绿金会员时间将会延长；兑换黄金奖品将按黄金会员的天数乘以100以绿叶币返还；兑换绿叶币将自动累加绿叶币。\n\n黄金会员兑换规则：\n兑换绿金奖品后您将变成绿金会员，兑换前的黄金会员将以剩余天数乘以100以绿叶币返还；兑换黄金会员您的黄金会员时间将会延长；兑换绿叶币将自动累加绿叶币。\n\n普通会员兑换规则：\n兑换任何奖品将直接生效。");
        builder.setPositiveButton("立即兑换", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed before the request starts, which then shows its own progress dialog.
                dialog.dismiss();
                exchangePrize(reward);
            }
        });
        builder.setNegativeButton("稍后兑换", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void initRecyclerView() {
        adapter = new PrizeHistoryAdapter(getContext(), prizeType);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Divider thickness and left inset are converted from dp to pixels once and captured by
        // the decoration below.
        final int dividerHeight = AppUtil.dp2px(getContext(), 0.5F);
        final int margin = AppUtil.dp2px(getContext(), 10.0F);
        final Paint paint = new Paint();
        paint.setColor(Color.parseColor("#EEEEEE"));
        // Draws a divider below every item except the last one
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Compares the view's adapter position with the last index, so the final item gets
                // no bottom gap.
                if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, dividerHeight);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = parent.getChildAt(i);
                    // Each rectangle starts at the child's bottom and spans dividerHeight, filling
                    // the gap from getItemOffsets; its left edge is inset by margin and its right
                    // edge follows the child.
                    float top = childView.getBottom();
                    float left = margin;
                    float right = childView.getRight();
                    float bottom = top + dividerHeight;
                    c.drawRect(left, top, right, bottom, paint);
                }
            }
        });
        refreshLayout.setEnableLoadMore(true);
        // With zero delay this fetches the first page without the user pulling.
        refreshLayout.autoRefresh(0);

    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.prize_history_srl);
        recyclerView = view.findViewById(R.id.prize_history_rv);
    }

    /**
     * Public so the host activity can add a reward to this list without reloading it.
     */
    public void addReward(RewardInfo reward) {
        adapter.addReward(reward);
    }

    private void loadPrizes() {
        // type and page go as string parameters; the log label includes the page number.
        HttpRequest.forUrl(ServerConfig.lottoHistoryUrl)
                .setLogName(prizeType == 1 ? "获取已兑换的奖励列表-第" + page + "页" : "获取未兑换的奖励列表-第" + page + "页")
                .addParam("type", prizeType + "")
                .addParam("page", page + "")
                .execute(new RequestCallback<LottoListInfo>() {
                    @Override
                    public void onSuccess(LottoListInfo lottoListInfo) {
                        // A null or empty list is treated as no further pages: load-more is
                        // switched off after 1000 ms, and page keeps the number of the empty
                        // request.
                        if (null == lottoListInfo.getDataList() || lottoListInfo.getDataList().size() <= 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setEnableLoadMore(false);
                                }
                            }, 1000);
                        } else {
                            // Appended, not replaced, because a refresh already cleared the
                            // adapter.
                            adapter.addRewards(lottoListInfo.getDataList());
                            refreshLayout.setEnableLoadMore(true);
                        }
                    }

                    @Override
                    public LottoListInfo runInBackground(String jsonStr) {
                        // Its return value is what onSuccess receives.
                        return JsonUtil.parseObject(jsonStr, LottoListInfo.class);
                    }

                    @Override
                    public void onFailure() {
                        page--;
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Stops whichever indicator started this request, refresh header or
                        // load-more footer, after success or failure alike.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.finishRefresh(0);
                        }
                        if (refreshLayout.isLoading()) {
                            refreshLayout.finishLoadMore();
                        }
                    }
                });
    }

    /**
     * Shared by onPrepare and onFinish of exchangePrize.
     */
    private ProgressDialog progressDialog;

    private void exchangePrize(final RewardInfo reward) {
        // Sends only the reward id; the response is a full LoginInfo used to update the account
        // data.
        HttpRequest.forUrl(ServerConfig.lottoConsumeUrl)
                .setLogName("兑换奖品")
                .addParam("rewardId", reward.getId())
                .execute(new RequestCallback<LoginInfo>() {
                    @Override
                    public void onPrepare() {
                        super.onPrepare();
                        progressDialog = ProgressDialog.show(PrizeHistoryFragment.this.getContext(), null, "正在领取奖品，请稍后...");
                    }

                    // On failure nothing changes: the reward stays in the list and only onFinish
                    // runs, closing the dialog.
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public LoginInfo runInBackground(String jsonStr) {
                        try {
                            // Delays the result by 3000 ms before parsing; an interruption is
                            // printed and parsing still goes ahead.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return JsonUtil.parseObject(jsonStr, LoginInfo.class);
                    }

                    @Override
                    public void onSuccess(LoginInfo loginInfo) {
                        // The reward leaves this list and is stamped with the current time via
                        // DateUtil before the host activity receives it, so the receiver sees the
                        // use time.
                        adapter.removeReward(reward);
                        reward.setUseTime(DateUtil.formatIsoTime(System.currentTimeMillis()));
                        prizeActivity.onRewardReceived(reward);
                        ToastUtil.showToast("奖品领取成功");

                        // Three fields are copied into the app-wide LoginInfo instead of replacing
                        // it, so its other fields, such as serverTime, keep their values.
                        LaboratoryApp.getInstance().getLoginInfo().setMemberInfo(loginInfo.getMemberInfo());
                        LaboratoryApp.getInstance().getLoginInfo().setFreeServerInfos(loginInfo.getFreeServerInfos());
                        LaboratoryApp.getInstance().getLoginInfo().setVipServerInfos(loginInfo.getVipServerInfos());
                        AppUtil.sortProxyServers(loginInfo.getFreeServerInfos(), loginInfo.getVipServerInfos());
                        // The whole response is saved as a fastjson string keyed by user id;
                        // getMemberInfo must be non-null here and in the lines around it.
                        AppUtil.saveLoginInfo(PrizeHistoryFragment.this.getContext(), loginInfo.getMemberInfo().getUserId(), JSON.toJSONString(loginInfo));
                        // VIP dates and type come from the response, but the server time comes
                        // from the app-wide LoginInfo, since the setters above leave it unchanged.
                        AppUtil.saveVipInfo(loginInfo.getMemberInfo().getVipStartTime(), loginInfo.getMemberInfo().getVipEndTime(), LaboratoryApp.getInstance().getLoginInfo().getServerTime(), loginInfo.getMemberInfo().getVipType());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Dismisses only if a dialog exists and is still showing.
                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

}
