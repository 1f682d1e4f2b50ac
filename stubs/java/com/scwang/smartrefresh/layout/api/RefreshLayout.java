// Stand-in for SmartRefreshLayout's RefreshLayout interface: what a refresh or load-more listener
// gets to finish the work it started.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    boolean isRefreshing();

    boolean isLoading();

    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishLoadMore();
}
