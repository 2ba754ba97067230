/*
 * Binds cinema entries into rows of the cinema item layout, filling the name, the address and a
 * distance string; format turns the raw distance into metres below 1000 and into kilometres with
 * two decimals from 1000 up.
 */
package com.ralnozo.mplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.SimpleBaseAdapter;
import com.ralnozo.mplus.bean.Citys;

import java.text.DecimalFormat;
import java.util.List;

public class CinemaAdapter extends SimpleBaseAdapter<Citys.CitiesBean.CinemaListBean> {

    public CinemaAdapter(Context context, List<Citys.CitiesBean.CinemaListBean> datas) {
        super(context, datas);
    }

    @Override
    public int getItemResource() {
        return R.layout.item_cinema;
    }

    @Override
    public void bindData(final int position, View convertView, ViewHolder holder) {
        TextView tv_cinema_name = (TextView) holder.findView(R.id.tv_cinema_name);
        TextView tv_cinema_address = (TextView) holder.findView(R.id.tv_cinema_address);
        TextView tv_cinema_distance = (TextView) holder.findView(R.id.tv_cinema_distance);
        tv_cinema_name.setText(getDataList().get(position).getFullName());
        tv_cinema_address.setText(getDataList().get(position).getCinemaAddress());
        tv_cinema_distance.setText(format(getDataList().get(position).getDistance()));
    }

    /**
     * Reads the distance as metres. Empty or null input returns an empty string, and text that
     * Double.valueOf cannot parse throws NumberFormatException. Example: "850" prints "850.0m"
     * because a double is concatenated, while "2500" gives 2.5, which "#.00" renders as "2.50km".
     */
    public String format(String str) {
        String ret = "";
        String unit = "km";
        if (!TextUtils.isEmpty(str)) {
            double d = Double.valueOf(str);
            if (d < 1000) {
                ret = d + "m";
            } else {
                double d1 = d / 1000.0;
                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                ret = decimalFormat.format(d1) + unit;
            }
        }
        return ret;
    }

}
