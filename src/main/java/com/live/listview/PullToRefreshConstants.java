/*
 * Lists the states a pull-to-refresh list view can report, including no-more-data.
 */
package com.live.listview;

public interface PullToRefreshConstants {
	public static enum RefreshState {
		NONE,
		RESET,
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING,
		@Deprecated
		LOADING,

		NO_MORE_DATA
	};
}
