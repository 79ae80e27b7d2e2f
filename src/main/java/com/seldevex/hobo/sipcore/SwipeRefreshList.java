/*
 * Adds pull-to-refresh to RegularRefreshList screens. SetSwipeRefresh must run first: it binds the
 * layout whose pull calls UpdateList. The scroll listener then turns the pull off unless the list
 * is at its top.
 */
package com.seldevex.hobo.sipcore;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

/**
 * A list screen whose pull to refresh calls UpdateList. The pull is allowed only at the top of
 * the list.
 */
public class SwipeRefreshList extends RegularRefreshList {

	private SwipeRefreshLayout mSwipeLayout;

	public void SetSwipeRefresh(int nLayoutId) {
		mSwipeLayout = (SwipeRefreshLayout) findViewById(nLayoutId);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				UpdateList();
			}
		});
	}

	public void CloseSwipeRefresh() {
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
		}
	}

	public AbsListView.OnScrollListener NoRefreshOnListScrollEvent = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// At the top means the first row is position 0 and not scrolled up; an empty list
			// counts as at the top.
			boolean bAtTop = firstVisibleItem == 0
					&& (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
			// Needs SetSwipeRefresh to have run first, or mSwipeLayout is null here.
			mSwipeLayout.setEnabled(bAtTop);
		}
	};
}
