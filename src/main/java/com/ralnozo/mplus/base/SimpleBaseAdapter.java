/*
 * List adapter that reuses rows: getView inflates the item layout only when no old row is offered,
 * tags the row with a ViewHolder, and hands both to bindData. The ViewHolder caches findViewById
 * results by id, so each id is searched at most once per row when found.
 */
package com.ralnozo.mplus.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list: subclasses give the item layout and fill each row through its ViewHolder.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;

	public SimpleBaseAdapter(Context context, List<T> datas) {
		this.mContext = context;
		// A null list becomes an empty one, so getCount never meets null; a given list is kept,
		// not copied, so outside changes show after notifyDataSetChanged.
		this.mDatas = datas == null ? new ArrayList<T>() : datas;
	}

	public abstract int getItemResource();

	public abstract void bindData(int position, View convertView, ViewHolder holder);

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id, so ids change when items move.
		return position;
	}

	public List<T> getDataList() {
		return mDatas;
	}

	public void replaceAll(List<T> datas) {
		// Works on the held list in place, so references from getDataList see the new contents.
		mDatas.clear();
		mDatas.addAll(datas);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing parent with attachToRoot false keeps the item's XML layout params without
			// adding it to the list.
			convertView = LayoutInflater.from(mContext).inflate(getItemResource(), parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A reused row was made by the branch above, so its tag holds its ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}
		bindData(position, convertView, holder);
		return convertView;
	}

	public static class ViewHolder {
		private SparseArray<View> views = new SparseArray<View>();
		private View convertView;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
		}

		public View findView(int id) {
			View view = views.get(id);
			// An id that is not found is searched again on every call, since a stored null reads
			// back as a miss.
			if (view == null) {
				view = convertView.findViewById(id);
				views.put(id, view);
			}
			return view;
		}
	}
}
