/*
 * Template for the app's screens: subclasses give a layout and two init hooks, and get back-arrow
 * handling, optional EventBus registration, connectivity callbacks and small helpers for dialogs,
 * toasts, requests and navigation. onCreate runs the hooks only after the layout, view injection
 * and extras are ready, initViewsAndEvents first and initData second. The connectivity receiver
 * registered at the end of onCreate is removed in onDestroy, along with the EventBus registration
 * when one was made.
 */
package com.ralnozo.mplus.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.bean.EventCenter;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.CommonUtils;
import com.ralnozo.mplus.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * Base for activities. onCreate inflates the layout, injects views, reads the extras, registers
 * for events, then calls initViewsAndEvents and initData.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * The inflated layout, kept so subclasses can search it.
	 */
	protected View rootView;

	protected Context mContext;

	/**
	 * Asks ConnectivityManager for the current network on each broadcast instead of reading the
	 * intent's own extras.
	 */
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			onNetChange(info != null && info.isConnected() ? info.getType() : -1);
		}
	};

	/***
	 * 绑定布局id
	 */
	protected abstract int getLayoutView();

	/***
	 * 初始化界面和事件
	 */
	protected abstract void initViewsAndEvents();

	/***
	 * 初始化数据
	 */
	protected abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// With a null parent the root's own layout_ attributes are dropped; setContentView then
		// gives it full-size params.
		rootView = LayoutInflater.from(this).inflate(getLayoutView(), null);
		setContentView(rootView);
		// Must follow setContentView, since injection looks views up in the content set just
		// above.
		ButterKnife.inject(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			getBundleExtras(extras);
		}
		// isBindEventBusHere is read again in onDestroy, so it must give the same answer both
		// times or unregister will not match register.
		if (isBindEventBusHere()) {
			EventBus.getDefault().register(this);
		}
		// Screens that handle the back arrow themselves replace this listener in initViewsAndEvents.
		View back = findViewById(R.id.iv_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The receiver is registered after both hooks, so onNetChange cannot be called before
		// initData has run.
		initViewsAndEvents();
		initData();
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	protected void getBundleExtras(Bundle extras) {
	}

	/**
	 * Returning true registers this activity, and EventBus then delivers EventCenter posts to
	 * onEventMainThread.
	 */
	protected boolean isBindEventBusHere() {
		return false;
	}

	/**
	 * Called by EventBus on the main thread, whatever thread posted the event.
	 */
	public void onEventMainThread(EventCenter eventCenter) {
		onEventComming(eventCenter);
	}

	/**
	 * Override to handle events; the default ignores them.
	 */
	protected void onEventComming(EventCenter eventCenter) {
	}

	/**
	 * @param netMobile the active network's ConnectivityManager type, or -1 when there is none
	 */
	public void onNetChange(int netMobile) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isBindEventBusHere()) {
			EventBus.getDefault().unregister(this);
		}
		unregisterReceiver(netReceiver);
		// Clears the injected view fields after the view is torn down.
		ButterKnife.reset(this);
	}

	protected void showProgressDialog() {
		CommonUtils.showProgressDialog(this);
	}

	protected void dismissDialog() {
		CommonUtils.dismissDialog();
	}

	protected void showToast(String msg) {
		ToastUtil.show(msg);
	}

	protected void executeRequest(String url, Map<String, String> params, CallbackListener callback) {
		RequestUtils.executeRequest(url, params, callback);
	}

	protected void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	protected void startActivity(Class<?> cls, Bundle bd) {
		Intent intent = new Intent(this, cls);
		// A null bundle adds no extras.
		if (bd != null)
			intent.putExtras(bd);
		startActivity(intent);
	}

	protected void startActivityThenKill(Class<?> cls) {
		startActivityThenKill(cls, null);
	}

	/**
	 * finish() right after starting means the new screen replaces this one, so Back does not
	 * return here.
	 */
	protected void startActivityThenKill(Class<?> cls, Bundle bd) {
		startActivity(cls, bd);
		finish();
	}
}
