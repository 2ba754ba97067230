/*
 * Base class for fragments that splits setup into three subclass hooks, which the lifecycle calls
 * in a fixed order: onCreateView inflates the layout from getLayoutView, onViewCreated binds
 * ButterKnife fields and then calls initViewsAndEvents, and onActivityCreated calls initData. It
 * also keeps the attached context and offers shortcuts for requests and for starting activities.
 */
package com.ralnozo.mplus.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ralnozo.mplus.api.RequestUtils;
import com.ralnozo.mplus.listener.CallbackListener;
import com.ralnozo.mplus.utils.CommonUtils;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

	
	protected View			rootView;

	/**
	 * Set in onAttach and returned by getAct, so it is null before the fragment is attached.
	 */
	protected Context				mContext	= null;
	
	public Context getAct(){
		return mContext;
	}
	
	
	/***
	 * 绑定布局id
	 * 
	 * @return 布局id，为0时不加载布局
	 */
	protected abstract int getLayoutView();

	/***
	 * 初始化界面和事件
	 * 
	 * @param savedInstanceState
	 */
	protected abstract void initViewsAndEvents(Bundle savedInstanceState);

	/***
	 * 初始化数据
	 */
	protected abstract void initData();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A layout id of 0 skips inflation and falls back to Fragment's default, which returns
		// null, so the fragment has no view. Inflating with a null parent means the layout's root
		// params are not resolved against the container.
		if (getLayoutView() != 0) {
			this.rootView = inflater.inflate(getLayoutView(), null);
			return rootView;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		CommonUtils.dismissDialog();
		
	}
	public void dismissDialog(){
		CommonUtils.dismissDialog();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Injection must come before initViewsAndEvents so the subclass sees bound views.
		// ButterKnife.reset in onDestroyView clears them again, because the fragment can outlive
		// its view.
		ButterKnife.inject(this, view);
		initViewsAndEvents(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	protected void executeRequest(String url, Map<String, String> params, CallbackListener callback) {
		RequestUtils.executeRequest(url, params, callback);
	}

	protected void startActivity(Class<?> cls) {
		startActivity(new Intent(getActivity(), cls));
	}

	protected void startActivity(Class<?> cls, Bundle bd) {
		Intent intent = new Intent(getActivity(), cls);
		// A null bundle just launches the activity without extras.
		if (bd != null)
			intent.putExtras(bd);
		startActivity(intent);
	}

	protected void startActivityForResult(Class<?> cls, int requestCode) {
		startActivityForResult(new Intent(getActivity(), cls), requestCode);
	}

}
