/*
 * Lists cities grouped by letter and shows a letter header above the first city of each group. A
 * section is the character code of a city's first letter. getView compares a row's position with
 * the first row holding that letter to decide whether the header shows, so the groups only come
 * out right when the list is already sorted by first letter.
 */
package com.ralnozo.mplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.bean.Citys;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * This is the same list object the caller passed in, and updateListView edits it in place.
     */
    private List<Citys.CitiesBean> list = null;
    private Context mContext;

    public SortAdapter(Context mContext, List<Citys.CitiesBean> list) {
        this.mContext = mContext;
        this.list = list;
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        final Citys.CitiesBean citysBean = list.get(position);
        // Inflating only when there is no recycled view, and keeping the looked-up TextViews in
        // the tag, avoids repeated findViewById calls while scrolling.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_city, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_city);
            viewHolder.tvLetter = (TextView) view.findViewById(R.id.tv_letter);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);

        // Example: the letters A, A, B give section 65 at rows 0 and 1. getPositionForSection(65)
        // returns 0, so row 0 shows the A header and row 1 hides it.
        if (position == getPositionForSection(section)) {
            viewHolder.tvLetter.setVisibility(View.VISIBLE);
            viewHolder.tvLetter.setText(citysBean.getFirstLetter());
        } else {
            viewHolder.tvLetter.setVisibility(View.GONE);
        }

        viewHolder.tvTitle.setText(citysBean.getCityName());

        return view;

    }

    final static class ViewHolder {
        TextView tvLetter;
        TextView tvTitle;
    }

    public void updateListView(List<Citys.CitiesBean> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public int getSectionForPosition(int position) {
        // getFirstLetter must return a non-empty string, or charAt(0) throws.
        return list.get(position).getFirstLetter().charAt(0);
    }

    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getFirstLetter();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    private String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

}
