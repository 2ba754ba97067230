/*
 * Fills a share grid whose items are drawable resource ids, setting each cell's icon from its id
 * and its label and text colour from its position. Which label a position gets depends on the
 * Constants.SHOW_WEIXIN and Constants.SHOW_QQ flags, so the icon list must be built in the same
 * order the labels assume.
 */
package com.ralnozo.mplus.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.mplus.Constants;
import com.ralnozo.mplus.R;
import com.ralnozo.mplus.base.SimpleBaseAdapter;

import java.util.List;

public class ShareAdapter extends SimpleBaseAdapter<Integer> {

    public ShareAdapter(Context context, List<Integer> datas) {
        super(context, datas);
    }

    @Override
    public int getItemResource() {
        return R.layout.item_grid_share;
    }

    @Override
    public void bindData(final int position, View convertView, ViewHolder holder) {
        ImageView iv = (ImageView) holder.findView(R.id.iv);
        iv.setImageResource(getItem(position));
        TextView tv = (TextView) holder.findView(R.id.tv);

        // The full order is 微信, 朋友圈, QQ, 微博. A false SHOW_WEIXIN drops the first two and a false
        // SHOW_QQ drops QQ, which shifts the later labels down; for example, with only SHOW_QQ
        // true, QQ is at 0 and 微博 at 1. The colours are ARGB ints, so the leading FF makes them
        // opaque.
        if (!Constants.SHOW_WEIXIN) {
            if (!Constants.SHOW_QQ) {
                if (position == 0) {
                    tv.setText("微博");
                    tv.setTextColor(0xFFFF7970);
                }
            } else {
                if (position == 0) {
                    tv.setText("QQ");
                    tv.setTextColor(0xFF5AA6E2);
                } else if (position == 1) {
                    tv.setText("微博");
                    tv.setTextColor(0xFFFF7970);
                }
            }
        } else {
            if (!Constants.SHOW_QQ) {
                if (position == 0) {
                    tv.setText("微信");
                    tv.setTextColor(0xFF42DC30);
                } else if (position == 1) {
                    tv.setText("朋友圈");
                    tv.setTextColor(0xFF42DC30);
                } else if (position == 2) {
                    tv.setText("微博");
                    tv.setTextColor(0xFFFF7970);
                }
            } else {
                if (position == 0) {
                    tv.setText("微信");
                    tv.setTextColor(0xFF42DC30);
                } else if (position == 1) {
                    tv.setText("朋友圈");
                    tv.setTextColor(0xFF42DC30);
                } else if (position == 2) {
                    tv.setText("QQ");
                    tv.setTextColor(0xFF5AA6E2);
                } else if (position == 3) {
                    tv.setText("微博");
                    tv.setTextColor(0xFFFF7970);
                }
            }
        }
    }

}
