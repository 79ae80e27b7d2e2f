/*
 * Activity that calls UpdateList once per second on the UI thread. RunSchedule creates a
 * two-thread scheduled pool if needed and starts a fixed-rate task. That task only hands
 * UpdateList to the given activity's UI thread. onStop cancels the running schedule, and onDestroy
 * shuts down the pool.
 */
package com.seldevex.hobo.sipcore;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RegularRefreshList extends BaseListActivity {

	private ScheduledExecutorService mSchTaskExecutor;
	private ScheduledFuture<?> mFuture;

	public RegularRefreshList() {
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
	}

	@Override
	public void UpdateList() {
	}
	
	public void onStop() {
		super.onStop();
		// Cancels with interrupt; the executor stays alive, so RunSchedule can start a new
		// schedule after the activity restarts.
		if (mFuture != null) {
			mFuture.cancel(true);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		if (mSchTaskExecutor != null) {
			mSchTaskExecutor.shutdownNow();
		}
	}

	public void RunSchedule(final Activity activity) {
		// The pool is created once and reused by later RunSchedule calls until onDestroy shuts it
		// down.
		if (mSchTaskExecutor == null) {
			mSchTaskExecutor = Executors.newScheduledThreadPool(2);
		}

		// refresh the list on the UI thread once per second
		final Runnable task = new Runnable() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						UpdateList();
					}
				});
			}
		};

		// Starts immediately (delay 0), then runs every 1000 ms; mFuture keeps the newest schedule
		// for onStop to cancel.
		mFuture = mSchTaskExecutor.scheduleAtFixedRate(task, 0, 1000,
				TimeUnit.MILLISECONDS);

	}

}
